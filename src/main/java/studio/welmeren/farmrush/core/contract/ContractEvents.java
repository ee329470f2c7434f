/*
 * Groups the three lifecycle events that contract code publishes on the domain event bus: offered
 * when a slot fills, expired when its deadline passes, and completed, carrying the delivering
 * player.
 */
package studio.welmeren.farmrush.core.contract;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.events.DomainEvent;

/** Eventos de dominio de los contratos. */
public final class ContractEvents {

    private ContractEvents() {}

    public record ContractOffered(MatchId match, Contract contract) implements DomainEvent {}

    public record ContractExpired(MatchId match, Contract contract) implements DomainEvent {}

    public record ContractCompleted(MatchId match, Contract contract, PlayerId player) implements DomainEvent {}
}
