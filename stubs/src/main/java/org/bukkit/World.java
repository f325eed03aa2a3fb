// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The host's one world: blocks made on first use, chunks, and the items dropped in it. */
public class World {
    private final Server server;
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    private final List<ItemStack> drops = new ArrayList<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    /** Loads the chunk when it is unloaded, as the host does. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(x + "," + z, k -> new Chunk(this, x, z));
        if (!chunk.isLoaded()) chunk.load();
        return chunk;
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(x + "," + z);
        return chunk == null || chunk.isLoaded();
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getLocation().getWorld() == this) players.add(p);
        }
        return players;
    }

    public void dropItemNaturally(Location location, ItemStack item) { drops.add(item.clone()); }

    /** Host: every item dropped so far. */
    public List<ItemStack> getDrops() { return drops; }
}
