/*
 * Common contract for domain events: each names the match it belongs to.
 */
package studio.welmeren.farmrush.core.events;

import studio.welmeren.farmrush.core.common.MatchId;

/** Evento de dominio asociado a una partida. */
public interface DomainEvent {
    MatchId match();
}
