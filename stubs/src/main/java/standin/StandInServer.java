/*
 * A console server that plays the host's part for one plug-in, with stand-in "PlaceholderAPI"
 * and "Vault" plug-ins beside it. start reads plugin.yml from the class path, builds the main
 * class and enables it; each console line (see command) then acts as a player or the console
 * would, and everything anyone receives is printed as "[receiver] <MiniMessage>". The scheduler
 * runs at 20 ticks a second of real time, driven by tick. Players the server has seen are kept in
 * players.yml in the server folder, so hasPlayedBefore and the offline lookups survive a restart.
 */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server {
    // Record components named after the interfaces' getters, so the accessors implement them.
    private record Meta(String getName, String getVersion) implements PluginMeta {
    }

    private record StandInWorld(String getName) implements World {
    }

    /** A player the server has seen who is not online now (name null if never seen). */
    private record Known(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean hasPlayedBefore() {
            return getName != null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** A plugin.yml command as reached by its name or one of its aliases. */
    private record Entry(PluginCommand command, String permission, String usage) {
    }

    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command.";

    private final File folder;
    private final Consumer<String> out;
    private final Scheduler scheduler = new Scheduler(this);
    private final Plugins plugins = new Plugins(this);
    private final Console console = new Console(this);
    private final VaultStandIn vault = new VaultStandIn(this);
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    /** Lower-case name to player, in join order; guarded by itself. */
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    /** Every player ever seen, in first-join order; guarded by itself. */
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<String, Entry> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private JavaPlugin plugin;
    private long lastTick = System.nanoTime();
    private volatile boolean stopped;

    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        // Plug-in threads log too, and the caller's consumer need not be thread-safe.
        Object lock = new Object();
        this.out = line -> {
            synchronized (lock) {
                out.accept(line);
            }
        };
        YamlConfiguration players = YamlConfiguration.loadConfiguration(new File(folder, "players.yml"));
        for (String key : players.getKeys(false)) {
            known.put(UUID.fromString(key), players.getString(key));
        }
        Bukkit.setServer(this);
    }

    public void start() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ClassLoader.getSystemClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml is not on the class path");
            }
            // Read raw: permission names hold dots, which a configuration would take as paths.
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = String.valueOf(description.get("name"));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, info) -> {
                if (info instanceof Map<?, ?> map && map.get("default") != null) {
                    // Only each permission's default is kept, not its children, so granting a
                    // parent through a perm line grants none of its children, unlike Bukkit.
                    permissionDefaults.put(lower(permission), lower(map.get("default")));
                }
            });
        }
        Map<String, PluginCommand> byLabel = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, info) -> {
                Map<?, ?> map = info instanceof Map<?, ?> given ? given : Map.of();
                PluginCommand command = new PluginCommand(String.valueOf(label));
                Entry entry = new Entry(command, map.get("permission") == null ? null : String.valueOf(map.get("permission")),
                        map.get("usage") == null ? "/" + label : String.valueOf(map.get("usage")));
                List<Object> labels = new ArrayList<>(List.of(label));
                Object aliases = map.get("aliases");
                labels.addAll(aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases));
                for (Object each : labels) {
                    commands.putIfAbsent(lower(each), entry);
                    byLabel.putIfAbsent(lower(each), command);
                }
            });
        }
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plug-in's main class", e);
        }
        plugin.standInInit(this, new Meta(name, String.valueOf(description.get("version"))),
                new File(folder, "plugins/" + name), logger(name), byLabel);
        Plugin vaultPlugin = () -> "Vault";
        plugins.register(Chat.class, vault, vaultPlugin, ServicePriority.Normal);
        plugins.register(Economy.class, vault, vaultPlugin, ServicePriority.Normal);
        // The host reports a plug-in as enabled only once it is loaded, but here this name counts
        // as enabled with no plug-in behind it.
        plugins.enabled("PlaceholderAPI", true);
        plugins.enabled("Vault", true);
        plugins.enabled(name, true);
        plugin.onEnable();
    }

    /**
     * Runs one console line now: join NAME [op], quit NAME, chat NAME TEXT, cmd NAME|console LINE,
     * tab NAME|console LINE, perm NAME PERMISSION true|false, click NAME SLOT,
     * hold NAME MATERIAL [AMOUNT], move NAME WORLD X Y Z, vanish NAME, group NAME GROUP [PREFIX],
     * wait SECONDS (ticks for that long) or stop.
     */
    public void command(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        // Only tab keeps a trailing space: it means an empty last word.
        String[] parts = (line.startsWith("tab ") ? line : line.strip()).split(" ", 3);
        String who = parts.length > 1 ? parts[1] : "";
        String rest = parts.length > 2 ? parts[2] : "";
        try {
            switch (parts[0]) {
                case "join" -> join(who, rest.equals("op"));
                case "wait" -> {
                    for (long ticks = Math.round(Double.parseDouble(who) * 20); ticks > 0 && !stopped; ticks--) {
                        tick();
                    }
                }
                case "stop" -> stop();
                case "cmd", "tab" -> {
                    CommandSender sender = who.equalsIgnoreCase("console") ? console : player(who);
                    if (sender != null && parts[0].equals("cmd")) {
                        if (!execute(sender, rest)) {
                            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
                        }
                    } else if (sender != null) {
                        tab(sender, rest);
                    }
                }
                case "quit", "chat", "perm", "click", "hold", "move", "vanish", "group" -> {
                    StandInPlayer player = player(who);
                    if (player != null) {
                        act(player, parts[0], rest);
                    }
                }
                default -> print("server", "unknown console line: " + line);
            }
        } catch (RuntimeException failure) {
            fail("error in \"" + line + "\"", failure);
        }
    }

    private void act(StandInPlayer player, String verb, String rest) {
        String[] words = rest.split(" ");
        switch (verb) {
            case "quit" -> quit(player);
            case "chat" -> chat(player, rest);
            case "perm" -> player.grant(words[0], Boolean.parseBoolean(words[1]));
            case "click" -> {
                InventoryView view = player.view();
                if (view == null) {
                    print("server", player.getName() + " has no open inventory");
                } else {
                    // Only the event is called. No item moves whether or not a listener cancels
                    // it, unlike a real click.
                    plugins.callEvent(new InventoryClickEvent(view, Integer.parseInt(words[0])));
                }
            }
            case "hold" -> {
                Material material = Material.matchMaterial(words[0]);
                if (material == null) {
                    print("server", "unknown material: " + words[0]);
                } else {
                    player.getInventory().setItemInMainHand(
                            new ItemStack(material, words.length > 1 ? Integer.parseInt(words[1]) : 1));
                }
            }
            case "move" -> player.location(new Location(world(words[0]), Double.parseDouble(words[1]),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3])));
            case "vanish" -> player.metadata("vanished", new FixedMetadataValue(plugin, true));
            case "group" -> {
                String[] groupAndPrefix = rest.split(" ", 2);
                vault.set(player.getUniqueId(), groupAndPrefix[0], groupAndPrefix.length > 1 ? groupAndPrefix[1] : "");
            }
            default -> throw new IllegalArgumentException(verb);
        }
    }

    /** One tick: waits until 50 ms after the previous tick, then runs the tasks due. */
    public void tick() {
        long wait;
        while ((wait = lastTick + 50_000_000L - System.nanoTime()) > 0) {
            try {
                Thread.sleep(Duration.ofNanos(wait));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        lastTick = System.nanoTime();
        scheduler.tick();
    }

    /** Disables the plug-in (once) and saves the players the server has seen. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (plugin != null) {
            try {
                plugin.onDisable();
            } catch (RuntimeException failure) {
                fail("error disabling " + plugin.getName(), failure);
            }
            plugins.enabled(plugin.getName(), false);
        }
        scheduler.clear();
        YamlConfiguration players = new YamlConfiguration();
        synchronized (known) {
            known.forEach((id, name) -> players.set(id.toString(), name));
        }
        try {
            players.save(new File(folder, "players.yml"));
        } catch (IOException failure) {
            fail("could not save players.yml", failure);
        }
    }

    public boolean stopped() {
        return stopped;
    }

    /**
     * args[0] is the server folder. Reads console lines from standard input, one a tick, ticking
     * on while no line is waiting, until "stop" or the end of input.
     */
    public static void main(String[] args) {
        File folder = new File(args[0]);
        folder.mkdirs();
        StandInServer server = new StandInServer(folder, System.out::println);
        // A sentinel compared by identity, so no console line can be mistaken for it.
        String end = new String("end of input");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // A broken input ends like a closed one.
            }
            lines.add(end);
        }, "stdin");
        reader.setDaemon(true);
        server.start();
        reader.start();
        while (!server.stopped()) {
            server.tick();
            String line = lines.poll();
            if (line == end) {
                break;
            }
            if (line != null) {
                server.command(line);
            }
        }
        server.stop();
        // Plug-in threads (network transports) must not keep the program alive.
        System.exit(0);
    }

    // ---- Console lines

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) {
            print("server", name + " is already online");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        boolean playedBefore;
        synchronized (known) {
            playedBefore = known.put(id, name) != null;
        }
        StandInPlayer player = new StandInPlayer(this, name, id, op, playedBefore,
                new Location(world("world"), 0, 64, 0));
        synchronized (online) {
            online.put(lower(name), player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        // Only PlayerJoinEvent is called here, not the login events Paper fires before it.
        plugins.callEvent(event);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
    }

    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        plugins.callEvent(event);
        synchronized (online) {
            online.remove(lower(player.getName()));
        }
        if (event.quitMessage() != null) {
            broadcast(event.quitMessage());
        }
        // The open view is dropped with no InventoryCloseEvent, which Paper fires when a player
        // quits.
        player.offline();
    }

    private void chat(StandInPlayer player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(players());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(text));
        // The event is called synchronously on the ticking thread, while Paper fires
        // AsyncChatEvent off the main thread.
        plugins.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        for (Audience viewer : List.copyOf(event.viewers())) {
            viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
        }
    }

    /** Runs a plugin.yml command as the host would; false when the plug-in has no such command. */
    private boolean execute(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        Entry entry = entry(words[0]);
        if (entry == null) {
            return false;
        }
        if (!permitted(sender, entry)) {
            sender.sendMessage(Component.text(NO_PERMISSION, NamedTextColor.RED));
            return true;
        }
        if (!entry.command().execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            for (String usage : entry.usage().replace("<command>", words[0]).split("\n")) {
                sender.sendMessage(LegacyComponentSerializer.legacySection().deserialize(usage));
            }
        }
        return true;
    }

    private void tab(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        List<String> result = new ArrayList<>();
        Entry entry = entry(words[0]);
        if (words.length > 1 && entry != null && permitted(sender, entry)) {
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            List<String> given = entry.command().tabComplete(sender, words[0], args);
            if (given != null) {
                result.addAll(given);
            } else {
                // Nobody completes this command: the host offers the names of players the sender sees.
                for (StandInPlayer player : players()) {
                    if (lower(player.getName()).startsWith(lower(args[args.length - 1]))
                            && (!(sender instanceof Player viewer) || viewer.canSee(player))) {
                        result.add(player.getName());
                    }
                }
            }
        }
        print(sender instanceof Player player ? player.getName() : "console",
                "(tab)" + (result.isEmpty() ? "" : " " + String.join(", ", result)));
    }

    private boolean permitted(CommandSender sender, Entry entry) {
        return entry.permission() == null || sender.hasPermission(entry.permission());
    }

    private Entry entry(String label) {
        return commands.get(lower(label));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            print("server", "no such player: " + name);
        }
        return player;
    }

    // ---- Helpers for the stand-in's other classes

    void print(String receiver, String text) {
        out.accept("[" + receiver + "] " + text);
    }

    void fail(String what, Throwable failure) {
        print("server", what + ": " + failure);
        failure.printStackTrace();
    }

    static String mini(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    /** plugin.yml's default for the permission, or ops only when it declares none. */
    boolean permissionDefault(String permission, boolean op) {
        String value = permissionDefaults.get(lower(permission));
        if (value == null) {
            return op;
        }
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads "!operator", "notoperator", "!admin" and "notadmin" as not-op, but
            // here those fall to the default and mean ops only.
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                boolean warning = record.getLevel().intValue() >= Level.WARNING.intValue();
                print(name, (warning ? "WARNING: " : "") + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    private List<StandInPlayer> players() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    private OfflinePlayer offline(UUID id) {
        for (StandInPlayer player : players()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        synchronized (known) {
            return new Known(id, known.get(id));
        }
    }

    private static String lower(Object text) {
        return String.valueOf(text).toLowerCase(Locale.ROOT);
    }

    // ---- Server

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public List<? extends Player> getOnlinePlayers() {
        return players();
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        synchronized (online) {
            return online.get(lower(name));
        }
    }

    /** An exact name first, else the shortest online name that begins with the text. */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        for (StandInPlayer player : players()) {
            if (lower(player.getName()).startsWith(lower(name))
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return offline(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            for (Map.Entry<UUID, String> each : known.entrySet()) {
                if (each.getValue().equalsIgnoreCase(name)) {
                    return new Known(each.getKey(), each.getValue());
                }
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<UUID> ids;
        synchronized (known) {
            ids = List.copyOf(known.keySet());
        }
        return ids.stream().map(this::offline).toArray(OfflinePlayer[]::new);
    }

    @Override
    public int broadcast(Component message) {
        List<StandInPlayer> players = players();
        // Every online player gets the message here, while Paper sends it only to those holding
        // bukkit.broadcast.user.
        for (StandInPlayer player : players) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size() + 1;
    }

    /** A command the plug-in does not own counts as run by some other plug-in, and is printed. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!execute(sender, commandLine)) {
            print("server", "dispatched: " + commandLine);
        }
        // Paper returns false for a command no plug-in owns, but here every line counts as run.
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Any size is taken here, while Bukkit rejects a size that is not a multiple of 9 from 9
        // to 54.
        return new Menu(owner, size, title);
    }
}
