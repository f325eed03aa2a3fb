package org.garvania.crafter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Set;

import org.bukkit.Location;
import org.garvania.crafter.storage.MySqlStorage;
import org.garvania.crafter.storage.SqliteStorage;
import org.garvania.crafter.storage.StorageProvider;
import org.garvania.crafter.storage.YmlStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {
    /**
     * storage.yml for MySQL; %d is filled with the port, 3306 for the running server and 1 where
     * nothing listens.
     */
    private static final String MYSQL =
            "type: mysql\nmysql:\n  host: 127.0.0.1\n  port: %d\n  database: test\n  username: root\n  password: ''\n";

    @TempDir
    File dir;

    /** Two machines placed, one broken, a restart: only the other is stored and crafting. */
    private StorageProvider keepsTheRemainingMachine(String storageYml) throws Exception {
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "storage.yml", storageYml));
        Location kept = h.machine(h.admin, 1, 64, 1).getLocation();
        // The broken machine must leave storage before the restart reloads the locations.
        h.admin.breakBlock(h.machine(h.admin, 2, 64, 1));
        h.restart();
        assertEquals(Set.of(kept), h.plugin.getStorage().loadLocations());
        assertEquals(Set.of(kept), h.plugin.getCraftingTask().getActiveLocations());
        return h.plugin.getStorage();
    }

    @Test
    void sqliteKeepsLocationsOverARestart() throws Exception {
        assertInstanceOf(SqliteStorage.class, keepsTheRemainingMachine("type: sqlite\n"));
    }

    private static Connection mysql() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
    }

    @Test
    void mysqlKeepsLocationsOverARestart() throws Exception {
        try (Connection c = mysql()) {
            // The table is dropped first so rows from earlier runs do not reach loadLocations.
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS acb_locations");
        }
        assertInstanceOf(MySqlStorage.class, keepsTheRemainingMachine(MYSQL.formatted(3306)));
    }

    /** The server drops the plug-in's connection, as at wait_timeout: the next machine is still stored. */
    @Test
    void mysqlReconnectsAfterTheConnectionIsDropped() throws Exception {
        try (Connection c = mysql()) {
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS acb_locations");
            TestHost h = new TestHost(dir, d -> TestHost.write(d, "storage.yml", MYSQL.formatted(3306)));
            // Kills every other connection to the test database, including the plug-in's, but not
            // this one.
            ResultSet ids = c.createStatement().executeQuery(
                    "SELECT id FROM information_schema.processlist WHERE db = 'test' AND id <> CONNECTION_ID()");
            while (ids.next()) {
                c.createStatement().execute("KILL " + ids.getLong(1));
            }
            Location loc = h.machine(h.admin, 1, 64, 1).getLocation();
            // The row must exist right after placement, which shows the plug-in opened a new
            // connection.
            ResultSet rows = c.createStatement().executeQuery("SELECT COUNT(*) FROM acb_locations WHERE x = 1 AND y = 64 AND z = 1");
            assertTrue(rows.next() && rows.getInt(1) == 1);
            h.restart();
            assertEquals(Set.of(loc), h.plugin.getStorage().loadLocations());
        }
    }

    @Test
    void unreachableMysqlFallsBackToYml() throws Exception {
        // Nothing listens on port 1, so the connection fails and storage falls back to YmlStorage,
        // which still tracks new machines.
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "storage.yml", MYSQL.formatted(1)));
        assertInstanceOf(YmlStorage.class, h.plugin.getStorage());
        Location loc = h.machine(h.admin, 1, 64, 1).getLocation();
        assertEquals(Set.of(loc), h.plugin.getStorage().loadLocations());
    }

    @Test
    void ymlSavesEveryFiveMinutesAndOnDisable() throws Exception {
        TestHost h = new TestHost(dir, d -> TestHost.write(d, "storage.yml", "type: yml\n"));
        File file = new File(h.data, "locations.yml");
        Location first = h.machine(h.admin, 1, 64, 1).getLocation();
        // At 20 ticks a second, five minutes are 6000 ticks. After 5999 the file still lacks the
        // machine, and the 6000th tick writes it.
        h.server.tick(5999);
        assertFalse(Files.readString(file.toPath()).contains("1_64_1"));
        h.server.tick(1);
        assertTrue(Files.readString(file.toPath()).contains("1_64_1"));
        Location second = h.machine(h.admin, 2, 64, 1).getLocation();
        // The second machine was placed after the timed save, so only the disable in restart() can
        // have written it.
        h.restart();
        assertEquals(Set.of(first, second), h.plugin.getStorage().loadLocations());
    }
}
