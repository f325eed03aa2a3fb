/*
 * Tests the machine's crafting loop, output, upgrades and holograms on a simulated server. The
 * ready helpers place a machine through TestHost, store a recipe id and the active flag in its
 * block data, fill it with ingredients and put a chest underneath. Each test then advances the
 * server a few ticks and counts items in the machine and the chest below. Holograms are read back
 * through the DecentHolograms API under the name acb_world_<x>_<y>_<z>.
 */
package org.garvania.crafter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftingTest {
    /**
     * Limits a machine to crafting with a player within 8 blocks; the short out_of_range interval
     * lets range changes show within the few ticks each test runs.
     */
    private static final String RANGE = "acb_active_range: 8\nacb_check_intervals:\n  out_of_range: 1\n";

    @TempDir
    File dir;

    /** A placed machine set to bread and active, with 3 wheat inside and a chest below. */
    private static Block ready(TestHost h, int x, int y, int z) {
        // One bread craft uses all 3 wheat and puts 2 bread below, the numbers later tests expect.
        return ready(h, x, y, z, "bread", new ItemStack(Material.WHEAT, 3));
    }

    private static Block ready(TestHost h, int x, int y, int z, String recipe, ItemStack... items) {
        Block b = h.machine(h.admin, x, y, z);
        Container s = TestHost.state(b);
        s.getPersistentDataContainer().set(h.plugin.getRecipeKey(), PersistentDataType.STRING, recipe);
        s.getPersistentDataContainer().set(h.plugin.getActiveKey(), PersistentDataType.BYTE, (byte) 1);
        // update() writes the recipe and active flag from the snapshot back to the block; without
        // it the machine never sees them.
        s.update();
        s.getInventory().addItem(items);
        // The chest directly below is where crafted output goes.
        b.getRelative(0, -1, 0).setType(Material.CHEST);
        return b;
    }

    private static int count(Block b, Material m) {
        // Sums the amounts of every stack of m in the block's container, across all slots.
        return Arrays.stream(TestHost.state(b).getInventory().getContents())
                .filter(i -> i != null && i.getType() == m).mapToInt(ItemStack::getAmount).sum();
    }

    private static int bread(Block machine) {
        return count(machine.getRelative(0, -1, 0), Material.BREAD);
    }

    private static boolean active(TestHost h, Block b) {
        return TestHost.state(b).getPersistentDataContainer().has(h.plugin.getActiveKey(), PersistentDataType.BYTE);
    }

    private static List<String> hologram(Block b) {
        Location l = b.getLocation();
        // The name is rebuilt from block coordinates; null means no hologram exists for that
        // machine.
        Hologram holo = DHAPI.getHologram("acb_world_" + l.getBlockX() + "_" + l.getBlockY() + "_" + l.getBlockZ());
        return holo == null ? null : holo.getLines();
    }

    @Test
    void readyMachineCraftsIntoTheChestBelow() throws Exception {
        TestHost h = new TestHost(dir);
        Block b = ready(h, 10, 64, 10);
        h.server.tick(2);
        assertEquals(0, count(b, Material.WHEAT));
        assertEquals(2, bread(b));
        // The config's '&' colour codes are translated to '§' in the display name.
        assertEquals("§6Fresh Bread", h.plugin.getRecipeManager().getRecipe("bread").getDisplayNameOrId());
    }

    @Test
    void yieldLevelAddsAnExtraOutputAtItsChance() throws Exception {
        // A yield chance of 100 makes level 1 add the extra output on every craft, so b ends with
        // 4 bread instead of 2.
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "upgrades.yml", "yield_upgrades:\n  1:\n    chance: 100\n"));
        Block b = ready(h, 12, 64, 10);
        // Room for the first output only: the extra copy switches it off, keeping the craft.
        Block full = ready(h, 14, 64, 10);
        Inventory below = TestHost.state(full.getRelative(0, -1, 0)).getInventory();
        // 26 full stone stacks plus 62 bread leave room for exactly 2 bread, which is one normal
        // output.
        for (int i = 0; i < 26; i++) below.addItem(new ItemStack(Material.STONE, 64));
        below.addItem(new ItemStack(Material.BREAD, 62));
        h.server.tick(2);
        assertEquals(4, bread(b));
        // The chest ends at 64 bread: the first output fits, the wheat is used, and the extra copy
        // that does not fit switches the machine off.
        assertEquals(64, bread(full));
        assertEquals(0, count(full, Material.WHEAT));
        assertFalse(active(h, full));
    }

    @Test
    void aMarkedIngredientCountsForItsOwnSlotOnly() throws Exception {
        // Slot 10 wants a plain iron ingot and slot 11 one named Marked, so the two ingredients
        // must not stand in for each other.
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "recipes.yml", "recipes:\n  plate:\n"
                + "    output:\n      material: DIAMOND\n    ingredients:\n      10:\n        material: IRON_INGOT\n"
                + "      11:\n        material: IRON_INGOT\n        name: Marked\n"));
        // The marked ingot is taken from the parsed recipe so its meta matches what the recipe
        // compares against.
        ItemStack marked = h.plugin.getRecipeManager().getRecipe("plate").getIngredients().get(11);
        Block alone = ready(h, 24, 64, 10, "plate", marked.clone());
        Block both = ready(h, 26, 64, 10, "plate", marked.clone(), new ItemStack(Material.IRON_INGOT));
        h.server.tick(2);
        assertEquals(0, count(alone.getRelative(0, -1, 0), Material.DIAMOND));
        // Alone, the marked ingot fills only slot 11, so nothing is crafted and it stays in the
        // machine.
        assertEquals(1, count(alone, Material.IRON_INGOT));
        assertEquals(1, count(both.getRelative(0, -1, 0), Material.DIAMOND));
        assertEquals(0, count(both, Material.IRON_INGOT));
    }

    @Test
    void recipeHarderThanTheDifficultyLevelIsBlocked() throws Exception {
        TestHost h = new TestHost(dir);
        // Bread now needs Hard; a new machine's difficulty level is 1, while the second is raised
        // to 3.
        h.plugin.getRecipeManager().updateRecipeDifficulty("bread", "Hard");
        Block easy = ready(h, 14, 64, 10);
        Block hard = ready(h, 16, 64, 10);
        Container s = TestHost.state(hard);
        s.getPersistentDataContainer().set(h.plugin.getDiffLevelKey(), PersistentDataType.INTEGER, 3);
        s.update();
        h.server.tick(2);
        // The easy machine keeps all 3 wheat, showing a blocked recipe consumes nothing.
        assertEquals(3, count(easy, Material.WHEAT));
        assertEquals(0, bread(easy));
        assertEquals(2, bread(hard));
    }

    @Test
    void missingOrFullOutputSwitchesTheMachineOff() throws Exception {
        TestHost h = new TestHost(dir);
        Block none = ready(h, 18, 64, 10);
        // With no container below, the machine has nowhere to put output.
        none.getRelative(0, -1, 0).setType(Material.AIR);
        Block full = ready(h, 20, 64, 10);
        for (int i = 0; i < 27; i++) {
            // 27 full stacks fill every slot of a single chest.
            TestHost.state(full.getRelative(0, -1, 0)).getInventory().addItem(new ItemStack(Material.STONE, 64));
        }
        h.server.tick(2);
        assertFalse(active(h, none));
        assertFalse(active(h, full));
        // A full output leaves the ingredients untouched as well as switching the machine off.
        assertEquals(3, count(full, Material.WHEAT));
    }

    @Test
    void withActiveRangeItCraftsOnlyNearAPlayer() throws Exception {
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "limits.yml", RANGE));
        Block b = ready(h, 96, 64, 100);
        h.server.tick(4);
        assertEquals(0, bread(b));
        // Next to it, but in the neighbouring chunk.
        h.admin.teleport(new Location(h.world, 94.5, 64, 100.5));
        h.server.tick(4);
        assertEquals(2, bread(b));
    }

    @Test
    void unloadingTheChunkStopsItAndLoadingRestartsIt() throws Exception {
        TestHost h = new TestHost(dir);
        Block b = ready(h, 200, 64, 200);
        // The chunk is unloaded before any tick, so the machine never crafts before the restart.
        b.getChunk().unload();
        h.server.tick(4);
        h.restart();
        h.server.tick(4);
        // Block 200 lies in chunk 12 (200 / 16 = 12), which must still be unloaded after the
        // restart.
        assertFalse(h.world.isChunkLoaded(12, 12));
        assertFalse(h.plugin.getCraftingTask().getActiveLocations().contains(b.getLocation()));
        assertEquals(0, bread(b));
        b.getChunk().load();
        // Loading the chunk re-registers the machine at once, before any further tick.
        assertTrue(h.plugin.getCraftingTask().getActiveLocations().contains(b.getLocation()));
        h.server.tick(2);
        assertEquals(2, bread(b));
    }

    @Test
    void hologramShownOnPlacingUpdatedWithStatusRemovedOnBreaking() throws Exception {
        TestHost h = new TestHost(dir);
        Block b = ready(h, 44, 64, 44);
        // Placing the machine creates its hologram straight away; one tick later it shows the
        // recipe and Active.
        assertNotNull(hologram(b));
        h.server.tick(2);
        assertEquals(List.of("§eCrafting: §f§6Fresh Bread §aActive"), hologram(b));
        h.admin.breakBlock(b);
        assertNull(hologram(b));
    }

    @Test
    void hologramShownAtStartUpForALoadedMachine() throws Exception {
        TestHost h = new TestHost(dir);
        Block b = h.machine(h.admin, 42, 64, 40);
        // Dropping the hologram means only the startup pass can bring it back, with no recipe and
        // no active flag set.
        DHAPI.removeHologram("acb_world_42_64_40");
        h.restart();
        h.server.tick(1);
        assertEquals(List.of("§7No Recipe §cOffline"), hologram(b));
    }

    @Test
    void hologramShowsAgainWhenAPlayerComesBackInRange() throws Exception {
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "limits.yml", RANGE));
        Location near = new Location(h.world, 300.5, 64, 302.5);
        h.admin.teleport(near);
        Block b = ready(h, 300, 64, 300);
        // An empty machine has a recipe but nothing to craft, so its hologram reads Idle.
        TestHost.state(b).getInventory().clear();
        List<String> idle = List.of("§eCrafting: §f§6Fresh Bread §eIdle");
        h.server.tick(2);
        assertEquals(idle, hologram(b));
        h.admin.teleport(new Location(h.world, 0.5, 64, 0.5));
        h.server.tick(2);
        // Moving the only player far away removes the hologram; returning restores the same Idle
        // line.
        assertNull(hologram(b));
        h.admin.teleport(near);
        h.server.tick(2);
        assertEquals(idle, hologram(b));
    }
}
