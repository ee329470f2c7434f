/*
 * Turns message keys into Adventure components and strings, looking each key up first in a custom
 * configuration section and then in a bundled YAML resource chosen by language. use() replaces
 * both sources, swaps in a fresh lookup cache and bumps a generation counter, so callers holding
 * rendered text can tell that a reload happened. text() is the core: it turns alternating
 * name/value arguments into placeholders and parses the raw string as MiniMessage. The other
 * methods prepend the prefix or serialize to legacy section-coded or plain text, and the name
 * helpers fall back to the bare key when no translation exists.
 */
package studio.welmeren.farmrush.paper.presentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Messages {
    /**
     * Runs when the class loads, so a missing messages_en.yml resource makes class initialization
     * fail.
     */
    private static volatile YamlConfiguration bundled = bundled("messages_en.yml");
    private static volatile ConfigurationSection custom = new YamlConfiguration();
    /**
     * use() replaces this map rather than clearing it, so a lookup still running against the old
     * map can only fill the old one.
     */
    private static volatile ConcurrentHashMap<String, String> rawCache = new ConcurrentHashMap<>();
    /**
     * Incremented once per use(), so a caller that compares its stored value with generation()
     * knows whether text it built earlier is stale.
     */
    private static final AtomicInteger generation = new AtomicInteger();

    private Messages() {
    }

    public static int generation() {
        return generation.get();
    }

    public static String fileName(String language) {
        // Only the exact string "es" picks messages.yml; any other value, including null, gets
        // messages_en.yml.
        return "es".equals(language) ? "messages.yml" : "messages_en.yml";
    }

    public static void use(ConfigurationSection messages, String language) {
        // The bundle loads before anything else is assigned, so a missing or unreadable resource
        // throws while the cache and generation are unchanged.
        bundled = bundled(fileName(language));
        custom = Objects.requireNonNull(messages, "messages");
        rawCache = new ConcurrentHashMap<>();
        generation.incrementAndGet();
    }

    private static YamlConfiguration bundled(String file) {
        // The leading slash resolves from the classpath root; a missing resource becomes a
        // NullPointerException here rather than an empty configuration.
        try (InputStream in = Objects.requireNonNull(Messages.class.getResourceAsStream("/" + file));
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Custom messages win over bundled ones; an unknown key resolves to itself.
    private static String raw(String key) {
        // The key-as-value fallback is cached too, so a missing key is searched for only once per
        // generation.
        return rawCache.computeIfAbsent(key, k -> {
            String value = custom.getString(k);
            if (value == null) {
                value = bundled.getString(k);
            }
            return value == null ? k : value;
        });
    }

    public static Component text(String key, Object... variables) {
        TagResolver.Builder resolvers = TagResolver.builder();
        // Arguments are read in name/value pairs and a trailing odd one is ignored: text("k",
        // "label", "A", "value") defines only label=A. Unparsed placeholders insert their values
        // as literal text, and String.valueOf turns null into "null".
        for (int i = 0; i + 1 < variables.length; i += 2) {
            resolvers.resolver(Placeholder.unparsed(String.valueOf(variables[i]), String.valueOf(variables[i + 1])));
        }
        return MiniMessage.miniMessage().deserialize(raw(key), resolvers.build());
    }

    public static Component chat(String key, Object... variables) {
        // The prefix is rendered with no variables, so placeholders in it stay unresolved.
        return text("format.prefix").append(text(key, variables));
    }

    public static String legacy(String key, Object... variables) {
        return LegacyComponentSerializer.legacySection().serialize(text(key, variables));
    }

    public static Component line(String label, String value) {
        return text("format.line", "label", label, "value", value);
    }

    public static Component info(String message) {
        // The message goes in as plain yellow text and is never parsed as MiniMessage.
        return text("format.prefix")
                .append(Component.text(message, NamedTextColor.YELLOW));
    }

    public static String product(String key) {
        String path = "product." + key;
        // raw() hands the path back when neither source has it, so a missing "product.egg" yields
        // just "egg". A value that happens to equal its own path is treated as missing in the same
        // way.
        return raw(path).equals(path) ? key : legacy(path);
    }

    public static String plainProduct(String key) {
        String path = "product." + key;
        return raw(path).equals(path) ? key : plain(path);
    }

    public static String machine(String key) {
        String path = "machine." + key;
        return raw(path).equals(path) ? key : legacy(path);
    }

    public static String plain(String key, Object... variables) {
        return PlainTextComponentSerializer.plainText().serialize(text(key, variables));
    }

    public static String event(String key) {
        String path = "event.name." + key;
        return raw(path).equals(path) ? key : plain(path);
    }
}
