/*
 * Holds a farm's feed units against a capacity and remembers when the last emergency ration was
 * given. MatchProduction checks the rules; animals draw units through consume.
 */
package studio.welmeren.farmrush.core.production;

/// Comedero de unidades genéricas. Las reglas de cuándo se aceptan recargas y emergencias
/// están validadas por la granja; este tipo solo lleva el estado.
public final class Feeder
{
	private int capacity;
	private int units;
	/**
	 * Long.MIN_VALUE means no ration has been given yet. grantEmergencyRation tests for it before
	 * doing any subtraction.
	 */
	private long lastEmergencyAtMillis = Long.MIN_VALUE;

	Feeder(int capacity)
	{
		this.capacity = capacity;
	}

	public int capacity()
	{
		return capacity;
	}

	public int units()
	{
		return units;
	}

	public int free()
	{
		return capacity - units;
	}

	public long lastEmergencyAtMillis()
	{
		return lastEmergencyAtMillis;
	}

	void add(int amount)
	{
		// Rejects negatives and any amount above the free space, so units never exceed capacity.
		if (amount < 0 || amount > free()) throw new IllegalStateException(
			"El comedero no admite " + amount + " unidades");
		units += amount;
	}

	void expand(int extra)
	{
		capacity += extra;
	}

	/// Toma `amount` unidades; `false` si no hay suficientes.
	boolean consume(int amount)
	{
		if (units < amount) return false;
		units -= amount;
		return true;
	}

	void markEmergency(long farmNow)
	{
		lastEmergencyAtMillis = farmNow;
	}
}
