// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;

/** Slots of item stacks; a block's inventory has that block's state as its holder. */
public class Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    private final Block block;

    public Inventory(InventoryHolder holder, int size, Block block) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.block = block;
    }

    public InventoryHolder getHolder() { return block != null ? (InventoryHolder) block.getState() : holder; }
    public Location getLocation() { return block == null ? null : block.getLocation(); }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    /**
     * The given stack itself goes into the slot, so later changes to it change the slot; a Bukkit
     * server stores a copy, so later changes to the passed stack don't reach the slot.
     */
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }
    public ItemStack[] getStorageContents() { return getContents(); }
    public void clear() { Arrays.fill(items, null); }

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int left = stacks[i].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int s = 0; s < items.length && left > 0; s++) {
                    ItemStack slot = items[s];
                    if (pass == 0 && slot != null && slot.isSimilar(stacks[i])) {
                        int move = Math.max(0, Math.min(left, slot.getMaxStackSize() - slot.getAmount()));
                        slot.setAmount(slot.getAmount() + move);
                        left -= move;
                    } else if (pass == 1 && slot == null) {
                        items[s] = stacks[i].clone();
                        items[s].setAmount(Math.min(left, items[s].getMaxStackSize()));
                        left -= items[s].getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = stacks[i].clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int total = 0;
        for (ItemStack slot : items) {
            if (slot != null && slot.isSimilar(item)) total += slot.getAmount();
        }
        return total >= amount;
    }
}
