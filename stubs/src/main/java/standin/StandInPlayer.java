/*
 * The stand-in server's player: prints what it receives as "[name] ...", answers permissions from
 * its own grants before plugin.yml's defaults, and carries the metadata, location, main-hand
 * item and open menu the console lines give it.
 */
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

final class StandInPlayer implements Player {
    /** Components named after the interface's getters, so the accessors implement it. */
    private record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final boolean playedBefore;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    /**
     * The holder is a lambda that gives back this inventory, not the player. On Paper, a player
     * inventory's getHolder returns the player.
     */
    private final Menu inventory = new Menu(this::getInventory, 41, Component.empty());
    private volatile Location location;
    private volatile InventoryView view;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        this.playedBefore = playedBefore;
        this.location = location;
    }

    void grant(String permission, boolean value) {
        grants.put(permission.toLowerCase(Locale.ROOT), value);
    }

    void metadata(String key, MetadataValue value) {
        metadata.put(key, List.of(value));
    }

    void location(Location location) {
        this.location = location;
    }

    void offline() {
        online = false;
        view = null;
    }

    InventoryView view() {
        return view;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = grants.get(permission.toLowerCase(Locale.ROOT));
        return granted != null ? granted : server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, StandInServer.mini(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print(name, "(actionbar) " + StandInServer.mini(message));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name, "(sound) " + sound.name());
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** Hidden players are those a vanish plug-in marked with "vanished" metadata. */
    @Override
    public boolean canSee(Player player) {
        // Paper answers canSee from hidePlayer and showPlayer calls, not from metadata. Here only
        // a true "vanished" flag hides a player, and a player always sees itself.
        return player == this || player.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return metadata.getOrDefault(key, List.of());
    }

    /** No console line sets tags, so every player's container is empty. */
    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return key -> false;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // Opening fires no InventoryOpenEvent here, so no listener can cancel it, unlike Paper.
        view = new View(top, this);
        server.print(name, "(menu) " + StandInServer.mini(top instanceof Menu menu ? menu.title() : Component.empty()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.isEmpty()) {
                continue;
            }
            StringBuilder line = new StringBuilder("(menu) " + slot + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                line.append(' ').append(StandInServer.mini(meta.displayName()));
            }
            for (Component lore : meta.lore() == null ? List.<Component>of() : meta.lore()) {
                line.append(" | ").append(StandInServer.mini(lore));
            }
            server.print(name, line.toString());
        }
        return view;
    }

    @Override
    public void closeInventory() {
        // Closing fires no InventoryCloseEvent here, though Paper calls one.
        if (view != null) {
            view = null;
            server.print(name, "(menu) closed");
        }
    }
}
