/*
 * Builds the plugin's services in a fixed dependency order during enable and registers each
 * teardown with a ShutdownManager, which runs them last-registered-first on disable. Configuration
 * is parsed first because messages, the database and the match layer all read it. The database
 * comes before matches because MatchManager receives the MatchRecorder, and commands come after
 * both. Schema migration runs on the database executor and reports back on the main thread,
 * setting the volatile state that diagnostics reads. Reloads parse files off-thread and apply them
 * on the main thread, keeping storage and arena settings until restart.
 */
package studio.welmeren.farmrush.paper.bootstrap;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

import studio.welmeren.farmrush.core.config.ConfigError;
import studio.welmeren.farmrush.core.config.ConfigValidationException;
import studio.welmeren.farmrush.core.settings.GameSettings;
import studio.welmeren.farmrush.core.settings.GameSettingsParser;
import studio.welmeren.farmrush.core.settings.PluginSettings;
import studio.welmeren.farmrush.core.settings.SettingsParser;
import studio.welmeren.farmrush.core.settings.StorageSettings;
import studio.welmeren.farmrush.paper.arena.ArenaManager;
import studio.welmeren.farmrush.paper.arena.ArenaSetup;
import studio.welmeren.farmrush.paper.command.AdminActions;
import studio.welmeren.farmrush.paper.command.FarmCommand;
import studio.welmeren.farmrush.paper.config.YamlConfigLoader;
import studio.welmeren.farmrush.paper.guard.MatchGuard;
import studio.welmeren.farmrush.paper.gui.MenuStore;
import studio.welmeren.farmrush.paper.hook.Integrations;
import studio.welmeren.farmrush.paper.listener.ConnectionListener;
import studio.welmeren.farmrush.paper.listener.FarmInteractionListener;
import studio.welmeren.farmrush.paper.listener.MenuListener;
import studio.welmeren.farmrush.paper.listener.SignListener;
import studio.welmeren.farmrush.paper.match.MatchManager;
import studio.welmeren.farmrush.paper.match.MatchRecorder;
import studio.welmeren.farmrush.paper.metrics.Metrics;
import studio.welmeren.farmrush.paper.persistence.ConnectionFactory;
import studio.welmeren.farmrush.paper.persistence.DbExecutor;
import studio.welmeren.farmrush.paper.persistence.MatchStore;
import studio.welmeren.farmrush.paper.persistence.MigrationRunner;
import studio.welmeren.farmrush.paper.persistence.Migrations;
import studio.welmeren.farmrush.paper.presentation.Messages;
import studio.welmeren.farmrush.paper.render.EntityTags;
import studio.welmeren.farmrush.paper.render.OrphanSweeper;
import studio.welmeren.farmrush.paper.sign.ArenaSigns;
import studio.welmeren.farmrush.paper.tick.GameTickEngine;

/**
 * Wires every subsystem during {@code onEnable} and unwinds them, in reverse
 * order, during {@code onDisable}.
 *
 * <p>An invalid configuration, a missing database driver or a missing command
 * aborts the start with a precise report through {@link BootstrapException},
 * the exception thrown back to Bukkit and printed to the console.
 */
public final class PluginBootstrap implements AdminActions {

    /** bStats (Bukkit) — permite a aplicacion enviar metricas anonimas. */
    private static final int BSTATS_ID = 35888;

    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Collects teardown steps during start; stop drains it once.
     */
    private final ShutdownManager shutdown;
    private final YamlConfigLoader configLoader;

