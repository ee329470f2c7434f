/*
 * Holds the contract distribution settings and immutable copies of both template lists. Catalog
 * checks that every template's product exists.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.List;

/// Las reglas de reparto de los contratos: plantillas personales por jugador y
/// una cola global compartida.
///
/// @param personalSlots contratos por jugador
/// @param personalRefreshMillis ms entre sorteos personales
/// @param personal plantillas del sorteo personal
/// @param globalFirstMillis ms hasta el primer contrato global
/// @param globalIntervalMillis ms entre contratos globales
/// @param global cola compartida
public record ContractRules(
        int personalSlots,
        long personalRefreshMillis,
        List<ContractDef> personal,
        long globalFirstMillis,
        long globalIntervalMillis,
        List<ContractDef> global) {

    /// Sin contratos.
    public static final ContractRules NONE = new ContractRules(0, 1, List.of(), 1, 1, List.of());

    public ContractRules {
        // List.copyOf makes the record independent of the caller's lists. It throws
        // NullPointerException on a null list or element.
        personal = List.copyOf(personal);
        global = List.copyOf(global);
        // Zero personal slots and a zero delay before the first global contract are allowed. The
        // refresh and global intervals must be at least 1 ms. NONE uses exactly these minimum
        // values.
        if (personalSlots < 0 || personalRefreshMillis < 1 || globalFirstMillis < 0 || globalIntervalMillis < 1) {
            throw new IllegalArgumentException("Reglas de contratos no válidas");
        }
    }
}
