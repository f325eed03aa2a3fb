/*
 * Manages machine blocks that carry the ACB byte tag in their persistent data, reacting to Bukkit
 * events. Placing a tagged item copies its level, difficulty and yield tags and the placer's UUID
 * onto the block. It also counts the block against the placer's limit and registers its location.
 * Breaking reverses this: it returns the item and the stored contents and lowers the owner's
 * count. Right-clicks send owners and admins to the machine GUI, hopper moves are filtered against
 * the block's stored recipe, and inventory changes and chunk loads and unloads are passed to the
 * plugin's CraftingTask, which is skipped whenever it is null.
 */
package org.garvania.crafter;

import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles block placement, breaking, interaction, and hopper restrictions for ACB machines.
 */
public class ACBListener implements Listener {

    /**
     * Source of every data key, message, limit, the recipe manager and the crafting task used by
     * the handlers below.
     */
    private final Crafter plugin;

    public ACBListener(Crafter plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower priorities have decided, and ignoreCancelled skips placements
     * another plugin already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        ItemMeta meta = item.getItemMeta();
        
        // Only items carrying the ACB byte tag are handled; every other placement passes through
        // untouched.
        if (meta != null && meta.getPersistentDataContainer()
                .has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
            
            // WorldGuard Integration check
            if (WorldGuardHook.isEnabled() && !WorldGuardHook.canBuild(player, event.getBlockPlaced().getLocation())) {
                player.sendMessage(plugin.getMessage("worldguard_denied"));
                event.setCancelled(true);
                return;
            }

            int limit = plugin.getPlayerLimit(player);
            // The running count lives on the player's own persistent data and reads as 0 before
            // the first placement.
            int placed = player.getPersistentDataContainer().getOrDefault(plugin.getPlacedCountKey(), PersistentDataType.INTEGER, 0);

            // A limit of -1 means unlimited. With limit 3, placed 3 is refused; placed 2 goes
            // ahead and the count becomes 3.
            if (limit != -1 && placed >= limit) {
                player.sendMessage(plugin.getMessage("machine_limit_reached")
                        .replace("{limit}", String.valueOf(limit)));
                event.setCancelled(true);
                return;
            }

            Block block = event.getBlockPlaced();
            // If the placed block has no tile state, it stays in the world but is neither tagged,
            // tracked nor counted.
            if (block.getState() instanceof TileState) {
                TileState state = (TileState) block.getState();

                // Levels missing from the item default to 1, so a bare tagged item yields a level
                // 1/1/1 machine.
                int itemLevel = meta.getPersistentDataContainer().getOrDefault(
                        plugin.getLevelKey(), PersistentDataType.INTEGER, 1);
                int itemDiffLevel = meta.getPersistentDataContainer().getOrDefault(
                        plugin.getDiffLevelKey(), PersistentDataType.INTEGER, 1);
                int itemYieldLevel = meta.getPersistentDataContainer().getOrDefault(
                        plugin.getYieldLevelKey(), PersistentDataType.INTEGER, 1);

                // Initialize block state
                state.getPersistentDataContainer().set(plugin.getAcbKey(), PersistentDataType.BYTE, (byte) 1);
                state.getPersistentDataContainer().set(plugin.getLevelKey(), PersistentDataType.INTEGER, itemLevel);
                state.getPersistentDataContainer().set(plugin.getDiffLevelKey(), PersistentDataType.INTEGER, itemDiffLevel);
                state.getPersistentDataContainer().set(plugin.getYieldLevelKey(), PersistentDataType.INTEGER, itemYieldLevel);
                // The owner UUID stored here is what the break and interact handlers later compare
                // against.
                state.getPersistentDataContainer().set(plugin.getOwnerKey(), PersistentDataType.STRING, player.getUniqueId().toString());
                
                // getState returns a snapshot, so the tags set above only reach the world block
                // once update writes it back.
                state.update();

                // Update hologram immediately
                HologramManager.update(block.getLocation(), "&7&lIDLE");

                // Track location
                plugin.addACBLocation(block.getLocation());

                // The count is raised only after the block was tagged and tracked, and the message
                // shows ∞ when the limit is -1.
                player.getPersistentDataContainer().set(plugin.getPlacedCountKey(), PersistentDataType.INTEGER, placed + 1);
                player.sendMessage(plugin.getMessage("machine_placed")
                        .replace("{current}", String.valueOf(placed + 1))
                        .replace("{limit}", limit == -1 ? "∞" : String.valueOf(limit)));
            }
        }
    }