    /**
     * Replaced by applyReload, but the storage block inside it always stays the one read at start.
     */
    private PluginSettings settings;
    /**
     * Likewise replaced on reload, with the running arena list carried over.
     */
    private GameSettings game;
    private ArenaManager arenas;
    private ArenaSetup setup;
    private MatchManager matches;
    private MatchGuard guard;
    private GameTickEngine engine;
    private MatchRecorder recorder;
    private DbExecutor database;
    /**
     * Completes with the migration report or exceptionally; exposed through migration().
     */
    private CompletableFuture<MigrationRunner.Report> migration;
    /**
     * Volatile because it is published through databaseState() and diagnostics; it moves from
     * STARTING to READY or FAILED when onMigrationFinished runs.
     */
    private volatile DatabaseState databaseState = DatabaseState.STARTING;
    /**
     * Null until the migration succeeds; diagnostics shows "pending" meanwhile.
     */
    private volatile MigrationRunner.Report migrationReport;
    /**
     * Set when a reload is queued and cleared in applyReload, so a second request made while
     * parsing is refused with reload.busy.
     */
    private boolean reloadInProgress;

    /**
     * Name of the bundled resource that savePack copies into the data folder.
     */
    private static final String PACK = "FarmRush-ResourcePack.zip";
    /**
     * Created in startMatches and reloaded in applyReload, like musicStore below.
     */
    private MenuStore menuStore;
    private studio.welmeren.farmrush.paper.music.MusicStore musicStore;

    /**
     * Only the logger, shutdown queue and config loader are set up here; every other field stays
     * null until start runs.
     */
    public PluginBootstrap(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = plugin.getLogger();
        this.shutdown = new ShutdownManager(logger);
        this.configLoader = new YamlConfigLoader(plugin);
    }

    /**
     * Runs the full enable sequence.
     *
     * @throws BootstrapException the plugin must not enable
     */
    public void start() throws BootstrapException {
        // Taken before the first step so the enable log reports the duration of the whole
        // sequence.
        long startedAt = System.nanoTime();

        // Each step reads what earlier ones set: loadMessages needs settings.language(),
        // startMatches needs game and the recorder made in startDatabase, and registerCommands
        // needs matches, setup, recorder and menuStore.
        settings = loadSettingsOrFail();
        loadMessages();
        game = loadGameOrFail();
        startDatabase(settings);
        startMatches();
        registerCommands();
        // Metrics registers its shutdown step last, so it is the first one stop runs.
        startMetrics();

        logger.info("FarmRush " + plugin.getPluginMeta().getVersion()
                + " habilitado en " + ShutdownManager.elapsedMillis(startedAt)
                + " ms (" + plugin.getServer().getVersion() + ")");
    }

    /** Releases every resource in reverse startup order. Safe to call once. */
    public void stop() {
        long startedAt = System.nanoTime();
        // Steps run in reverse registration order: bStats, then partidas, then base de datos, so
        // matches end before the database queue is shut down.
        int failures = shutdown.runAll();
        if (failures == 0) {
            logger.info("FarmRush deshabilitado limpiamente en "
                    + ShutdownManager.elapsedMillis(startedAt) + " ms");
        } else {
            logger.severe("FarmRush deshabilitado con " + failures + " error(es) en el apagado");
        }
    }

    // --- configuration -----------------------------------------------------

    private PluginSettings loadSettingsOrFail() throws BootstrapException {
        try {
            // A ConfigValidationException aborts enable; warnings alone are only logged, and the
            // parsed settings are used.
            SettingsParser.Parsed parsed = configLoader.loadSettings();
            parsed.warnings().forEach(w -> logger.warning("Configuración: " + w.describe()));
            return parsed.settings();
        } catch (ConfigValidationException e) {
            List<String> lines = new ArrayList<>();
            // Every problem, errors and warnings alike, becomes one detail line prefixed ERROR or
            // AVISO; a warning W becomes "AVISO " followed by W.describe().
            for (ConfigError error : e.problems()) {
                lines.add((error.isError() ? "ERROR " : "AVISO ") + error.describe());
            }
            throw new BootstrapException(
                    "La configuración contiene errores; corrígelos y reinicia el servidor", lines, e);
        }
    }

