/*
 * Builds a JDBC SQLite URL from the absolute path of the configured file in the data folder
 * (crafter.db by default) and hands it to JdbcStorage with null credentials.
 */
package org.garvania.crafter.storage;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.garvania.crafter.Crafter;

public class SqliteStorage extends JdbcStorage {
	public SqliteStorage(Crafter plugin, FileConfiguration storageConfig) {
		super(buildUrl(plugin, storageConfig), null, null);
	}

	private static String buildUrl(Crafter plugin, FileConfiguration storageConfig) {
		String fileName = storageConfig.getString("sqlite.file", "crafter.db");
		File dbFile = new File(plugin.getDataFolder(), fileName);
		return "jdbc:sqlite:" + dbFile.getAbsolutePath();
	}
}
