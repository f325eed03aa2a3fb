package org.garvania.crafter.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Keeps one row per block in the table acb_locations over one JDBC connection, opened again when
 * it is lost. Every change is written at once.
 */
public class JdbcStorage implements StorageProvider {
	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	public JdbcStorage(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public void init() throws Exception {
		try (Statement statement = connection().createStatement()) {
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS acb_locations (world VARCHAR(64) NOT NULL, x INT NOT NULL, "
					+ "y INT NOT NULL, z INT NOT NULL, PRIMARY KEY (world, x, y, z))");
		}
	}

	@Override
	public Set<Location> loadLocations() {
		Set<Location> locations = new HashSet<>();
		try (Statement statement = connection().createStatement();
				ResultSet rows = statement.executeQuery("SELECT world, x, y, z FROM acb_locations")) {
			while (rows.next()) {
				World world = Bukkit.getWorld(rows.getString("world"));
				// Rows for worlds that are not loaded are skipped but stay in the table.
				if (world == null) {
					continue;
				}
				locations.add(new Location(world, rows.getInt("x"), rows.getInt("y"), rows.getInt("z")));
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return locations;
	}

	@Override
	public void addLocation(Location loc) {
		if (loc == null || loc.getWorld() == null) {
			return;
		}
		// Deleting first makes a repeated add harmless on every database, with no vendor-specific
		// INSERT syntax.
		execute("DELETE FROM acb_locations WHERE world = ? AND x = ? AND y = ? AND z = ?", loc);
		execute("INSERT INTO acb_locations (world, x, y, z) VALUES (?, ?, ?, ?)", loc);
	}

	@Override
	public void removeLocation(Location loc) {
		if (loc == null || loc.getWorld() == null) {
			return;
		}
		execute("DELETE FROM acb_locations WHERE world = ? AND x = ? AND y = ? AND z = ?", loc);
	}

	@Override
	public void save() {
		// Nothing to flush: add and remove write at once.
	}

	@Override
	public void close() {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		}
		catch (SQLException ignored) {
		}
		connection = null;
	}

	/**
	 * The open connection, opened again when the server has dropped it (as MySQL does after its
	 * wait_timeout).
	 */
	private Connection connection() throws SQLException {
		if (connection == null || !connection.isValid(5)) {
			// A null user means the URL holds everything, as for SQLite.
			connection = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
		}
		return connection;
	}

	/**
	 * Binds the world name and block coordinates of loc to the four parameters of sql.
	 */
	private void execute(String sql, Location loc) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			statement.setString(1, loc.getWorld().getName());
			statement.setInt(2, loc.getBlockX());
			statement.setInt(3, loc.getBlockY());
			statement.setInt(4, loc.getBlockZ());
			statement.executeUpdate();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