    /**
     * Same flow as loadSettingsOrFail, applied to the game configuration, with its own abort
     * message.
     */
    private GameSettings loadGameOrFail() throws BootstrapException {
        try {
            GameSettingsParser.Parsed parsed = configLoader.loadGame();
            parsed.warnings().forEach(w -> logger.warning("Configuración: " + w.describe()));
            return parsed.settings();
        } catch (ConfigValidationException e) {
            List<String> lines = new ArrayList<>();
            for (ConfigError error : e.problems()) {
                lines.add((error.isError() ? "ERROR " : "AVISO ") + error.describe());
            }
            throw new BootstrapException(
                    "La configuración de juego contiene errores; corrígelos y reinicia el servidor", lines, e);
        }
    }

    private void loadMessages() {
        // The file name depends on the configured language, so a reload that changes the language
        // loads a different file.
        String file = Messages.fileName(settings.language());
        File bundled = new File(plugin.getDataFolder(), file);
        // saveResource with replace false only writes the bundled copy when the file is missing,
        // so edits made on the server survive restarts and reloads.
        if (!bundled.exists()) {
            plugin.saveResource(file, false);
        }
        Messages.use(YamlConfiguration.loadConfiguration(bundled), settings.language());
    }

    /** Copia el resource pack a la carpeta del plugin para poder ofrecerlo. */
    private void savePack() {
        // try-with-resources accepts a null resource, so the null check below can simply return
        // when the jar bundles no pack.
        try (java.io.InputStream in = plugin.getResource(PACK)) {
            if (in == null) {
                return; // sin pack incluido
            }
            java.nio.file.Files.createDirectories(plugin.getDataFolder().toPath());
            // REPLACE_EXISTING overwrites the copy on every start, keeping it identical to the
            // pack bundled in the jar.
            java.nio.file.Files.copy(in,
                    plugin.getDataFolder().toPath().resolve(PACK),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy is only logged; startup carries on without the file.
            logger.warning("No se pudo guardar " + PACK + ": " + e.getMessage());
        }
    }

    /**
     * Shared by startup, reload and the texture-pack writer, so all three read and edit the same
     * file.
     */
    private File integrationsFile() {
        return new File(plugin.getDataFolder(), "integrations.yml");
    }

    /**
     * Loaded once at start; applyReload later re-reads the same file into the existing
     * Integrations.
     */
    private Integrations loadIntegrations() {
        File file = integrationsFile();
        if (!file.exists()) {
            plugin.saveResource("integrations.yml", false);
        }
        return new Integrations(plugin.getServer(), logger, YamlConfiguration.loadConfiguration(file));
    }

    private void startMetrics() {
        try {
            // Any RuntimeException from bStats setup is swallowed below, and in that case no
            // shutdown step is registered.
            Metrics metrics = new Metrics(plugin, BSTATS_ID);
            shutdown.register("bStats", metrics::shutdown);
        } catch (RuntimeException e) {
            // bStats must never affect the plugin: a blocked or failed telemetry is not an error.
            logger.info("bStats no disponible: " + e.getMessage());
        }
    }

    // --- arena and match domain -------------------------------------------

    private void startMatches() {
        // Remove displays stranded by a crash, from every world, before any player
        // can join. The sweeper then keeps the safety net running during gameplay.
        EntityTags tags = new EntityTags(plugin);
        // The predicate reads the matches field each time it is called; during the initial sweep
        // below that field is still null, so no id counts as an active match.
        OrphanSweeper sweeper =
                new OrphanSweeper(tags, id -> matches != null && matches.isActiveMatch(id), logger);
        sweeper.sweep(plugin.getServer().getWorlds());

        arenas = new ArenaManager(plugin.getServer(), game.arenas(), logger);
        // Integrations is built before MenuStore and MatchManager because both receive it.
        Integrations integrations = loadIntegrations();
        File menusFile = new File(plugin.getDataFolder(), "menus.yml");
        // Like the other bundled files, menus.yml and music.yml are copied out only when absent.
        if (!menusFile.exists()) {
            plugin.saveResource("menus.yml", false);
        }
        menuStore = new MenuStore(menusFile, integrations, logger);

        File musicFile = new File(plugin.getDataFolder(), "music.yml");
        if (!musicFile.exists()) {
            plugin.saveResource("music.yml", false);
        }
        musicStore = new studio.welmeren.farmrush.paper.music.MusicStore(musicFile, logger);
        savePack();

        // recorder comes from startDatabase, which start runs first; the same sweeper is passed in
        // so it can check matches during play.
        matches = new MatchManager(plugin, arenas, game, sweeper, tags, integrations, recorder, menuStore, musicStore);
        // ArenaSetup gets register and unregister callbacks into MatchManager, so arenas added or
        // removed during setup reach the match layer.
        setup = new ArenaSetup(plugin, arenas,
                matches::registerArena, matches::unregisterArena);

        // Expansión propia, solo si PlaceholderAPI está activo.
        if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // The expansion answers through matches::placeholder and is not registered with the
            // shutdown manager.
            new studio.welmeren.farmrush.paper.hook.FarmPlaceholders(
                    plugin.getPluginMeta().getVersion(), matches::placeholder).register();
        }
        // The allowed-command list set here is replaced through setAllowedCommands on reload.
        guard = new MatchGuard(matches, game.allowedCommands());

        // Listeners are registered only after matches, guard and setup exist, since they hold
        // references to them.
        plugin.getServer().getPluginManager().registerEvents(sweeper, plugin);
        plugin.getServer().getPluginManager().registerEvents(guard, plugin);
        plugin.getServer().getPluginManager().registerEvents(
                new ConnectionListener(matches, setup::forget), plugin);
        plugin.getServer().getPluginManager().registerEvents(
                new FarmInteractionListener(matches, tags), plugin);
        plugin.getServer().getPluginManager().registerEvents(new MenuListener(), plugin);

        ArenaSigns signs = new ArenaSigns(plugin.getServer(), matches,
                new File(plugin.getDataFolder(), "signs.yml"), logger);
        plugin.getServer().getPluginManager().registerEvents(
                new SignListener(signs, matches), plugin);
        // Refresh the arena signs once per second.
        plugin.getServer().getScheduler().runTaskTimer(plugin, signs::refresh, 20L, 20L);

        // The tick engine starts last in this method, once every listener is in place.
        engine = new GameTickEngine(plugin, matches, settings.tickBudgetWarnMillis());
        engine.start();
        // One step stops the tick engine before shutting matches down, so no tick runs against
        // matches that are being shut down.
        shutdown.register("partidas", () -> {
            engine.stop();
            matches.shutdown();
        });
    }