    /**
     * Same priority rules as placement: a break that another plugin already cancelled never
     * reaches this code.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();

        // Only tagged blocks that are containers get this handling; other blocks break normally.
        if (block.getState() instanceof Container) {
            Container container = (Container) block.getState();

            if (container.getPersistentDataContainer().has(
                    plugin.getAcbKey(), PersistentDataType.BYTE)) {
                
                // Vanilla drops are turned off because the replacement item and the contents are
                // handed out by hand below.
                event.setDropItems(false);

                // Remove hologram immediately
                HologramManager.remove(block.getLocation());

                // The levels are read back so the returned item keeps the machine's upgrades;
                // missing tags again count as 1.
                int level = container.getPersistentDataContainer().getOrDefault(
                        plugin.getLevelKey(), PersistentDataType.INTEGER, 1);
                int diffLevel = container.getPersistentDataContainer().getOrDefault(
                        plugin.getDiffLevelKey(), PersistentDataType.INTEGER, 1);
                int yieldLevel = container.getPersistentDataContainer().getOrDefault(
                        plugin.getYieldLevelKey(), PersistentDataType.INTEGER, 1);

                // Give back item unless in creative
                if (player.getGameMode() != GameMode.CREATIVE) {
                    ItemStack acbItem = plugin.getACBItem(level, diffLevel, yieldLevel);
                    // addItem returns the stacks that did not fit, keyed by argument index; each
                    // is dropped at the block.
                    Map<Integer, ItemStack> leftovers = player.getInventory().addItem(acbItem);
                    leftovers.values().forEach(it ->
                            block.getWorld().dropItemNaturally(block.getLocation(), it));
                }

                // Return contents to the player, dropping what doesn't fit
                for (ItemStack content : container.getInventory().getContents()) {
                    if (content != null && content.getType() != Material.AIR) {
                        player.getInventory().addItem(content)
                                .values().forEach(it ->
                                        block.getWorld().dropItemNaturally(block.getLocation(), it));
                    }
                }
                // Once every stack has been handed out or dropped, the inventory is emptied.
                container.getInventory().clear();

                // Stop tracking location
                plugin.removeACBLocation(block.getLocation());

                // Update limit count
                // The owner's count is lowered, whoever breaks the block; an owner who is offline
                // cannot be reached and keeps the count.
                String ownerId = container.getPersistentDataContainer().get(plugin.getOwnerKey(), PersistentDataType.STRING);
                // getPlayer by UUID finds only online players; a block with no owner tag also ends
                // here with a null owner.
                Player owner = ownerId == null ? null : player.getServer().getPlayer(UUID.fromString(ownerId));
                if (owner == null) return;
                int placed = owner.getPersistentDataContainer().getOrDefault(plugin.getPlacedCountKey(), PersistentDataType.INTEGER, 1);
                // A missing key reads as 1, and max(0, …) keeps the stored count from going below
                // zero.
                owner.getPersistentDataContainer().set(plugin.getPlacedCountKey(), PersistentDataType.INTEGER, Math.max(0, placed - 1));
                
                // The limit in the message is the owner's own, which can differ from the
                // breaker's.
                int limit = plugin.getPlayerLimit(owner);
                owner.sendMessage(plugin.getMessage("machine_broken")
                        .replace("{current}", String.valueOf(Math.max(0, placed - 1)))
                        .replace("{limit}", limit == -1 ? "∞" : String.valueOf(limit)));
            }
        }
    }

    /**
     * Runs at normal priority, so other listeners may still change the outcome later.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // ignoreCancelled, so a click that a protection plugin cancelled opens no GUI.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        // Clicks on blocks without tile state can never be machines, so they leave early.
        if (block == null || !(block.getState() instanceof TileState)) return;

        TileState state = (TileState) block.getState();
        if (state.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
            // Sneaking players get the default interaction
            if (event.getPlayer().isSneaking()) {
                return;
            }

            // Only the owner, or an admin, may open the machine's GUI.
            String owner = state.getPersistentDataContainer().get(plugin.getOwnerKey(), PersistentDataType.STRING);
            // A missing owner tag is null, which never equals a UUID string, so only admins can
            // open unowned machines.
            if (!event.getPlayer().getUniqueId().toString().equals(owner) && !event.getPlayer().hasPermission("bettercrafter.admin")) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(plugin.getMessage("machine_not_owner"));
                return;
            }

            // Cancelling stops the block's own vanilla inventory from opening in place of the GUI.
            event.setCancelled(true);
            // The clicked block is stored under the player's UUID in GUIListener's shared map
            // before the GUI opens, so the map already holds it when the view appears.
            GUIListener.getPlayerInteractingBlock().put(event.getPlayer().getUniqueId(), block);
            event.getPlayer().openInventory(GUIManager.createACBGUIDefault(3, state));
        }
    }

    /**
     * Updates a holographic display above the block.
     */
    public static void updateHologram(Block block, String recipeName, String suffix) {
        // A null recipe shows "No Recipe"; for recipe "Bread" and suffix "&aActive" the text is
        // "&eCrafting: &fBread &aActive" before the & codes are converted to colour codes.
        String displayName = recipeName == null ? "&7No Recipe" : "&eCrafting: &f" + recipeName;
        String fullText = ChatColor.translateAlternateColorCodes('&', displayName + " " + suffix);
        HologramManager.update(block.getLocation(), fullText);
    }

