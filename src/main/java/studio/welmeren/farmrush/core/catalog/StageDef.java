/*
 * Defines a stage reached at atMillis and the machine or upgrade references it unlocks.
 * Catalog.with checks that each reference exists.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;
import java.util.Set;

/// Un hito de la apertura progresiva.
///
/// @param key clave de la etapa
/// @param atMillis milisegundos hasta la etapa (>= 0)
/// @param unlocks desbloqueos al alcanzarla: `machine:<clave>` o `upgrade:<tipo>`;
///        se validan contra el catálogo
public record StageDef(
        String key,
        long atMillis,
        Set<String> unlocks) {

    public StageDef {
        Objects.requireNonNull(key, "key");
        // Set.copyOf gives an immutable copy and drops duplicates. It throws NullPointerException
        // on a null set or element.
        unlocks = Set.copyOf(unlocks);
        if (atMillis < 0) {
            throw new IllegalArgumentException(key + ": tiempo no válido");
        }
    }
}
