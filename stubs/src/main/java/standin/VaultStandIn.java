/*
 * The stand-in "Vault" plug-in's chat and economy providers, kept in memory: a group and prefix
 * per player (set by the console's group line) and a balance per player.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Keeps per-player group, prefix and balance in memory; unknown players get an empty prefix or
 * group "default", and each deposit succeeds and is printed through the server.
 */
final class VaultStandIn extends Chat implements Economy {
    private final StandInServer server;
    private final Map<UUID, String> groups = new ConcurrentHashMap<>();
    private final Map<UUID, String> prefixes = new ConcurrentHashMap<>();
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    VaultStandIn(StandInServer server) {
        this.server = server;
    }

    void set(UUID player, String group, String prefix) {
        groups.put(player, group);
        prefixes.put(player, prefix);
    }

    @Override
    public String getPlayerPrefix(Player player) {
        return prefixes.getOrDefault(player.getUniqueId(), "");
    }

    @Override
    public String getPlayerSuffix(Player player) {
        return "";
    }

    @Override
    public String getPrimaryGroup(Player player) {
        return groups.getOrDefault(player.getUniqueId(), "default");
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        server.print("server", "deposit " + player.getName() + " " + format(amount));
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }
}
