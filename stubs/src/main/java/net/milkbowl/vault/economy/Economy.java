/*
 * Stand-in for Vault's Economy: an economy plug-in's balances, offered through the services
 * manager.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    String format(double amount);
}
