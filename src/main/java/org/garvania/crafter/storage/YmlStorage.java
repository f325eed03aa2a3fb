/*
 * Stores Locations in a YAML file as locations.<world>.<x>_<y>_<z>: true. Edits are kept in memory
 * and written only when save or close runs. init must run first, because it sets up
 * locationsConfig, which every other method uses. The dirty flag records unsaved add and remove
 * calls, so save skips the disk write when nothing has changed.
 */
package org.garvania.crafter.storage;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.garvania.crafter.Crafter;

public class YmlStorage implements StorageProvider {
	private final Crafter plugin;
	private final FileConfiguration storageConfig;
	private FileConfiguration locationsConfig;
	private File locationsFile;
	private boolean dirty;

	public YmlStorage(Crafter plugin, FileConfiguration storageConfig) {
		this.plugin = plugin;
		this.storageConfig = storageConfig;
	}

	@Override
	public void init() {
		String fileName = storageConfig.getString("yml.file", "locations.yml");
		locationsFile = new File(plugin.getDataFolder(), fileName);
		if (!locationsFile.exists()) {
			try {
				locationsFile.createNewFile();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This still runs if creating the file failed, and a missing file yields an empty config.
		locationsConfig = YamlConfiguration.loadConfiguration(locationsFile);
	}

	@Override
	public Set<Location> loadLocations() {
		Set<Location> locations = new HashSet<>();
		ConfigurationSection worldSection = locationsConfig.getConfigurationSection("locations");
		if (worldSection == null) {
			return locations;
		}
		for (String worldName : worldSection.getKeys(false)) {
			World world = Bukkit.getWorld(worldName);
			// Worlds that aren't currently loaded are skipped, so their entries are ignored rather
			// than removed from the file.
			if (world == null) {
				continue;
			}
			ConfigurationSection locSection = worldSection.getConfigurationSection(worldName);
			if (locSection == null) {
				continue;
			}
			for (String coordKey : locSection.getKeys(false)) {
				String[] parts = coordKey.split("_");
				// Keys that don't split into exactly three parts are ignored. Negative values such
				// as -4_64_10 still give three parts.
				if (parts.length != 3) {
					continue;
				}
				Location loc = new Location(world, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
				locations.add(loc);
			}
		}
		return locations;
	}

	@Override
	public void addLocation(Location loc) {
		if (loc == null || loc.getWorld() == null) {
			return;
		}
		// Block coordinates floor the position, so x -3.2 becomes -4, and all points in the same
		// block share one key.
		String path = "locations." + loc.getWorld().getName() + "." + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
		locationsConfig.set(path, true);
		dirty = true;
	}

	@Override
	public void removeLocation(Location loc) {
		if (loc == null || loc.getWorld() == null) {
			return;
		}
		String path = "locations." + loc.getWorld().getName() + "." + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
		locationsConfig.set(path, null);
		dirty = true;
	}

	@Override
	public void save() {
		if (!dirty) {
			return;
		}
		try {
			locationsConfig.save(locationsFile);
			// dirty is cleared only after a successful write, so a failed save is retried on the
			// next call.
			dirty = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		save();
	}
}
