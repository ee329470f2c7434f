/*
 * Reads the plugin's YAML files into ConfigNode trees and passes them to the core parsers. Both
 * load methods first copy any missing default files. They then read every file they need, and a
 * failed read or bad syntax adds a ConfigError instead of throwing, so one bad file does not hide
 * errors in the others. Only when no file produced an error does the matching parser run, so the
 * parsers never see a half-read set. toMap turns Bukkit's nested sections into plain ordered maps.
 */
package studio.welmeren.farmrush.paper.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.core.config.ConfigError;
import studio.welmeren.farmrush.core.config.ConfigNode;
import studio.welmeren.farmrush.core.config.ConfigValidationException;
import studio.welmeren.farmrush.core.settings.GameSettingsParser;
import studio.welmeren.farmrush.core.settings.SettingsParser;

/**
 * Lee config.yml, storage.yml y los archivos de juego (productos, animales,
 * máquinas, mejoras, contratos, mercado y arenas) y les aplica el parser
 * correspondiente.
 *
 * <p>Los errores de lectura o de sintaxis YAML de todos los archivos se reúnen
 * en una sola {@link ConfigValidationException} antes de parsear.
 */
public final class YamlConfigLoader {

    public static final String CONFIG_FILE = "config.yml";
    public static final String STORAGE_FILE = "storage.yml";
    public static final String PRODUCTS_FILE = "products.yml";
    public static final String ANIMALS_FILE = "animals.yml";
    public static final String ARENAS_FILE = "arenas.yml";
    public static final String MACHINES_FILE = "machines.yml";
    public static final String UPGRADES_FILE = "upgrades.yml";
    public static final String CONTRACTS_FILE = "contracts.yml";
    public static final String MARKET_FILE = "market.yml";
    /**
     * saveDefaults copies exactly this list, so a file read by loadSettings or loadGame must be
     * listed here or a fresh install will not get it.
     */
    public static final List<String> MANAGED_FILES =
            List.of(CONFIG_FILE, STORAGE_FILE, PRODUCTS_FILE, ANIMALS_FILE,
                    MACHINES_FILE, UPGRADES_FILE, CONTRACTS_FILE, MARKET_FILE,
                    ARENAS_FILE);

    private final Plugin plugin;
    /**
     * Both parsers are created once per loader and reused on every reload.
     */
    private final SettingsParser parser = new SettingsParser();
    private final GameSettingsParser gameParser = new GameSettingsParser();

    public YamlConfigLoader(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Copia los archivos que falten en la carpeta de datos; no pisa los existentes. */
    public void saveDefaults() {
        for (String name : MANAGED_FILES) {
            // The existence check means a file the server owner has edited is never replaced by
            // the bundled copy.
            if (!new File(plugin.getDataFolder(), name).exists()) {
                plugin.saveResource(name, false);
            }
        }
    }

    /**
     * Copia los archivos faltantes, lee config.yml y storage.yml y devuelve la
     * configuración derivada.
     *
     * @throws ConfigValidationException si la sintaxis YAML o las opciones fallan
     */
    public SettingsParser.Parsed loadSettings() throws ConfigValidationException {
        // The defaults are copied first so that a missing file is restored from the jar and not
        // reported as unreadable: YamlConfiguration.load throws FileNotFoundException for an
        // absent file.
        saveDefaults();
        List<ConfigError> syntaxErrors = new ArrayList<>();
        ConfigNode config = read(CONFIG_FILE, syntaxErrors);
        ConfigNode storage = read(STORAGE_FILE, syntaxErrors);
        // The check comes after both reads, so a broken config.yml and a broken storage.yml are
        // reported together in one exception.
        if (!syntaxErrors.isEmpty()) {
            throw new ConfigValidationException(syntaxErrors);
        }
        return parser.parse(config, storage);
    }

    /**
     * Copia los archivos faltantes, lee config.yml y los catálogos de juego y
     * devuelve la configuración de juego derivada.
     *
     * @throws ConfigValidationException si la sintaxis YAML o las opciones fallan
     */
    public GameSettingsParser.Parsed loadGame() throws ConfigValidationException {
        saveDefaults();
        List<ConfigError> syntaxErrors = new ArrayList<>();
        ConfigNode config = read(CONFIG_FILE, syntaxErrors);
        ConfigNode products = read(PRODUCTS_FILE, syntaxErrors);
        ConfigNode animals = read(ANIMALS_FILE, syntaxErrors);
        ConfigNode machines = read(MACHINES_FILE, syntaxErrors);
        ConfigNode upgrades = read(UPGRADES_FILE, syntaxErrors);
        ConfigNode contracts = read(CONTRACTS_FILE, syntaxErrors);
        ConfigNode market = read(MARKET_FILE, syntaxErrors);
        ConfigNode arenas = read(ARENAS_FILE, syntaxErrors);
        // All eight files are read before this check, so every syntax error across them comes back
        // at once.
        if (!syntaxErrors.isEmpty()) {
            throw new ConfigValidationException(syntaxErrors);
        }
        return gameParser.parse(config, products, animals, machines, upgrades,
                contracts, market, arenas);
    }

    /**
     * Never throws for I/O or syntax problems. It records the error with an empty key path,
     * because it concerns the whole file, and returns an empty node named after the file so the
     * caller can keep reading the others.
     */
    private ConfigNode read(String name, List<ConfigError> errors) {
        File file = new File(plugin.getDataFolder(), name);
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException e) {
            errors.add(ConfigError.error(name, "", "no se pudo leer el archivo: " + e.getMessage()));
            return ConfigNode.empty(name);
        } catch (InvalidConfigurationException e) {
            errors.add(ConfigError.error(name, "", "sintaxis YAML incorrecta: " + firstLine(e.getMessage())));
            return ConfigNode.empty(name);
        }
        // A successful load becomes a ConfigNode named after the file, holding plain maps with no
        // Bukkit types in them.
        return ConfigNode.of(name, toMap(yaml));
    }

    /** Convierte el árbol de Bukkit a mapas puros que entiende el núcleo. */
    static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        // getKeys(false) gives only the direct children, and nested sections are handled by
        // recursion.
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            // For example, a section holding "rows: 4" under "modes" becomes {modes={rows=4}},
            // with key order kept by the LinkedHashMap.
            out.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return out;
    }

    private static String firstLine(String message) {
        if (message == null) {
            return "error desconocido";
        }
        String flat = message.replace('\r', ' ').strip();
        int nl = flat.indexOf('\n');
        return nl < 0 ? flat : flat.substring(0, nl).strip();
    }
}
