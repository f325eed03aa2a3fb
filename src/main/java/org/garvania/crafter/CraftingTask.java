/*
 * Drives automatic crafting blocks: each pass of run() walks the active container locations, skips
 * those in unloaded chunks, and for each container still flagged active lets handleCrafting and
 * processACB decide whether to craft now. processACB returns how many passes to wait, and
 * handleCrafting stores that in nextRunTick against the shared tickCounter. Player positions and
 * the chunks around them are rebuilt at the start of every pass, so isPlayerInRange can answer
 * from them. registerLocation, unregisterLocation, activateChunk and deactivateChunk keep the
 * chunk index and the active set in step, and each removal path clears every per-location cache
 * together.
 */
package org.garvania.crafter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs as a scheduled Bukkit task, and every interval below counts calls of run, not wall time.
 */
public class CraftingTask extends BukkitRunnable {

    private final Crafter plugin;
    /**
     * Pass number at or after which a location is next processed; a missing entry reads as 0, so a
     * new location runs on its first pass.
     */
    private final Map<Location, Long> nextRunTick = new HashMap<>();
    /**
     * Last ingredient check per location, reused until the location is marked dirty.
     */
    private final Map<Location, Boolean> cachedHasIngredients = new HashMap<>();
    /**
     * Last "name|status" key sent for each hologram, used to skip identical redraws.
     */
    private final Map<Location, String> lastHologramState = new HashMap<>();
    private final Set<Location> dirtyInventories = new HashSet<>();
    /**
     * Locations visited each pass; a concurrent key set, so its iterator supports remove inside
     * run.
     */
    private final Set<Location> activeLocations = ConcurrentHashMap.newKeySet();
    /**
     * Every registered location, loaded or not, grouped by chunkKey so activateChunk can bring a
     * chunk's crafters back.
     */
    private final Map<String, Set<Location>> locationsByChunk = new HashMap<>();
    /**
     * Weak keys let an entry go once its recipe object is no longer referenced elsewhere.
     */
    private final Map<CustomRecipe, List<IngredientRequirement>> requirementCache = new WeakHashMap<>();
    /**
     * Rebuilt at the start of each pass by refreshPlayerPositions; worlds without players get no
     * entry.
     */
    private final Map<World, List<PlayerPosition>> playerPositionsByWorld = new HashMap<>();
    private final Map<World, Set<String>> chunksInRangeByWorld = new HashMap<>();
    private long tickCounter = 0L;
    private int cachedRange = Integer.MIN_VALUE;

    public CraftingTask(Crafter plugin) {
        this.plugin = plugin;
        // If storage is null at this point, the task starts with nothing registered.
        loadActiveLocations();
    }

    public Set<Location> getActiveLocations() {
        return activeLocations;
    }

    private void loadActiveLocations() {
        activeLocations.clear();
        locationsByChunk.clear();

        // With no storage, both the index and the active set stay empty.
        if (plugin.getStorage() == null) return;

        for (Location loc : plugin.getStorage().loadLocations()) {
            String key = chunkKey(loc);
            locationsByChunk.computeIfAbsent(key, k -> new HashSet<>()).add(loc);

            //  Only activate crafting if chunk is loaded
            if (isChunkLoaded(loc)) {
                activeLocations.add(loc);
            }
        }
    }

    @Override
    public void run() {
        // tickCounter advances once per call, so nextRunTick values are measured in passes.
        tickCounter++;

        // Refreshed before the loop so every crafter in this pass is checked against the same
        // player snapshot.
        refreshPlayerPositions();

        Iterator<Location> it = activeLocations.iterator();
        while (it.hasNext()) {
            Location loc = it.next();

            // Unloaded locations stay in the set but are skipped; deactivateChunk is what removes
            // them.
            if (!loc.isWorldLoaded() || !isChunkLoaded(loc)) {
                continue;
            }

            // A location whose block is no longer a container is dropped from every cache, from
            // the chunk index and from the plugin's own list.
            if (!(loc.getBlock().getState() instanceof Container container)) {
                it.remove();
                nextRunTick.remove(loc);
                cachedHasIngredients.remove(loc);
                dirtyInventories.remove(loc);
                lastHologramState.remove(loc);
                removeFromChunkIndex(loc);
                plugin.removeACBLocation(loc);
                continue;
            }

            handleCrafting(container);
        }
    }

