/*
 * PlaceholderAPI expansion registered under the identifier "farmrush". It hands every request to
 * the function given at construction, passing the player's UUID and the text after the prefix.
 */
package studio.welmeren.farmrush.paper.hook;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Expansión PlaceholderAPI con los valores del plugin ({@code %farmrush_*%}).
 */
public final class FarmPlaceholders extends PlaceholderExpansion {

    private final String version;
    /**
     * Given a player UUID and a placeholder key, this returns the text for it, or empty when the
     * key is unknown.
     */
    private final BiFunction<UUID, String, Optional<String>> values;

    public FarmPlaceholders(String version, BiFunction<UUID, String, Optional<String>> values) {
        this.version = Objects.requireNonNull(version, "version");
        this.values = Objects.requireNonNull(values, "values");
    }

    @Override
    public String getIdentifier() {
        return "farmrush";
    }

    @Override
    public String getAuthor() {
        return "Northfield Games";
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** Sin esto se desregistra en /papi reload. */
    @Override
    public boolean persist() {
        return true;
    }

    /** {@code null} cuando la clave se desconoce → PAPI lo deja tal cual. */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A request without a player renders as empty text rather than being left untouched.
        if (player == null) {
            return "";
        }
        return values.apply(player.getUniqueId(), params).orElse(null);
    }
}
