/*
 * Shows or removes a single-line DecentHolograms hologram above a block, naming it from the world
 * and block coordinates so one block always maps to one hologram. HAS_DH is read once when the
 * class loads; if DecentHolograms is not enabled then, both methods do nothing.
 */
package org.garvania.crafter;

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class HologramManager {

    private static final boolean HAS_DH =
            Bukkit.getPluginManager().isPluginEnabled("DecentHolograms");

    /**
     * Last text created for each hologram name, so update can skip an unchanged line.
     */
    private static final Map<String, String> lastText = new ConcurrentHashMap<>();

    public static void update(Location loc, String text) {
        if (!HAS_DH) return;

        // Built from the world name and block coordinates.
        String name = "acb_" + loc.getWorld().getName() + "_" +
                loc.getBlockX() + "_" +
                loc.getBlockY() + "_" +
                loc.getBlockZ();

        String previous = lastText.get(name);
        // A null text always falls through and removes the hologram.
        if (text != null && text.equals(previous)) {
            return;
        }

        // The old hologram is removed before any new one is created, so a changed text replaces
        // it.
        DHAPI.removeHologram(name);

        if (text != null) {
            DHAPI.createHologram(
                    name,
                    loc.clone().add(0.5, 1.5, 0.5),
                    Arrays.asList(text)
            );
            lastText.put(name, text);
        } else {
            lastText.remove(name);
        }
    }

    public static void remove(Location loc) {
        if (!HAS_DH) return;

        String name = "acb_" + loc.getWorld().getName() + "_" +
                loc.getBlockX() + "_" +
                loc.getBlockY() + "_" +
                loc.getBlockZ();

        DHAPI.removeHologram(name);
        lastText.remove(name);
    }
}