    private void handleCrafting(Container container) {

        // Containers without the active byte flag are left alone, and since stopCrafting clears
        // that flag, a stopped crafter is skipped until the flag is set again.
        if (!container.getPersistentDataContainer().has(plugin.getActiveKey(), PersistentDataType.BYTE))
            return;

        Location loc = container.getLocation();
        // The range test comes before the schedule check and rewrites nextRunTick on every pass
        // out of range, so when a player arrives the crafter waits up to the out_of_range interval
        // (100 passes by default) before it crafts.
        if (!isPlayerInRange(loc)) {
            HologramManager.remove(loc);
            // Forget the shown state too, so the hologram is drawn again when a player returns.
            lastHologramState.remove(loc);
            nextRunTick.put(loc, tickCounter + getInterval("out_of_range", 100));
            return;
        }
        long nextTick = nextRunTick.getOrDefault(loc, 0L);
        if (tickCounter < nextTick) {
            return;
        }

        // A missing level means 1, and the speed is read from "speed_upgrades.<level>.speed":
        // level 3 reads "speed_upgrades.3.speed", with a default of 50 passes.
        int level = container.getPersistentDataContainer()
                .getOrDefault(plugin.getLevelKey(), PersistentDataType.INTEGER, 1);

        int craftDelay =
                plugin.getUpgradesConfig().getInt("speed_upgrades." + level + ".speed", 50);

        long delay = processACB(container, craftDelay);
        // Clamped so the next run is at least one pass later; a configured delay of 0 at pass 500
        // schedules pass 501.
        nextRunTick.put(loc, tickCounter + Math.max(1L, delay));
    }

    /**
     * Tries one craft and returns how many passes to wait before the next attempt. The checks run
     * in order: recipe set, recipe known and enabled, difficulty allowed, ingredients present,
     * container directly below, output fits. Each failing check sets the hologram and returns its
     * own configured interval, and only an output problem also stops the crafter.
     */
    private long processACB(Container container, int craftDelay) {

        String recipeId =
                container.getPersistentDataContainer()
                        .get(plugin.getRecipeKey(), PersistentDataType.STRING);

        if (recipeId == null) {
            updateHologram(container.getLocation(), null, "&eIdle");
            return getInterval("no_recipe", 300);
        }

        CustomRecipe recipe =
                plugin.getRecipeManager().getRecipe(recipeId);
        // An unknown recipe id is still shown on the hologram by its raw id.
        String recipeName = recipe == null ? recipeId : recipe.getDisplayNameOrId();

        if (recipe == null || !recipe.isEnabled()) {
            updateHologram(container.getLocation(), recipeName, "&eIdle");
            return getInterval("disabled", craftDelay);
        }

        // Difficulty gating is on by default and can be turned off in the upgrades config; a
        // missing difficulty level counts as 1.
        if (plugin.getUpgradesConfig().getBoolean("enable_difficulty_requirements", true)) {
            int diffLevel = container.getPersistentDataContainer()
                    .getOrDefault(plugin.getDiffLevelKey(), PersistentDataType.INTEGER, 1);

            String maxAllowed =
                    plugin.getUpgradesConfig()
                            .getString("difficulty_upgrades." + diffLevel + ".max", "Easy");

            if (!isDifficultyAllowed(recipe.getDifficulty(), maxAllowed)) {
                updateHologram(container.getLocation(), recipeName, "&eIdle");
                return getInterval("blocked", craftDelay);
            }
        }

        Inventory inv = container.getInventory();
        List<IngredientRequirement> requirements = getRequirements(recipe);
        // Uses the cached result unless the inventory was marked dirty since the last check.
        if (!hasExactIngredientsCached(container.getLocation(), inv, requirements)) {
            updateHologram(container.getLocation(), recipeName, "&eIdle");
            return getInterval("missing_ingredients", craftDelay);
        }

        // Output goes to the container directly beneath, and any non-container there stops
        // crafting.
        Block blockBelow = container.getBlock().getRelative(0, -1, 0);
        if (!(blockBelow.getState() instanceof Container containerBelow)) {
            stopCrafting(container, recipe);
            return getInterval("output_blocked", craftDelay);
        }

        Inventory targetInv = containerBelow.getInventory();
        // The recipe's stored output is cloned, so that object itself is never handed to an
        // inventory.
        ItemStack result = recipe.getOutput().clone();

        if (!canFit(targetInv, result)) {
            stopCrafting(container, recipe);
            return getInterval("output_blocked", craftDelay);
        }

        // consume ingredients
        removeExactIngredients(inv, requirements);
        // Marked dirty after consuming, so the next pass recounts instead of trusting the cached
        // true.
        markInventoryDirty(container.getLocation());

        updateHologram(container.getLocation(), recipeName, "&aActive");

        //  always add first
        targetInv.addItem(result.clone());

        // yield chance
        int yieldLevel = container.getPersistentDataContainer()
                .getOrDefault(plugin.getYieldLevelKey(), PersistentDataType.INTEGER, 1);

        int chance =
                plugin.getUpgradesConfig()
                        .getInt("yield_upgrades." + yieldLevel + ".chance", 0);

        // nextInt(100) yields 0 to 99, so chance 25 gives a 25 in 100 bonus item, chance 0 never
        // gives one and 100 or more always does; a missing yield level counts as 1.
        if (new Random().nextInt(100) < chance) {
            if (canFit(targetInv, result)) {
                targetInv.addItem(result.clone());
            } else {
                // The crafter is stopped even though the main output was already delivered this
                // pass. A fresh state is written back, since the old snapshot still holds the
                // consumed ingredients.
                stopCrafting((Container) container.getBlock().getState(), recipe);
            }
        }

        return craftDelay;
    }

