/*
 * Groups the immutable records MatchContext publishes on its bus: joins, lobby exits, suspensions,
 * resumptions, forfeits and every state transition. Timestamps are match-clock milliseconds. A
 * forfeit's reason is free text naming the cause, such as quitting, an expired reconnection window
 * or still being disconnected at the end.
 */
package studio.welmeren.farmrush.core.match;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.events.DomainEvent;

/** Eventos que emite el ciclo de una partida; los demás contextos se cuelgan de ellos. */
public final class MatchEvents {

    private MatchEvents() {
    }

    /**
     * Published once per transition, after the new state is already in place.
     */
    public record MatchStateChanged(MatchId match, MatchState from, MatchState to, long atMillis)
            implements DomainEvent {
    }

    public record ParticipantJoined(MatchId match, PlayerId player) implements DomainEvent {
    }

    public record ParticipantLeft(MatchId match, PlayerId player) implements DomainEvent {
    }

    /** La granja quedó congelada al desconectarse. */
    public record ParticipantSuspended(MatchId match, PlayerId player, long atMillis) implements DomainEvent {
    }

    /** Volvió dentro de la ventana de reconexión. */
    public record ParticipantResumed(MatchId match, PlayerId player, long atMillis) implements DomainEvent {
    }

    public record ParticipantForfeited(MatchId match, PlayerId player, String reason) implements DomainEvent {
    }
}
