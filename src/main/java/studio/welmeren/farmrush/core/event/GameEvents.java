/*
 * Immutable records carried as domain events for one match: a global event starting, with the
 * instant it ends, that event ending, a stage being reached, and prices changing for a given cycle
 * number.
 */
package studio.welmeren.farmrush.core.event;

import studio.welmeren.farmrush.core.catalog.EventDef;
import studio.welmeren.farmrush.core.catalog.StageDef;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.events.DomainEvent;

/** Eventos de dominio de la partida. */
public final class GameEvents {
    private GameEvents() {}

    public record GameEventStarted(MatchId match, EventDef event, long endsAtMillis) implements DomainEvent {}

    public record GameEventEnded(MatchId match, EventDef event) implements DomainEvent {}

    public record StageReached(MatchId match, StageDef stage) implements DomainEvent {}

    public record PricesChanged(MatchId match, long cycle) implements DomainEvent {}
}