    // --- database ---------------------------------------------------------

    private void startDatabase(PluginSettings current) throws BootstrapException {
        StorageSettings storage = current.storage();

        // MySQL storage builds a networked factory from the mysql block; otherwise the database
        // file path is resolved inside the plugin data folder and used with the busy timeout.
        ConnectionFactory connections = storage.usesMySql()
                ? ConnectionFactory.mysql(storage.mysql().host(), storage.mysql().port(),
                        storage.mysql().database(), storage.mysql().user(),
                        storage.mysql().password(), storage.mysql().ssl())
                : new ConnectionFactory(
                        plugin.getDataFolder().toPath().resolve(storage.databaseFile()),
                        storage.busyTimeoutMillis());
        try {
            // Checking the driver here turns a missing driver into a BootstrapException, with the
            // SQLException message as its only detail, before any executor exists.
            connections.requireDriver();
        } catch (java.sql.SQLException ex) {
            throw new BootstrapException("No se puede usar la base de datos",
                    List.of(ex.getMessage()), ex);
        }

        database = new DbExecutor(connections, storage.queueCapacity(), logger);
        Duration drainTimeout = Duration.ofSeconds(storage.shutdownTimeoutSeconds());
        // Registered right after the executor exists and before partidas, so on stop it runs after
        // the match step.
        shutdown.register("base de datos", () -> database.shutdown(drainTimeout));

        // The recorder writes through the same executor, using a dialect-specific MatchStore and a
        // failed-writes folder in the data folder.
        recorder = new MatchRecorder(plugin, database, new MatchStore(connections.dialect()),
                new studio.welmeren.farmrush.paper.persistence.FailedWrites(
                        plugin.getDataFolder().toPath().resolve("failed-writes")),
                storage.serverId(), storage.flushIntervalSeconds());
        // Runs after the match step and before the database closes.
        shutdown.register("reintentos", recorder::savePending);

        ClassLoader loader = plugin.getClass().getClassLoader();
        // submit runs the migration on the database executor, with the dialect's migration list
        // and the plugin class loader, and returns the future kept in migration.
        migration = database.submit(connection ->
                new MigrationRunner(Migrations.forDialect(connections.dialect()), loader).migrate(connection));
        // Back on the main thread: a persistence outcome never touches the server off-thread.
        migration.whenComplete((report, error) -> runOnMainThread(() -> onMigrationFinished(report, error)));
        recorder.recover();
    }

