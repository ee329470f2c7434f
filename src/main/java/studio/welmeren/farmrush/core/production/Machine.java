/*
 * Models a processing machine with an input buffer and an output buffer. Load fills the input,
 * each batch turns inputAmount units into one output unit, and unload empties the output. tryStart
 * picks the next state: IDLE when input is short, BLOCKED when output is full, otherwise
 * PROCESSING until startAt plus processMillis. MatchProduction ends a batch with completeBatch and
 * then calls tryStart.
 */
package studio.welmeren.farmrush.core.production;

import java.util.Objects;

import studio.welmeren.farmrush.core.catalog.MachineDef;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;

/// Máquina dentro de la granja del jugador.
public final class Machine
{
	private final ProducerId id;
	private final PlayerId owner;
	private final MachineDef def;
	private final int slot;
	private ProducerState state = ProducerState.IDLE;
	private int input;
	private int output;
	private long cycleEndsAtMillis;

	Machine(ProducerId id, PlayerId owner, MachineDef def, int slot)
	{
		this.id = Objects.requireNonNull(id, "id");
		this.owner = Objects.requireNonNull(owner, "owner");
		this.def = Objects.requireNonNull(def, "def");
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

	public MachineDef def()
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

	public int input()
	{
		return input;
	}

	public int inputFree()
	{
		return def.inputCapacity() - input;
	}

	public int output()
	{
		return output;
	}

	public long cycleEndsAtMillis()
	{
		return cycleEndsAtMillis;
	}

	void load(int amount, long farmNow)
	{
		if (amount < 1 || amount > inputFree()) throw new IllegalStateException(
			"La máquina no admite " + amount + " unidades");
		input += amount;
		// A running cycle is left alone. An idle or blocked machine may start at once, timed from
		// farmNow.
		if (state != ProducerState.PROCESSING) tryStart(farmNow);
	}

	void unload(int amount, long farmNow)
	{
		if (amount < 1 || amount > output) throw new IllegalStateException(
			"La salida no tiene " + amount + " unidades");
		output -= amount;
		// Freeing output is what moves a BLOCKED machine back to PROCESSING, as long as a full
		// batch of input is waiting.
		if (state != ProducerState.PROCESSING) tryStart(farmNow);
	}

	/// Consume el lote y emite un producto; el siguiente ciclo lo arranca `tryStart`.
	void completeBatch()
	{
		input -= def.inputAmount();
		output++;
		// Resetting to IDLE leaves the decision about the next cycle entirely to the tryStart that
		// follows.
		state = ProducerState.IDLE;
	}

	void tryStart(long startAt)
	{
		if (input < def.inputAmount()) state = ProducerState.IDLE;
		else if (output >= def.outputCapacity()) state = ProducerState.BLOCKED;
		else
		{
			state = ProducerState.PROCESSING;
			cycleEndsAtMillis = startAt + def.processMillis();
		}
	}
}
