// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.bukkit.Location;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). Nested sections come back as
 * ConfigurationSection; the getters with a default return it when the value is missing or has
 * the wrong type.
 */
public interface ConfigurationSection {

    /** Direct children in insertion order, or every path below this section when deep. */
    Set<String> getKeys(boolean deep);

    /** True when the path holds a value, counting the root's defaults. */
    boolean contains(String path);

    /** True when the path holds a value set in this configuration (defaults not counted). */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Stores the value; null removes the path and a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    /** The list's strings and primitive values as text; an empty list when missing. */
    List<String> getStringList(String path);

    List<?> getList(String path, List<?> def);

    Location getLocation(String path);

    ConfigurationSection getConfigurationSection(String path);
}
