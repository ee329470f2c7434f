/*
 * Lists the reasons an action can be refused; ActionResult.failure derives a default message key
 * from each constant's lowercased name, so renaming a constant changes its key.
 */
package studio.welmeren.farmrush.core.common;

/**
 * Motivo de fallo de una acción.
 */
public enum FailureReason {
    NOT_IN_MATCH,
    INVALID_STATE,
    NOT_OWNER,
    OUT_OF_RANGE,
    COOLDOWN,
    INSUFFICIENT_FUNDS,
    INVENTORY_FULL,
    INSUFFICIENT_GOODS,
    PRODUCT_UNAVAILABLE,
    LIMIT_REACHED,
    /** El sistema aún no está desbloqueado para el jugador. */
    LOCKED,
    MACHINE_BUSY,
    CONTRACT_EXPIRED,
    CONTRACT_ALREADY_CLAIMED,
    UNKNOWN_TARGET,
    INVALID_ARGUMENT
}
