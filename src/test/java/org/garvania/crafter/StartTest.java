/*
 * Boots the plug-in from its plugin.yml and checks startup and shutdown. The default config files
 * are copied into the data folder, and machine locations are written to locations.yml when the
 * plug-in is disabled. The lang.yml on disk gains any missing keys while edited ones are kept.
 */
package org.garvania.crafter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    File dir;

    @Test
    void enablesFromPluginYmlCopiesTheConfigsAndSavesOnDisable() throws Exception {
        TestHost h = new TestHost(dir);
        assertTrue(h.server.getPluginManager().isPluginEnabled("Crafter"));
        for (String file : List.of("lang.yml", "recipes.yml", "upgrades.yml", "limits.yml", "storage.yml")) {
            assertTrue(new File(h.data, file).isFile(), file);
        }
        h.machine(h.admin, 3, 64, 3);
        h.server.disablePlugin(h.plugin);
        assertTrue(Files.readString(new File(h.data, "locations.yml").toPath()).contains("3_64_3"));
    }

    @Test
    void langKeysMissingOnDiskAreAddedAndEditsKept() throws Exception {
        TestHost h = new TestHost(dir, data -> TestHost.write(data, "lang.yml", "prefix: '[X] '\nadmin_reload: Done\n"));
        // getMessage puts the prefix before the text, so "[X] " and "Done" give "[X] Done".
        assertEquals("[X] Done", h.msg("admin_reload"));
        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(new File(h.data, "lang.yml"));
        assertEquals("Done", onDisk.getString("admin_reload"));
        // machine_placed was not in the written file, so its presence shows that missing keys were
        // added.
        assertTrue(onDisk.contains("machine_placed"));
    }
}
