package studio.welmeren.farmrush.core.match;

/** Por qué terminó la partida. */
public enum FinishCause {
    /** Se cumplió el tiempo de la partida. */
    TIME_UP,
    /** Detención manual por un administrador. */
    ADMIN_STOP,
    /** Quórum roto sin restablecer. */
    NOT_ENOUGH_PLAYERS
}
