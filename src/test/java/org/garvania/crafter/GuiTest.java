/*
 * Drives the plug-in's chest screens the way a player would. Each test boots a fresh TestHost in a
 * temporary folder, opens a screen by right-clicking a placed machine or by running a
 * bettercrafter subcommand, then clicks slots and types chat. The open screen is identified by the
 * type string of its GUIManager.CrafterHolder. Effects are read back from the machine block's
 * persistent data, from recipes.yml reloaded off disk, from the recipe manager and from the last
 * message the player received. The helpers find buttons by material and place items through the
 * cursor.
 */
package org.garvania.crafter;

import static org.bukkit.event.inventory.ClickType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiTest {
    @TempDir
    File dir;

    /**
     * Economy with a plain balance: withdrawPlayer subtracts without checking funds, so the
     * balance could go negative. The upgrade tests read balance afterwards to see whether a
     * withdrawal happened.
     */
    static final class Bank implements Economy {
        double balance;

        Bank(double balance) { this.balance = balance; }

        public double getBalance(OfflinePlayer p) { return balance; }

        public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            balance -= amount;
            return new EconomyResponse(amount, balance);
        }
    }

    private static Inventory top(Player p) {
        return p.getOpenInventory().getTopInventory();
    }

    private static String screen(Player p) {
        // Casts the top inventory's holder, so a screen not made by GUIManager throws
        // ClassCastException instead of returning a type.
        return ((GUIManager.CrafterHolder) top(p).getHolder()).getType();
    }

    /**
     * Clicks the lowest slot of the open screen holding material m and fails the test if no slot
     * does, so buttons are found by their icon rather than by slot number.
     */
    private static void click(Player p, Material m, ClickType type) {
        for (int i = 0; i < top(p).getSize(); i++) {
            if (top(p).getItem(i) != null && top(p).getItem(i).getType() == m) {
                p.click(i, type);
                return;
            }
        }
        fail("no " + m);
    }

    private static String lore(Player p, int slot) {
        // Assumes the slot holds an item with lore; an empty slot throws a NullPointerException
        // here.
        return top(p).getItem(slot).getItemMeta().getLore().get(0);
    }

    /**
     * Reloads recipes.yml from disk on each call, so assertions check what was saved rather than
     * what the plug-in holds in memory.
     */
    private static YamlConfiguration recipes(TestHost h) {
        return YamlConfiguration.loadConfiguration(new File(h.data, "recipes.yml"));
    }

    /**
     * Drops one item of m into the slot by left-clicking with it on the cursor, then empties the
     * cursor so the next click carries no leftover item.
     */
    private static void fill(Player p, int slot, Material m) {
        p.setItemOnCursor(new ItemStack(m));
        p.click(slot, LEFT);
        p.setItemOnCursor(null);
    }

    /**
     * True when the machine block's state holds a recipe id string under the recipe key.
     */
    private static boolean recipeSet(TestHost h, Block block) {
        return TestHost.state(block).getPersistentDataContainer().has(h.plugin.getRecipeKey(), PersistentDataType.STRING);
    }

    /**
     * Places a level 1/1/1 machine at 0,64,0 for the player and right-clicks it, so later clicks
     * act on the machine screen, "ACB".
     */
    private Block openMachine(TestHost h, Player p) {
        Block block = h.machine(p, 0, 64, 0);
        p.rightClick(block);
        assertEquals("ACB", screen(p));
        return block;
    }

    @Test
    void recipesBrowsesToADifficultyListAndBack() throws Exception {
        TestHost h = new TestHost(dir);
        Player p = h.server.addPlayer("Steve");
        Block block = openMachine(h, p);
        h.run(p, "recipes");
        // Lime dye is the first matching difficulty button; it opens LIST_VIEW, whose slot 0
        // carries the id bread under the recipe-id key.
        click(p, Material.LIME_DYE, LEFT);
        assertEquals("LIST_VIEW", screen(p));
        assertEquals("bread", top(p).getItem(0).getItemMeta().getPersistentDataContainer()
                .get(h.plugin.getRecipeIdKey(), PersistentDataType.STRING));
        // In view mode, clicking a recipe keeps the list open and writes nothing on the machine,
        // even though a machine was opened before the browser.
        p.click(0, LEFT);
        assertEquals("LIST_VIEW", screen(p));
        assertFalse(recipeSet(h, block));
        // The barrier button goes back one level, to the browser.
        click(p, Material.BARRIER, LEFT);
        assertEquals("BROWSER", screen(p));
    }

    @Test
    void selectorWritesTheRecipeOnTheMachine() throws Exception {
        TestHost h = new TestHost(dir);
        Block block = openMachine(h, h.admin);
        // Slot 10 of the machine screen opens the selector; the same lime dye then leads to the
        // list in LIST_SELECT mode.
        h.admin.click(10, LEFT);
        click(h.admin, Material.LIME_DYE, LEFT);
        assertEquals("LIST_SELECT", screen(h.admin));
        // Picking bread stores its id on the block and reports the recipe by its display name. It
        // then returns to the machine screen, which shows the recipe's output in slot 10.
        click(h.admin, Material.BREAD, LEFT);
        assertEquals("bread", TestHost.state(block).getPersistentDataContainer()
                .get(h.plugin.getRecipeKey(), PersistentDataType.STRING));
        assertEquals(h.msg("recipe_selected", "{recipe}", "\u00a76Fresh Bread"), TestHost.last(h.admin));
        assertEquals("ACB", screen(h.admin));
        assertEquals(Material.BREAD, top(h.admin).getItem(10).getType());
    }

    @Test
    void selectorRefusesARecipeWithoutItsPermission() throws Exception {
        // recipes.yml is written before the plug-in enables, so it replaces the default file and
        // bread requires a permission.
        TestHost h = new TestHost(dir, data -> TestHost.write(data, "recipes.yml",
                "recipes:\n  bread:\n    permission: crafter.bread\n    output:\n      material: BREAD\n"));
        Player p = h.server.addPlayer("Steve");
        Block block = openMachine(h, p);
        p.click(10, LEFT);
        click(p, Material.LIME_DYE, LEFT);
        // Without the permission the pick is refused with a message, the list stays open and the
        // block gets no recipe. Granting the permission lets the same click succeed at once.
        click(p, Material.BREAD, LEFT);
        assertEquals(h.msg("recipe_no_permission"), TestHost.last(p));
        assertEquals("LIST_SELECT", screen(p));
        assertFalse(recipeSet(h, block));
        p.addPermission("crafter.bread");
        click(p, Material.BREAD, LEFT);
        assertEquals("ACB", screen(p));
    }

    @Test
    void creatorSavesANewRecipeOnceItHasAnOutput() throws Exception {
        TestHost h = new TestHost(dir);
        // The name argument gives the default id: "Iron Gear" becomes iron_gear, as the saved path
        // below shows.
        h.run(h.admin, "createrecipe Iron Gear");
        assertEquals("CREATOR", screen(h.admin));
        h.admin.setItemOnCursor(new ItemStack(Material.IRON_INGOT, 2));
        // Grid slot 10 takes the two-ingot stack, and the whole stack amount is later saved as the
        // ingredient.
        h.admin.click(10, LEFT);
        // A double-click below cannot collect the grid's copies onto the cursor.
        assertTrue(h.admin.click(60, DOUBLE_CLICK).isCancelled());
        h.admin.setItemOnCursor(null);
        // Slot 49 saves; with no item in output slot 25 the save is refused with
        // output_slot_empty.
        h.admin.click(49, LEFT);
        assertEquals(h.msg("output_slot_empty"), TestHost.last(h.admin));
        fill(h.admin, 25, Material.DIAMOND);
        // The save click is cancelled, so the output diamond is not picked up, and the screen
        // switches to the ADMIN list.
        assertTrue(h.admin.click(49, LEFT).isCancelled());
        assertEquals(h.msg("recipe_created", "{id}", "iron_gear"), TestHost.last(h.admin));
        assertEquals("ADMIN", screen(h.admin));
        YamlConfiguration y = recipes(h);
        assertEquals(Material.DIAMOND, y.getItemStack("recipes.iron_gear.output").getType());
        // Ingredients are stored under their grid slot number, keeping the stack amount 2.
        assertEquals(2, y.getItemStack("recipes.iron_gear.ingredients.10").getAmount());
        assertEquals("Iron Gear", y.getString("recipes.iron_gear.display_name"));
    }

    @Test
    void creatorRefusesNoIngredientNoIdOrATakenId() throws Exception {
        TestHost h = new TestHost(dir);
        h.run(h.admin, "createrecipe Iron Gear");
        fill(h.admin, 10, Material.IRON_INGOT);
        fill(h.admin, 25, Material.DIAMOND);
        // Clicking the filled ingredient slot takes the item out, leaving the grid empty, so the
        // save reports add_ingredient.
        h.admin.click(10, LEFT);
        assertNull(top(h.admin).getItem(10));
        h.admin.click(49, LEFT);
        assertEquals(h.msg("add_ingredient"), TestHost.last(h.admin));
        // Each pass opens a fresh creator. "!!!" gives no usable id and is refused with
        // set_recipe_id_first, which is then no longer the last message. "Bread" maps to the
        // existing id bread and is refused with recipe_id_exists.
        for (String name : new String[] {"!!!", "Bread"}) {
            h.run(h.admin, "createrecipe " + name);
            fill(h.admin, 10, Material.WHEAT);
            fill(h.admin, 25, Material.BREAD);
            h.admin.click(49, LEFT);
        }
        assertTrue(h.admin.getMessages().contains(h.msg("set_recipe_id_first")));
        assertEquals(h.msg("recipe_id_exists"), TestHost.last(h.admin));
        assertEquals("CREATOR", screen(h.admin));
        // The refused save left the existing bread recipe with its three ingredients.
        assertEquals(3, h.plugin.getRecipeManager().getRecipe("bread").getIngredients().size());
    }

    @Test
    void managerTogglesAndEditsKeepingTheRecipe() throws Exception {
        TestHost h = new TestHost(dir);
        h.run(h.admin, "manage");
        // Shift-left toggles enabled without leaving the ADMIN list; a plain left click opens the
        // editor.
        click(h.admin, Material.BREAD, SHIFT_LEFT);
        assertFalse(h.plugin.getRecipeManager().getRecipe("bread").isEnabled());
        assertEquals("ADMIN", screen(h.admin));
        click(h.admin, Material.BREAD, LEFT);
        assertEquals("EDITOR", screen(h.admin));
        // Slot 47 sets the difficulty, which reads Medium after the save at 49. The save keeps the
        // disabled flag, the ingredients and the output amount.
        h.admin.click(47, LEFT);
        h.admin.click(49, LEFT);
        assertEquals(h.msg("recipe_updated", "{id}", "bread"), TestHost.last(h.admin));
        CustomRecipe bread = h.plugin.getRecipeManager().getRecipe("bread");
        assertEquals("Medium", bread.getDifficulty());
        assertFalse(bread.isEnabled());
        assertEquals(3, bread.getIngredients().size());
        assertEquals(2, bread.getOutput().getAmount());
        // Shift-right toggles the recipe back on. The default false in getBoolean makes a missing
        // key fail, so the flag must have been written to disk.
        click(h.admin, Material.BREAD, SHIFT_RIGHT);
        assertTrue(recipes(h).getBoolean("recipes.bread.enabled", false));
    }

    @Test
    void managerDeletesOnlyOnConfirm() throws Exception {
        TestHost h = new TestHost(dir);
        h.run(h.admin, "manage");
        // Right click asks for confirmation. Red wool goes back to the list and keeps the recipe;
        // lime wool deletes it from memory and from recipes.yml.
        click(h.admin, Material.BREAD, RIGHT);
        assertEquals("CONFIRM", screen(h.admin));
        click(h.admin, Material.RED_WOOL, LEFT);
        assertEquals("ADMIN", screen(h.admin));
        assertNotNull(h.plugin.getRecipeManager().getRecipe("bread"));
        click(h.admin, Material.BREAD, RIGHT);
        click(h.admin, Material.LIME_WOOL, LEFT);
        assertNull(h.plugin.getRecipeManager().getRecipe("bread"));
        assertFalse(recipes(h).contains("recipes.bread"));
    }

    @Test
    void onOffButtonTogglesTheMachineBothWays() throws Exception {
        TestHost h = new TestHost(dir);
        Block block = openMachine(h, h.admin);
        // The on/off button at slot 16 is cancelled so its icon stays in place. Turning the
        // machine on stores byte 1 under the active key and shows lime wool.
        assertTrue(h.admin.click(16, LEFT).isCancelled());
        assertEquals((byte) 1, TestHost.state(block).getPersistentDataContainer()
                .get(h.plugin.getActiveKey(), PersistentDataType.BYTE));
        assertEquals(Material.LIME_WOOL, top(h.admin).getItem(16).getType());
        h.admin.click(16, LEFT);
        // Turning it off removes the key rather than storing 0, and the icon becomes red wool.
        assertFalse(TestHost.state(block).getPersistentDataContainer().has(h.plugin.getActiveKey(), PersistentDataType.BYTE));
        assertEquals(Material.RED_WOOL, top(h.admin).getItem(16).getType());
    }

    /**
     * Speed level read from the block; unboxing throws a NullPointerException if the key is
     * missing.
     */
    private int speed(TestHost h, Block block) {
        return TestHost.state(block).getPersistentDataContainer().get(h.plugin.getLevelKey(), PersistentDataType.INTEGER);
    }

    @Test
    void speedUpgradeIsPaidOrRefused() throws Exception {
        Bank bank = new Bank(1500);
        // The economy is registered in setup, before the plug-in enables.
        TestHost h = new TestHost(dir, data -> Bukkit.getServer().getServicesManager().register(Economy.class, bank, null));
        Block block = openMachine(h, h.admin);
        // Slot 29 buys a speed level. From 1500 the first level costs 1000, leaving 500 and
        // raising the level to 2.
        h.admin.click(29, LEFT);
        assertEquals(2, speed(h, block));
        assertEquals(500, bank.balance);
        assertEquals(h.msg("upgrade_success"), TestHost.last(h.admin));
        h.admin.click(29, LEFT);
        // The next level costs 5000, shown as 5000.0. With 500 it is refused, and both the level
        // and the balance stay unchanged.
        assertEquals(h.msg("insufficient_funds", "{cost}", "5000.0"), TestHost.last(h.admin));
        assertEquals(2, speed(h, block));
        assertEquals(500, bank.balance);
    }

    @Test
    void exactBalancePaysAndTheLastLevelIsTheMax() throws Exception {
        Bank bank = new Bank(6000);
        TestHost h = new TestHost(dir, data -> Bukkit.getServer().getServicesManager().register(Economy.class, bank, null));
        Block block = openMachine(h, h.admin);
        // 6000 covers 1000 and then 5000 exactly, so an equal balance is enough and leaves 0.
        // Level 3 is the highest, so a third click reports upgrade_max_level.
        h.admin.click(29, LEFT);
        h.admin.click(29, LEFT);
        assertEquals(3, speed(h, block));
        assertEquals(0, bank.balance);
        h.admin.click(29, LEFT);
        assertEquals(h.msg("upgrade_max_level"), TestHost.last(h.admin));
        assertEquals(3, speed(h, block));
    }

    @Test
    void chatSetsTheRecipeIdPrivately() throws Exception {
        TestHost h = new TestHost(dir);
        Player bob = h.server.addPlayer("Bob");
        h.run(h.admin, "createrecipe Iron Gear");
        // Slot 50 asks for the id in chat: the screen closes and the player is told how to cancel.
        h.admin.click(50, LEFT);
        assertNull(h.admin.getOpenInventory());
        assertEquals(h.msg("chat_input_cancel"), TestHost.last(h.admin));
        // The reply is lower-cased, its space becomes an underscore and "!" is dropped, giving
        // my_gear. The reply is not broadcast, so Bob sees nothing.
        h.admin.chat("My Gear!");
        assertEquals(h.msg("recipe_id_set", "{id}", "my_gear"), TestHost.last(h.admin));
        assertTrue(bob.getMessages().isEmpty());
        // The creator reopens only on the next tick, with the id at the end of slot 50's first
        // lore line.
        h.server.tick(1);
        assertEquals("CREATOR", screen(h.admin));
        assertTrue(lore(h.admin, 50).endsWith("my_gear"));
    }

    @Test
    void invalidOrCancelledIdKeepsTheOldOne() throws Exception {
        TestHost h = new TestHost(dir);
        h.run(h.admin, "createrecipe Iron Gear");
        h.admin.click(50, LEFT);
        // An invalid reply and the word CANCEL both end the request and keep the id taken from the
        // name, iron_gear.
        h.admin.chat("!!!");
        assertEquals(h.msg("invalid_recipe_id"), TestHost.last(h.admin));
        h.server.tick(1);
        h.admin.click(50, LEFT);
        h.admin.chat("CANCEL");
        assertEquals(h.msg("chat_input_cancel"), TestHost.last(h.admin));
        h.server.tick(1);
        assertTrue(lore(h.admin, 50).endsWith("iron_gear"));
    }

    @Test
    void chatDisplayNameAndPermissionAreSaved() throws Exception {
        TestHost h = new TestHost(dir);
        h.run(h.admin, "createrecipe Iron Gear");
        // Slot 51 takes the display name and slot 52 the permission. The name is stored as typed,
        // with its & code untranslated, while the permission is trimmed of spaces.
        h.admin.click(51, LEFT);
        h.admin.chat("&bGear");
        h.server.tick(1);
        h.admin.click(52, LEFT);
        h.admin.chat(" crafter.gear ");
        h.server.tick(1);
        fill(h.admin, 10, Material.IRON_INGOT);
        fill(h.admin, 25, Material.DIAMOND);
        h.admin.click(49, LEFT);
        YamlConfiguration y = recipes(h);
        assertEquals("&bGear", y.getString("recipes.iron_gear.display_name"));
        assertEquals("crafter.gear", y.getString("recipes.iron_gear.permission"));
    }

    @Test
    void chatWithoutAPendingRequestIsBroadcast() throws Exception {
        TestHost h = new TestHost(dir);
        Player bob = h.server.addPlayer("Bob");
        // With no request pending, chat passes through in the default "<name> message" format.
        bob.chat("hello");
        assertEquals("<Bob> hello", TestHost.last(h.admin));
        h.run(h.admin, "createrecipe Iron Gear");
        h.admin.click(50, LEFT);
        // A request consumes one message: "gear" answers it, so the following "cancel" is ordinary
        // chat that Bob receives.
        h.admin.chat("gear");
        h.admin.chat("cancel");
        assertEquals("<Admin> cancel", TestHost.last(bob));
    }
}
