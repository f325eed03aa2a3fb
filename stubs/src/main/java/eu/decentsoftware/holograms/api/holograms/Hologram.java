// Stand-in for the DecentHolograms plug-in: plain code written for this project, not the real plug-in.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;

import org.bukkit.Location;

public class Hologram {
    private final String name;
    private final Location location;
    private final List<String> lines;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location;
        this.lines = lines;
    }

    public String getName() { return name; }
    public Location getLocation() { return location; }
    public List<String> getLines() { return lines; }
}