    /**
     * Compares positions in the fixed Easy, Medium, Hard order, case-sensitively; Medium (1)
     * against a max of Hard (2) passes. An unlisted name has index -1, so an unlisted recipe
     * difficulty always passes and an unlisted max admits only unlisted recipe difficulties.
     */
    private boolean isDifficultyAllowed(String recipeDiff, String maxAllowed) {
        List<String> order = Arrays.asList("Easy", "Medium", "Hard");
        return order.indexOf(recipeDiff) <= order.indexOf(maxAllowed);
    }

    /**
     * True when some storage slot is empty or holds a similar stack with room for the whole item:
     * 60 of 64 plus 4 fits, plus 5 does not. Room is not summed across slots.
     */
    private boolean canFit(Inventory inv, ItemStack item) {
        for (ItemStack i : inv.getStorageContents()) {
            if (i == null || i.getType() == Material.AIR) return true;
            if (i.isSimilar(item) &&
                    i.getAmount() + item.getAmount() <= i.getMaxStackSize())
                return true;
        }
        return false;
    }

    // =====================================================
    // EXACT META MATCHING
    // =====================================================

    private boolean hasExactIngredients(Inventory inv,
                                        List<IngredientRequirement> requirements) {

        // Slots are shared out in the order removeExactIngredients takes them, so a slot that
        // matches both a strict and a lenient requirement of the same material counts only once.
        ItemStack[] contents = inv.getStorageContents();
        // used[i] is how much of slot i earlier requirements have claimed; if the first
        // requirement takes 3 of a 5-stack, 2 remain for the next.
        int[] used = new int[contents.length];
        for (IngredientRequirement req : requirements) {
            int total = 0;

            for (int i = 0; i < contents.length && total < req.amount; i++) {
                ItemStack item = contents[i];
                if (item == null || item.getType() == Material.AIR)
                    continue;

                if (req.matches(item)) {
                    int take = Math.min(item.getAmount() - used[i], req.amount - total);
                    used[i] += take;
                    total += take;
                }
            }

            // One short requirement fails the whole recipe.
            if (total < req.amount) return false;
        }
        return true;
    }

