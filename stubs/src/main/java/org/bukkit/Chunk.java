// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit;

import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/** A 16x16 column of blocks that the host can unload and load again. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean loaded = true;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }

    public boolean unload() {
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(this));
        loaded = false;
        return true;
    }

    public boolean load() {
        loaded = true;
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this));
        return true;
    }
}
