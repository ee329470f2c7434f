// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * No total length is checked here, unlike Bukkit, which rejects keys of 256 or more
     * characters.
     */
    public NamespacedKey(String namespace, String key) {
        if (!VALID_NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (!VALID_KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft); null when invalid. */
    public static NamespacedKey fromString(String text) {
        // Empty text gives null here, unlike Bukkit, which throws IllegalArgumentException for it.
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? minecraft(text) : new NamespacedKey(colon == 0 ? MINECRAFT : text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
