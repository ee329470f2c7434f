/*
 * Defines a product's sell price, whether it is processed, and how long it lasts on the ground.
 * Catalog uses sellPrice to validate animals and machine recipes.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;

/// Un producto del catálogo: su valor y cuándo caduca en el suelo.
///
/// @param key clave del producto
/// @param sellPrice precio de venta en [Coins] (nunca cero)
/// @param processed true si es un producto transformado
/// @param groundLifetimeMillis milisegundos hasta caducar en el suelo (>= 1)
public record ProductDef(
        ProductKey key,
        Coins sellPrice,
        boolean processed,
        long groundLifetimeMillis) {

    /// 2 minutos.
    public static final long DEFAULT_GROUND_LIFETIME_MILLIS = 120_000;

    public ProductDef {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(sellPrice, "sellPrice");
        // Rejected here with the product key in the message, before Catalog compares any prices.
        if (sellPrice.isZero()) {
            throw new IllegalArgumentException(key + ": el precio de venta debe ser mayor que 0");
        }
        // Lifetime must be at least 1 ms. The three-argument constructor supplies
        // DEFAULT_GROUND_LIFETIME_MILLIS.
        if (groundLifetimeMillis < 1) {
            throw new IllegalArgumentException(key + ": la caducidad en el suelo debe ser mayor que 0");
        }
    }

    /// Con la caducidad en el suelo por defecto.
    public ProductDef(final ProductKey key, final Coins sellPrice, final boolean processed) {
        this(key, sellPrice, processed, DEFAULT_GROUND_LIFETIME_MILLIS);
    }
}
