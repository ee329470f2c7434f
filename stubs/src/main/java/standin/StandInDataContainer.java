// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Keys to primitive values, as a persistent data container stores them. */
public final class StandInDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null key or value throws NullPointerException here; Paper rejects them with
        // IllegalArgumentException.
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A null key finds nothing and gives null here, where Paper throws
        // IllegalArgumentException.
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v)) {
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(v), this);
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public synchronized boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public synchronized void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public synchronized Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    @Override
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    @Override
    public PersistentDataAdapterContext getAdapterContext() { return this; }

    @Override
    public PersistentDataContainer newPersistentDataContainer() { return new StandInDataContainer(); }

    public synchronized StandInDataContainer copy() {
        StandInDataContainer c = new StandInDataContainer();
        c.values.putAll(values);
        return c;
    }

    /** "ns:key=value" entries. */
    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder();
        values.forEach((k, v) -> b.append(b.length() == 0 ? "" : " ").append(k).append('=').append(v));
        return b.toString();
    }

    @Override
    public synchronized boolean equals(Object o) { return o instanceof StandInDataContainer c && c.values.equals(values); }

    @Override
    public synchronized int hashCode() { return values.hashCode(); }
}
