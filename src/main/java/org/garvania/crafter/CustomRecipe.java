/*
 * Holds one custom recipe's data: id, grid size, ingredient map, output item, difficulty,
 * permission and raw display name, with setEnabled as its only setter. It defines no equals or
 * hashCode, so CraftingTask's requirement cache treats each instance as its own key.
 */
package org.garvania.crafter;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

/**
 * Simple data container for custom recipes.
 */
public class CustomRecipe {

    private final String id;
    private final int gridSize;
    /**
     * Stored as passed, so the caller's map and this field are the same object; CraftingTask reads
     * only its values.
     */
    private final Map<Integer, ItemStack> ingredients;
    private final ItemStack output;
    private final String displayNameRaw;
    private String difficulty;
    private boolean enabled;
    private String permission;

    public CustomRecipe(
            String id,
            int gridSize,
            Map<Integer, ItemStack> ingredients,
            ItemStack output,
            String difficulty,
            boolean enabled,
            String permission,
            String displayNameRaw
    ) {
        this.id = id;
        this.gridSize = gridSize;
        this.ingredients = ingredients;
        this.output = output;
        this.difficulty = difficulty;
        this.enabled = enabled;
        this.permission = permission;
        this.displayNameRaw = displayNameRaw;
    }

    public String getId() { return id; }

    public int getGridSize() { return gridSize; }

    public Map<Integer, ItemStack> getIngredients() { return ingredients; }

    public ItemStack getOutput() { return output; }

    public String getDisplayNameRaw() { return displayNameRaw; }

    /**
     * Translates '&' color codes; a null or blank raw name gives null.
     */
    public String getDisplayName() {
        if (displayNameRaw == null || displayNameRaw.isBlank()) return null;
        return ChatColor.translateAlternateColorCodes('&', displayNameRaw);
    }

    /**
     * Falls back to the id, so the result is null only when the id is.
     */
    public String getDisplayNameOrId() {
        String display = getDisplayName();
        return display == null ? id : display;
    }

    public String getDifficulty() { return difficulty; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getPermission() { return permission; }
}
