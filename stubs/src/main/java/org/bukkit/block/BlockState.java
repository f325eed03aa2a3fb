// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** A snapshot of a block, written back by update. */
public class BlockState {
    protected final Block block;
    protected final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() { return block; }
    public Location getLocation() { return block.getLocation(); }
    public boolean update() { return update(false, true); }

    /** Fails when the block has changed type since the snapshot was taken. */
    public boolean update(boolean force, boolean applyPhysics) { return block.getType() == type; }
}
