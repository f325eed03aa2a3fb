// Stand-in for the DecentHolograms plug-in: plain code written for this project, not the real plug-in.
package eu.decentsoftware.holograms.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.Location;

/** Keeps the holograms it creates by name. */
public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    private DHAPI() {
    }

    public static Hologram createHologram(String name, Location location, List<String> lines) {
        Hologram hologram = new Hologram(new ArrayList<>(lines));
        HOLOGRAMS.put(name, hologram);
        return hologram;
    }

    public static void removeHologram(String name) { HOLOGRAMS.remove(name); }
    public static Hologram getHologram(String name) { return HOLOGRAMS.get(name); }
}
