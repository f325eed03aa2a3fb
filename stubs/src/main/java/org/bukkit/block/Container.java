// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A container block's snapshot; its inventory is the live block inventory, but update also writes
 * back the contents as they were when the snapshot was taken, as the host does.
 */
public class Container extends TileState implements InventoryHolder {
    private final ItemStack[] contents;

    Container(Block block) {
        super(block);
        contents = block.inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) contents[i] = contents[i].clone();
        }
    }

    @Override
    public Inventory getInventory() { return block.inventory; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        for (int i = 0; i < contents.length; i++) block.inventory.setItem(i, contents[i] == null ? null : contents[i].clone());
        return true;
    }
}
