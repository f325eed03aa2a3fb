// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A container block's snapshot; its inventory is the live block inventory. */
public class Container extends TileState implements InventoryHolder {
    Container(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() { return block.inventory; }
}
