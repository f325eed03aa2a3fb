/*
 * Runs the auto-crafting plugin's startup and shutdown and holds the state the rest of the plugin
 * shares. On enable it loads five YAML files from the data folder, copying the bundled default for
 * any that is absent, then picks a storage backend, builds the recipe manager and creates the
 * persistent-data keys. After that it registers the command and listeners and starts a crafting
 * task every 2 ticks. Machine locations go through addACBLocation and removeACBLocation, which
 * update both the storage provider and the crafting task so the two stay in step. Storage and
 * recipes.yml are saved every 6000 ticks and on disable.
 */
package org.garvania.crafter;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.garvania.crafter.storage.MySqlStorage;
import org.garvania.crafter.storage.SqliteStorage;
import org.garvania.crafter.storage.StorageProvider;
import org.garvania.crafter.storage.YmlStorage;

public final class Crafter extends JavaPlugin {

    /**
     * Set at the start of onEnable and null before that, so calling getInstance earlier returns
     * null.
     */
    private static Crafter instance;

    /**
     * Stays null when Vault is absent or no Economy provider is registered, so callers of
     * getEconomy must handle null.
     */
    private static Economy econ = null;
    private FileConfiguration langConfig;
    private FileConfiguration limitsConfig;
    private File limitsFile;
    private NamespacedKey acbKey;
    /**
     * Lowered by removeAllACBsFor(Player) by the number of machines actually removed.
     */
    private NamespacedKey placedCountKey; // Player PDC Key for limit tracking
    private NamespacedKey recipeKey;
    private NamespacedKey activeKey;
    private NamespacedKey recipeIdKey;
    private NamespacedKey levelKey; // Speed
    private NamespacedKey diffLevelKey; // Difficulty
    private NamespacedKey yieldLevelKey; // Yield
    private NamespacedKey ownerKey;

    private FileConfiguration recipesConfig;
    private FileConfiguration upgradesConfig;
    private RecipeManager recipeManager;

    private File recipesFile;

    private FileConfiguration storageConfig;
    private File storageFile;
    private StorageProvider storage;

    private ChatInputListener chatInputListener;
    private CraftingTask craftingTask;

    @Override
    public void onEnable() {
        // Assigned first so any object built below that calls getInstance already gets this
        // plugin.
        instance = this;

        // Setup Vault
        setupEconomy();

        // Config Setup
        createLangConfig();
        // Every config file is loaded before initStorage, because initStorage reads storageConfig.
        createRecipesConfig();
        createUpgradesConfig();
        createLimitsConfig();
        createStorageConfig();
        initStorage();
        recipeManager = new RecipeManager(this);

        // Keys are namespaced to this plugin, so changing any key string would leave data already
        // stored on blocks, items or players under the old key unread.
        placedCountKey = new NamespacedKey(this, "placed_machines");
        acbKey = new NamespacedKey(this, "is_acb");
        recipeKey = new NamespacedKey(this, "selected_recipe");
        activeKey = new NamespacedKey(this, "active");
        recipeIdKey = new NamespacedKey(this, "recipe_id");
        levelKey = new NamespacedKey(this, "machine_level");
        diffLevelKey = new NamespacedKey(this, "diff_level");
        yieldLevelKey = new NamespacedKey(this, "yield_level");
        ownerKey = new NamespacedKey(this, "owner");

        AdminCommand adminCmd = new AdminCommand();
        // getCommand returns null when plugin.yml does not declare the command, and this line
        // would then throw.
        getCommand("bettercrafter").setExecutor(adminCmd);
        getCommand("bettercrafter").setTabCompleter(adminCmd);
        getServer().getPluginManager().registerEvents(new ACBListener(this), this);
        getServer().getPluginManager().registerEvents(new GUIListener(), this);
        chatInputListener = new ChatInputListener(this);
        getServer().getPluginManager().registerEvents(chatInputListener, this);

        // Placeholder Support
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // CrafterExpansion extends a PlaceholderAPI type, so it is only created when that
            // plugin is enabled.
            new CrafterExpansion(this).register();
            getLogger().info("Successfully hooked into PlaceholderAPI");
        }

