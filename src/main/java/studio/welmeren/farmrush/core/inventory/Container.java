/*
 * Holds per-product counts for one player store, with a running total in used so free space needs
 * no summing. Mutators throw IllegalStateException on out-of-range amounts; callers check first
 * and turn shortfalls into failure results.
 */
package studio.welmeren.farmrush.core.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import studio.welmeren.farmrush.core.common.ProductKey;

/** Almacén mutable interno; solo {@link MatchInventory} modifica su contenido. */
final class Container implements GoodsContainer {
    private final ContainerKind kind;
    private int capacity;
    private final Map<ProductKey, Integer> counts = new LinkedHashMap<>();
    /**
     * Always the sum of counts and never above capacity, since add rejects amounts above free().
     */
    private int used;

    Container(ContainerKind kind, int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacidad negativa");
        }
        this.kind = kind;
        this.capacity = capacity;
    }

    @Override public ContainerKind kind() { return kind; }
    @Override public int capacity() { return capacity; }
    @Override public int used() { return used; }

    @Override
    public int count(ProductKey product) {
        return counts.getOrDefault(product, 0);
    }

    @Override
    public Map<ProductKey, Integer> snapshot() {
        // Copied before wrapping, so later changes here do not show in a snapshot already handed
        // out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(counts));
    }

    void expand(int extra) {
        if (extra <= 0) {
            throw new IllegalStateException("ampliación no válida: " + extra);
        }
        capacity += extra;
    }

    void add(ProductKey product, int amount) {
        if (amount <= 0 || amount > free()) {
            throw new IllegalStateException("add fuera de límites: " + amount);
        }
        counts.merge(product, amount, Integer::sum);
        used += amount;
    }

    void remove(ProductKey product, int amount) {
        int current = count(product);
        if (amount <= 0 || amount > current) {
            throw new IllegalStateException("remove fuera de límites: " + amount);
        }
        // Dropping the key at zero keeps snapshots free of zero entries.
        if (current == amount) {
            counts.remove(product);
        } else {
            counts.put(product, current - amount);
        }
        used -= amount;
    }
}
