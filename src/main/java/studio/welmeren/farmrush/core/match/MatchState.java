/*
 * The phases a match goes through, including the DISABLED state.
 */
package studio.welmeren.farmrush.core.match;

/** Estados de la partida. */
public enum MatchState {
    WAITING,
    COUNTDOWN,
    STARTING,
    RUNNING,
    FINISHING,
    ENDING,
    RESETTING,
    DISABLED
}
