/*
 * Describes the automatic feeder: price per feed unit, stored capacity and emergency ration
 * timing. Catalog uses unitPrice in the animal balance check and the opening-cost check.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.Coins;

/// El comedero automático del jugador.
///
/// @param unitPrice precio de una unidad entera de pienso (no cero)
/// @param capacity unidades máximas almacenadas por jugador (>= 1)
/// @param emergencyRationEnabled si está activa la ración de emergencia
/// @param emergencyRationIntervalMillis intervalo de la ración de emergencia (>= 1)
public record FeederDef(
        Coins unitPrice,
        int capacity,
        boolean emergencyRationEnabled,
        long emergencyRationIntervalMillis) {

    public FeederDef {
        Objects.requireNonNull(unitPrice, "unitPrice");
        // The interval must be at least 1 ms even when the emergency ration is disabled.
        if (unitPrice.isZero() || capacity < 1 || emergencyRationIntervalMillis < 1) {
            throw new IllegalArgumentException("Comedero no válido");
        }
    }
}
