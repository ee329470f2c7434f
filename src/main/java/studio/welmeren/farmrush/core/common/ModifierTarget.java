package studio.welmeren.farmrush.core.common;

/**
 * Qué valor de la configuración modifica un multiplicador ajustable.
 */
public enum ModifierTarget {
    /** El precio de venta de un producto. */
    SELL_PRICE,
    /** El precio de compra de un pienso. */
    FEED_PRICE,
    /** La velocidad de los animales. */
    ANIMAL_SPEED,
    /** La recompensa de los contratos. */
    CONTRACT_REWARD
}