    /**
     * Takes each requirement's amount from slots in index order, shrinking the last slot it
     * touches and clearing the ones it empties. It relies on hasExactIngredients having passed, so
     * a shortfall just takes what is there.
     */
    private void removeExactIngredients(Inventory inv,
                                        List<IngredientRequirement> requirements) {

        for (IngredientRequirement req : requirements) {

            // A local count, so the cached requirement amount is never changed.
            int amountNeeded = req.amount;

            for (int i = 0; i < inv.getSize(); i++) {

                ItemStack slotItem = inv.getItem(i);
                if (slotItem == null || slotItem.getType() == Material.AIR)
                    continue;

                if (!req.matches(slotItem)) continue;

                int slotAmount = slotItem.getAmount();

                // Needing 3 from a slot of 5 leaves 2 there and ends this requirement; needing 7
                // from it clears the slot and carries 2 onward.
                if (slotAmount > amountNeeded) {
                    slotItem.setAmount(slotAmount - amountNeeded);
                    inv.setItem(i, slotItem);
                    amountNeeded = 0;
                    break;
                } else {
                    amountNeeded -= slotAmount;
                    inv.setItem(i, null);
                    if (amountNeeded <= 0) break;
                }
            }
        }
    }

    /**
     * Merges grid entries into per-item totals. Example: three slots of one plain iron ingot
     * become one requirement of 3. Strict entries merge only with similar strict entries. Lenient
     * entries merge by material, and the two kinds never merge with each other. Strict entries
     * come first, so they take their matching items before a lenient entry can.
     */
    private List<IngredientRequirement> buildRequirements(Map<Integer, ItemStack> ingredients) {
        List<IngredientRequirement> requirements = new ArrayList<>();
        for (ItemStack req : ingredients.values()) {
            if (req == null) continue;
            boolean strict = hasMeaningfulMeta(req);
            boolean merged = false;
            for (IngredientRequirement existing : requirements) {
                if (strict && existing.strict) {
                    if (existing.sample.isSimilar(req)) {
                        existing.amount += req.getAmount();
                        merged = true;
                        break;
                    }
                } else if (!strict && !existing.strict) {
                    if (existing.material == req.getType()) {
                        existing.amount += req.getAmount();
                        merged = true;
                        break;
                    }
                }
            }
            if (!merged) {
                // Strict entries are inserted at the front and lenient ones at the end, so the
                // strict ones end up in reverse order of discovery.
                requirements.add(strict ? 0 : requirements.size(), new IngredientRequirement(req.clone(), req.getAmount(), strict));
            }
        }
        return requirements;
    }

    /**
     * Only these meta parts make an ingredient strict; an item whose meta holds anything else, or
     * no meta at all, is matched by material alone.
     */
    private boolean hasMeaningfulMeta(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        if (item.getItemMeta() == null) return false;
        ItemMeta meta = item.getItemMeta();
        return meta.hasDisplayName()
                || meta.hasLore()
                || meta.hasEnchants()
                || meta.hasCustomModelData()
                || meta.isUnbreakable()
                || !meta.getItemFlags().isEmpty();
    }

    /**
     * One merged ingredient: a strict one matches items similar to its sample, a lenient one any
     * item of its material. amount is raised only while buildRequirements merges; after that,
     * every crafter using the recipe shares the list through requirementCache.
     */
    private static class IngredientRequirement {
        private final ItemStack sample;
        private final Material material;
        private final boolean strict;
        private int amount;

        private IngredientRequirement(ItemStack sample, int amount, boolean strict) {
            this.sample = sample;
            this.material = sample.getType();
            this.amount = amount;
            this.strict = strict;
        }

        private boolean matches(ItemStack item) {
            if (item == null || item.getType() != material) return false;
            if (!strict) return true;
            return item.isSimilar(sample);
        }
    }

    /**
     * Clears the active flag on the given state and writes it back with force and physics, then
     * shows the crafter as Offline; handleCrafting skips it from then on.
     */
    private void stopCrafting(Container container,
                              CustomRecipe recipe) {

        container.getPersistentDataContainer()
                .remove(plugin.getActiveKey());

        // Without update, the flag change would stay on the state snapshot and never reach the
        // block.
        container.update(true, true);

        String recipeName = recipe == null ? null : recipe.getDisplayNameOrId();
        updateHologram(container.getLocation(), recipeName, "&cOffline");
    }

