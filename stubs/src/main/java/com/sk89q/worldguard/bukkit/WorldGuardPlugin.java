// Stand-in for the WorldGuard plug-in: plain code written for this project, not the real plug-in.
package com.sk89q.worldguard.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/** Holds the no-build regions that the host sets, as boxes of block coordinates. */
public class WorldGuardPlugin {
    private static final WorldGuardPlugin INSTANCE = new WorldGuardPlugin();
    private final List<Location[]> noBuild = new ArrayList<>();

    public static WorldGuardPlugin inst() { return INSTANCE; }

    public ProtectionQuery createProtectionQuery() { return new ProtectionQuery(this); }

    /** Host: no one may build from min to max, both included. */
    public void addNoBuildRegion(Location min, Location max) { noBuild.add(new Location[] {min, max}); }

    boolean isNoBuild(Location loc) {
        for (Location[] r : noBuild) {
            if (r[0].getWorld() == loc.getWorld()
                    && loc.getBlockX() >= r[0].getBlockX() && loc.getBlockX() <= r[1].getBlockX()
                    && loc.getBlockY() >= r[0].getBlockY() && loc.getBlockY() <= r[1].getBlockY()
                    && loc.getBlockZ() >= r[0].getBlockZ() && loc.getBlockZ() <= r[1].getBlockZ()) return true;
        }
        return false;
    }
}
