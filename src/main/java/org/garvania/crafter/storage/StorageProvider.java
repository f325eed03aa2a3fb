/*
 * Persistence contract for a set of block Locations, with init, save and close as lifecycle calls.
 */
package org.garvania.crafter.storage;

import java.util.Set;

import org.bukkit.Location;

public interface StorageProvider {
	void init() throws Exception;
	Set<Location> loadLocations();
	void addLocation(Location loc);
	void removeLocation(Location loc);
	void save();
	void close();
}
