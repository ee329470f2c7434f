package studio.welmeren.farmrush.core.match;

/** Razón por la que un participante abandona. */
public enum LeaveCause {
    /** Caída transitoria de conexión: suspende a granja congelada. */
    DISCONNECT,
    /** Salida deliberada: tras empezar, se resuelve como abandono. */
    QUIT
}
