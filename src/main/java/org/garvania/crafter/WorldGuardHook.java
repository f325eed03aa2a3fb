package org.garvania.crafter;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * WorldGuard is only touched inside canBuild, so its classes load only when isEnabled() is true.
 */
public class WorldGuardHook {

    static boolean isEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
    }

    /**
     * Asks WorldGuard whether the player may place a machine (a dispenser) at the location.
     */
    static boolean canBuild(Player player, Location loc) {
        return WorldGuardPlugin.inst().createProtectionQuery().testBlockPlace(player, loc, Material.DISPENSER);
    }
}
