/*
 * Models one animal in a player's pen. Feeder units become banked production time, and the animal
 * opens a timed cycle whenever the bank covers one production interval. MatchProduction creates it
 * and calls tryStartCycle when it is added and after each product. It calls block when the ground
 * has no room for the product.
 */
package studio.welmeren.farmrush.core.production;

import java.util.Objects;

import studio.welmeren.farmrush.core.catalog.AnimalDef;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;

/// Animal dentro de la granja del jugador.
public final class Animal
{
	private final ProducerId id;
	private final PlayerId owner;
	private final AnimalDef def;
	private final int slot;
	/**
	 * An animal starts hungry and produces nothing until a tryStartCycle call finds enough feed.
	 */
	private ProducerState state = ProducerState.STARVING;
	private long cycleEndsAtMillis;
	/**
	 * Feed time left over after a cycle opens, carried into the next attempt.
	 */
	private long feedBankMillis;

	Animal(ProducerId id, PlayerId owner, AnimalDef def, int slot)
	{
		this.id = Objects.requireNonNull(id, "id");
		this.owner = Objects.requireNonNull(owner, "owner");
		this.def = Objects.requireNonNull(def, "def");
		if (slot < 0) throw new IllegalArgumentException("slot");
		this.slot = slot;
	}

	public ProducerId id()
	{
		return id;
	}

	public PlayerId owner()
	{
		return owner;
	}

	public AnimalDef def()
	{
		return def;
	}

	public int slot()
	{
		return slot;
	}

	public ProducerState state()
	{
		return state;
	}

	public long cycleEndsAtMillis()
	{
		return cycleEndsAtMillis;
	}

	/// Crédito de tiempo de producción acumulado por la comida ya consumida.
	public long feedBankMillis()
	{
		return feedBankMillis;
	}

	/// Intenta abrir un ciclo desde `startAt`, tomando comida del comedero hasta cubrir el
	/// intervalo de producción; si no alcanza, queda hambriento. La celeridad escala el intervalo.
	void tryStartCycle(long startAt, Feeder feeder, int speedBasisPoints)
	{
		// Each ration adds feedIntervalMillis to the bank. Because consume is all-or-nothing, a
		// short feeder keeps its units, and a partial bank survives for the next try. Example:
		// with interval 60000 and feed interval 30000, two rations open a cycle, and one ration
		// leaves 30000 banked and the animal STARVING.
		while (feedBankMillis < def.produceIntervalMillis() && feeder.consume(def.feedUnitsPerCycle()))
		{
			feedBankMillis += def.feedIntervalMillis();
		}
		if (feedBankMillis >= def.produceIntervalMillis())
		{
			feedBankMillis -= def.produceIntervalMillis();
			// Speed is in basis points. An interval of 60000 at 20000 gives 30000 ms, and at 10000
			// it stays unchanged. The floor of 1 keeps a very high speed from ending the cycle at
			// startAt.
			cycleEndsAtMillis = startAt + Math.max(1, def.produceIntervalMillis() * ActionGate.NEUTRAL / speedBasisPoints);
			state = ProducerState.PRODUCING;
		}
		else
		{
			state = ProducerState.STARVING;
		}
	}

	void block()
	{
		state = ProducerState.BLOCKED;
	}
}
