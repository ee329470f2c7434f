/*
 * Decides whether the core may change state for a player and supplies tuning multipliers.
 * Implementations must provide the two checks, while unlocks and multipliers default to open and
 * neutral.
 */
package studio.welmeren.farmrush.core.common;

import java.util.Optional;

/**
 * Las compuertas que el núcleo evalúa antes de mutar estado: acción de jugador, acción de setup, desbloqueos
 * por clave y multiplicadores de configuración.
 */
public interface ActionGate {

    /** Multiplicador neutro en puntos base: 100%. */
    int NEUTRAL = 10_000;

    /** Desbloqueos por clave. Por defecto, todo desbloqueado. */
    default boolean unlocked(String reference) {
        return true;
    }

    /** Multiplicador de configuración en puntos base. Por defecto, neutro. */
    default int multiplierBasisPoints(ModifierTarget target, String key) {
        // Basis points scale by 10_000, so 15_000 would mean 150% and this default leaves values
        // unchanged.
        return NEUTRAL;
    }

    /** Motivo de rechazo, o vacío si la acción de jugador puede proceder. */
    Optional<FailureReason> checkPlayerAction(PlayerId player);

    /** Motivo de rechazo, o vacío si la acción de setup puede proceder. */
    Optional<FailureReason> checkSetup(PlayerId player);
}