    /**
     * A non-positive acb_active_range means no limit. Otherwise the chunk set gives a quick
     * reject, then squared distances are compared with the range squared: range 40 accepts a
     * player whose squared distance is at most 1600, which is 40 blocks.
     */
    private boolean isPlayerInRange(Location loc) {

        int range =
                plugin.getLimitsConfig().getInt("acb_active_range", -1);

        if (range <= 0) return true;

        Set<String> chunksInRange = chunksInRangeByWorld.get(loc.getWorld());
        if (chunksInRange == null || !chunksInRange.contains(chunkKey(loc))) {
            return false;
        }

        List<PlayerPosition> positions = playerPositionsByWorld.get(loc.getWorld());
        if (positions == null || positions.isEmpty()) {
            return false;
        }

        double maxDistSquared = (double) range * range;
        double lx = loc.getX();
        double ly = loc.getY();
        double lz = loc.getZ();

        for (PlayerPosition pos : positions) {
            double dx = pos.x - lx;
            double dy = pos.y - ly;
            double dz = pos.z - lz;
            if (dx * dx + dy * dy + dz * dz <= maxDistSquared) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the same name processACB shows: the display name, the raw id when the recipe is
     * unknown, or null when no recipe is set.
     */
    private String getRecipeDisplayName(Container container) {
        String recipeId = container.getPersistentDataContainer()
                .get(plugin.getRecipeKey(), PersistentDataType.STRING);
        if (recipeId == null) return null;
        CustomRecipe recipe = plugin.getRecipeManager().getRecipe(recipeId);
        return recipe == null ? recipeId : recipe.getDisplayNameOrId();
    }

    /**
     * Forces the next ingredient check at this location to recount; null is ignored.
     */
    public void markInventoryDirty(Location loc) {
        if (loc != null) {
            dirtyInventories.add(loc);
        }
    }

    private boolean hasExactIngredientsCached(Location loc,
                                              Inventory inv,
                                              List<IngredientRequirement> requirements) {
        if (loc == null) {
            return hasExactIngredients(inv, requirements);
        }
        // remove both clears the dirty flag and reports whether it was set, so one call uses it
        // up.
        if (dirtyInventories.remove(loc) || !cachedHasIngredients.containsKey(loc)) {
            boolean result = hasExactIngredients(inv, requirements);
            cachedHasIngredients.put(loc, result);
            return result;
        }
        return cachedHasIngredients.getOrDefault(loc, false);
    }

    private void updateHologram(Location loc, String recipeName, String status) {
        if (loc == null) return;
        // The key combines name and status, so the hologram is redrawn only when either changes; a
        // null name maps to "null".
        String key = (recipeName == null ? "null" : recipeName) + "|" + status;
        String previous = lastHologramState.get(loc);
        if (key.equals(previous)) return;
        lastHologramState.put(loc, key);
        ACBListener.updateHologram(loc.getBlock(), recipeName, status);
    }

    private List<IngredientRequirement> getRequirements(CustomRecipe recipe) {
        // Built once per recipe object and then reused.
        return requirementCache.computeIfAbsent(recipe, r -> buildRequirements(r.getIngredients()));
    }

    private void refreshPlayerPositions() {
        int range = plugin.getLimitsConfig().getInt("acb_active_range", -1);
        // With no range limit, the per-world data is dropped, since isPlayerInRange never reads it
        // then.
        if (range <= 0) {
            playerPositionsByWorld.clear();
            chunksInRangeByWorld.clear();
            cachedRange = range;
            return;
        }

        if (cachedRange != range) {
            cachedRange = range;
        }

        playerPositionsByWorld.clear();
        chunksInRangeByWorld.clear();

        // The chunk radius rounds the block range up: range 40 gives 3, so each player marks a 7
        // by 7 square of chunks.
        int chunkRadius = (int) Math.ceil(range / 16.0);
        for (World world : Bukkit.getWorlds()) {
            List<Player> players = world.getPlayers();
            if (players.isEmpty()) continue;
            List<PlayerPosition> positions = new ArrayList<>(players.size());
            Set<String> chunkKeys = new HashSet<>();
            for (Player player : players) {
                Location loc = player.getLocation();
                positions.add(new PlayerPosition(loc.getX(), loc.getY(), loc.getZ()));
                int baseX = loc.getChunk().getX();
                int baseZ = loc.getChunk().getZ();
                for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                    for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                        chunkKeys.add(chunkKey(world, baseX + dx, baseZ + dz));
                    }
                }
            }
            playerPositionsByWorld.put(world, positions);
            if (!chunkKeys.isEmpty()) {
                chunksInRangeByWorld.put(world, chunkKeys);
            }
        }
    }

