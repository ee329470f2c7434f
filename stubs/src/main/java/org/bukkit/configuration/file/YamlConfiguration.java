// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML with SnakeYAML. Keys are turned into strings,
 * maps into sections (maps inside lists stay maps) and "==" maps into their objects.
 */
public class YamlConfiguration extends MemorySection {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);
    private YamlConfiguration defaults;

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** A value get() falls back to; copied into the file on save when options().copyDefaults(). */
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    @Override
    protected Object getDefault(String fullPath) {
        return defaults == null ? null : defaults.get(fullPath, null);
    }

    @Override
    protected void copyDefaultsIn() {
        if (!options.copyDefaults() || defaults == null) return;
        for (String key : defaults.getKeys(true)) {
            Object value = defaults.get(key, null);
            if (!(value instanceof ConfigurationSection) && !isSet(key)) set(key, value);
        }
    }

    // --- loading ---------------------------------------------------------------

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is the normal "nothing saved yet" case: empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            // Logs through this class's java.util.logging logger and only the message's first
            // line, where Bukkit logs the whole exception with its stack trace to the server
            // logger.
            LOGGER.log(Level.SEVERE, "Cannot load " + file + ": " + firstLine(e));
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream: " + firstLine(e));
        }
        return config;
    }

    private static String firstLine(Exception e) {
        return String.valueOf(e.getMessage()).lines().findFirst().orElse("");
    }

    /** @throws FileNotFoundException when the file is missing */
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    /** Replaces the contents with the parsed text; an empty text gives an empty configuration. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // Default LoaderOptions keep SnakeYAML's alias and code point limits, which Bukkit raises
        // to Integer.MAX_VALUE; comments, the header included, are dropped rather than read into
        // options().
        LoaderOptions loaderOptions = new LoaderOptions();
        Object root;
        try {
            root = new Yaml(new SafeConstructor(loaderOptions), new Representer(new DumperOptions()),
                    new DumperOptions(), loaderOptions).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(describe(e), e);
        }
        // Clears before the top-level check, so a text whose top level is not a Map leaves the
        // configuration empty, where Bukkit throws before clearing and keeps the old contents.
        for (String key : getKeys(false)) set(key, null);
        if (root == null) return;
        if (!(root instanceof Map<?, ?> top)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            top.forEach((key, value) -> set(String.valueOf(key), fromYaml(value)));
        } catch (RuntimeException e) {
            for (String key : getKeys(false)) set(key, null);
            throw new InvalidConfigurationException("Could not deserialize object: " + e.getMessage(), e);
        }
    }

    /** First line: the problem and where; then SnakeYAML's full message. */
    private static String describe(YAMLException e) {
        if (e instanceof MarkedYAMLException marked && marked.getProblemMark() != null) {
            Mark mark = marked.getProblemMark();
            return marked.getProblem() + " (line " + (mark.getLine() + 1) + ", column " + (mark.getColumn() + 1)
                    + ")\n" + e.getMessage();
        }
        return e.getMessage();
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), fromYaml(v)));
            return out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(out) : out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(item -> out.add(fromYaml(item)));
            return out;
        }
        return value;
    }

    // --- saving ----------------------------------------------------------------

    /** Block-style YAML, 2-space indent, unicode kept, header as "# " lines. */
    public String saveToString() {
        copyDefaultsIn();
        StringBuilder out = new StringBuilder();
        String header = options.header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        Map<?, ?> tree = (Map<?, ?>) toYaml(this);
        if (!tree.isEmpty()) {
            DumperOptions dumper = new DumperOptions();
            dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            // The indent is fixed at 2 and lines never wrap, where Bukkit takes the indent and
            // width from options().
            dumper.setIndent(2);
            dumper.setAllowUnicode(true);
            dumper.setSplitLines(false);
            out.append(new Yaml(dumper).dump(tree));
        }
        return out.toString();
    }

    /** Writes UTF-8, creating the parent directories. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Plain YAML tree with fresh containers (so nothing is written as an alias). */
    private static Object toYaml(Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            for (String key : section.getKeys(false)) out.put(key, toYaml(section.get(key, null)));
        } else if (value instanceof ConfigurationSerializable object) {
            // Always the class name, where Bukkit writes what ConfigurationSerialization.getAlias
            // gives, which may be a registered alias.
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, object.getClass().getName());
            object.serialize().forEach((k, v) -> out.put(k, toYaml(v)));
        } else if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), toYaml(v)));
        } else if (value instanceof List<?> list) {
            List<Object> items = new ArrayList<>(list.size());
            list.forEach(item -> items.add(toYaml(item)));
            return items;
        } else {
            return value;
        }
        return out;
    }
}
