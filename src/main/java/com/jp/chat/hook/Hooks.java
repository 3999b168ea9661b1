/*
 * Wraps PlaceholderAPI and Vault behind methods that return neutral values whenever an integration
 * is off or throws: the unchanged text, an empty prefix or suffix, the group "default", false for
 * deposits and a plain number for money. reload sets the two flags that gate placeholder and chat
 * calls. Economy calls instead check for Vault on every call and look up the provider each time.
 * Every call into the other plugins goes through a nested bridge class, which the JVM loads only
 * when it is first used.
 */
package com.jp.chat.hook;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional integrations (PlaceholderAPI, Vault chat and economy). Each integration lives in its own
 * bridge class that is only touched once the matching plugin is enabled, and failures fall back to
 * neutral values, so the plugin runs when a soft-dependency is absent.
 */
public final class Hooks {
    private final JavaPlugin plugin;
    private boolean placeholderApi;
    private boolean vault;

    public Hooks(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload(boolean usePlaceholderApi, boolean useVault) {
        // Needs both the config switch and the plugin being enabled; calling reload again
        // re-evaluates both.
        this.placeholderApi = usePlaceholderApi && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // Reset first, so a failed or throwing setup leaves Vault chat disabled.
        this.vault = false;
        if (useVault && Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            try {
                this.vault = VaultBridge.setup();
            } catch (Throwable t) {
                plugin.getLogger().warning("Vault is installed but its chat API could not be loaded: " + t.getMessage());
            }
        }
    }

    public boolean hasPlaceholderApi() {
        return placeholderApi;
    }

    public String placeholders(OfflinePlayer player, String text) {
        // Text without a '%' cannot contain a placeholder, so it comes back without a call into
        // PlaceholderAPI; null passes through unchanged.
        if (!placeholderApi || text == null || text.indexOf('%') < 0) {
            return text;
        }
        try {
            return PlaceholderBridge.apply(player, text);
        } catch (Throwable t) {
            return text;
        }
    }

    public String prefix(Player player) {
        // vault is true only after setup found a Chat provider, so the bridge's static field is
        // set whenever this branch reaches it.
        return vault ? VaultBridge.prefix(player) : "";
    }

    public String suffix(Player player) {
        return vault ? VaultBridge.suffix(player) : "";
    }

    public String group(Player player) {
        return vault ? VaultBridge.group(player) : "default";
    }

    /**
     * Deposits money into a player's Vault balance.
     *
     * @return {@code true} only when an economy provider accepted the deposit
     */
    public boolean deposit(Player player, double amount) {
        // Checks Vault directly rather than the vault flag, which tracks only the chat provider;
        // zero and negative amounts are refused.
        if (amount <= 0 || !Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            return false;
        }
        try {
            return EconomyBridge.deposit(player, amount);
        } catch (Throwable t) {
            return false;
        }
    }

    public String formatMoney(double amount) {
        try {
            // Without Vault or an economy provider, an amount of 2.5 is shown as "2.5".
            return Bukkit.getPluginManager().isPluginEnabled("Vault")
                    ? EconomyBridge.format(amount) : String.valueOf(amount);
        } catch (Throwable t) {
            return String.valueOf(amount);
        }
    }

    /** Isolated PlaceholderAPI access; only referenced after PlaceholderAPI is confirmed enabled. */
    static final class PlaceholderBridge {
        private PlaceholderBridge() {
        }

        static String apply(OfflinePlayer player, String text) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }

    /** Isolated Vault-chat access; only referenced after Vault is confirmed present. */
    static final class VaultBridge {
        /**
         * Assigned by setup and read by the lookup methods; stays null when no Chat provider is
         * registered.
         */
        private static Chat chat;

        private VaultBridge() {
        }

        static boolean setup() {
            RegisteredServiceProvider<Chat> reg =
                    Bukkit.getServicesManager().getRegistration(Chat.class);
            chat = reg == null ? null : reg.getProvider();
            return chat != null;
        }

        static String prefix(Player player) {
            String value = chat.getPlayerPrefix(player);
            return value == null ? "" : value;
        }

        static String suffix(Player player) {
            String value = chat.getPlayerSuffix(player);
            return value == null ? "" : value;
        }

        static String group(Player player) {
            try {
                String group = chat.getPrimaryGroup(player);
                return group == null ? "default" : group;
            } catch (UnsupportedOperationException ignored) {
                return "default";
            }
        }
    }

    /** Isolated Vault-economy access; only referenced after Vault is confirmed present. */
    static final class EconomyBridge {
        private EconomyBridge() {
        }

        /**
         * Looked up on every call rather than cached, so a provider registered after reload is
         * still found.
         */
        private static Economy economy() {
            RegisteredServiceProvider<Economy> reg =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            return reg == null ? null : reg.getProvider();
        }

        static boolean deposit(Player player, double amount) {
            Economy economy = economy();
            // A deposit counts only when a provider exists and its response reports a successful
            // transaction.
            return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
        }

        static String format(double amount) {
            Economy economy = economy();
            return economy == null ? String.valueOf(amount) : economy.format(amount);
        }
    }
}
