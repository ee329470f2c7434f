/*
 * Stand-in for the Paper server: the in-memory server, written for this project.
 *
 * Test API (JUnit; the thread that calls start becomes the main thread, and ticks run only when asked):
 *   StandInServer server = StandInServer.start(runDir);      // Path or File; sets Bukkit.getServer()
 *   server.loadPlugin(getClass().getClassLoader());          // plugin.yml and classes from the test class path
 *   server.enablePlugins();
 *   Console console = new Console(server);
 *   List<String> out = console.handle("join Alice op");      // one console line -> the lines printed for it
 *   server.tick(20);                                         // 20 ticks at once, no sleeping
 *   server.tickUntil(() -> done.get(), 200);                 // ticks, sleeping 5 ms between, until true
 *   server.player("Alice"), server.world(), server.entity(3), server.output(), server.shutdown()
 * The console server (standin.Console) drives the same object in real time.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.entity.StandInEntity;
import standin.entity.StandInPlayer;
import standin.inventory.StandInInventory;
import standin.plugin.BuiltinPlugin;
import standin.plugin.PluginInit;
import standin.plugin.StandInPluginManager;
import standin.plugin.StandInScheduler;
import standin.plugin.StandInServices;
import standin.scoreboard.StandInScoreboard;
import standin.world.StandInBlockData;
import standin.world.StandInWorld;

public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final Path runDir;
    private final Thread mainThread = Thread.currentThread();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInServices services = new StandInServices();
    private final StandInScoreboard.Manager scoreboards = new StandInScoreboard.Manager();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer.Saved> saved = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<Plugin, Runnable> sources = new LinkedHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final List<String> output = new ArrayList<>();
    private final long[] tickNanos = new long[100];
    private final Logger logger;
    private final StandInWorld world;
    private List<String> capture;
    private volatile Consumer<String> echo;
    private volatile long currentTick;
    private boolean realTime;
    private long nextTickAt = System.nanoTime();
    private volatile boolean stopped;

    private StandInServer(Path runDir) {
        this.runDir = runDir;
        this.logger = pluginLogger("Server");
        this.world = new StandInWorld(this, "world");
    }

    /** A new server on this thread, with the PlaceholderAPI stand-in enabled and bStats switched off. */
    public static StandInServer start(Path runDir) {
        StandInServer server = new StandInServer(runDir.toAbsolutePath());
        Bukkit.setServer(server);
        PlaceholderAPI.unregisterAll(null);
        server.switchOffBstats();
        BuiltinPlugin papi = new BuiltinPlugin(server, "PlaceholderAPI", "2.11.6");
        server.pluginManager.add(papi);
        server.pluginManager.enablePlugin(papi);
        return server;
    }

    public static StandInServer start(File runDir) { return start(runDir.toPath()); }

    private void switchOffBstats() {
        Path file = runDir.resolve("plugins").resolve("bStats").resolve("config.yml");
        try {
            Files.createDirectories(file.getParent());
            String text = Files.exists(file) ? Files.readString(file) : "";
            if (!text.matches("(?s)(.*\\n)?enabled: false\\s*(\\n.*)?")) {
                Files.writeString(file, "enabled: false\n" + text.replaceAll("(?m)^enabled:.*(\\n|$)", ""));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    // ---- plug-ins

    /** Loads a plug-in jar through its own class loader, as Paper does. */
    public Plugin loadPlugin(File jar) {
        if (!jar.isFile()) throw new IllegalArgumentException("No plug-in jar at " + jar.getAbsolutePath());
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            Plugin plugin = load(loader, loader::findResource, jar.getName());
            sources.put(plugin, () -> loadPlugin(jar));
            return plugin;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Loads the plug-in whose plugin.yml and classes the given loader sees (tests: the test class path). */
    public Plugin loadPlugin(ClassLoader loader) {
        Plugin plugin = load(loader, loader::getResource, "the class path");
        sources.put(plugin, () -> loadPlugin(loader));
        return plugin;
    }

    private Plugin load(ClassLoader loader, Function<String, URL> resources, String source) {
        URL yml = resources.apply("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + source);
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalArgumentException("Invalid plugin.yml in " + source + ": " + e.getMessage(), e);
        }
        for (String dep : description.getDepend()) {
            if (pluginManager.getPlugin(dep) == null) throw new IllegalArgumentException(description.getName() + " depends on " + dep + ", which is not loaded");
        }
        File dataFolder = runDir.resolve("plugins").resolve(description.getName()).toFile();
        PluginInit.offer(new PluginInit(this, description, dataFolder, loader, resources, source));
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMainClass(), true, loader);
            plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("main class `" + description.getMainClass() + "' does not extend JavaPlugin", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + description.getMainClass(), e);
        } finally {
            PluginInit.take();
        }
        pluginManager.add(plugin);
        // Commands from plugin.yml are registered at load here; Bukkit registers them when the
        // plug-in is enabled.
        for (Command c : PluginCommandYamlParser.parse(plugin)) {
            String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
            for (String label : labels(c)) {
                commands.putIfAbsent(label, c);
                commands.putIfAbsent(prefix + label, c);
            }
        }
        description.getPermissions().forEach(p -> permissions.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p));
        plugin.getLogger().info("Loading server plugin " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    private static List<String> labels(Command c) {
        List<String> labels = new ArrayList<>();
        labels.add(c.getName().toLowerCase(Locale.ROOT));
        c.getAliases().forEach(a -> labels.add(a.toLowerCase(Locale.ROOT)));
        return labels;
    }

    /** Enables every loaded plug-in, (soft) dependencies first. */
    public void enablePlugins() { pluginManager.enableAll(); }

    /** Disables the plug-ins (last loaded first), keeps the players' state and stops the async pool. */
    public void shutdown() {
        if (stopped) return;
        List<Plugin> list = new ArrayList<>(List.of(pluginManager.getPlugins()));
        java.util.Collections.reverse(list);
        list.forEach(pluginManager::disablePlugin);
        for (StandInPlayer p : players) {
            saved.put(p.getUniqueId(), p.save());
            p.disconnect();
        }
        players.clear();
        scheduler.shutdown();
        stopped = true;
        log(Level.INFO, "Stopped", null);
    }

    public boolean isStopped() { return stopped; }

    /**
     * A restart in this process: the world stays as a saved world would (only the spawn chunks loaded), the players are
     * dropped, and the plug-ins are loaded again from where they came and enabled. With crash they die first without
     * onDisable, as with the process: their tasks, listeners and tickets are simply gone.
     */
    public void restart(boolean crash) {
        List<Plugin> list = new ArrayList<>(sources.keySet());
        java.util.Collections.reverse(list);
        list.forEach(p -> pluginManager.unload(p, crash));
        for (StandInPlayer p : players) {
            saved.put(p.getUniqueId(), p.save());
            p.disconnect();
        }
        players.clear();
        commands.clear();
        world.unloadChunks();
        List<Runnable> again = new ArrayList<>(sources.values());
        sources.clear();
        again.forEach(Runnable::run);
        enablePlugins();
    }

    // ---- permissions and commands

    /** Ops have every permission; others what plugin.yml defaults (true / not op) grant, with children. */
    public boolean hasPermission(boolean op, String node) {
        // Ops pass every node here, even those plugin.yml defaults to false, which Bukkit
        // withholds from ops as well.
        if (op) return true;
        Map<String, Boolean> granted = new HashMap<>();
        for (Permission p : permissions.values()) if (p.getDefault().getValue(false)) grant(p.getName(), true, granted, 0);
        return Boolean.TRUE.equals(granted.get(node.toLowerCase(Locale.ROOT)));
    }

    private void grant(String node, boolean value, Map<String, Boolean> granted, int depth) {
        granted.put(node.toLowerCase(Locale.ROOT), value);
        Permission p = permissions.get(node.toLowerCase(Locale.ROOT));
        if (p != null && depth < 16) p.getChildren().forEach((child, v) -> grant(child, value == v, granted, depth + 1));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        String label = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        if (command == null && label.equals("say") && args.length > 1) {
            // The vanilla /say: every player and the log read "[sender] text" (the console is "Server").
            String said = "[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + commandLine.substring(4).strip();
            players.forEach(p -> p.sendMessage(Component.text(said)));
            log(Level.INFO, said, null);
            return true;
        }
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            log(Level.SEVERE, ex.getMessage(), ex.getCause());
        }
        return true;
    }

    /** What the client would offer for a partly typed command line (without the "/"). */
    public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            return commands.entrySet().stream().filter(e -> !e.getKey().contains(":") && e.getKey().startsWith(line.toLowerCase(Locale.ROOT)))
                    .filter(e -> e.getValue().testPermissionSilent(sender)).map(Map.Entry::getKey).sorted().toList();
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        return command.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand pc ? pc : null;
    }

    // ---- players

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player connects (PlayerJoinEvent); the server restores what it kept of an earlier session. */
    public StandInPlayer join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = offlineUuid(name);
        StandInPlayer player = new StandInPlayer(this, world, id, name, op, saved.get(id));
        knownNames.put(id, name);
        players.add(player);
        world.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        // Only PlayerJoinEvent fires, without Paper's login events, and the join message goes to
        // the players but not to the log.
        if (event.joinMessage() != null) players.forEach(p -> p.sendMessage(event.joinMessage()));
        return player;
    }

    /** A player leaves (PlayerQuitEvent while still online, then gone). */
    public void quit(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(name + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        players.remove(player);
        saved.put(player.getUniqueId(), player.save());
        player.disconnect();
        // The quit message likewise reaches only the players; Paper also writes it to the log.
        if (event.quitMessage() != null) players.forEach(p -> p.sendMessage(event.quitMessage()));
    }

    public StandInPlayer player(String name) { return getPlayerExact(name); }

    /** Prints what changed on the players' screens since the last tick (boss bars). */
    public void flushPlayers() { players.forEach(StandInPlayer::flush); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Among several prefix matches, the first player to join wins; Bukkit picks the name
        // closest in length to the prefix.
        for (StandInPlayer p : players) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer online = getPlayer(id);
        return online != null ? online : new Offline(id, knownNames.get(id));
    }

    /** A player who is not online: its name is known when it joined before. */
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer online = getPlayerExact(name);
        return online != null ? online : new Offline(offlineUuid(name), name);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() { return false; }

        @Override
        public Player getPlayer() { return null; }

        /**
         * Never op, and setOp is ignored, where Bukkit reads and writes the server's ops list for
         * offline players.
         */
        @Override
        public boolean isOp() { return false; }

        @Override
        public void setOp(boolean value) {
        }
    }

    // ---- world, inventories, misc.

    public StandInWorld world() { return world; }

    public StandInEntity entity(int id) { return world.entity(id); }

    public int nextEntityId() { return entityIds.incrementAndGet(); }

    public Path runDir() { return runDir; }

    @Override
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return StandInInventory.chest(owner, size, title); }

    @Override
    @Deprecated
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return StandInInventory.chest(owner, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    @Override
    public BlockData createBlockData(String data) { return StandInBlockData.parse(data); }

    @Override
    public String getName() { return "Paper"; }

    @Override
    public String getVersion() { return "stand-in (MC: 1.21.1)"; }

    @Override
    public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }

    /**
     * Always offline mode, so players get name-based UUIDs; Paper takes this setting from
     * server.properties.
     */
    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public StandInServices getServicesManager() { return services; }

    @Override
    public ScoreboardManager getScoreboardManager() { return scoreboards; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    // ---- ticking

    public long currentTick() { return currentTick; }

    /** One tick on the main thread: due tasks, then the world. */
    public void tick() {
        if (!isPrimaryThread()) throw new IllegalStateException("Ticks run on the main thread only");
        if (stopped) throw new IllegalStateException("The server is stopped");
        long start = System.nanoTime();
        long tick = ++currentTick;
        scheduler.heartbeat(tick);
        world.tick(tick);
        players.forEach(StandInPlayer::flush);
        tickNanos[(int) (tick % tickNanos.length)] = System.nanoTime() - start;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks, sleeping 5 ms between ticks (for async work), until the condition holds; false if it never did. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Console mode: ticks follow the clock (20 a second). */
    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
        this.nextTickAt = System.nanoTime();
    }

    /** n ticks: at once in test mode, over n/20 seconds in real time. */
    public void runFor(int ticks) {
        if (!realTime) {
            tick(ticks);
            return;
        }
        for (int i = 0; i < ticks && !stopped; i++) {
            long wait = nextTickAt - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick();
            nextTickAt += TICK_NANOS;
        }
    }

    /** Real time: milliseconds until the next tick is due. */
    public long millisToNextTick() { return Math.max(0, (nextTickAt - System.nanoTime()) / 1_000_000); }

    /** Real time: runs the ticks that are due (skipping ahead when more than a second behind). */
    public void tickIfDue() {
        long now = System.nanoTime();
        if (now - nextTickAt > 20 * TICK_NANOS) nextTickAt = now;
        while (!stopped && System.nanoTime() >= nextTickAt) {
            tick();
            nextTickAt += TICK_NANOS;
        }
    }

    /** Milliseconds, over the last 100 ticks. */
    @Override
    public double getAverageTickTime() {
        int n = (int) Math.min(currentTick, tickNanos.length);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < tickNanos.length; i++) sum += tickNanos[i];
        return sum / (double) n / 1_000_000.0;
    }

    // ---- output

    /** Echo every printed line (the console server prints them to standard output). */
    public void setEcho(Consumer<String> echo) { this.echo = echo; }

    public void print(String line) {
        synchronized (output) {
            output.add(line);
            if (capture != null) capture.add(line);
        }
        Consumer<String> e = echo;
        if (e != null) e.accept(line);
    }

    /** Everything printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** The lines printed (by any thread) while the action runs. */
    public List<String> capture(Runnable action) {
        List<String> lines = new ArrayList<>();
        List<String> outer;
        synchronized (output) {
            outer = capture;
            capture = lines;
        }
        try {
            action.run();
        } finally {
            synchronized (output) {
                capture = outer;
                if (outer != null) outer.addAll(lines);
            }
        }
        synchronized (output) {
            return new ArrayList<>(lines);
        }
    }

    public void log(Level level, String message, Throwable thrown) { logAs("Server", level, message, thrown); }

    private void logAs(String name, Level level, String message, Throwable thrown) {
        print("[" + name + "] " + level.getName() + ": " + message);
        for (Throwable t = thrown; t != null; t = t.getCause() == t ? null : t.getCause()) print("[" + name + "]   " + (t == thrown ? "" : "caused by ") + t);
        if (thrown != null) thrown.printStackTrace();
    }

    /** A java.util.logging logger printing "[Name] LEVEL: message". */
    public Logger pluginLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) logAs(name, record.getLevel(), formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }
}
