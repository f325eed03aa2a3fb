// Stand-in for the WorldGuard plug-in: plain code written for this project, not the real plug-in.
package com.sk89q.worldguard.bukkit;

import org.bukkit.Location;
import org.bukkit.Material;

public class ProtectionQuery {
    private final WorldGuardPlugin plugin;

    ProtectionQuery(WorldGuardPlugin plugin) { this.plugin = plugin; }

    /** Whether the cause may place a block of that type there. */
    public boolean testBlockPlace(Object cause, Location location, Material newMaterial) {
        return !plugin.isNoBuild(location);
    }
}
