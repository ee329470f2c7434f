package studio.welmeren.farmrush.core.inventory;

import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;

/** Operaciones atómicas por contenedor y traslados entre los dos contenedores propios. */
public interface InventoryService {
    /** Resuelve el contenedor del jugador; nulo si no tiene contenedores abiertos. */
    GoodsContainer container(PlayerId player, ContainerKind kind);

    /** Añade producto solo si cabe entero. */
    ActionResult<Integer> store(PlayerId player, ContainerKind kind, ProductKey product, int amount);

    /** Retira la cantidad solo si hay existencias suficientes. */
    ActionResult<Integer> take(PlayerId player, ContainerKind kind, ProductKey product, int amount);

    /**
     * Mueve lo máximo posible hasta la cantidad pedida; si no se mueve nada, es un fallo.
     */
    ActionResult<Integer> transfer(PlayerId player, ContainerKind from, ContainerKind to, ProductKey product, int amount);
}
