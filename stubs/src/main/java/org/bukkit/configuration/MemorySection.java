// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;

/** In-memory section: an ordered map whose section values are child MemorySections. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    /** Full path from the root, "" for the root itself. */
    private final String path;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The default for a full path; the root configuration overrides this. */
    protected Object getDefault(String fullPath) {
        return root == this ? null : root.getDefault(fullPath);
    }

    /** Copies defaults into the tree when the root asks for it; the root overrides this. */
    protected void copyDefaultsIn() {
        if (root != this) root.copyDefaultsIn();
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Writes missing default values into the whole configuration when copyDefaults is on,
        // where Bukkit leaves the tree alone and only adds the default keys to the returned set.
        copyDefaultsIn();
        Set<String> out = new LinkedHashSet<>();
        collect("", deep, out);
        return out;
    }

    private void collect(String prefix, boolean deep, Set<String> out) {
        map.forEach((key, value) -> {
            out.add(prefix + key);
            if (deep && value instanceof MemorySection child) child.collect(prefix + key + ".", true, out);
        });
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Ignores copyDefaults, unlike Bukkit, where isSet answers like contains when that option
        // is on.
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(fullPath(path)));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        int dot;
        // Paths always split on '.', unlike Bukkit, where the separator comes from
        // options().pathSeparator().
        while ((dot = path.indexOf('.', start)) >= 0) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection next)) return def;
            section = next;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, key);
                section.map.put(key, next);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return getConfigurationSection(path);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(fullPath(path));
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(fullPath(path)) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(fullPath(path)) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // Defaults are ignored here, where Bukkit creates and returns a section when only the
        // defaults hold one at the path.
        return get(path, null) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