    /**
     * Reads "acb_check_intervals.<key>" from the limits config; for example, "blocked" falls back
     * to the crafter's speed.
     */
    private int getInterval(String key, int defaultTicks) {
        return plugin.getLimitsConfig().getInt("acb_check_intervals." + key, defaultTicks);
    }

    private static class PlayerPosition {
        private final double x;
        private final double y;
        private final double z;

        private PlayerPosition(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // =====================================================
    // LOCATION MANAGEMENT
    // =====================================================

    public void registerLocation(Location loc) {
        // Indexed even when its chunk is unloaded, so activateChunk can pick it up later.
        if (loc == null) return;
        locationsByChunk.computeIfAbsent(chunkKey(loc), k -> new HashSet<>()).add(loc);
        if (isChunkLoaded(loc)) {
            activeLocations.add(loc);
        }
    }

    /**
     * Drops the location from every cache and from the index; unlike the removal in run, it does
     * not call plugin.removeACBLocation.
     */
    public void unregisterLocation(Location loc) {
        if (loc == null) return;
        activeLocations.remove(loc);
        nextRunTick.remove(loc);
        cachedHasIngredients.remove(loc);
        dirtyInventories.remove(loc);
        lastHologramState.remove(loc);
        removeFromChunkIndex(loc);
    }

    /**
     * Reactivates every indexed location in the chunk; their caches start empty, so each one runs
     * and rechecks on the next pass.
     */
    public void activateChunk(Chunk chunk) {
        if (chunk == null) return;
        String key = chunkKey(chunk);
        Set<Location> locs = locationsByChunk.get(key);
        if (locs == null) return;
        activeLocations.addAll(locs);
    }

    /**
     * Removes the chunk's locations from the active set and the caches, but keeps them in the
     * index for a later activateChunk.
     */
    public void deactivateChunk(Chunk chunk) {
        if (chunk == null) return;
        String key = chunkKey(chunk);
        Set<Location> locs = locationsByChunk.get(key);
        if (locs == null) return;
        for (Location loc : locs) {
            activeLocations.remove(loc);
            nextRunTick.remove(loc);
            cachedHasIngredients.remove(loc);
            dirtyInventories.remove(loc);
            lastHologramState.remove(loc);
        }
    }

    private void removeFromChunkIndex(Location loc) {
        String key = chunkKey(loc);
        Set<Location> locs = locationsByChunk.get(key);
        if (locs == null) return;
        locs.remove(loc);
        // Empty chunk sets are removed, so the index holds only chunks that have crafters.
        if (locs.isEmpty()) {
            locationsByChunk.remove(key);
        }
    }

    /**
     * Asks the world by chunk coordinates, since getChunk() would load the chunk.
     */
    static boolean isChunkLoaded(Location loc) {
        return loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    /**
     * Built from block coordinates, since getChunk() would load the chunk.
     */
    private String chunkKey(Location loc) {
        // The arithmetic shift floors: block x 31 gives chunk 1 and block x -1 gives chunk -1,
        // where dividing by 16 would give 0.
        return chunkKey(loc.getWorld(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    private String chunkKey(Chunk chunk) {
        return chunkKey(chunk.getWorld(), chunk.getX(), chunk.getZ());
    }

    /**
     * The one "world:chunkX:chunkZ" format, shared by the chunk index and the range check so
     * their keys always match.
     */
    private String chunkKey(World world, int chunkX, int chunkZ) {
        return world.getName() + ":" + chunkX + ":" + chunkZ;
    }
}
