package org.garvania.crafter.storage;

import org.bukkit.configuration.file.FileConfiguration;
import org.garvania.crafter.Crafter;

/**
 * JDBC storage on a MySQL server, set up from the mysql section of storage.yml.
 */
public class MySqlStorage extends JdbcStorage {
	public MySqlStorage(Crafter plugin, FileConfiguration storageConfig) {
		super(buildUrl(storageConfig), storageConfig.getString("mysql.username", "root"),
				storageConfig.getString("mysql.password", ""));
	}

	/**
	 * The defaults give "jdbc:mysql://localhost:3306/crafter?connectTimeout=5000". The timeout
	 * makes an unreachable host fail in 5 seconds, so the YML fallback starts soon.
	 */
	private static String buildUrl(FileConfiguration storageConfig) {
		String host = storageConfig.getString("mysql.host", "localhost");
		int port = storageConfig.getInt("mysql.port", 3306);
		String database = storageConfig.getString("mysql.database", "crafter");
		return "jdbc:mysql://" + host + ":" + port + "/" + database + "?connectTimeout=5000";
	}
}
