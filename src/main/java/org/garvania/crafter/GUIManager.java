package org.garvania.crafter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds every plugin screen. GUIListener routes clicks by the holder type and reads fixed raw
 * slots, so the slot numbers here must match it.
 */
public class GUIManager {

    /** Marks a plugin screen; GUIListener routes clicks by its type. */
    public static class CrafterHolder implements InventoryHolder {
        private final String type;
        private Inventory inventory;

        public CrafterHolder(String type) {
            this.type = type;
        }

        public String getType() { return type; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    public static Inventory createRecipeBrowser() {
        return createDifficultyMenu("BROWSER", "&8Recipes");
    }

    public static Inventory createRecipeSelector() {
        return createDifficultyMenu("SELECTOR", "&8Select a Recipe");
    }

    /**
     * Enabled recipes of one difficulty, sorted by id, 45 to a page. Each item carries its recipe
     * id, which GUIListener reads on selection.
     */
    public static Inventory createFilteredRecipeList(String difficulty, boolean isSelection, int page) {
        Inventory inv = create(isSelection ? "LIST_SELECT" : "LIST_VIEW", 54, "&8" + difficulty + " Recipes");
        List<CustomRecipe> recipes = sortedRecipes();
        recipes.removeIf(recipe -> !recipe.isEnabled() || !difficulty.equalsIgnoreCase(recipe.getDifficulty()));
        int start = page * 45;
        for (int i = start; i < recipes.size() && i < start + 45; i++) {
            CustomRecipe recipe = recipes.get(i);
            inv.setItem(i - start, named(recipe.getOutput().clone(), recipe.getDisplayNameOrId(), recipe.getId()));
        }
        inv.setItem(49, named(new ItemStack(Material.BARRIER, 1), "&cBack", null));
        return inv;
    }

    /**
     * Callers always pass size 3, but GUIListener reads raw slots 10, 16, 29, 31 and 33, so the
     * screen is always 45 slots (5 rows) and size is ignored.
     */
    public static Inventory createACBGUIDefault(int size, TileState state) {
        Crafter plugin = Crafter.getInstance();
        PersistentDataContainer data = state.getPersistentDataContainer();
        Inventory inv = create("ACB", 45, "&8Auto Crafter");

        String recipeId = data.get(plugin.getRecipeKey(), PersistentDataType.STRING);
        CustomRecipe recipe = recipeId == null ? null : plugin.getRecipeManager().getRecipe(recipeId);
        inv.setItem(10, recipe == null
                ? named(new ItemStack(Material.BOOK, 1), "&7No recipe selected", null, "&7Click to choose a recipe")
                : named(recipe.getOutput().clone(), recipe.getDisplayNameOrId(), null, "&7Click to choose a recipe"));

        inv.setItem(16, data.has(plugin.getActiveKey(), PersistentDataType.BYTE)
                ? named(new ItemStack(Material.LIME_WOOL, 1), "&aMachine: ON", null, "&7Click to turn off")
                : named(new ItemStack(Material.RED_WOOL, 1), "&cMachine: OFF", null, "&7Click to turn on"));

        inv.setItem(29, upgradeButton(Material.SUGAR, "&bSpeed Upgrade", "speed_upgrades",
                data.getOrDefault(plugin.getLevelKey(), PersistentDataType.INTEGER, 1)));
        inv.setItem(31, upgradeButton(Material.ANVIL, "&dDifficulty Upgrade", "difficulty_upgrades",
                data.getOrDefault(plugin.getDiffLevelKey(), PersistentDataType.INTEGER, 1)));
        inv.setItem(33, upgradeButton(Material.EMERALD, "&6Yield Upgrade", "yield_upgrades",
                data.getOrDefault(plugin.getYieldLevelKey(), PersistentDataType.INTEGER, 1)));
        return inv;
    }

    /** Every recipe, enabled or not, sorted by id. Only the first 54 fit (no pages). */
    public static Inventory createAdminManager() {
        Inventory inv = create("ADMIN", 54, "&8Manage Recipes");
        List<CustomRecipe> recipes = sortedRecipes();
        for (int i = 0; i < recipes.size() && i < 54; i++) {
            CustomRecipe recipe = recipes.get(i);
            inv.setItem(i, named(recipe.getOutput().clone(), recipe.getDisplayNameOrId(), recipe.getId(),
                    "&7ID: &f" + recipe.getId(),
                    recipe.isEnabled() ? "&aEnabled" : "&cDisabled",
                    "&7Difficulty: &f" + recipe.getDifficulty(),
                    "",
                    "&eClick: edit",
                    "&eShift-click: enable/disable",
                    "&cRight-click: delete"));
        }
        return inv;
    }

    public static Inventory createDeleteConfirm(String recipeId) {
        Inventory inv = create("CONFIRM", 27, "&8Delete Recipe?");
        inv.setItem(11, named(new ItemStack(Material.LIME_WOOL, 1), "&aConfirm delete", recipeId, "&7Deletes &f" + recipeId));
        // No id on Cancel: GUIListener deletes on any clicked item that carries one.
        inv.setItem(15, named(new ItemStack(Material.RED_WOOL, 1), "&cCancel", null));
        return inv;
    }

    /** The title may be null: on reopen GUIListener passes the current id. */
    public static Inventory createRecipeCreator(String title, String id, String displayName, String permission,
                                                String difficulty, Map<Integer, ItemStack> ingredients, ItemStack output) {
        return createRecipeScreen("CREATOR", title == null ? "New Recipe" : title, false,
                id, displayName, permission, difficulty, ingredients, output);
    }

    public static Inventory createRecipeEditor(CustomRecipe recipe, String id, String displayName, String permission,
                                               String difficulty, Map<Integer, ItemStack> ingredients, ItemStack output) {
        return createRecipeScreen("EDITOR", "Edit: " + recipe.getId(), true,
                id, displayName, permission, difficulty, ingredients, output);
    }

    /**
     * Raw slots of the 3x3 ingredient grid, clear of the output slot 25 and the button row 45-53.
     * Callers always pass 3, the only grid there is.
     */
    public static int[] getGridSlots(int size) {
        return new int[] {10, 11, 12, 19, 20, 21, 28, 29, 30};
    }

    public static boolean isSlotInArray(int slot, int[] slots) {
        for (int s : slots) {
            if (s == slot) return true;
        }
        return false;
    }

    private static Inventory createDifficultyMenu(String type, String title) {
        Inventory inv = create(type, 27, title);
        inv.setItem(11, named(new ItemStack(Material.LIME_DYE, 1), "&aEasy", null));
        inv.setItem(13, named(new ItemStack(Material.ORANGE_DYE, 1), "&6Medium", null));
        inv.setItem(15, named(new ItemStack(Material.RED_DYE, 1), "&cHard", null));
        return inv;
    }

    /** Creator and editor. GUIListener matches 46-53 by slot, then by colour-stripped name. */
    private static Inventory createRecipeScreen(String type, String title, boolean isEdit, String id, String displayName,
                                                String permission, String difficulty,
                                                Map<Integer, ItemStack> ingredients, ItemStack output) {
        Inventory inv = create(type, 54, title);
        // Ingredient keys are raw grid slots from getGridSlots(3).
        for (Map.Entry<Integer, ItemStack> entry : ingredients.entrySet()) {
            inv.setItem(entry.getKey(), entry.getValue().clone());
        }
        if (output != null) inv.setItem(25, output.clone());

        String idLine = "&7ID: &f" + orNone(id);
        String nameLine = "&7Display name: &f" + orNone(displayName);
        String permissionLine = "&7Permission: &f" + orNone(permission);
        String difficultyLine = "&7Difficulty: &f" + difficulty;
        inv.setItem(46, named(new ItemStack(Material.LIME_DYE, 1), "&aEasy", null));
        inv.setItem(47, named(new ItemStack(Material.ORANGE_DYE, 1), "&6Medium", null));
        inv.setItem(48, named(new ItemStack(Material.RED_DYE, 1), "&cHard", null));
        inv.setItem(49, named(new ItemStack(Material.EMERALD, 1), "&aSave Recipe", null,
                idLine, nameLine, permissionLine, difficultyLine));
        // The editor has no id button, so its other buttons start one slot earlier.
        int slot = 50;
        if (!isEdit) inv.setItem(slot++, named(new ItemStack(Material.NAME_TAG, 1), "&eSet Recipe ID", null, idLine));
        inv.setItem(slot++, named(new ItemStack(Material.PAPER, 1), "&eSet Display Name", null, nameLine));
        inv.setItem(slot++, named(new ItemStack(Material.TRIPWIRE_HOOK, 1), "&eSet Permission", null, permissionLine));
        inv.setItem(slot, named(new ItemStack(Material.CLOCK, 1), "&eChange Difficulty", null, difficultyLine));
        return inv;
    }

    /** Cost of <section>.<level + 1>; no such level means max level (as handleUpgrade). */
    private static ItemStack upgradeButton(Material material, String name, String section, int level) {
        FileConfiguration upgrades = Crafter.getInstance().getUpgradesConfig();
        String next = section + "." + (level + 1);
        String costLine = upgrades.contains(next) ? "&7Upgrade cost: &f" + upgrades.getDouble(next + ".cost") : "&cMax level";
        return named(new ItemStack(material, 1), name, null, "&7Level: &f" + level, costLine);
    }

    /** The holder keeps the inventory it was created with, for getInventory(). */
    private static Inventory create(String type, int size, String title) {
        CrafterHolder holder = new CrafterHolder(type);
        Inventory inv = Bukkit.createInventory(holder, size, color(title));
        holder.inventory = inv;
        return inv;
    }

    private static List<CustomRecipe> sortedRecipes() {
        List<CustomRecipe> recipes = Crafter.getInstance().getRecipeManager().getAllRecipes();
        recipes.sort(Comparator.comparing(CustomRecipe::getId));
        return recipes;
    }

    /**
     * Sets a translated name and, when given, lore; a non-null recipeId goes under getRecipeIdKey.
     */
    private static ItemStack named(ItemStack item, String name, String recipeId, String... lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(color(name));
        if (lore.length > 0) {
            List<String> lines = new ArrayList<>();
            for (String line : lore) lines.add(color(line));
            meta.setLore(lines);
        }
        if (recipeId != null) {
            meta.getPersistentDataContainer().set(Crafter.getInstance().getRecipeIdKey(), PersistentDataType.STRING, recipeId);
        }
        item.setItemMeta(meta);
        return item;
    }

    private static String orNone(String value) {
        return value == null ? "none" : value;
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
