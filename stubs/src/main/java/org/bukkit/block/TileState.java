// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** A snapshot with a copy of the block's persistent data; update writes it back. */
public class TileState extends BlockState implements PersistentDataHolder {
    private final PersistentDataContainer data;

    TileState(Block block) {
        super(block);
        data = block.data.copy();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        block.data = data.copy();
        return true;
    }
}