    private void onMigrationFinished(MigrationRunner.Report report, Throwable error) {
        if (error != null) {
            databaseState = DatabaseState.FAILED;
            // whenComplete can pass a CompletionException that wraps the real failure; unwrapping
            // it makes the log show the underlying message, such as the SQLException text.
            Throwable cause = error instanceof CompletionException
                    && error.getCause() != null ? error.getCause() : error;
            logger.severe("No se pudo preparar la base de datos: " + cause.getMessage());
            // Without a schema nothing could be persisted, so the honest answer is to stop.
            if (plugin.isEnabled()) {
                // Guarded by isEnabled so a plugin that is already disabled is not disabled again.
                plugin.getServer().getPluginManager().disablePlugin(plugin);
            }
            return;
        }
        // The report is stored before the volatile state flips to READY, so a reader that sees
        // READY also sees the report.
        migrationReport = report;
        databaseState = DatabaseState.READY;
        // An empty applied list means no migration ran, so only the current version is logged;
        // otherwise both the from and to versions are shown.
        if (report.applied().isEmpty()) {
            logger.info("Base de datos lista: esquema al día (v" + report.toVersion()
                    + "), driver " + report.driverVersion());
        } else {
            logger.info("Base de datos lista: esquema migrado de v" + report.fromVersion()
                    + " a v" + report.toVersion() + " (migraciones aplicadas: "
                    + report.applied() + "), driver " + report.driverVersion());
        }
    }

    // --- commands ---------------------------------------------------------

