/*
 * Turns the general and storage config trees into one PluginSettings. Every read goes through a
 * ConfigReader that appends to a shared problem list, so issues from both files are gathered in
 * one pass. Only after both readers have reported unknown keys does the parser throw, and only if
 * some problem is an error. Otherwise it builds the settings and returns them with the remaining
 * problems as warnings.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import studio.welmeren.farmrush.core.config.ConfigError;
import studio.welmeren.farmrush.core.config.ConfigNode;
import studio.welmeren.farmrush.core.config.ConfigReader;
import studio.welmeren.farmrush.core.config.ConfigValidationException;

/**
 * Convierte la configuración ya leída en ajustes validados. Si hay algún
 * error, no devuelve ajustes a medias: lanza {@link ConfigValidationException}.
 */
public final class SettingsParser {

    /**
     * Accepts 1 to 64 letters, digits, "-" or "_" followed by ".db": "farmrush.db" matches,
     * "data/farmrush.db" does not.
     */
    private static final Pattern DB_FILE = Pattern.compile("[A-Za-z0-9_\\-]{1,64}\\.db");
    private static final Pattern DB_NAME = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
    /**
     * Allows letters, digits, dots, hyphens, underscores, colons and square brackets, up to 255
     * characters in total.
     */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9_.\\-:\\[\\]]{1,255}");
    private static final List<String> SUPPORTED_LANGUAGES = List.of("es", "en");

    public record Parsed(PluginSettings settings, List<ConfigError> warnings) {
        public Parsed {
            warnings = List.copyOf(warnings);
        }
    }

    /**
     * Nothing here throws until every key of both files has been read, so one bad value does not
     * hide the others.
     */
    public Parsed parse(ConfigNode config, ConfigNode storage) throws ConfigValidationException {
        List<ConfigError> problems = new ArrayList<>();

        ConfigReader general = new ConfigReader(config, problems);
        PluginSettings defaults = PluginSettings.DEFAULTS;

        String language = general.string("language", defaults.language(), 8);
        // The check runs after the read, so a well-formed but unsupported code such as "fr" is
        // reported as an error against the general file.
        if (!SUPPORTED_LANGUAGES.contains(language)) {
            problems.add(ConfigError.error(config.file(), "language",
                    "idioma «" + language + "» no disponible; idiomas disponibles: " + SUPPORTED_LANGUAGES));
        }
        boolean debug = general.bool("debug", defaults.debug());
        // Accepted range is 1 to 50 ms, with a default of 5.
        int tickBudget = general.intInRange("tick.budget-warning-ms", 1, 50, defaults.tickBudgetWarnMillis());

        // Claims the sections listed by GameSettingsParser so that reportUnknownKeys does not flag
        // them; the claims must come before that call.
        GameSettingsParser.CONFIG_SECTIONS.forEach(general::claim);
        general.reportUnknownKeys();

        ConfigReader store = new ConfigReader(storage, problems);
        StorageSettings sd = StorageSettings.DEFAULTS;
        String file = store.string("sqlite.file", sd.databaseFile(), 64);
        if (!DB_FILE.matcher(file).matches()) {
            problems.add(ConfigError.error(storage.file(), "sqlite.file",
                    "nombre de archivo no válido «" + file + "»: solo letras, números, «-» y «_», terminado en .db"));
        }
        int busyTimeout = store.intInRange("sqlite.busy-timeout-ms", 100, 60_000, sd.busyTimeoutMillis());
        int queue = store.intInRange("executor.queue-capacity", 16, 65_536, sd.queueCapacity());
        int shutdown = store.intInRange("executor.shutdown-timeout-seconds", 1, 60, sd.shutdownTimeoutSeconds());
        int flush = store.intInRange("ledger.flush-interval-seconds", 5, 300, sd.flushIntervalSeconds());

        StorageSettings.MySql md = StorageSettings.MySql.DEFAULTS;
        String type = store.string("type", sd.type(), 8);
        // The comparison is exact and case-sensitive, so "MySQL" is reported as an error.
        if (!type.equals("sqlite") && !type.equals("mysql")) {
            problems.add(ConfigError.error(storage.file(), "type",
                    "usa sqlite o mysql, no «" + type + "»"));
        }
        String serverId = store.string("server-id", sd.serverId(), 64);
        String host = store.string("mysql.host", md.host(), 255);
        int port = store.intInRange("mysql.port", 1, 65_535, md.port());
        String name = store.string("mysql.database", md.database(), 64);
        // Host and database name are checked even when type is sqlite, so a bad MySQL value still
        // blocks loading. Both faults share one error under "mysql".
        if (!DB_NAME.matcher(name).matches() || !HOST.matcher(host).matches()) {
            problems.add(ConfigError.error(storage.file(), "mysql",
                    "host o nombre de base de datos no válidos"));
        }
        String user = store.string("mysql.user", md.user(), 128);
        // La contraseña es opcional y puede quedar vacía.
        String password = store.optionalString("mysql.password", md.password(), 256);
        boolean ssl = store.bool("mysql.ssl", md.ssl());

        // Runs only after every storage key has been read, so each key read above counts as known.
        store.reportUnknownKeys();

        // Warnings alone never block. If any entry is an error, the exception carries the whole
        // list, warnings included.
        if (problems.stream().anyMatch(ConfigError::isError)) {
            throw new ConfigValidationException(problems);
        }
        PluginSettings settings = new PluginSettings(language, debug, tickBudget,
                new StorageSettings(file, busyTimeout, queue, shutdown, flush,
                        type, serverId, new StorageSettings.MySql(host, port, name, user, password, ssl)));
        // At this point every remaining problem is a non-error, so all of them are handed back as
        // warnings.
        return new Parsed(settings, problems);
    }
}
