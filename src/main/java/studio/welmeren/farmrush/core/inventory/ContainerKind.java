package studio.welmeren.farmrush.core.inventory;

/** Tipo de almacén de productos de un jugador. */
public enum ContainerKind { CARRIED, STORAGE }