    private void registerCommands() throws BootstrapException {
        // getCommand returns null when plugin.yml declares no such command.
        PluginCommand command = plugin.getCommand("farmrush");
        if (command == null) {
            // Only reachable when plugin.yml itself is wrong; nothing can run without it.
            throw new BootstrapException("Falta el comando «farm» en plugin.yml", List.of(), null);
        }
        // One FarmCommand instance handles both execution and tab completion, and this bootstrap
        // is passed to it as its AdminActions.
        FarmCommand executor = new FarmCommand(this, matches, recorder, setup, new studio.welmeren.farmrush.paper.gui.MenuEditor(plugin, menuStore));
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    // --- helpers ----------------------------------------------------------

    /** Persistence callbacks arrive off-thread; hand them to the main thread. */
    private void runOnMainThread(Runnable task) {
        try {
            // runTask throws IllegalPluginAccessException once the plugin is disabled; catching it
            // lets late callbacks, such as a migration finishing during shutdown, be dropped
            // quietly.
            plugin.getServer().getScheduler().runTask(plugin, task);
        } catch (IllegalPluginAccessException e) {
            // The plugin is no longer enabled, so the task is dropped.
            logger.fine("Tarea descartada porque el plugin ya no está activo");
        }
    }

    // --- administrative actions ------------------------------------------

    @Override
    public void reloadSettings(CommandSender sender) {
        if (reloadInProgress) {
            sender.sendMessage(Messages.chat("reload.busy"));
            return;
        }
        reloadInProgress = true;
        sender.sendMessage(Messages.chat("reload.start"));

        // Parsing runs on an async scheduler task; only the hop back through runOnMainThread
        // touches plugin state.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            SettingsParser.Parsed parsed = null;
            GameSettingsParser.Parsed parsedGame = null;
            ConfigValidationException failure = null;
            // If loadSettings throws, loadGame never runs and parsedGame stays null; applyReload
            // returns on failure before reading either value.
            try {
                // Parse and validate everything off the main thread; nothing is applied yet.
                parsed = configLoader.loadSettings();
                parsedGame = configLoader.loadGame();
            } catch (ConfigValidationException e) {
                failure = e;
            }
            // Copied into effectively final locals so the lambda below can capture them.
            SettingsParser.Parsed result = parsed;
            GameSettingsParser.Parsed gameResult = parsedGame;
            ConfigValidationException problem = failure;
            runOnMainThread(() -> applyReload(sender, result, gameResult, problem));
        });
    }

    private void applyReload(CommandSender sender, SettingsParser.Parsed parsed,
            GameSettingsParser.Parsed parsedGame, ConfigValidationException failure) {
        // Cleared first, so every outcome, including a rejected reload, allows the next request.
        reloadInProgress = false;

        if (failure != null) {
            // The running configuration is untouched: a rejected reload never degrades it.
            sender.sendMessage(Messages.chat("reload.failed"));
            // Only failure.errors() is reported, both to the sender and to the log.
            failure.errors().forEach(e -> sender.sendMessage(
                    Messages.line(Messages.legacy("reload.error"), e.describe())));
            failure.errors().forEach(e ->
                    logger.warning("Recarga rechazada: " + e.describe()));
            return;
        }

        parsed.warnings().forEach(w -> sender.sendMessage(
                Messages.line(Messages.legacy("reload.warning"), w.describe())));

        // Storage changes only take effect after a restart; the sender is told so.
        if (!parsed.settings().storage().equals(settings.storage())) {
            sender.sendMessage(Messages.chat("reload.storage-restart"));
        }
        // The new settings keep the running storage block; a changed MySQL host, for example, is
        // reported above but not applied.
        settings = new PluginSettings(parsed.settings().language(), parsed.settings().debug(),
                parsed.settings().tickBudgetWarnMillis(), settings.storage());

        parsedGame.warnings().forEach(w -> sender.sendMessage(
                Messages.line(Messages.legacy("reload.warning"), w.describe())));

        // Arena changes also wait for a restart; the rest of the game settings applies now.
        GameSettings newGame = parsedGame.settings();
        // Arenas work the same way: the new catalog, rules and allowed commands apply now, while
        // the running arena list is kept.
        if (!newGame.arenas().equals(game.arenas())) {
            sender.sendMessage(Messages.chat("reload.arenas-restart"));
        }
        game = new GameSettings(newGame.catalog(), newGame.rules(), game.arenas(),
                newGame.allowedCommands());
        // MatchManager and the guard receive the merged settings immediately.
        matches.updateSettings(game);
        guard.setAllowedCommands(game.allowedCommands());
        // Messages reload after settings is replaced, so a language change picks up the new file.
        loadMessages();

        // Re-reads the same integrations.yml that loadIntegrations and writeTexturePack use, into
        // the existing Integrations instance.
        matches.integrations().reload(YamlConfiguration.loadConfiguration(integrationsFile()));
        menuStore.reload();

        musicStore.reload();

        sender.sendMessage(Messages.chat("reload.done"));
        logger.info("Configuración recargada por " + sender.getName());
    }

    @Override
    public void texturePack(CommandSender sender, Boolean enabled) {
        // A null argument means a status query: nothing is written, and only the current state is
        // reported.
        if (enabled != null) {
            try {
                // The file is written before the in-memory toggle, so an IOException leaves the
                // running state unchanged and returns early.
                writeTexturePack(enabled);
            } catch (IOException e) {
                sender.sendMessage(Messages.chat("texturepack.failed", "reason", e.getMessage()));
                return;
            }
            matches.integrations().setTexturePack(enabled);
        }
        // The reply reflects what integrations reports after the change; with enabled true, the
        // sender gets texturepack.enabled if the flag reads back as true.
        boolean active = matches.integrations().texturePackEnabled();
        String key = enabled == null ? (active ? "texturepack.status-on" : "texturepack.status-off")
                : (active ? "texturepack.enabled" : "texturepack.disabled");
        sender.sendMessage(Messages.chat(key));
    }

    /**
     * Persists {@code texture-pack} under {@code gui:} by editing the text directly, so the
     * rest of the file, comments included, stays as it was.
     */
    private void writeTexturePack(boolean enabled) throws IOException {
        File file = integrationsFile();
        if (!file.exists()) {
            plugin.saveResource("integrations.yml", false);
        }
        String content = java.nio.file.Files.readString(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
        String line = "texture-pack: " + enabled;

        // Matches only an indented texture-pack line, and group 1 keeps its indentation, so "
        // texture-pack: false" becomes "    texture-pack: true".
        java.util.regex.Matcher existing = java.util.regex.Pattern
                .compile("(?m)^(\\s+)texture-pack:.*$").matcher(content);
        if (existing.find()) {
            // quoteReplacement keeps any backslash or dollar sign literal instead of treating it
            // as a group reference.
            content = existing.replaceFirst(java.util.regex.Matcher
                    .quoteReplacement(existing.group(1) + line));
        } else {
            // First entry: anchor it directly under the (column-0) gui: key.
            java.util.regex.Matcher gui = java.util.regex.Pattern
                    .compile("(?m)^gui:[^\\n]*$").matcher(content);
            // gui.end() falls before the line break, so the new two-space line lands right after
            // gui:; "gui:" followed by "  menu: x" becomes "gui:", "  texture-pack: true", "
            // menu: x".
            if (gui.find()) {
                content = content.substring(0, gui.end()) + "\n  " + line + content.substring(gui.end());
            } else {
                // With no gui: key at all, a newline is added if the file lacks a trailing one,
                // and then a fresh gui block is appended.
                content = content + (content.endsWith("\n") ? "" : "\n") + "gui:\n  " + line + "\n";
            }
        }
        // The whole file is rewritten as UTF-8 text with only that one line changed or added.
        java.nio.file.Files.writeString(file.toPath(), content, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public List<Component> diagnostics() {
        List<Component> lines = new ArrayList<>();
        lines.add(Messages.info(Messages.plain("debug.title")));
        lines.add(Messages.line("Version", plugin.getPluginMeta().getVersion()));
        lines.add(Messages.line("Server", plugin.getServer().getVersion()));
        lines.add(Messages.line("Language", settings.language()));
        lines.add(Messages.line("Debug", settings.debug() ? "on" : "off"));

        // Shows the state together with either the MySQL settings' toString or the database file
        // name.
        lines.add(Messages.line("Database", databaseState.name() + " · "
                + (settings.storage().usesMySql() ? settings.storage().mysql().toString()
                        : settings.storage().databaseFile())));
        // Read once into a local so the null check and the fields used come from the same report.
        MigrationRunner.Report report = migrationReport;
        lines.add(Messages.line("Schema", report == null ? "pending"
                : "v" + report.toVersion() + " (driver " + report.driverVersion() + ")"));
        // The count of tasks waiting in the database executor at this moment.
        lines.add(Messages.line("Queued DB tasks", Integer.toString(database.pendingTasks())));

        // Lists the unavailable arenas only when there are any.
        lines.add(Messages.line("Arenas", arenas.arenas().size()
                + " available"
                + (arenas.unavailable().isEmpty() ? "" : " · unavailable: " + arenas.unavailable())));
        lines.add(Messages.line("Tick engine", engine.describe()));
        return lines;
    }

    // --- accessors --------------------------------------------------------

    public PluginSettings settings() {
        return settings;
    }

    /**
     * Backed by a volatile field, so callers on any thread see the latest state.
     */
    public DatabaseState databaseState() {
        return databaseState;
    }

    /**
     * Null until start reaches startDatabase.
     */
    public CompletableFuture<MigrationRunner.Report> migration() {
        return migration;
    }

    public MatchManager matches() {
        return matches;
    }

    public DbExecutor database() {
        return database;
    }
}