    /**
     * Updates the hologram with an Active or Idle status.
     */
    public static void updateHologram(Block block, String recipeName, boolean isCrafting) {
        // Picks the green or yellow status and reuses the suffix overload to build the line.
        String status = isCrafting ? "&aActive" : "&eIdle";
        updateHologram(block, recipeName, status);
    }

    // --- Hopper Restrictions ---

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperPush(InventoryMoveItemEvent event) {
        // Both hopper handlers receive every InventoryMoveItemEvent: this one checks the
        // destination, the pull handler below checks the source.
        if (event.getDestination().getHolder() instanceof Container) {
            Container container = (Container) event.getDestination().getHolder();
            if (container.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
                
                String recipeId = container.getPersistentDataContainer().get(plugin.getRecipeKey(), PersistentDataType.STRING);
                // A machine with no recipe chosen accepts nothing from hoppers.
                if (recipeId == null) {
                    event.setCancelled(true);
                    return;
                }

                // A stored recipe id that the manager no longer knows also blocks every insert.
                CustomRecipe recipe = plugin.getRecipeManager().getRecipe(recipeId);
                if (recipe == null) {
                    event.setCancelled(true);
                    return;
                }

                ItemStack item = event.getItem();
                boolean isIngredient = false;
                for (ItemStack ing : recipe.getIngredients().values()) {
                    // isSimilar compares type and meta but not amount, so any count of a matching
                    // ingredient qualifies.
                    if (ing != null && ing.isSimilar(item)) {
                        isIngredient = true;
                        // Stop accepting once a full stack is stored
                        if (container.getInventory().containsAtLeast(item, item.getMaxStackSize())) {
                            event.setCancelled(true);
                            return;
                        }
                        break;
                    }
                }

                // Items matching no ingredient are refused.
                if (!isIngredient) {
                    event.setCancelled(true);
                }

                // Only moves that go ahead mark the inventory as changed for the crafting task.
                if (!event.isCancelled()) {
                    CraftingTask task = plugin.getCraftingTask();
                    if (task != null) task.markInventoryDirty(container.getLocation());
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperPull(InventoryMoveItemEvent event) {
        if (event.getSource().getHolder() instanceof Container) {
            Container container = (Container) event.getSource().getHolder();
            if (container.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
                
                Block sBlock = container.getBlock();
                // Moves into an inventory without a location, such as a virtual one, are refused.
                Block dBlock = event.getDestination().getLocation() != null ? event.getDestination().getLocation().getBlock() : null;

                // Only the block directly below, one step down on the y axis, may pull items out.
                if (dBlock == null || !dBlock.equals(sBlock.getRelative(0, -1, 0))) {
                    event.setCancelled(true);
                    return;
                }

                String recipeId = container.getPersistentDataContainer().get(plugin.getRecipeKey(), PersistentDataType.STRING);
                CustomRecipe recipe = recipeId != null ? plugin.getRecipeManager().getRecipe(recipeId) : null;
                // Only items similar to the recipe output can be pulled, so ingredients cannot be
                // extracted by hoppers.
                if (recipe == null || !recipe.getOutput().isSimilar(event.getItem())) {
                    event.setCancelled(true);
                }

                if (!event.isCancelled()) {
                    CraftingTask task = plugin.getCraftingTask();
                    if (task != null) task.markInventoryDirty(container.getLocation());
                }
            }
        }
    }

    /**
     * Registered without ignoreCancelled, so cancelled clicks also mark the inventory;
     * getInventory is the top inventory, so clicks in the player's own half of an open machine
     * count too.
     */
    @EventHandler
    public void onACBInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof Container) {
            Container container = (Container) event.getInventory().getHolder();
            if (container.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
                CraftingTask task = plugin.getCraftingTask();
                if (task != null) task.markInventoryDirty(container.getLocation());
            }
        }
    }

    /**
     * Drags follow the same rule as clicks: any drag in an open machine view marks its inventory.
     */
    @EventHandler
    public void onACBInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Container) {
            Container container = (Container) event.getInventory().getHolder();
            if (container.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
                CraftingTask task = plugin.getCraftingTask();
                if (task != null) task.markInventoryDirty(container.getLocation());
            }
        }
    }

