/*
 * Defines an event template and checks its own percent and duration. Catalog.with checks whether
 * targetKey fits target.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.ModifierTarget;

/// Una plantilla de evento: qué modifica, a quién y durante cuánto.
///
/// El porcentaje va de 10 a 1000, es decir, entre el −90% y el +900%.
///
/// @param key clave del evento
/// @param target qué se modifica
/// @param targetKey producto o animal afectado; vacío para `FEED_PRICE` y
///        `CONTRACT_REWARD`
/// @param percent porcentaje aplicado (100 = sin cambio)
/// @param durationMillis duración del evento (>= 1 ms)
public record EventDef(
        String key,
        ModifierTarget target,
        String targetKey,
        int percent,
        long durationMillis) {

    public EventDef {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(target, "target");
        // Must not be null but may be empty, which is what FEED_PRICE and CONTRACT_REWARD events
        // require.
        Objects.requireNonNull(targetKey, "targetKey");
        // Both bounds are inclusive: 10 and 1000 pass, while 9 and 1001 throw.
        if (percent < 10 || percent > 1000 || durationMillis < 1) {
            throw new IllegalArgumentException(key + ": porcentaje (10-1000) o duración no válidos");
        }
    }
}
