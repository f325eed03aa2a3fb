// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** A player the host adds; the host also acts through it (place, break, click, chat). */
public class Player implements OfflinePlayer, CommandSender, PersistentDataHolder {
    private final Server server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    /**
     * The inventory has only 36 slots here, while a Bukkit player inventory also holds armor and
     * off-hand slots.
     */
    private final Inventory inventory = new Inventory(null, 36, null);
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;
    private InventoryView view;
    private ItemStack cursor;
    private boolean op;
    private boolean sneaking;
    private boolean online;

    public Player(Server server, String name, UUID id, boolean joined) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.playedBefore = joined;
        this.online = joined;
    }

    public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Server getServer() { return server; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public void sendMessage(String message) { messages.add(message); }

    /** Ops hold every permission. */
    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Inventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * This throws until teleport has set a location, because the field starts null; a Bukkit
     * player always has a location.
     */
    public Location getLocation() { return location.clone(); }
    /**
     * This moves the player without firing a teleport event and returns nothing, unlike Bukkit's
     * teleport, which fires one and returns whether it succeeded.
     */
    public void teleport(Location location) { this.location = location.clone(); }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack cursor) { this.cursor = cursor; }
    /**
     * This gives null when no screen is open, whereas Bukkit returns the player's own inventory
     * view.
     */
    public InventoryView getOpenInventory() { return view; }
    /**
     * This clears the view without firing the close event that Bukkit fires here.
     */
    public void closeInventory() { view = null; }

    /**
     * The screen opens at once, with no open event that could cancel it as in Bukkit.
     */
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(this, top, inventory);
        return view;
    }

    /** Host: a chat line; unless cancelled, every online player sees it. */
    public void chat(String message) {
        AsyncPlayerChatEvent event = server.getPluginManager().callEvent(new AsyncPlayerChatEvent(this, message));
        if (!event.isCancelled()) server.getOnlinePlayers().forEach(p -> p.sendMessage("<" + name + "> " + message));
    }

    /** Host: permissions given and taken; the player leaving. */
    public void addPermission(String permission) { permissions.add(permission); }
    public void removePermission(String permission) { permissions.remove(permission); }
    public void quit() { online = false; }
    public List<String> getMessages() { return messages; }

    /** Host: places the item's type at the block; a cancelled placement leaves air. */
    public BlockPlaceEvent placeBlock(Block block, ItemStack item) {
        block.setType(item.getType());
        BlockPlaceEvent event = server.getPluginManager().callEvent(new BlockPlaceEvent(block, item, this));
        if (event.isCancelled()) block.setType(Material.AIR);
        return event;
    }

    /** Host: breaks the block, dropping it and its contents unless drops were turned off. */
    public BlockBreakEvent breakBlock(Block block) {
        BlockBreakEvent event = server.getPluginManager().callEvent(new BlockBreakEvent(block, this));
        if (event.isCancelled()) return event;
        if (event.isDropItems() && gameMode != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(block.getType()));
            if (block.getState() instanceof Container c) {
                for (ItemStack item : c.getInventory().getContents()) {
                    if (item != null) block.getWorld().dropItemNaturally(block.getLocation(), item);
                }
            }
        }
        block.setType(Material.AIR);
        return event;
    }

    /** Host: right-clicks the block; unless cancelled, a container opens its own screen. */
    public PlayerInteractEvent rightClick(Block block) {
        PlayerInteractEvent event = server.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, block));
        if (!event.isCancelled() && block.getState() instanceof Container c) openInventory(c.getInventory());
        return event;
    }

    /** Host: clicks a raw slot of the open screen. */
    public InventoryClickEvent click(int rawSlot, ClickType type) {
        return server.getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot, type));
    }
}
