// Stand-in for the Paper server: loads plug-ins, runs console lines and prints what players see; see README.
package net.velrirel.standin;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerTradeEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPI;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInHook;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, ServicesManager, CommandMap {
    private final Path folder;
    private final Logger logger = Logger.getLogger("Server");
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Throwable thrown = record.getThrown();
            print("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + new SimpleFormatter().formatMessage(record)
                + (thrown == null ? "" : " (" + thrown + ")"));
            if (thrown != null) thrown.printStackTrace();
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    final Ticks ticks = new Ticks(logger);
    private final List<String> output = new ArrayList<>();
    private final Map<String, List<String>> shown = new ConcurrentHashMap<>();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, String> known = new ConcurrentSkipListMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final Economy economy = new Economy() {
        @Override
        public double getBalance(OfflinePlayer player) {
            return getBalance(player.getName());
        }

        @Override
        public double getBalance(String name) {
            return balances.getOrDefault(String.valueOf(name).toLowerCase(Locale.ROOT), 0.0);
        }
    };
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Listening> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissions = new ConcurrentHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };
    private volatile boolean stopped;

    private record Listening(Plugin plugin, Object listener, Method method, Class<?> type, EventHandler handler) {}

    private record Found(PluginDescriptionFile description, ClassLoader loader) {}

    private record Offline(String name, UUID id) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Player getPlayer() {
            return Bukkit.getPlayer(id);
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public boolean hasPlayedBefore() {
            return name != null;
        }
    }

    private StandInServer(Path folder) {
        this.folder = folder;
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new StandInWorld(this, name));
        attach(logger);
        register("minecraft", new Command("give") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                Player target = args.length < 2 ? null : getPlayerExact(args[0]);
                Material material = args.length < 2 ? null : Material.matchMaterial(args[1]);
                int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                if (!sender.hasPermission("minecraft.command.give")) return unknown(sender);
                if (target == null || material == null || !material.isItem()) {
                    sender.sendMessage(Component.text(args.length < 2 ? "Usage: /give <player> <item> [amount]"
                        : target == null ? "No player was found" : "Unknown item '" + args[1] + "'", NamedTextColor.RED));
                    return true;
                }
                for (ItemStack rest : target.getInventory().addItem(new ItemStack(material, amount)).values()) {
                    target.getWorld().dropItemNaturally(target.getLocation(), rest);
                }
                sender.sendMessage(Component.text("Gave " + amount + " [" + material + "] to " + target.getName()));
                return true;
            }
        });
        register("minecraft", new Command("op") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!sender.hasPermission("minecraft.command.op")) return unknown(sender);
                if (args.length < 1) {
                    sender.sendMessage(Component.text("Usage: /op <player>", NamedTextColor.RED));
                    return true;
                }
                ops.add(args[0].toLowerCase(Locale.ROOT));
                sender.sendMessage(Component.text("Made " + args[0] + " a server operator"));
                return true;
            }
        });
    }

    /** Starts a server in {@code folder}: plug-ins from plugins/*.jar and from the classpath's plugin.yml. */
    public static StandInServer start(Path folder, String... options) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        PlaceholderAPI.EXPANSIONS.clear();
        try {
            server.load(List.of(options));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        List<String> options = new ArrayList<>(List.of(args));
        String script = options.isEmpty() || options.get(options.size() - 1).startsWith("--")
            ? null : options.remove(options.size() - 1);
        StandInServer server = start(Path.of(""), options.toArray(String[]::new));
        try (BufferedReader in = script == null
            ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
            : Files.newBufferedReader(Path.of(script))) {
            for (String line; !server.stopped && (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) server.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    private void load(List<String> options) throws IOException {
        Path dir = folder.resolve("plugins");
        Files.createDirectories(dir.resolve("bStats"));
        Path bStats = dir.resolve("bStats/config.yml");
        if (!Files.exists(bStats)) Files.writeString(bStats, "enabled: false\n");
        Path players = folder.resolve("standin-players.txt");
        if (Files.exists(players)) Files.readAllLines(players).forEach(name -> known.put(name.toLowerCase(Locale.ROOT), name));
        if (options.contains("--vault")) {
            JavaPlugin vault = new JavaPlugin() {};
            add(vault, "Vault");
            services.put(Economy.class, new RegisteredServiceProvider<>(Economy.class, economy, ServicePriority.Normal, vault));
        }
        if (options.contains("--papi")) add(new JavaPlugin() {}, "PlaceholderAPI");
        if (options.contains("--griefprevention")) add(new GriefPrevention(), "GriefPrevention");
        List<Found> found = new ArrayList<>();
        try (var jars = Files.list(dir)) {
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
                loaders.add(loader);
                describe(loader.findResource("plugin.yml"), loader, found);
            }
        }
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
            describe(url, getClass().getClassLoader(), found);
        }
        while (!found.isEmpty()) {
            Found next = found.stream().filter(candidate -> candidate.description().getSoftDepend().stream()
                .noneMatch(name -> found.stream().anyMatch(other -> other.description().getName().equals(name))))
                .findFirst().orElse(found.get(0));
            found.remove(next);
            try {
                add(Class.forName(next.description().getMain(), true, next.loader()).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance(), next.description(), next.loader());
            } catch (ReflectiveOperationException | LinkageError | ClassCastException error) {
                logger.log(Level.SEVERE, "Could not load plugin " + next.description().getName(), error);
            }
        }
        for (JavaPlugin plugin : plugins) toggle(plugin, true);
    }

    private void describe(URL url, ClassLoader loader, List<Found> found) {
        if (url == null) return;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            PluginDescriptionFile description = new PluginDescriptionFile(reader);
            if (getPlugin(description.getName()) == null
                && found.stream().noneMatch(other -> other.description().getName().equals(description.getName()))) {
                found.add(new Found(description, loader));
            }
        } catch (Exception error) {
            logger.log(Level.SEVERE, "Could not load " + url, error);
        }
    }

    private void add(JavaPlugin plugin, String name) throws IOException {
        add(plugin, new PluginDescriptionFile(name, "standin", plugin.getClass().getName()), getClass().getClassLoader());
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) throws IOException {
        Path data = folder.resolve("plugins").resolve(description.getName());
        Files.createDirectories(data);
        StandInHook.init(plugin, this, description, data.toFile(), loader);
        attach(plugin.getLogger());
        for (Permission permission : description.getPermissions()) {
            permissions.put(permission.getName().toLowerCase(Locale.ROOT), permission.getDefault());
        }
        for (Command command : PluginCommandYamlParser.parse(plugin)) register(description.getName(), command);
        plugins.add(plugin);
    }

    private void attach(Logger target) {
        for (Handler old : target.getHandlers()) target.removeHandler(old);
        target.setUseParentHandlers(false);
        target.addHandler(logHandler);
    }

    private void toggle(JavaPlugin plugin, boolean enable) {
        plugin.getLogger().info((enable ? "Enabling " : "Disabling ") + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            StandInHook.setEnabled(plugin, enable);
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Error occurred while " + (enable ? "enabling " : "disabling ") + plugin.getName(), error);
            if (enable) toggle(plugin, false);
        }
    }

    private void register(String namespace, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            label = label.toLowerCase(Locale.ROOT);
            commands.putIfAbsent(label, command);
            commands.put(namespace.toLowerCase(Locale.ROOT) + ":" + label, command);
        }
    }

    /** Runs one console line and returns what it printed (without its own "> line" echo). */
    public List<String> run(String line) {
        ticks.main = Thread.currentThread();
        System.out.println("> " + line);
        int from;
        synchronized (this) {
            from = output.size();
        }
        try {
            console(line);
        } catch (RuntimeException error) {
            print("[console] " + (error instanceof IllegalArgumentException ? error.getMessage() : "error: " + error));
            if (!(error instanceof IllegalArgumentException)) error.printStackTrace();
        }
        ticks.lastActivity = System.nanoTime();
        synchronized (this) {
            return List.copyOf(output.subList(from, output.size()));
        }
    }

    private void console(String line) {
        String[] words = line.strip().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "en_us");
            case "quit" -> quit(player(words[1]));
            case "say" -> say(player(words[1]), rest(line, 2));
            case "move" -> move(player(words[1]), words);
            case "place" -> place(player(words[1]), material(words[2]));
            case "break" -> {
                StandInPlayer player = player(words[1]);
                StandInWorld.Spot block = front(player);
                if (!call(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR);
            }
            case "pickup" -> {
                StandInPlayer player = player(words[1]);
                ItemStack stack = new ItemStack(material(words[2]), Integer.parseInt(words[3]));
                StandInEntity.Dropped item = new StandInEntity.Dropped(this, player.getLocation(), stack);
                if (!call(new EntityPickupItemEvent(player, item, 0)).isCancelled()) player.getInventory().addItem(item.getItemStack());
            }
            case "trade" -> call(new PlayerTradeEvent(player(words[1]), null, null, true, true));
            case "spawnpoint" -> {
                StandInPlayer player = player(words[1]);
                call(new PlayerSetSpawnEvent(player, PlayerSetSpawnEvent.Cause.BED, player.getLocation(), false, true, null));
            }
            case "click" -> player(words[1]).click(Integer.parseInt(words[2]));
            case "balance" -> balances.put(words[1].toLowerCase(Locale.ROOT), Double.parseDouble(words[2]));
            case "claim" -> {
                if (GriefPrevention.instance == null) throw new IllegalArgumentException("GriefPrevention is not enabled");
                GriefPrevention.instance.dataStore.getPlayerData(offline(words[1]).getUniqueId()).getClaims().add(new Claim());
            }
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(offline(words[1]), rest(line, 2)));
            case "tab" -> print("[tab] " + String.join(", ",
                complete(words[1].equalsIgnoreCase("console") ? console : player(words[1]), rest(line, 2))));
            case "wait" -> ticks.waitTicks(Long.parseLong(words[1]));
            case "stop" -> stop();
            default -> dispatchCommand(console, line.strip());
        }
    }

    /** The line after its first {@code words} words, trailing spaces kept (they matter to tab completion). */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split("\\s+", words + 1);
        if (parts.length <= words) throw new IllegalArgumentException("Missing text after: " + line.strip());
        return parts[words];
    }

    private StandInPlayer player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return (StandInPlayer) player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private OfflinePlayer offline(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new Offline(null, offlineId(name));
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, String localeTag) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        String[] localeParts = localeTag.split("[_-]");
        StandInWorld world = worlds.get("world");
        StandInPlayer player = new StandInPlayer(this, name,
            new Locale(localeParts[0], localeParts.length > 1 ? localeParts[1].toUpperCase(Locale.ROOT) : ""),
            known.containsKey(name.toLowerCase(Locale.ROOT)), new Location(world, 0.5, 64, 0.5));
        if (known.putIfAbsent(name.toLowerCase(Locale.ROOT), name) == null) {
            try {
                Files.writeString(folder.resolve("standin-players.txt"), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        online.add(player);
        Component message = call(new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW))).joinMessage();
        if (message != null) broadcast(message);
    }

    private void quit(StandInPlayer player) {
        player.closeInventory();
        Component message = call(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW),
            PlayerQuitEvent.QuitReason.DISCONNECTED)).quitMessage();
        online.remove(player);
        player.online = false;
        if (message != null) broadcast(message);
    }

    private void say(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, text));
            if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
            return;
        }
        Component message = Component.text(text);
        AsyncChatEvent event = call(new AsyncChatEvent(true, player, new HashSet<>(online), null, message, message, null));
        if (!event.isCancelled()) broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
    }

    private void move(StandInPlayer player, String[] words) {
        StandInWorld world = worlds.get(words[2]);
        if (world == null) throw new IllegalArgumentException("Unknown world " + words[2]);
        Location from = player.getLocation();
        double x = Double.parseDouble(words[3]), y = Double.parseDouble(words[4]), z = Double.parseDouble(words[5]);
        double dx = x - from.getX(), dy = y - from.getY(), dz = z - from.getZ(), flat = Math.hypot(dx, dz);
        float yaw = flat == 0 ? from.getYaw() : (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = flat == 0 && dy == 0 ? from.getPitch() : (float) -Math.toDegrees(Math.atan2(dy, flat));
        PlayerMoveEvent event = call(new PlayerMoveEvent(player, from, new Location(world, x, y, z, yaw, pitch)));
        if (!event.isCancelled() && event.getTo() != null) player.teleport(event.getTo());
    }

    private void place(StandInPlayer player, Material material) {
        StandInWorld.Spot block = front(player);
        Material before = block.getType();
        block.setType(material);
        if (call(new BlockPlaceEvent(block, null, null, new ItemStack(material), player, true)).isCancelled()) block.setType(before);
    }

    /** The block in front of the player's feet, in the direction it looks. */
    private static StandInWorld.Spot front(StandInPlayer player) {
        Location at = player.getLocation();
        double yaw = Math.toRadians(at.getYaw());
        return ((StandInWorld) at.getWorld()).blockAt(at.getBlockX() + (int) Math.round(-Math.sin(yaw)), at.getBlockY(),
            at.getBlockZ() + (int) Math.round(Math.cos(yaw)));
    }

    private List<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            return commands.keySet().stream().filter(label -> label.startsWith(text.toLowerCase(Locale.ROOT))).sorted().toList();
        }
        Command command = getCommand(text.substring(0, space));
        return command == null ? List.of()
            : command.tabComplete(sender, text.substring(0, space).toLowerCase(Locale.ROOT), text.substring(space + 1).split(" ", -1));
    }

    /** Stops the server: disables the plug-ins (last enabled first) and the schedulers. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) if (plugin.isEnabled()) toggle(plugin, false);
        try {
            ticks.shutdown();
            for (URLClassLoader loader : loaders) loader.close();
        } catch (InterruptedException | IOException error) {
            logger.log(Level.WARNING, "Could not stop cleanly", error);
        }
        PlaceholderAPI.EXPANSIONS.clear();
    }

    /** Everything {@code player} was shown so far, without the "[name] " prefix. */
    public List<String> shown(String player) {
        List<String> lines = shown.getOrDefault(player.toLowerCase(Locale.ROOT), List.of());
        synchronized (this) {
            return List.copyOf(lines);
        }
    }

    synchronized void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    synchronized void show(String player, String text) {
        print("[" + player + "] " + text);
        shown.computeIfAbsent(player.toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(text);
    }

    private synchronized void broadcast(Component message) {
        String text = plain(message);
        print("[broadcast] " + text);
        for (Player player : online) shown.computeIfAbsent(player.getName().toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add("broadcast: " + text);
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component).replaceAll("\\s*\n\\s*", " ").strip();
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    boolean permitted(String permission, boolean op) {
        PermissionDefault value = permissions.get(permission.toLowerCase(Locale.ROOT));
        return value == null ? op : value.getValue(op);
    }

    private static boolean unknown(CommandSender sender) {
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        return false;
    }

    /** Calls each matching @EventHandler (by priority, then registration order) and returns the event. */
    public <T extends Event> T call(T event) {
        // Handlers run on the calling thread, and nothing checks Event.isAsynchronous(). Paper's
        // callEvent throws IllegalStateException when an asynchronous event is fired from the main
        // thread or a synchronous one from another thread. This matters for the AsyncChatEvent
        // that say() builds with its async flag set to true: here it runs inline on the console
        // thread and gives no error.
        for (Listening listening : handlers) {
            if (!listening.type().isInstance(event) || !listening.plugin().isEnabled()
                || listening.handler().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                listening.method().invoke(listening.listener(), event);
            } catch (InvocationTargetException error) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                    + listening.plugin().getName(), error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
        return event;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin is added to the handler list whether or not it is enabled. Bukkit's
        // registerEvents throws IllegalPluginAccessException when the plugin is not enabled.
        // Handlers of a disabled plugin are still skipped later, in call().
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Listening(plugin, listener, method, method.getParameterTypes()[0], handler));
        }
        handlers.sort(Comparator.comparingInt(listening -> listening.handler().priority().ordinal()));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Only one provider is kept per service class, and it is the one put there by load().
        // Bukkit keeps every registration and returns the one with the highest priority.
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return getCommand(name) instanceof PluginCommand command ? command : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        Command command = parts.length == 0 ? null : getCommand(parts[0]);
        if (command == null) return unknown(sender);
        try {
            if (command instanceof PluginCommand owned && !owned.getPlugin().isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + parts[0] + "' in plugin " + owned.getPlugin().getName() + " - plugin is disabled.");
            }
            command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", error);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
        return true;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "1.21.1-standin (MC: 1.21.1)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here. Paper takes online mode from the server's configuration.
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        String name = known.values().stream().filter(candidate -> offlineId(candidate).equals(id)).findFirst().orElse(null);
        return new Offline(name, id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        String cached = known.get(name.toLowerCase(Locale.ROOT));
        return player != null ? player : cached == null ? null : new Offline(cached, offlineId(cached));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().stream().map(name -> getOfflinePlayer(offlineId(name))).toArray(OfflinePlayer[]::new);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ticks;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return ticks;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return ticks;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar() {
            private final Set<StandInPlayer> viewers = ConcurrentHashMap.newKeySet();
            private volatile double progress = 1;

            @Override
            public void setProgress(double value) {
                // Any value is stored and shown, including values below 0 or above 1. Bukkit's
                // boss bar rejects progress outside 0.0 to 1.0 with IllegalArgumentException.
                progress = value;
                viewers.forEach(this::show);
            }

            @Override
            public void addPlayer(Player player) {
                if (viewers.add((StandInPlayer) player)) show((StandInPlayer) player);
            }

            @Override
            public void removeAll() {
                // Viewers are dropped silently, so a player's shown list keeps every bossbar line
                // it was already given.
                viewers.clear();
            }

            private void show(StandInPlayer player) {
                player.show(String.format(Locale.ROOT, "bossbar: %s %.2f", title, progress));
            }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(size, owner, title);
    }
}
