/*
 * Tests the plugin's command: each test gets a fresh TestHost in its own temporary directory, with
 * the player Bob and the console as extra senders. Commands go through h.run, and replies are
 * compared with config messages from h.msg. h.msg takes key and value pairs that fill placeholders
 * such as {count}. The tests cover help and refusals by permission, console limits, the machine
 * item, reload, clearing a player's machines and tab completion.
 */
package org.garvania.crafter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * A new directory per test keeps files written by one test, such as limits.yml, out of the
     * next.
     */
    @TempDir
    File dir;
    TestHost h;
    Player bob;
    ConsoleCommandSender console;

    @BeforeEach
    void boot() throws Exception {
        h = new TestHost(dir);
        bob = h.server.addPlayer("Bob");
        console = h.server.getConsoleSender();
    }

    @Test
    void helpShowsAdminLinesOnlyToAdminsAndAdminSubcommandsAreRefused() {
        // No arguments shows help, and Bob's help has the recipes line but not the admin-only acb
        // line.
        h.run(bob, "");
        assertTrue(bob.getMessages().contains(h.msg("help_recipes")));
        assertFalse(bob.getMessages().contains(h.msg("help_acb")));
        // An unknown subcommand from an admin also falls back to help, with the header and the
        // admin lines.
        h.run(h.admin, "nonsense");
        assertTrue(h.admin.getMessages().containsAll(List.of(h.msg("help_header"), h.msg("help_acb"), h.msg("help_reload"))));
        h.run(bob, "acb");
        assertEquals(h.msg("admin_no_permission"), TestHost.last(bob));
        // Slot 0 stays empty, so a refused acb hands out no machine item.
        assertNull(bob.getInventory().getItem(0));
    }

    @Test
    void consoleGetsTheClearacbUsageAndOnlyClearacb() {
        h.run(console, "");
        // get(0) and get(1) rely on the console receiving exactly one reply per command, in order.
        assertEquals(h.msg("clearacb_usage"), console.getMessages().get(0));
        h.run(console, "recipes");
        assertEquals(h.msg("only_players_command"), console.getMessages().get(1));
    }

    @Test
    void acbGivesTheMachineItemAtLevelsOne() {
        h.run(h.admin, "acb");
        ItemStack item = h.admin.getInventory().getItem(0);
        assertEquals(Material.DISPENSER, item.getType());
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        assertTrue(data.has(h.plugin.getAcbKey(), PersistentDataType.BYTE));
        // All three upgrade levels start at 1 on a freshly given machine.
        for (var key : List.of(h.plugin.getLevelKey(), h.plugin.getDiffLevelKey(), h.plugin.getYieldLevelKey())) {
            assertEquals(1, data.get(key, PersistentDataType.INTEGER));
        }
        assertEquals(h.msg("admin_acb_received", "{level}", "1"), TestHost.last(h.admin));
    }

    @Test
    void reloadAppliesAChangedLimitsFile() throws Exception {
        // 5 is the limit before limits.yml is written; the new file only counts once reload runs.
        assertEquals(5, h.plugin.getPlayerLimit(bob));
        TestHost.write(h.data, "limits.yml", "default_limit: 2\n");
        h.run(h.admin, "reload");
        assertEquals(2, h.plugin.getPlayerLimit(bob));
        assertEquals(h.msg("admin_reload"), TestHost.last(h.admin));
    }

    @Test
    void clearacbRemovesTheTargetsLoadedMachinesFromPlayerOrConsole() {
        h.machine(bob, 0, 64, 0);
        h.machine(bob, 2, 64, 0);
        h.machine(h.admin, 4, 64, 0);
        h.run(h.admin, "clearacb Bob");
        // Two of the three machines are Bob's, so the count is 2 and the admin's machine at x=4
        // stays a dispenser.
        assertEquals(h.msg("clearacb_removed", "{count}", "2", "{target}", "Bob"), TestHost.last(h.admin));
        assertEquals(Material.AIR, h.world.getBlockAt(0, 64, 0).getType());
        assertEquals(Material.DISPENSER, h.world.getBlockAt(4, 64, 0).getType());
        // Bob's placed count drops to 0 once all his machines are gone.
        assertEquals(0, bob.getPersistentDataContainer().get(h.plugin.getPlacedCountKey(), PersistentDataType.INTEGER));

        h.machine(bob, 6, 64, 0);
        // Block x=6 lies in chunk 0,0, so unloading it hides Bob's new machine and clearacb
        // removes nothing.
        h.world.getChunkAt(0, 0).unload();
        // The console names the target by UUID, and the reply echoes the UUID string as the
        // target.
        h.run(console, "clearacb " + bob.getUniqueId());
        assertEquals(h.msg("clearacb_removed", "{count}", "0", "{target}", bob.getUniqueId().toString()), TestHost.last(console));
        h.world.getChunkAt(0, 0).load();
        h.run(console, "clearacb " + bob.getUniqueId());
        assertEquals(h.msg("clearacb_removed", "{count}", "1", "{target}", bob.getUniqueId().toString()), TestHost.last(console));

        h.run(h.admin, "clearacb Nobody");
        assertEquals(h.msg("player_not_found"), TestHost.last(h.admin));
    }

    @Test
    void tabCompletesSubcommandsByPermissionAndOnlineNames() {
        assertEquals(List.of("recipes"), h.server.tabComplete(bob, "bettercrafter "));
        // Completion filters by prefix and permission: Bob sees only recipes, and "c" gives
        // createrecipe before clearacb for an admin.
        assertEquals(List.of("createrecipe", "clearacb"), h.server.tabComplete(h.admin, "bettercrafter c"));
        assertEquals(List.of("Bob"), h.server.tabComplete(h.admin, "bettercrafter clearacb b"));
        // Player names are completed only for senders allowed to use clearacb.
        assertEquals(List.of(), h.server.tabComplete(bob, "bettercrafter clearacb b"));
    }
}
