/*
 * Serves PlaceholderAPI placeholders under "bettercrafter". machines_placed reads the
 * placed-machine counter from the player's persistent data, and limit shows getPlayerLimit with -1
 * shown as "∞". A null or offline player gets "0", and any other param returns null.
 */
package org.garvania.crafter;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

public class CrafterExpansion extends PlaceholderExpansion {

    private final Crafter plugin;

    public CrafterExpansion(Crafter plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "bettercrafter";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.1";
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null || !player.isOnline()) return "0";

        if (params.equalsIgnoreCase("machines_placed")) {
            return String.valueOf(player.getPlayer().getPersistentDataContainer().getOrDefault(plugin.getPlacedCountKey(), PersistentDataType.INTEGER, 0));
        }
        
        if (params.equalsIgnoreCase("limit")) {
            int limit = plugin.getPlayerLimit(player.getPlayer());
            return limit == -1 ? "∞" : String.valueOf(limit);
        }

        return null;
    }
}
