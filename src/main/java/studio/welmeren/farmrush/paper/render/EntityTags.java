/*
 * Marks entities with match id, kind and reference strings in their persistent data container,
 * under keys namespaced to the plugin. The readers return empty when an entity lacks the value,
 * which is how untagged entities are told apart. The kind constants name the values callers pass
 * as entityKind.
 */
package studio.welmeren.farmrush.paper.render;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.core.common.MatchId;

public final class EntityTags {
    public static final String ANIMAL = "animal";
    public static final String PRODUCT = "product";
    public static final String FEEDER = "feeder";
    public static final String STORAGE = "storage";
    public static final String MACHINE = "machine";
    public static final String MARKET = "market";
    public static final String BOT = "bot";

    private final NamespacedKey match;
    private final NamespacedKey kind;
    private final NamespacedKey ref;

    public EntityTags(Plugin plugin) {
        this.match = new NamespacedKey(plugin, "match");
        this.kind = new NamespacedKey(plugin, "kind");
        this.ref = new NamespacedKey(plugin, "ref");
    }

    public void tag(Entity entity, MatchId matchId, String entityKind, String reference) {
        // Per Bukkit, a non-persistent entity is not saved with its chunk, so tagged entities are
        // not meant to outlive the server session.
        entity.setPersistent(false);
        // Writing again overwrites earlier values, so retagging an entity moves it to the new
        // match.
        entity.getPersistentDataContainer().set(match, PersistentDataType.STRING, matchId.toString());
        entity.getPersistentDataContainer().set(kind, PersistentDataType.STRING, entityKind);
        entity.getPersistentDataContainer().set(ref, PersistentDataType.STRING, reference);
    }

    public Optional<String> kindOf(Entity entity) {
        return Optional.ofNullable(entity.getPersistentDataContainer().get(kind, PersistentDataType.STRING));
    }

    public Optional<String> refOf(Entity entity) {
        return Optional.ofNullable(entity.getPersistentDataContainer().get(ref, PersistentDataType.STRING));
    }

    /**
     * A present value is the MatchId's toString() form written by tag().
     */
    public Optional<String> matchOf(Entity entity) {
        return Optional.ofNullable(entity.getPersistentDataContainer().get(match, PersistentDataType.STRING));
    }
}
