/*
 * Defines an upgrade whose type decides which one of extraCapacity, intervalMillis or radius may
 * be non-zero. The constructor enforces this, so unused fields are always 0. The factory methods
 * fill the unused fields with zeros. Catalog checks that any required type is itself defined.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.common.Coins;

/// Una mejora del catálogo. Cada tipo usa solo su campo:
///
/// - `PEN`, `BACKPACK`, `STORAGE` y `FEEDER`: capacity(...), con `extraCapacity`.
/// - `PROXIMITY`: proximity(...), con `radius`.
/// - `COLLECTOR`: collector(...), con `intervalMillis`.
///
/// @param type qué amplía
/// @param price precio en [Coins]
/// @param extraCapacity ampliación que aporta (>= 1 solo para tipos de capacidad)
/// @param intervalMillis intervalo del `COLLECTOR` (>= 1)
/// @param radius radio (> 0), solo para `PROXIMITY`
/// @param requires mejora previa necesaria
public record UpgradeDef(UpgradeType type, Coins price, int extraCapacity,
        long intervalMillis, double radius, Optional<UpgradeType> requires) {

    public UpgradeDef {
        Objects.requireNonNull(type, "type"); Objects.requireNonNull(price, "price");
        Objects.requireNonNull(requires, "requires");
        // Capacity types need at least 1 extra, and every other type must leave extraCapacity at
        // 0. So capacity(...) only succeeds for capacity types; with any other type it fails here
        // or at the interval or radius check.
        if (type.expandsCapacity() ? extraCapacity < 1 : extraCapacity != 0) {
            throw new IllegalArgumentException(type + ": ampliación no válida");
        }
        // Only COLLECTOR carries an interval, of at least 1 ms; all other types must pass 0.
        if (type == UpgradeType.COLLECTOR ? intervalMillis < 1 : intervalMillis != 0) {
            throw new IllegalArgumentException(type + ": intervalo no válido");
        }
        // Written as !(radius > 0) so that NaN is rejected for PROXIMITY. Other types must use
        // exactly 0.
        if (type == UpgradeType.PROXIMITY ? !(radius > 0) : radius != 0) {
            throw new IllegalArgumentException(type + ": radio no válido");
        }
        // Only direct self-requirement is caught here; requiring another type is accepted.
        if (requires.filter(type::equals).isPresent()) {
            throw new IllegalArgumentException(type + ": no puede requerirse a sí misma");
        }
    }

    /// Una mejora de capacidad.
    public static UpgradeDef capacity(final UpgradeType type, final Coins price, final int extra) {
        // No prerequisite. The type must expand capacity for the constructor to accept a non-zero
        // extra.
        return new UpgradeDef(type, price, extra, 0, 0, Optional.empty());
    }

    public static UpgradeDef proximity(final Coins price, final double radius) {
        return new UpgradeDef(UpgradeType.PROXIMITY, price, 0, 0, radius, Optional.empty());
    }

    public static UpgradeDef collector(final Coins price, final long intervalMillis,
            final Optional<UpgradeType> requires) {
        // The only factory that sets a prerequisite.
        return new UpgradeDef(UpgradeType.COLLECTOR, price, 0, intervalMillis, 0, requires);
    }
}
