/*
 * The three statuses a participant moves through during a match.
 */
package studio.welmeren.farmrush.core.match;

/** Estado de un participante en la partida. */
public enum ParticipantStatus {
    ACTIVE,
    SUSPENDED,
    FORFEITED
}
