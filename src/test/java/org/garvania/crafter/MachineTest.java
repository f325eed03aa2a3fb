/*
 * Checks the machine block's life cycle: placing it from its item, the per-player placement limit,
 * breaking, opening, hopper transfers, WorldGuard regions and placeholders. Before each test a
 * fresh host is booted with a player Bob and a limits.yml. That file gives a default of one
 * machine, three for the vip group and -1, meaning unlimited, for mvp. Block data is read from the
 * container state's persistent data, and each player's placed count from the player's own
 * persistent data.
 */
package org.garvania.crafter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import eu.decentsoftware.holograms.api.DHAPI;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MachineTest {
    @TempDir
    File dir;
    TestHost h;
    Player bob;

    @BeforeEach
    void boot() throws Exception {
        h = new TestHost(dir, data -> TestHost.write(data, "limits.yml", "default_limit: 1\ngroups:\n  vip: 3\n  mvp: -1\n"));
        bob = h.server.addPlayer("Bob");
    }

    /**
     * Number of machines placed, stored on the player; 0 when never set.
     */
    private int placed(Player player) {
        return player.getPersistentDataContainer().getOrDefault(h.plugin.getPlacedCountKey(), PersistentDataType.INTEGER, 0);
    }

    @Test
    void placingTagsTheBlockWithTheItemsLevelsAndOwnerAndTracksIt() {
        Block block = h.world.getBlockAt(40, 64, 40);
        // The item's first two numbers become the block's speed level and difficulty level. The
        // third is the yield level, read back after breaking in the next test. The owner is stored
        // as the UUID string.
        bob.placeBlock(block, h.plugin.getACBItem(2, 3, 1));
        PersistentDataContainer data = TestHost.state(block).getPersistentDataContainer();
        assertTrue(data.has(h.plugin.getAcbKey(), PersistentDataType.BYTE));
        assertEquals(2, data.get(h.plugin.getLevelKey(), PersistentDataType.INTEGER));
        assertEquals(3, data.get(h.plugin.getDiffLevelKey(), PersistentDataType.INTEGER));
        assertEquals(bob.getUniqueId().toString(), data.get(h.plugin.getOwnerKey(), PersistentDataType.STRING));
        assertTrue(h.plugin.getStorage().loadLocations().contains(block.getLocation()));
        assertTrue(h.plugin.getCraftingTask().getActiveLocations().contains(block.getLocation()));
        // The hologram id is built from the world name and the block coordinates.
        assertNotNull(DHAPI.getHologram("acb_world_40_64_40"));
        assertEquals(1, placed(bob));
        assertEquals(h.msg("machine_placed", "{current}", "1", "{limit}", "1"), TestHost.last(bob));
    }

    @Test
    void theLimitComesFromDefaultGroupsAndAdmins() {
        h.machine(bob, 0, 64, 0);
        // At the default limit of 1 the second placement is refused, leaving air.
        assertTrue(h.machine(bob, 1, 64, 0).getType() == Material.AIR);
        assertEquals(h.msg("machine_limit_reached", "{limit}", "1"), TestHost.last(bob));
        // The vip limit of 3 applies once Bob has that permission. The mvp and admin permissions
        // give -1, as does being an operator.
        bob.addPermission("bettercrafter.limit.vip");
        assertEquals(Material.DISPENSER, h.machine(bob, 1, 64, 0).getType());
        bob.addPermission("bettercrafter.limit.mvp");
        assertEquals(-1, h.plugin.getPlayerLimit(bob));
        assertEquals(-1, h.plugin.getPlayerLimit(h.admin));
        bob.removePermission("bettercrafter.limit.mvp");
        bob.addPermission("bettercrafter.limit.admin");
        assertEquals(-1, h.plugin.getPlayerLimit(bob));
    }

    @Test
    void breakingGivesBackTheLeveledItemAndContentsAndUntracks() {
        Block block = h.world.getBlockAt(42, 64, 42);
        bob.placeBlock(block, h.plugin.getACBItem(2, 1, 3));
        TestHost.state(block).getInventory().addItem(new ItemStack(Material.WHEAT, 5));
        // Breaking in survival returns the machine item with its levels and puts the wheat in
        // Bob's inventory; nothing drops in the world.
        bob.breakBlock(block);
        ItemStack item = bob.getInventory().getItem(0);
        assertEquals(3, item.getItemMeta().getPersistentDataContainer().get(h.plugin.getYieldLevelKey(), PersistentDataType.INTEGER));
        assertEquals(2, item.getItemMeta().getPersistentDataContainer().get(h.plugin.getLevelKey(), PersistentDataType.INTEGER));
        assertTrue(bob.getInventory().containsAtLeast(new ItemStack(Material.WHEAT), 5));
        assertTrue(h.world.getDrops().isEmpty());
        assertFalse(h.plugin.getStorage().loadLocations().contains(block.getLocation()));
        assertNull(DHAPI.getHologram("acb_world_42_64_42"));
        assertEquals(0, placed(bob));

        bob.getInventory().clear();
        // In creative mode no machine item is given back.
        bob.setGameMode(GameMode.CREATIVE);
        bob.breakBlock(h.machine(bob, 43, 64, 42));
        assertNull(bob.getInventory().getItem(0));

        // Another player breaking Bob's machine lowers Bob's count, not their own.
        h.machine(h.admin, 45, 64, 42);
        h.admin.breakBlock(h.machine(bob, 44, 64, 42));
        assertEquals(0, placed(bob));
        assertEquals(1, placed(h.admin));
    }

    @Test
    void rightClickOpensTheMachineScreenUnlessSneaking() {
        Block block = h.machine(bob, 0, 64, 0);
        // The click's event is cancelled so the dispenser does not open and the plug-in's screen
        // opens instead. Sneaking lets the block's own inventory open.
        assertTrue(bob.rightClick(block).isCancelled());
        assertEquals("ACB", ((GUIManager.CrafterHolder) bob.getOpenInventory().getTopInventory().getHolder()).getType());
        bob.setSneaking(true);
        bob.rightClick(block);
        assertTrue(bob.getOpenInventory().getTopInventory().getHolder() instanceof Container);

        // A click that a protection plug-in cancelled, or one by another player, opens nothing.
        bob.setSneaking(false);
        bob.closeInventory();
        PlayerInteractEvent denied = new PlayerInteractEvent(bob, Action.RIGHT_CLICK_BLOCK, block);
        denied.setCancelled(true);
        h.server.getPluginManager().callEvent(denied);
        assertNull(bob.getOpenInventory());
        Player eve = h.server.addPlayer("Eve");
        // Eve does not own the machine: her click is still cancelled, nothing opens and she is
        // told why. The operator may open it.
        assertTrue(eve.rightClick(block).isCancelled());
        assertNull(eve.getOpenInventory());
        assertEquals(h.msg("machine_not_owner"), TestHost.last(eve));
        h.admin.rightClick(block);
        assertEquals("ACB", ((GUIManager.CrafterHolder) h.admin.getOpenInventory().getTopInventory().getHolder()).getType());
    }

    /**
     * Fires a one-item move event and returns true when a listener cancelled it, meaning the
     * transfer is refused.
     */
    private boolean move(Inventory from, Material type, Inventory to) {
        return h.server.getPluginManager().callEvent(new InventoryMoveItemEvent(from, new ItemStack(type), to)).isCancelled();
    }

    /**
     * Turns the block into a hopper and returns its inventory.
     */
    private Inventory hopper(int x, int y, int z) {
        Block block = h.world.getBlockAt(x, y, z);
        block.setType(Material.HOPPER);
        return TestHost.state(block).getInventory();
    }

    @Test
    void hoppersFeedOnlyIngredientsAndTakeOnlyTheOutputIntoTheBlockBelow() {
        Block block = h.machine(bob, 0, 64, 0);
        Inventory machine = TestHost.state(block).getInventory();
        Inventory above = hopper(0, 65, 0);
        Inventory below = hopper(0, 63, 0);
        // With no recipe set, even wheat is refused.
        assertTrue(move(above, Material.WHEAT, machine));
        Container state = TestHost.state(block);
        // The state is a snapshot, so update() is needed to write the recipe id back to the block.
        state.getPersistentDataContainer().set(h.plugin.getRecipeKey(), PersistentDataType.STRING, "bread");
        state.update();
        assertFalse(move(above, Material.WHEAT, machine));
        assertTrue(move(above, Material.STONE, machine));
        // Once 64 wheat are inside, more wheat is refused.
        machine.addItem(new ItemStack(Material.WHEAT, 64));
        assertTrue(move(above, Material.WHEAT, machine));
        // Only output leaves, and only into the hopper directly below. Wheat is held back, and
        // bread going to the hopper at the side is refused.
        assertFalse(move(machine, Material.BREAD, below));
        assertTrue(move(machine, Material.WHEAT, below));
        assertTrue(move(machine, Material.BREAD, hopper(1, 64, 0)));
    }

    @Test
    void worldGuardNoBuildRegionsRefuseMachines() {
        // The no-build region spans x and z from 10 to 20, so 15,64,15 is refused while x 25 lies
        // outside it.
        WorldGuardPlugin.inst().addNoBuildRegion(new Location(h.world, 10, 0, 10), new Location(h.world, 20, 255, 20));
        assertEquals(Material.AIR, h.machine(bob, 15, 64, 15).getType());
        assertEquals(h.msg("worldguard_denied"), TestHost.last(bob));
        assertEquals(Material.DISPENSER, h.machine(bob, 25, 64, 15).getType());
    }

    @Test
    void placeholdersGiveCountAndLimit() {
        h.machine(bob, 0, 64, 0);
        String text = "%bettercrafter_machines_placed%/%bettercrafter_limit%";
        // An unlimited limit shows as ∞; after Bob quits, both values read 0.
        assertEquals("1/1", PlaceholderAPI.setPlaceholders(bob, text));
        assertEquals("0/∞", PlaceholderAPI.setPlaceholders(h.admin, text));
        bob.quit();
        assertEquals("0/0", PlaceholderAPI.setPlaceholders(bob, text));
    }
}