        // Start the custom crafting loop
        craftingTask = new CraftingTask(this);
        // First run after 2 ticks, then every 2 ticks, which is 10 runs a second at 20 ticks per
        // second.
        craftingTask.runTaskTimer(this, 2L, 2L);

        // Deferred by one tick so the refresh runs on the first server tick after enabling rather
        // than inside onEnable.
        Bukkit.getScheduler().runTaskLater(this, this::refreshLoadedHolograms, 1L);

        // 6000 ticks is 5 minutes at 20 ticks per second, and the first autosave also waits that
        // long.
        Bukkit.getScheduler().runTaskTimer(this, this::saveAllData, 6000L, 6000L);
    }

    @Override
    public void onDisable() {
        // Data is saved before close so the provider is still open when it writes.
        saveAllData();
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * Also writes recipesConfig back to recipes.yml so that in-memory changes made through
     * getRecipesConfig persist. A failed save is only printed and is not rethrown.
     */
    public void saveAllData() {
        if (storage != null) {
            storage.save();
        }
        try { recipesConfig.save(recipesFile); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * onEnable ignores the result, so a missing economy leaves econ null and does not stop
     * startup.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    private void createRecipesConfig() {
        recipesFile = new File(getDataFolder(), "recipes.yml");
        if (!recipesFile.exists()) {
            // Creates the plugin data folder on first run before the bundled file is copied into
            // it.
            recipesFile.getParentFile().mkdirs();
            saveResource("recipes.yml", false);
        }
        recipesConfig = YamlConfiguration.loadConfiguration(recipesFile);
    }

    private void createUpgradesConfig() {
        File file = new File(getDataFolder(), "upgrades.yml");
        // saveResource with replace set to false only writes when the file is missing, so user
        // edits are kept.
        if (!file.exists()) saveResource("upgrades.yml", false);
        upgradesConfig = YamlConfiguration.loadConfiguration(file);
    }

    private void createLimitsConfig() {
        limitsFile = new File(getDataFolder(), "limits.yml");
        if (!limitsFile.exists()) saveResource("limits.yml", false);
        limitsConfig = YamlConfiguration.loadConfiguration(limitsFile);
    }

    private void createStorageConfig() {
        storageFile = new File(getDataFolder(), "storage.yml");
        if (!storageFile.exists()) saveResource("storage.yml", false);
        storageConfig = YamlConfiguration.loadConfiguration(storageFile);
    }

    private void createLangConfig() {
        File file = new File(getDataFolder(), "lang.yml");
        if (!file.exists()) saveResource("lang.yml", false);
        langConfig = YamlConfiguration.loadConfiguration(file);
        // The bundled lang.yml becomes the defaults, and copyDefaults plus save writes any keys
        // missing from the user's file back to disk while leaving the user's values unchanged.
        try (InputStream defaultsStream = getResource("lang.yml")) {
            if (defaultsStream != null) {
                InputStreamReader reader = new InputStreamReader(defaultsStream, StandardCharsets.UTF_8);
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                langConfig.setDefaults(defaults);
                langConfig.options().copyDefaults(true);
                langConfig.save(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for unlimited and otherwise the largest matching group limit, never less than
     * default_limit. Example: with default_limit 5 and groups vip: 10 and mvp: -1, a player
     * holding only bettercrafter.limit.vip gets 10, while one holding bettercrafter.limit.mvp gets
     * -1. A group set below 5 cannot lower the result.
     */
    public int getPlayerLimit(Player player) {
        if (!player.hasPermission("bettercrafter.limit.admin") && !player.isOp()) {
            int highestLimit = limitsConfig.getInt("default_limit", 5);
            
            ConfigurationSection groupSection = limitsConfig.getConfigurationSection("groups");
            if (groupSection != null) {
                for (String group : groupSection.getKeys(false)) {
                    if (player.hasPermission("bettercrafter.limit." + group)) {
                        int groupLimit = groupSection.getInt(group);
                        // -1 returns at once, so unlimited beats any numeric group the player also
                        // holds.
                        if (groupLimit == -1) return -1;
                        if (groupLimit > highestLimit) highestLimit = groupLimit;
                    }
                }
            }
            return highestLimit;
        }
        return -1; // Admin has NO limit by default
    }

    public String getMessage(String path) {
        // A missing path gives a visible "Missing string: <path>" text instead of null, and the
        // prefix is put before every message.
        String msg = langConfig.getString(path, "Missing string: " + path);
        return ChatColor.translateAlternateColorCodes('&', langConfig.getString("prefix") + msg);
    }

    /**
     * Keeps storage and the crafting task in step; the null checks allow calls before onEnable has
     * created them.
     */
    public void addACBLocation(Location loc) {
        if (storage != null) {
            storage.addLocation(loc);
        }
        if (craftingTask != null) {
            craftingTask.registerLocation(loc);
        }
    }

    public void removeACBLocation(Location loc) {
        if (storage != null) {
            storage.removeLocation(loc);
        }
        if (craftingTask != null) {
            craftingTask.unregisterLocation(loc);
        }
    }

    /**
     * Rereads the files and rebuilds storage with the old provider closed first, then reloads
     * recipes. Keys, listeners and the running crafting task are not recreated.
     */
    public void reloadConfigs() {
        createRecipesConfig();
        createUpgradesConfig();
        createLimitsConfig();
        createLangConfig();
        createStorageConfig();
        initStorage();
        recipeManager.loadRecipes();
    }

    public static Crafter getInstance() { return instance; }
    public Economy getEconomy() { return econ; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public CraftingTask getCraftingTask() { return craftingTask; }
    public ChatInputListener getChatInputListener() { return chatInputListener; }
    public FileConfiguration getUpgradesConfig() { return upgradesConfig; }
    public FileConfiguration getRecipesConfig() { return recipesConfig; }
    public FileConfiguration getLimitsConfig() { return limitsConfig; }
    public StorageProvider getStorage() { return storage; }
    public NamespacedKey getLevelKey() { return levelKey; }
    public NamespacedKey getDiffLevelKey() { return diffLevelKey; }
    public NamespacedKey getYieldLevelKey() { return yieldLevelKey; }
    public NamespacedKey getRecipeKey() { return recipeKey; }
    public NamespacedKey getActiveKey() { return activeKey; }
    public NamespacedKey getRecipeIdKey() { return recipeIdKey; }
    public NamespacedKey getAcbKey() { return acbKey; }
    public NamespacedKey getPlacedCountKey() { return placedCountKey; }
    public NamespacedKey getOwnerKey() { return ownerKey; }

    public int removeAllACBsFor(Player player) {
        // The counter is lowered by the removed count and clamped at zero. Example: a stored count
        // of 3 with 5 machines removed becomes 0, not -2.
        int removed = removeAllACBsFor(player.getUniqueId());
        
        // Reset counter
        int current = player.getPersistentDataContainer().getOrDefault(placedCountKey, PersistentDataType.INTEGER, 0);
        player.getPersistentDataContainer().set(placedCountKey, PersistentDataType.INTEGER, Math.max(0, current - removed));
        
        return removed;
    }

    /**
     * Removes only machines in loaded chunks of loaded worlds that carry the ACB flag and this
     * owner's UUID. Others stay in storage and are not counted.
     */
    public int removeAllACBsFor(UUID ownerId) {
        int removed = 0;
        List<Location> toRemove = new ArrayList<>();

        if (storage != null) {
            // Locations are copied into a separate list, so removeACBLocation can change storage
            // while this loop runs over the copy.
            toRemove.addAll(storage.loadLocations());
        }

        for (Location loc : toRemove) {
            if (loc.isWorldLoaded() && CraftingTask.isChunkLoaded(loc) && loc.getBlock().getState() instanceof Container container) {
                if (container.getPersistentDataContainer().has(acbKey, PersistentDataType.BYTE)) {
                    String ownerIdStr = container.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                    if (ownerIdStr != null && ownerIdStr.equals(ownerId.toString())) {
                        // Contents are cleared, then the hologram and block are removed.
                        // removeACBLocation runs last and also unregisters the location from the
                        // crafting task.
                        container.getInventory().clear();
                        HologramManager.remove(loc);
                        loc.getBlock().setType(Material.AIR);
                        removeACBLocation(loc);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * The three levels are stored in the item's persistent data next to the ACB flag. The lore
     * only displays them and is not read back here.
     */
    public ItemStack getACBItem(int speed, int diff, int yield) {
        ItemStack item = new ItemStack(Material.DISPENSER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("" + ChatColor.GOLD + ChatColor.BOLD + "Auto Crafting Block");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "A high-tech machine for automation.");
            lore.add("");
            lore.add(ChatColor.AQUA + "» Speed Level: " + ChatColor.WHITE + speed);
            lore.add(ChatColor.LIGHT_PURPLE + "» Processing Level: " + ChatColor.WHITE + diff);
            lore.add(ChatColor.GOLD + "» Yield Level: " + ChatColor.WHITE + yield);
            lore.add("");
            lore.add(ChatColor.DARK_GRAY + "Retains upgrades when broken.");
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(acbKey, PersistentDataType.BYTE, (byte) 1);
            meta.getPersistentDataContainer().set(levelKey, PersistentDataType.INTEGER, speed);
            meta.getPersistentDataContainer().set(diffLevelKey, PersistentDataType.INTEGER, diff);
            meta.getPersistentDataContainer().set(yieldLevelKey, PersistentDataType.INTEGER, yield);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void initStorage() {
        // On reload this closes the previous provider before a new one replaces it.
        if (storage != null) storage.close();
        
        // Lowercased, so "MySQL" matches "mysql". Any value that is not recognised falls through
        // to YML.
        String type = storageConfig.getString("type", "yml").toLowerCase();
        switch (type) {
            case "sqlite":
                storage = new SqliteStorage(this, storageConfig);
                break;
            case "mysql":
                storage = new MySqlStorage(this, storageConfig);
                break;
            case "yml":
            default:
                storage = new YmlStorage(this, storageConfig);
                break;
        }
        
        try {
            storage.init();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize storage, falling back to YML.");
            storage = new YmlStorage(this, storageConfig);
            try { storage.init(); } catch (Exception ex) { ex.printStackTrace(); }
        }
    }
    
    /**
     * Redraws holograms for stored machines whose world and chunk are loaded, skipping null
     * locations, non-containers and blocks without the ACB flag.
     */
    private void refreshLoadedHolograms() {
        if (storage == null) {
            return;
        }

        for (Location loc : storage.loadLocations()) {
            if (loc == null || !loc.isWorldLoaded() || !CraftingTask.isChunkLoaded(loc)) {
                continue;
            }

            if (!(loc.getBlock().getState() instanceof Container container)) {
                continue;
            }

            if (!container.getPersistentDataContainer().has(acbKey, PersistentDataType.BYTE)) {
                continue;
            }

            String recipeId = container.getPersistentDataContainer().get(recipeKey, PersistentDataType.STRING);
            CustomRecipe recipe = recipeId == null ? null : recipeManager.getRecipe(recipeId);
            // Falls back to the raw recipe id when the manager does not know it, and to null when
            // no recipe is selected.
            String recipeName = recipe == null ? recipeId : recipe.getDisplayNameOrId();
            boolean active = container.getPersistentDataContainer().has(activeKey, PersistentDataType.BYTE);
            // Any machine with the active flag shows Idle and any without it shows Offline.
            String status = active ? "&eIdle" : "&cOffline";
            ACBListener.updateHologram(container.getBlock(), recipeName, status);
        }
    }
}
