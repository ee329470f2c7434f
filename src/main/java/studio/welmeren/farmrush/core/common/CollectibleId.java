/*
 * Identifies one dropped product by a positive long; the constructor rejects 0 and negatives, and
 * toString prints forms such as collectible#7.
 */
package studio.welmeren.farmrush.core.common;

/**
 * Referencia a un producto concreto caído en el suelo. Estable toda la vida del producto.
 */
public record CollectibleId(long value) {

    public CollectibleId {
        if (value < 1) {
            throw new IllegalArgumentException("CollectibleId debe ser positivo: " + value);
        }
    }

    @Override
    public String toString() {
        return "collectible#" + value;
    }
}
