// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockDispenseEvent extends Event implements Cancellable {
    private final Block block;

    public BlockDispenseEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
