// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

/** A block of the world; a container type holds a live inventory and persistent data. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    PersistentDataContainer data = new PersistentDataContainer();
    Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** A new type starts with empty data, and with an empty inventory when it is a container. */
    public void setType(Material type) {
        this.type = type;
        data = new PersistentDataContainer();
        inventory = type.getContainerSize() > 0 ? new Inventory(null, type.getContainerSize(), this) : null;
    }

    /** A fresh snapshot: a Container for container types. */
    public BlockState getState() {
        return inventory != null ? new Container(this) : new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
}
