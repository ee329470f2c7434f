/*
 * Holds the per-farm limits and starting setup and checks their numeric ranges. Catalog checks
 * that starterAnimal exists. It uses these values to bound pens through maxPenSlots and to price
 * the opening feed.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

/// Dimensiones y dotación de inicio de cada parcela.
///
/// @param starterAnimal animal con el que se equipa una parcela nueva
/// @param initialAnimals animales iniciales (0..penSlots)
/// @param initialFeedUnits pienso inicial (>= 0)
/// @param penSlots slots de corral base antes de cualquier mejora (>= 1)
/// @param maxGroundProducts límite duro de productos en el suelo (>= 1)
/// @param machineSlots slots para máquinas por parcela (>= 0)
public record FarmDef(
        String starterAnimal,
        int initialAnimals,
        int initialFeedUnits,
        int penSlots,
        int maxGroundProducts,
        int machineSlots) {

    /**
     * Machine slots supplied by the five-argument constructor.
     */
    public static final int DEFAULT_MACHINE_SLOTS = 2;

    /// Con el número de slots para máquinas por defecto.
    public FarmDef(final String starterAnimal, final int initialAnimals, final int initialFeedUnits,
            final int penSlots, final int maxGroundProducts) {
        this(starterAnimal, initialAnimals, initialFeedUnits, penSlots, maxGroundProducts, DEFAULT_MACHINE_SLOTS);
    }

    public FarmDef {
        Objects.requireNonNull(starterAnimal, "starterAnimal");
        // initialAnimals is bounded by the base penSlots, not by slots added through upgrades.
        // With penSlots 3, 3 initial animals pass and 4 throw. A penSlots of 0 always fails, even
        // with no initial animals.
        if (initialAnimals < 0 || initialAnimals > penSlots || initialFeedUnits < 0
                || penSlots < 1 || maxGroundProducts < 1 || machineSlots < 0) {
            throw new IllegalArgumentException("Valores de parcela no válidos");
        }
    }
}
