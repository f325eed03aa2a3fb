/*
 * Keeps an in-memory map of recipes, keyed by id, that mirrors the "recipes" section of the
 * plugin's recipes config. loadRecipes rebuilds the map from that config. Each mutating method
 * edits the config object and then calls saveAndReload, which writes it to recipes.yml and reloads
 * the map, so lookups only reflect a change once the save succeeds. Items are read either as
 * serialized ItemStacks or as sections with a material.
 */
package org.garvania.crafter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

public class RecipeManager {
	private final Crafter	      plugin;
	private final Map<String, CustomRecipe> recipes = new HashMap<>();

	public RecipeManager(Crafter plugin) {
		this.plugin = plugin;
		loadRecipes();
	}

	public void loadRecipes() {
		// Clearing first means ids that were removed from the config also disappear from memory on
		// reload.
		recipes.clear();
		FileConfiguration config = plugin.getRecipesConfig();
		ConfigurationSection section = config.getConfigurationSection("recipes");

		if (section == null) {
			return;
		}

		for (String key : section.getKeys(false)) {
			// Missing keys fall back to defaults: gridSize 3, difficulty Easy, enabled true, and
			// no permission or display name.
			int size = config.getInt("recipes." + key + ".gridSize", 3);
			ItemStack output = readItem(config, "recipes." + key + ".output");
			// A zero or negative amount is forced to 1, so an output saved with amount 0 still
			// yields one item.
			if (output != null && output.getAmount() <= 0) {
				output.setAmount(1);
			}
			String difficulty = config.getString("recipes." + key + ".difficulty", "Easy");
			boolean enabled = config.getBoolean("recipes." + key + ".enabled", true);
			String permission = config.getString("recipes." + key + ".permission", null);
			String displayName = config.getString("recipes." + key + ".display_name", null);

			Map<Integer, ItemStack> ingredients = new HashMap<>();
			ConfigurationSection ingSection = config.getConfigurationSection("recipes." + key + ".ingredients");
			if (ingSection != null) {
				for (String slotStr : ingSection.getKeys(false)) {
					ItemStack ing = readItem(config, "recipes." + key + ".ingredients." + slotStr);
					if (ing != null) {
						if (ing.getAmount() <= 0) {
							ing.setAmount(1);
						}
						// Slot keys must be integers, so ingredients "4" becomes slot 4. A
						// non-numeric key throws NumberFormatException out of loadRecipes, and the
						// map then holds only the recipes read before it.
						ingredients.put(Integer.parseInt(slotStr), ing);
					}
				}
			}
			// A recipe whose output can't be read is skipped entirely, along with its ingredients.
			if (output != null) {
				recipes.put(key, new CustomRecipe(key, size, ingredients, output, difficulty, enabled, permission, displayName));
			}
		}
	}

	public void saveRecipe(String id, int gridSize, Map<Integer, ItemStack> ingredients, ItemStack output, String difficulty, String permission, String displayName) {
		saveRecipe(id, gridSize, ingredients, output, difficulty, permission, true, displayName);
	}

	public void saveRecipe(String id, int gridSize, Map<Integer, ItemStack> ingredients, ItemStack output, String difficulty, String permission, boolean enabled, String displayName) {
		FileConfiguration config = plugin.getRecipesConfig();
		String path = "recipes." + id;
		config.set(path + ".gridSize", gridSize);
		config.set(path + ".output", output);
		config.set(path + ".difficulty", difficulty);
		config.set(path + ".enabled", enabled);
		config.set(path + ".permission", permission);
		config.set(path + ".display_name", displayName);

		// Clearing the whole ingredients section first drops slots removed since the last save,
		// instead of leaving them behind next to the new ones.
		config.set(path + ".ingredients", null);

		for (Map.Entry<Integer, ItemStack> entry : ingredients.entrySet()) {
			config.set(path + ".ingredients." + entry.getKey(), entry.getValue());
		}

		saveAndReload();
	}

	public void updateRecipeDifficulty(String id, String newDifficulty) {
		plugin.getRecipesConfig().set("recipes." + id + ".difficulty", newDifficulty);
		saveAndReload();
	}

	public void toggleRecipe(String id) {
		CustomRecipe recipe = recipes.get(id);
		if (recipe == null) {
			return;
		}
		// The new state is the inverse of the in-memory copy, which is why an id unknown to the
		// map does nothing here.
		plugin.getRecipesConfig().set("recipes." + id + ".enabled", !recipe.isEnabled());
		saveAndReload();
	}

	public void deleteRecipe(String id) {
		plugin.getRecipesConfig().set("recipes." + id, null);
		saveAndReload();
	}

	public boolean renameRecipe(String oldId, String newId) {
		if (oldId == null || newId == null) {
			return false;
		}
		if (!recipes.containsKey(oldId)) {
			return false;
		}
		// Renaming to the same id is allowed and just rewrites the node in place. Any other id
		// that already exists blocks the rename.
		if (!oldId.equals(newId) && recipes.containsKey(newId)) {
			return false;
		}
		FileConfiguration config = plugin.getRecipesConfig();
		Object data = config.get("recipes." + oldId);
		config.set("recipes." + oldId, null);
		config.set("recipes." + newId, data);
		saveAndReload();
		return true;
	}

	private void saveAndReload() {
		try {
			// If the save throws, loadRecipes is skipped, so the config object holds the change
			// while the map still shows the old state.
			plugin.getRecipesConfig().save(new File(plugin.getDataFolder(), "recipes.yml"));
			loadRecipes(); // Reload memory
		}
		catch (Exception e) {
			plugin.getLogger().severe("Could not save recipes.yml!");
			e.printStackTrace();
		}
	}

	public List<CustomRecipe> getAllRecipes() {
		// Returns a copy, and its order follows HashMap iteration, so it is not stable.
		return new ArrayList<>(recipes.values());
	}

	public CustomRecipe getRecipe(String id) {
		return recipes.get(id);
	}

	private ItemStack readItem(FileConfiguration config, String path) {
		if (config.isItemStack(path)) {
			return config.getItemStack(path);
		}

		ConfigurationSection section = config.getConfigurationSection(path);
		if (section == null) {
			return null;
		}

		// Accepts both a flat section with a material key and one nested under an item key.
		if (section.isConfigurationSection("item")) {
			section = section.getConfigurationSection("item");
		}

		if (section != null && section.contains("material")) {
			return ItemBuilder.build(section);
		}

		return null;
	}
}
