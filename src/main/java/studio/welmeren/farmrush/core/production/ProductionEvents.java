/*
 * Groups the event records that MatchProduction publishes on the DomainEventBus, each tagged with
 * its match and player.
 */
package studio.welmeren.farmrush.core.production;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.events.DomainEvent;

/// Eventos de la producción: comedero, corral y máquinas.
public final class ProductionEvents
{
	private ProductionEvents()
	{
	}

	/**
	 * The key is the catalog key of the animal or machine that was added.
	 */
	public record ProducerAdded(MatchId match, PlayerId player, ProducerId producer, String key)
		implements DomainEvent
	{
	}

	/**
	 * Carries the state before and after one action or advance. States passed through in between
	 * are not reported.
	 */
	public record ProducerStateChanged(MatchId match, PlayerId player, ProducerId producer,
		ProducerState from, ProducerState to) implements DomainEvent
	{
	}

	/**
	 * Raised once per completed batch, naming the input product, the amount consumed and the
	 * single output product.
	 */
	public record BatchCompleted(MatchId match, PlayerId player, ProducerId producer,
		ProductKey input, int inputAmount, ProductKey output) implements DomainEvent
	{
	}

	/**
	 * A snapshot of units and capacity taken right after the change.
	 */
	public record FeederChanged(MatchId match, PlayerId player, int units, int capacity)
		implements DomainEvent
	{
	}
}
