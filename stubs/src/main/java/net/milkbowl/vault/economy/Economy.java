// Stand-in for the Vault plug-in's economy API: plain code written for this project, not the real plug-in.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** A money provider; one is present only when a caller registers it with the services manager. */
public interface Economy {
    double getBalance(OfflinePlayer player);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
