/*
 * Describes a purchasable animal and rejects impossible timings or feed use when it is built.
 * Catalog checks later, once the whole catalog is assembled, whether its product exists and
 * whether feeding it pays off.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;

/// Un animal que se puede comprar para una parcela.
///
/// @param key clave única del catálogo
/// @param price precio de compra en [Coins]
/// @param product producto que produce
/// @param produceIntervalMillis milisegundos por producto (debe ser
///        mayor que 0)
/// @param feedUnitsPerCycle unidades de pienso que consume cada ciclo de
///        alimentación (>= 1)
/// @param feedIntervalMillis milisegundos entre ciclos de alimentación
///        (>= produceIntervalMillis)
public record AnimalDef(
        String key,
        Coins price,
        ProductKey product,
        long produceIntervalMillis,
        int feedUnitsPerCycle,
        long feedIntervalMillis) {

    public AnimalDef {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(price, "price");
        Objects.requireNonNull(product, "product");
        // Feeding may not come more often than production. With produceIntervalMillis 10_000, a
        // feedIntervalMillis of 30_000 passes and 5_000 throws. A zero or negative production
        // interval, or zero feed units, throws before Catalog's balance check ever sees the
        // animal.
        if (produceIntervalMillis < 1 || feedUnitsPerCycle < 1 || feedIntervalMillis < produceIntervalMillis) {
            throw new IllegalArgumentException(key + ": tiempos o consumo de pienso no válidos");
        }
    }
}