    /**
     * Fires when the tagged container picks up an item entity from the world.
     */
    @EventHandler
    public void onInventoryPickup(InventoryPickupItemEvent event) {
        if (event.getInventory().getHolder() instanceof Container) {
            Container container = (Container) event.getInventory().getHolder();
            if (container.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
                CraftingTask task = plugin.getCraftingTask();
                if (task != null) task.markInventoryDirty(container.getLocation());
            }
        }
    }

    /**
     * Fires when a tagged dispensing block ejects an item, which changes its contents.
     */
    @EventHandler
    public void onBlockDispense(BlockDispenseEvent event) {
        if (event.getBlock().getState() instanceof Container) {
            Container container = (Container) event.getBlock().getState();
            if (container.getPersistentDataContainer().has(plugin.getAcbKey(), PersistentDataType.BYTE)) {
                CraftingTask task = plugin.getCraftingTask();
                if (task != null) task.markInventoryDirty(container.getLocation());
            }
        }
    }

    // --- Chunk Tracking ---

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Passes each newly loaded chunk to the task; before the task exists, loads are ignored.
        CraftingTask task = plugin.getCraftingTask();
        if (task != null) {
            task.activateChunk(event.getChunk());
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Passes each unloading chunk to the task; as with loads, nothing happens while the task
        // is null.
        CraftingTask task = plugin.getCraftingTask();
        if (task != null) {
            task.deactivateChunk(event.getChunk());
        }
    }
}
