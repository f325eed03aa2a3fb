/*
 * Routes clicks and drags in plugin GUIs whose top inventory holder is a GUIManager.CrafterHolder,
 * choosing a handler from the holder's type string: browsing recipe lists, picking a recipe for a
 * block, controlling a block (toggle and upgrades), admin recipe management, delete confirmation,
 * and the recipe creator/editor. Creator and editor state lives in a per-player RecipeSession held
 * in a static map. Grid and output slots hold item copies mirrored into that session. Chat prompts
 * change the id, name or permission and then reopen the GUI on the next tick, and saving passes
 * the session to RecipeManager. A second static map records which block each player is working
 * with; the selection and control handlers read it, other code fills it through
 * getPlayerInteractingBlock, and toggleMachine refreshes it.
 */
package org.garvania.crafter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GUIListener implements Listener {

    /**
     * Maps a player's UUID to the block whose GUI they are using. The LIST_SELECT and ACB handlers
     * do nothing when a player has no entry. It is static, so every listener instance shares it,
     * and no code in this class removes entries.
     */
    private static final Map<UUID, Block> playerInteractingBlock = new HashMap<>();
    /**
     * Maps a player's UUID to their creator/editor session. openRecipeCreator and openRecipeEditor
     * create sessions, and only a successful save removes one, so closing the GUI or failing a
     * save leaves the session in place.
     */
    private static final Map<UUID, RecipeSession> recipeSessions = new HashMap<>();

    /**
     * Mutable working copy of a recipe. originalId is null for a new recipe and holds the stored
     * id during an edit, so reopenEditor and saving can still find the stored recipe after
     * currentId changes. ingredients maps raw grid slot numbers to item copies, and output holds
     * what slot 25 shows.
     */
    private static class RecipeSession {
        private String originalId;
        private String currentId;
        private String permission;
        private String difficulty;
        private String displayName;
        private Map<Integer, ItemStack> ingredients;
        private ItemStack output;

        private RecipeSession(String originalId, String currentId, String permission, String difficulty, String displayName,
                             Map<Integer, ItemStack> ingredients, ItemStack output) {
            this.originalId = originalId;
            this.currentId = currentId;
            this.permission = permission;
            this.difficulty = difficulty;
            this.displayName = displayName;
            this.ingredients = ingredients;
            this.output = output;
        }
    }

    /**
     * Returns the live map, not a copy, so callers can record the block a player opened before the
     * ACB or selector GUIs are used.
     */
    public static Map<UUID, Block> getPlayerInteractingBlock() { return playerInteractingBlock; }

    /**
     * The starting id is the sanitized name, for example "&aMy Sword!" becomes "my_sword". If
     * nothing survives sanitizing, the id is null and saving refuses until an id is set through
     * chat. Difficulty starts at Easy with no permission and an empty grid, and any earlier
     * session for this player is replaced.
     */
    public static void openRecipeCreator(Player player, String customName) {
        String id = sanitizeId(customName);
        RecipeSession session = new RecipeSession(null, id, null, "Easy", customName, new HashMap<>(), null);
        recipeSessions.put(player.getUniqueId(), session);
        player.openInventory(GUIManager.createRecipeCreator(customName, session.currentId, session.displayName, session.permission, session.difficulty, session.ingredients, session.output));
    }

    /**
     * Clones every ingredient and the output so that grid edits during the session cannot alter
     * the stored recipe's items before a save. originalId and currentId both start as the stored
     * id.
     */
    private static void openRecipeEditor(Player player, CustomRecipe recipe) {
        Map<Integer, ItemStack> ingredients = new HashMap<>();
        for (Map.Entry<Integer, ItemStack> entry : recipe.getIngredients().entrySet()) {
            ingredients.put(entry.getKey(), entry.getValue().clone());
        }
        ItemStack output = recipe.getOutput() == null ? null : recipe.getOutput().clone();
        RecipeSession session = new RecipeSession(recipe.getId(), recipe.getId(), recipe.getPermission(), recipe.getDifficulty(), recipe.getDisplayNameRaw(), ingredients, output);
        recipeSessions.put(player.getUniqueId(), session);
        player.openInventory(GUIManager.createRecipeEditor(recipe, session.currentId, session.displayName, session.permission, session.difficulty, session.ingredients, session.output));
    }

    /**
     * Ignores any view whose top holder is not a CrafterHolder. Creator and editor clicks go to
     * handleEditorClick before anything is cancelled, because that handler lets ordinary clicks in
     * the player's own inventory through. Every other GUI type cancels all clicks, including
     * clicks in the player's inventory.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIManager.CrafterHolder)) return;

        GUIManager.CrafterHolder holder = (GUIManager.CrafterHolder) top.getHolder();
        String type = holder.getType();
        ItemStack clickedItem = event.getCurrentItem();
        int slot = event.getRawSlot();
        Player player = (Player) event.getWhoClicked();

        if (type.equals("CREATOR") || type.equals("EDITOR")) {
            handleEditorClick(player, event, type.equals("EDITOR"));
            return;
        }

        // Cancelling before the empty-slot check also stops players from placing items into empty
        // slots of these menus.
        event.setCancelled(true);
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        switch (type) {
            case "BROWSER": case "SELECTOR":
                handleNavigation(player, clickedItem, type.equals("SELECTOR"));
                break;
            case "LIST_SELECT":
                handleListInteraction(player, clickedItem, true);
                break;
            case "LIST_VIEW":
                handleListInteraction(player, clickedItem, false);
                break;
            case "ACB":
                // The recorded block must still be a Container. If it has since become another
                // block type, the click does nothing.
                Block block = playerInteractingBlock.get(player.getUniqueId());
                if (block != null && block.getState() instanceof Container container) {
                    handleACBInteraction(player, slot, container, event);
                }
                break;
            case "ADMIN":
                handleAdminInteraction(player, clickedItem, event);
                break;
            case "CONFIRM":
                handleConfirmInteraction(player, clickedItem);
                break;
        }
    }

    /**
     * Only creator and editor views react to drags. A copy of the stack held before the drag goes
     * into at most one grid or output slot, and the drag is then cancelled, so the cursor keeps
     * its items and nothing is spread across slots.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIManager.CrafterHolder)) return;

        GUIManager.CrafterHolder holder = (GUIManager.CrafterHolder) top.getHolder();
        String type = holder.getType();
        if (!type.equals("CREATOR") && !type.equals("EDITOR")) return;

        RecipeSession session = recipeSessions.get(event.getWhoClicked().getUniqueId());
        if (session == null) return;

        // Grid size 3 and output slot 25 must match the layout GUIManager builds;
        // handleEditorClick and the ghost-item helpers use the same constants.
        int[] gridSlots = GUIManager.getGridSlots(3);
        int outputSlot = 25;
        for (int rawSlot : event.getRawSlots()) {
            // Raw slots at or above the top size belong to the player's inventory and are skipped.
            if (rawSlot >= top.getSize()) continue;
            if (rawSlot != outputSlot && !GUIManager.isSlotInArray(rawSlot, gridSlots)) continue;
            ItemStack cursor = event.getOldCursor();
            if (cursor != null && cursor.getType() != Material.AIR) {
                setGhostItem(top, rawSlot, cursor, session);
            }
            // Stops at the first grid or output slot the set yields, even when the cursor is
            // empty, so a drag across several grid slots fills only one.
            break;
        }
        event.setCancelled(true);
    }

    /**
     * The lime, orange and red dyes open the Easy, Medium and Hard lists at page 0. isSelection is
     * passed on so the list is built for choosing a recipe or only for viewing. Any other material
     * does nothing.
     */
    private void handleNavigation(Player player, ItemStack item, boolean isSelection) {
        Material mat = item.getType();
        if (mat == Material.LIME_DYE) player.openInventory(GUIManager.createFilteredRecipeList("Easy", isSelection, 0));
        else if (mat == Material.ORANGE_DYE) player.openInventory(GUIManager.createFilteredRecipeList("Medium", isSelection, 0));
        else if (mat == Material.RED_DYE) player.openInventory(GUIManager.createFilteredRecipeList("Hard", isSelection, 0));
    }

    /**
     * A barrier goes back to the selector or the browser. In view mode every other item is
     * ignored. In select mode, the recipe id stored on the clicked item is checked against the
     * recipe's permission and written to the block's tile state, and then the hologram and GUI are
     * refreshed.
     */
    private void handleListInteraction(Player player, ItemStack item, boolean isSelection) {
        if (item.getType() == Material.BARRIER) {
            if (isSelection) player.openInventory(GUIManager.createRecipeSelector());
            else player.openInventory(GUIManager.createRecipeBrowser());
            return;
        }
        if (!isSelection) return;

        Crafter plugin = Crafter.getInstance();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        String recipeId = meta.getPersistentDataContainer().get(plugin.getRecipeIdKey(), PersistentDataType.STRING);
        Block block = playerInteractingBlock.get(player.getUniqueId());
        // Returns quietly if the item has no recipe id, the player has no recorded block, or the
        // block is no longer a tile entity.
        if (recipeId == null || block == null || !(block.getState() instanceof TileState state)) return;

        CustomRecipe recipe = plugin.getRecipeManager().getRecipe(recipeId);
        if (recipe == null) return;

        // A null permission means anyone may select the recipe.
        if (recipe.getPermission() != null && !player.hasPermission(recipe.getPermission())) {
            player.sendMessage(plugin.getMessage("recipe_no_permission"));
            return;
        }
        state.getPersistentDataContainer().set(plugin.getRecipeKey(), PersistentDataType.STRING, recipeId);
        // The state is a snapshot, so update() is needed to write the new recipe key back to the
        // block; without it the choice would be lost.
        state.update();
        boolean active = state.getPersistentDataContainer().has(plugin.getActiveKey(), PersistentDataType.BYTE);
        // Status comes only from whether the active flag is present: present shows Idle, absent
        // shows Offline. toggleMachine and updateActiveRecipeIds use the same mapping.
        String status = active ? "&eIdle" : "&cOffline";
        ACBListener.updateHologram(block, recipe.getDisplayNameOrId(), status);
        player.sendMessage(plugin.getMessage("recipe_selected").replace("{recipe}", recipe.getDisplayNameOrId()));
        player.openInventory(GUIManager.createACBGUIDefault(3, state));
    }

    private void handleACBInteraction(Player player, int slot, Container container, InventoryClickEvent event) {
        // Control GUI layout: raw slot 10 opens the recipe selector, 16 toggles the machine, and
        // 29, 31 and 33 buy speed, difficulty and yield levels. Each level is stored under its own
        // block key and priced from its own upgrades config section.
        if (slot == 10) player.openInventory(GUIManager.createRecipeSelector());
        else if (slot == 16) toggleMachine(container, event, 3);
        else if (slot == 29) handleUpgrade(container, player, "speed_upgrades", Crafter.getInstance().getLevelKey());
        else if (slot == 31) handleUpgrade(container, player, "difficulty_upgrades", Crafter.getInstance().getDiffLevelKey());
        else if (slot == 33) handleUpgrade(container, player, "yield_upgrades", Crafter.getInstance().getYieldLevelKey());
    }

    /**
     * Items without a recipe id are ignored. Shift-click is tested first, so a shift-right-click
     * toggles the recipe's enabled state instead of asking to delete it. A plain right-click opens
     * the delete confirmation, and any other click opens the editor with a fresh session.
     */
    private void handleAdminInteraction(Player player, ItemStack item, InventoryClickEvent event) {
        Crafter plugin = Crafter.getInstance();
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        String recipeId = meta.getPersistentDataContainer().get(plugin.getRecipeIdKey(), PersistentDataType.STRING);
        if (recipeId == null) return;

        if (event.getClick().isShiftClick()) {
            plugin.getRecipeManager().toggleRecipe(recipeId);
            player.openInventory(GUIManager.createAdminManager());
        } else if (event.getClick() == ClickType.RIGHT) {
            player.openInventory(GUIManager.createDeleteConfirm(recipeId));
        } else {
            CustomRecipe recipe = plugin.getRecipeManager().getRecipe(recipeId);
            if (recipe != null) openRecipeEditor(player, recipe);
        }
    }

    /**
     * Any clicked item that carries a recipe id deletes that recipe. An item without one deletes
     * nothing and only returns to the admin manager.
     */
    private void handleConfirmInteraction(Player player, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            player.openInventory(GUIManager.createAdminManager());
            return;
        }
        String recipeId = meta.getPersistentDataContainer().get(Crafter.getInstance().getRecipeIdKey(), PersistentDataType.STRING);
        if (recipeId != null) Crafter.getInstance().getRecipeManager().deleteRecipe(recipeId);
        player.openInventory(GUIManager.createAdminManager());
    }

    /**
     * Editor and creator clicks never move real items. Ingredient and output slots only hold
     * copies, and the session mirrors what the top inventory shows. Clicks in the player's own
     * inventory pass through untouched unless they are shift-clicks or double-clicks.
     */
    private void handleEditorClick(Player player, InventoryClickEvent event, boolean isEdit) {
        Inventory top = event.getView().getTopInventory();
        int slot = event.getRawSlot();
        int topSize = top.getSize();
        boolean isTop = slot < topSize;
        int[] gridSlots = GUIManager.getGridSlots(3);
        int outputSlot = 25;
        RecipeSession session = recipeSessions.get(player.getUniqueId());
        if (session == null) {
            player.sendMessage(Crafter.getInstance().getMessage("session_not_found"));
            return;
        }
        // Rebuilds the session from the top inventory before handling the click, so whatever the
        // slots currently show replaces the earlier session contents.
        syncSessionFromInventory(top, session, gridSlots);

        boolean isIngredientSlot = slot == outputSlot || GUIManager.isSlotInArray(slot, gridSlots);
        if (!isTop) {
            // Shift-clicking a stack in the player's inventory copies it into the first empty grid
            // slot, then into the output slot. The click is cancelled, so the player keeps the
            // stack. A double-click is cancelled, so it cannot collect the copies onto the cursor.
            if (event.getClick() == ClickType.DOUBLE_CLICK) event.setCancelled(true);
            // Ordinary clicks in the player's own inventory are not cancelled, so players can
            // rearrange their items while the editor is open.
            if (!event.isShiftClick()) return;
            event.setCancelled(true);
            ItemStack current = event.getCurrentItem();
            if (current == null || current.getType() == Material.AIR) return;
            placeGhostItem(top, current, gridSlots, session);
            return;
        }

        // A click with an item on the cursor puts a copy into the slot and leaves the cursor
        // unchanged; a click with an empty cursor clears the slot. Items can therefore never be
        // taken out of these slots.
        if (isIngredientSlot) {
            event.setCancelled(true);
            ItemStack cursor = event.getCursor();
            if (cursor != null && cursor.getType() != Material.AIR) {
                setGhostItem(top, slot, cursor, session);
            } else {
                clearGhostItem(top, slot, session);
            }
            return;
        }

        // All remaining top slots act as buttons. Slots 46–48 set the difficulty directly and 49
        // saves. The other slots differ by mode: in the editor, 50 is name, 51 is permission, 52
        // cycles difficulty and 53 does nothing; in the creator, 50 is id, 51 is name, 52 is
        // permission and 53 cycles difficulty.
        event.setCancelled(true);
        String clickedName = null;
        ItemStack clickedItem = event.getCurrentItem();
        // Colour codes are stripped so the plain-text labels below can match. The name is only
        // used for slots outside 46–53.
        if (clickedItem != null && clickedItem.hasItemMeta() && clickedItem.getItemMeta() != null && clickedItem.getItemMeta().hasDisplayName()) {
            clickedName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        }

        switch (slot) {
            case 46:
                session.difficulty = "Easy";
                reopenEditor(player, session, isEdit);
                return;
            case 47:
                session.difficulty = "Medium";
                reopenEditor(player, session, isEdit);
                return;
            case 48:
                session.difficulty = "Hard";
                reopenEditor(player, session, isEdit);
                return;
            case 49:
                saveRecipeFromEditor(player, event.getInventory(), session, isEdit);
                return;
            case 50:
                if (isEdit) {
                    openChatForDisplayName(player, session, true);
                } else {
                    openChatForId(player, session, false);
                }
                return;
            case 51:
                if (isEdit) {
                    openChatForPermission(player, session, true);
                } else {
                    openChatForDisplayName(player, session, false);
                }
                return;
            case 52:
                if (isEdit) {
                    session.difficulty = nextDifficulty(session.difficulty);
                    reopenEditor(player, session, true);
                } else {
                    openChatForPermission(player, session, false);
                }
                return;
            case 53:
                if (!isEdit) {
                    session.difficulty = nextDifficulty(session.difficulty);
                    reopenEditor(player, session, false);
                }
                return;
            default:
                break;
        }

        // Fallback that matches buttons by label for slots the position switch did not handle. In
        // the editor, the id label does nothing.
        if (clickedName == null) return;
        switch (clickedName) {
            case "Set Recipe ID":
                if (!isEdit) openChatForId(player, session, false);
                break;
            case "Set Display Name":
                openChatForDisplayName(player, session, isEdit);
                break;
            case "Set Permission":
                openChatForPermission(player, session, isEdit);
                break;
            case "Change Difficulty":
                session.difficulty = nextDifficulty(session.difficulty);
                reopenEditor(player, session, isEdit);
                break;
        }
    }

    /**
     * Puts a clone into the first empty grid slot, otherwise into the output slot, and reports
     * whether it placed one. It only touches the inventory, so the session sees the item at the
     * next syncSessionFromInventory.
     */
    private boolean moveToEditorSlots(Inventory top, ItemStack stack, int[] gridSlots) {
        for (int slot : gridSlots) {
            ItemStack existing = top.getItem(slot);
            if (existing == null || existing.getType() == Material.AIR) {
                top.setItem(slot, stack.clone());
                return true;
            }
        }
        ItemStack output = top.getItem(25);
        if (output == null || output.getType() == Material.AIR) {
            top.setItem(25, stack.clone());
            return true;
        }
        return false;
    }

    /**
     * Uses the same search order as moveToEditorSlots but goes through setGhostItem, so the
     * session is updated at once. When the grid and the output are all filled, nothing happens.
     */
    private void placeGhostItem(Inventory top, ItemStack source, int[] gridSlots, RecipeSession session) {
        ItemStack ghost = source.clone();
        for (int slot : gridSlots) {
            ItemStack existing = top.getItem(slot);
            if (existing == null || existing.getType() == Material.AIR) {
                setGhostItem(top, slot, ghost, session);
                return;
            }
        }
        ItemStack output = top.getItem(25);
        if (output == null || output.getType() == Material.AIR) {
            setGhostItem(top, 25, ghost, session);
        }
    }

    /**
     * Keeps separate clones in the inventory and in the session so a change to one cannot alter
     * the other. Slot 25 becomes the output and every other slot is stored as an ingredient keyed
     * by its raw slot, with the stack amount included.
     */
    private void setGhostItem(Inventory top, int slot, ItemStack source, RecipeSession session) {
        ItemStack ghost = source.clone();
        top.setItem(slot, ghost);
        if (slot == 25) session.output = ghost.clone();
        else session.ingredients.put(slot, ghost.clone());
    }

    private void clearGhostItem(Inventory top, int slot, RecipeSession session) {
        top.setItem(slot, null);
        if (slot == 25) session.output = null;
        else session.ingredients.remove(slot);
    }

    /**
     * Clears and then rebuilds, so a grid slot emptied in the inventory drops out of the
     * ingredients. Only the grid slots and slot 25 are read.
     */
    private void syncSessionFromInventory(Inventory top, RecipeSession session, int[] gridSlots) {
        session.ingredients.clear();
        for (int slot : gridSlots) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            session.ingredients.put(slot, item.clone());
        }
        ItemStack output = top.getItem(25);
        session.output = output == null || output.getType() == Material.AIR ? null : output.clone();
    }

    private void reopenEditor(Player player, RecipeSession session, boolean isEdit) {
        // The editor is rebuilt from the recipe stored under originalId. If that recipe was
        // deleted meanwhile, no GUI opens.
        if (isEdit) {
            CustomRecipe recipe = Crafter.getInstance().getRecipeManager().getRecipe(session.originalId);
            if (recipe != null) {
                player.openInventory(GUIManager.createRecipeEditor(recipe, session.currentId, session.displayName, session.permission, session.difficulty, session.ingredients, session.output));
            }
        } else {
            // The creator passes currentId as its first argument, where openRecipeCreator passed
            // the raw custom name.
            player.openInventory(GUIManager.createRecipeCreator(session.currentId, session.currentId, session.displayName, session.permission, session.difficulty, session.ingredients, session.output));
        }
    }

    /**
     * Closes the inventory so the player can type, then offers the current id as the existing
     * value. A null value or "cancel" in any letter case leaves the id unchanged. Every path ends
     * by reopening the GUI.
     */
    private void openChatForId(Player player, RecipeSession session, boolean isEdit) {
        ChatInputListener chatInput = Crafter.getInstance().getChatInputListener();
        if (chatInput == null) {
            player.sendMessage(Crafter.getInstance().getMessage("chat_input_unavailable"));
            return;
        }
        player.closeInventory();
        chatInput.requestInput(player, "Enter recipe id", session.currentId, value -> {
            if (value == null) {
                reopenEditorNextTick(player, session, isEdit);
                return;
            }
            if (value.equalsIgnoreCase("cancel")) {
                reopenEditorNextTick(player, session, isEdit);
                return;
            }
            // Input with no letters, digits or underscores is rejected. For example, "!!!" becomes
            // "_" and then "", so sanitizeId returns null, the old id is kept and the player is
            // told.
            String id = sanitizeId(value);
            if (id == null) {
                player.sendMessage(Crafter.getInstance().getMessage("invalid_recipe_id"));
            } else {
                session.currentId = id;
                player.sendMessage(Crafter.getInstance().getMessage("recipe_id_set").replace("{id}", id));
            }
            reopenEditorNextTick(player, session, isEdit);
        });
    }

    private void openChatForPermission(Player player, RecipeSession session, boolean isEdit) {
        ChatInputListener chatInput = Crafter.getInstance().getChatInputListener();
        if (chatInput == null) {
            player.sendMessage(Crafter.getInstance().getMessage("chat_input_unavailable"));
            return;
        }
        player.closeInventory();
        chatInput.requestInput(player, "Enter permission", session.permission, value -> {
            if (value == null) {
                reopenEditorNextTick(player, session, isEdit);
                return;
            }
            if (value.equalsIgnoreCase("cancel")) {
                reopenEditorNextTick(player, session, isEdit);
                return;
            }
            // Blank input or "none" clears the permission, which handleListInteraction then treats
            // as open to everyone.
            session.permission = normalizePermission(value);
            reopenEditorNextTick(player, session, isEdit);
        });
    }

    private void openChatForDisplayName(Player player, RecipeSession session, boolean isEdit) {
        ChatInputListener chatInput = Crafter.getInstance().getChatInputListener();
        if (chatInput == null) {
            player.sendMessage(Crafter.getInstance().getMessage("chat_input_unavailable"));
            return;
        }
        player.closeInventory();
        chatInput.requestInput(player, "Enter display name (& colors allowed)", session.displayName, value -> {
            if (value == null) {
                reopenEditorNextTick(player, session, isEdit);
                return;
            }
            if (value.equalsIgnoreCase("cancel")) {
                reopenEditorNextTick(player, session, isEdit);
                return;
            }
            String trimmed = value.trim();
            // Stored trimmed with & codes left as typed; blank input or "none" in any letter case
            // clears it to null.
            session.displayName = trimmed.isEmpty() || trimmed.equalsIgnoreCase("none") ? null : trimmed;
            reopenEditorNextTick(player, session, isEdit);
        });
    }

    private void reopenEditorNextTick(Player player, RecipeSession session, boolean isEdit) {
        // Reopening is deferred to a scheduler task, which Bukkit runs on the main server thread
        // on the next tick, whatever thread the chat callback ran on.
        Bukkit.getScheduler().runTask(Crafter.getInstance(), () -> reopenEditor(player, session, isEdit));
    }

    /**
     * Checks run in order: output, then ingredients, then id. Each failure sends a message and
     * leaves both the session and the GUI open. The ingredient map is copied so that later session
     * edits cannot change what was passed to saveRecipe.
     */
    private void saveRecipeFromEditor(Player player, Inventory inventory, RecipeSession session, boolean isEdit) {
        ItemStack output = session.output;
        if (output == null || output.getType() == Material.AIR) {
            player.sendMessage(Crafter.getInstance().getMessage("output_slot_empty"));
            return;
        }

        Map<Integer, ItemStack> ingredients = new HashMap<>(session.ingredients);
        if (ingredients.isEmpty()) {
            player.sendMessage(Crafter.getInstance().getMessage("add_ingredient"));
            return;
        }

        String recipeId = session.currentId;
        if (recipeId == null || recipeId.isBlank()) {
            player.sendMessage(Crafter.getInstance().getMessage("set_recipe_id_first"));
            return;
        }

        Crafter plugin = Crafter.getInstance();
        RecipeManager manager = plugin.getRecipeManager();

        // A new recipe is refused if its id is already taken. Otherwise it is saved enabled with
        // grid size 3, matching getGridSlots(3).
        if (!isEdit) {
            if (manager.getRecipe(recipeId) != null) {
                player.sendMessage(Crafter.getInstance().getMessage("recipe_id_exists"));
                return;
            }
            manager.saveRecipe(recipeId, 3, ingredients, output.clone(), session.difficulty, session.permission, true, session.displayName);
            player.sendMessage(Crafter.getInstance().getMessage("recipe_created").replace("{id}", recipeId));
            recipeSessions.remove(player.getUniqueId());
            player.openInventory(GUIManager.createAdminManager());
            return;
        }

        // An edit needs the stored recipe to still exist; if it does not, the player goes back to
        // the admin manager and the session is kept.
        CustomRecipe existing = manager.getRecipe(session.originalId);
        if (existing == null) {
            player.sendMessage(Crafter.getInstance().getMessage("recipe_no_longer_exists"));
            player.openInventory(GUIManager.createAdminManager());
            return;
        }

        String oldId = session.originalId;
        // A rename needs a free target id and a successful renameRecipe. Active blocks are then
        // moved to the new id, and originalId is advanced so reopenEditor still finds the recipe
        // if a later step returns early.
        if (!recipeId.equals(oldId)) {
            if (manager.getRecipe(recipeId) != null) {
                player.sendMessage(Crafter.getInstance().getMessage("recipe_id_exists"));
                return;
            }
            if (!manager.renameRecipe(oldId, recipeId)) {
                player.sendMessage(Crafter.getInstance().getMessage("recipe_rename_failed"));
                return;
            }
            updateActiveRecipeIds(oldId, recipeId);
            session.originalId = recipeId;
        }

        // Keeps the enabled flag read from the recipe before any rename, and takes every other
        // field from the session.
        manager.saveRecipe(recipeId, 3, ingredients, output.clone(), session.difficulty, session.permission, existing.isEnabled(), session.displayName);
        player.sendMessage(Crafter.getInstance().getMessage("recipe_updated").replace("{id}", recipeId));
        recipeSessions.remove(player.getUniqueId());
        player.openInventory(GUIManager.createAdminManager());
    }

    /**
     * Walks only the locations CraftingTask tracks as active, skipping unloaded worlds or chunks
     * and blocks that are no longer containers, so blocks elsewhere keep the old id. Each matching
     * block's recipe key is rewritten, force-updated and given a refreshed hologram.
     */
    private void updateActiveRecipeIds(String oldId, String newId) {
        CraftingTask task = Crafter.getInstance().getCraftingTask();
        if (task == null) return;
        CustomRecipe updated = Crafter.getInstance().getRecipeManager().getRecipe(newId);
        // The display name is resolved once for every block and falls back to the new id when the
        // recipe cannot be found.
        String recipeName = updated == null ? newId : updated.getDisplayNameOrId();
        for (Location loc : task.getActiveLocations()) {
            if (!loc.isWorldLoaded() || !CraftingTask.isChunkLoaded(loc)) continue;
            if (!(loc.getBlock().getState() instanceof Container container)) continue;
            String recipeId = container.getPersistentDataContainer().get(Crafter.getInstance().getRecipeKey(), PersistentDataType.STRING);
            if (!oldId.equals(recipeId)) continue;
            container.getPersistentDataContainer().set(Crafter.getInstance().getRecipeKey(), PersistentDataType.STRING, newId);
            boolean active = container.getPersistentDataContainer().has(Crafter.getInstance().getActiveKey(), PersistentDataType.BYTE);
            container.update(true, true);
            String status = active ? "&eIdle" : "&cOffline";
            ACBListener.updateHologram(container.getBlock(), recipeName, status);
        }
    }

    /**
     * Translates & codes and then strips colours so codes such as "&a" leave no letters behind. It
     * lowercases with Locale.ROOT so the locale cannot change letters, turns each run of other
     * characters into one underscore, and trims underscores at both ends. Example: "  Iron-Ingot
     * x2 " becomes "iron_ingot_x2". Returns null for null input or an empty result.
     */
    private static String sanitizeId(String raw) {
        if (raw == null) return null;
        String withoutColors = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', raw));
        if (withoutColors == null) withoutColors = raw;
        String cleaned = withoutColors.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_");
        cleaned = cleaned.replaceAll("^_+|_+$", "");
        return cleaned.isEmpty() ? null : cleaned;
    }

    private static String normalizePermission(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("none")) return null;
        return trimmed;
    }

    /**
     * Cycles Easy to Medium to Hard to Easy without regard to letter case, for example "MEDIUM"
     * gives "Hard". A null or unknown value restarts at Easy.
     */
    private static String nextDifficulty(String current) {
        if (current == null) return "Easy";
        switch (current.toLowerCase(Locale.ROOT)) {
            case "easy":
                return "Medium";
            case "medium":
                return "Hard";
            case "hard":
            default:
                return "Easy";
        }
    }

    /**
     * Flips the active flag by adding or removing the key, and only its presence counts. It writes
     * the change and then reads the flag back to build the hologram status. The recipe name is
     * null when no recipe is set or the id is unknown. It records the block for the player again
     * and reopens the GUI from a fresh state snapshot, so the GUI shows the new flag.
     */
    private void toggleMachine(Container container, InventoryClickEvent event, int size) {
        Crafter plugin = Crafter.getInstance();
        boolean isActive = container.getPersistentDataContainer().has(plugin.getActiveKey(), PersistentDataType.BYTE);
        if (isActive) container.getPersistentDataContainer().remove(plugin.getActiveKey());
        else container.getPersistentDataContainer().set(plugin.getActiveKey(), PersistentDataType.BYTE, (byte)1);
        container.update(true, true);

        String recipeId = container.getPersistentDataContainer().get(plugin.getRecipeKey(), PersistentDataType.STRING);
        CustomRecipe recipe = recipeId == null ? null : plugin.getRecipeManager().getRecipe(recipeId);
        boolean active = container.getPersistentDataContainer().has(plugin.getActiveKey(), PersistentDataType.BYTE);
        String status = active ? "&eIdle" : "&cOffline";
        String recipeName = recipe == null ? null : recipe.getDisplayNameOrId();
        ACBListener.updateHologram(container.getBlock(), recipeName, status);

        playerInteractingBlock.put(event.getWhoClicked().getUniqueId(), container.getBlock());
        event.getWhoClicked().openInventory(GUIManager.createACBGUIDefault(size, (TileState)container.getBlock().getState()));
    }

    private void handleUpgrade(Container container, Player player, String section, NamespacedKey key) {
        Crafter plugin = Crafter.getInstance();
        // Levels start at 1 when the key is absent. The next level must exist in config as
        // "section.next": at speed level 1, "speed_upgrades.2" is needed and its price is read
        // from "speed_upgrades.2.cost".
        int current = container.getPersistentDataContainer().getOrDefault(key, PersistentDataType.INTEGER, 1);
        int next = current + 1;
        if (!plugin.getUpgradesConfig().contains(section + "." + next)) {
            player.sendMessage(Crafter.getInstance().getMessage("upgrade_max_level"));
            return;
        }
        // The max-level check runs before the economy check, so a maxed upgrade reports max level
        // even when no economy is present.
        if (plugin.getEconomy() == null) {
            player.sendMessage(Crafter.getInstance().getMessage("economy_not_available"));
            return;
        }
        // A missing cost key reads as 0.0 from Bukkit configuration, which makes that level free.
        double cost = plugin.getUpgradesConfig().getDouble(section + "." + next + ".cost");
        // The new level is written only after the withdrawal. On failure the message shows the
        // cost as a double, for example "250.0".
        if (plugin.getEconomy().getBalance(player) >= cost) {
            plugin.getEconomy().withdrawPlayer(player, cost);
            container.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, next);
            container.update(true, true);
            player.sendMessage(Crafter.getInstance().getMessage("upgrade_success"));
            player.openInventory(GUIManager.createACBGUIDefault(3, (TileState)container.getBlock().getState()));
        } else player.sendMessage(Crafter.getInstance().getMessage("insufficient_funds").replace("{cost}", String.valueOf(cost)));
    }
}
