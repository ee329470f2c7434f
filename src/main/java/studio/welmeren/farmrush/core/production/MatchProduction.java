/*
 * Runs animal and machine production for every player farm in one match. Callers open a farm, set
 * it up once, and then move time forward through advance using the farm clock. Player actions pass
 * through check methods that ask the ActionGate before any state changes. Animals feed from the
 * farm's shared feeder, and machines are filled and emptied through load and unload. Every visible
 * change is published on the DomainEventBus.
 */
package studio.welmeren.farmrush.core.production;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.catalog.AnimalDef;
import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.FarmDef;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.events.DomainEventBus;
import studio.welmeren.farmrush.core.production.ProductionEvents.BatchCompleted;
import studio.welmeren.farmrush.core.production.ProductionEvents.FeederChanged;
import studio.welmeren.farmrush.core.production.ProductionEvents.ProducerAdded;
import studio.welmeren.farmrush.core.production.ProductionEvents.ProducerStateChanged;

/// Producción de todas las granjas de una partida: comedero, corral y máquinas.
public final class MatchProduction
{
	/**
	 * Caps how many cycles one producer completes per advance call. Any later cycle restarts from
	 * farmNow, so extra elapsed time is not caught up.
	 */
	static final int MAX_CYCLES_PER_ADVANCE = 2;

	/// Estado mutable de una granja: comedero, corral y máquinas.
	private static final class Farm
	{
		final Feeder feeder;
		final List<Animal> animals = new ArrayList<>();
		final List<Machine> machines = new ArrayList<>();
		int extraPenSlots;
		boolean setUp;

		Farm(int feederCapacity)
		{
			feeder = new Feeder(feederCapacity);
		}
	}

	private final MatchId match;
	private final ActionGate gate;
	private final DomainEventBus bus;
	private final Catalog catalog;
	/**
	 * Insertion-ordered farms keyed by player. Many methods read farms.get(player) right after the
	 * gate check, so they expect open to have run first.
	 */
	private final Map<PlayerId, Farm> farms = new LinkedHashMap<>();
	/**
	 * One counter shared by animals and machines of all farms, so producer ids are unique within
	 * the match.
	 */
	private long nextProducerId = 1L;

	public MatchProduction(MatchId match, ActionGate gate, DomainEventBus bus, Catalog catalog)
	{
		this.match = Objects.requireNonNull(match, "match");
		this.gate = Objects.requireNonNull(gate, "gate");
		this.bus = Objects.requireNonNull(bus, "bus");
		this.catalog = Objects.requireNonNull(catalog, "catalog");
	}

	public void open(PlayerId player)
	{
		// putIfAbsent inserts and detects a duplicate in a single lookup. A second open throws and
		// keeps the existing farm.
		if (farms.putIfAbsent(player, new Farm(catalog.feeder().capacity())) != null)
		{
			throw new IllegalStateException("La granja ya existe: " + player);
		}
	}

	public void close(PlayerId player)
	{
		farms.remove(player);
	}

	public List<Animal> animals(PlayerId player)
	{
		Farm farm = farms.get(player);
		// Returns a read-only view of the live list, so later additions show through. A player
		// without a farm gets an empty list.
		return farm == null ? List.of() : Collections.unmodifiableList(farm.animals);
	}

	public Optional<Feeder> feeder(PlayerId player)
	{
		return Optional.ofNullable(farms.get(player)).map(farm -> farm.feeder);
	}

	public List<Machine> machines(PlayerId player)
	{
		Farm farm = farms.get(player);
		return farm == null ? List.of() : Collections.unmodifiableList(farm.machines);
	}

	public Optional<Machine> machine(PlayerId player, ProducerId id)
	{
		return machines(player).stream().filter(machine -> machine.id().equals(id)).findFirst();
	}

	/// Huecos del corral: los base del catálogo más los ampliados.
	public int penSlots(PlayerId player)
	{
		Farm farm = farms.get(player);
		return catalog.farm().penSlots() + (farm == null ? 0 : farm.extraPenSlots);
	}

	public ActionResult<Void> setUp(PlayerId player, long farmNow)
	{
		Optional<FailureReason> denied = gate.checkSetup(player);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		Farm farm = farms.get(player);
		// Setup runs once per farm. The flag is set before any feed or animals are added.
		if (farm.setUp) return ActionResult.failure(FailureReason.INVALID_STATE, "farm_already_set_up");

		FarmDef def = catalog.farm();
		AnimalDef starter = catalog.animal(def.starterAnimal()).orElseThrow();
		farm.setUp = true;
		// Feed goes in before the starter animals so each can try to open its first cycle.
		// Feeder.add throws if the catalog amount exceeds capacity.
		farm.feeder.add(def.initialFeedUnits());
		bus.publish(new FeederChanged(match, player, farm.feeder.units(), farm.feeder.capacity()));
		for (int i = 0; i < def.initialAnimals(); i++) addAnimal(player, farm, starter, farmNow);
		return ActionResult.success(null);
	}

	public Optional<FailureReason> checkAddAnimal(PlayerId player, String animalKey)
	{
		Optional<FailureReason> denied = gate.checkPlayerAction(player);
		if (denied.isPresent()) return denied;
		if (catalog.animal(animalKey).isEmpty()) return Optional.of(FailureReason.UNKNOWN_TARGET);
		if (farms.get(player).animals.size() >= penSlots(player))
			return Optional.of(FailureReason.LIMIT_REACHED);
		return Optional.empty();
	}

	public ActionResult<ProducerId> addAnimal(PlayerId player, String animalKey, long farmNow)
	{
		Optional<FailureReason> denied = checkAddAnimal(player, animalKey);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		Animal animal = addAnimal(player, farms.get(player),
			catalog.animal(animalKey).orElseThrow(), farmNow);
		return ActionResult.success(animal.id());
	}

	private Animal addAnimal(PlayerId player, Farm farm, AnimalDef def, long farmNow)
	{
		// The slot is the animal's index at creation. The first cycle is tried before the animal
		// joins the list, and the feeder event fires only if it actually ate.
		Animal animal = new Animal(new ProducerId(nextProducerId++), player, def, farm.animals.size());
		int feedBefore = farm.feeder.units();
		animal.tryStartCycle(farmNow, farm.feeder, speed(animal));
		farm.animals.add(animal);
		bus.publish(new ProducerAdded(match, player, animal.id(), def.key()));
		publishFeederIfChanged(player, farm, feedBefore);
		return animal;
	}

	public Optional<FailureReason> checkRefill(PlayerId player, int units)
	{
		// The amount check runs before the gate, so a non-positive amount reports INVALID_ARGUMENT
		// even when the gate would deny.
		if (units < 1) return Optional.of(FailureReason.INVALID_ARGUMENT);
		Optional<FailureReason> denied = gate.checkPlayerAction(player);
		if (denied.isPresent()) return denied;
		return units > farms.get(player).feeder.free()
			? Optional.of(FailureReason.LIMIT_REACHED) : Optional.empty();
	}

	public ActionResult<Integer> refill(PlayerId player, int units)
	{
		Optional<FailureReason> denied = checkRefill(player, units);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		Farm farm = farms.get(player);
		farm.feeder.add(units);
		bus.publish(new FeederChanged(match, player, farm.feeder.units(), farm.feeder.capacity()));
		return ActionResult.success(units);
	}

	/// Emergencia: si el comedero está vacío y no dio ración hace `emergencyRationIntervalMillis`,
	/// da 1 unidad.
	public boolean grantEmergencyRation(PlayerId player, long farmNow)
	{
		if (!catalog.feeder().emergencyRationEnabled() || gate.checkPlayerAction(player).isPresent())
			return false;
		Farm farm = farms.get(player);
		long last = farm.feeder.lastEmergencyAtMillis();
		// The sentinel test comes first because farmNow minus Long.MIN_VALUE would overflow.
		// Example with interval 60000 and last 10000: at 50000 the gap is 40000 and nothing is
		// granted; at 70000 one unit is given.
		if (farm.feeder.units() > 0 || (last != Long.MIN_VALUE
			&& farmNow - last < catalog.feeder().emergencyRationIntervalMillis()))
			return false;
		farm.feeder.add(1);
		farm.feeder.markEmergency(farmNow);
		bus.publish(new FeederChanged(match, player, farm.feeder.units(), farm.feeder.capacity()));
		return true;
	}

	public ActionResult<Integer> expandPen(PlayerId player, int extra)
	{
		Optional<FailureReason> denied = checkExpansion(player, extra);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		// Only the counter grows, and no event is published. The result is the new total from
		// penSlots.
		farms.get(player).extraPenSlots += extra;
		return ActionResult.success(penSlots(player));
	}

	public ActionResult<Integer> expandFeeder(PlayerId player, int extra)
	{
		Optional<FailureReason> denied = checkExpansion(player, extra);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		Feeder feeder = farms.get(player).feeder;
		feeder.expand(extra);
		bus.publish(new FeederChanged(match, player, feeder.units(), feeder.capacity()));
		return ActionResult.success(feeder.capacity());
	}

	private Optional<FailureReason> checkExpansion(PlayerId player, int extra)
	{
		return extra < 1 ? Optional.of(FailureReason.INVALID_ARGUMENT) : gate.checkPlayerAction(player);
	}

	public Optional<FailureReason> checkAddMachine(PlayerId player, String machineKey)
	{
		Optional<FailureReason> denied = gate.checkPlayerAction(player);
		if (denied.isPresent()) return denied;
		if (catalog.machine(machineKey).isEmpty()) return Optional.of(FailureReason.UNKNOWN_TARGET);
		if (!gate.unlocked("machine:" + machineKey)) return Optional.of(FailureReason.LOCKED);
		// The machine limit comes straight from the catalog, so expandPen does not raise it.
		return farms.get(player).machines.size() >= catalog.farm().machineSlots()
			? Optional.of(FailureReason.LIMIT_REACHED) : Optional.empty();
	}

	public ActionResult<ProducerId> addMachine(PlayerId player, String machineKey)
	{
		Optional<FailureReason> denied = checkAddMachine(player, machineKey);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		Farm farm = farms.get(player);
		// A new machine starts IDLE with empty buffers and begins work only after a load.
		Machine machine = new Machine(new ProducerId(nextProducerId++), player,
			catalog.machine(machineKey).orElseThrow(), farm.machines.size());
		farm.machines.add(machine);
		bus.publish(new ProducerAdded(match, player, machine.id(), machineKey));
		return ActionResult.success(machine.id());
	}

	public ActionResult<Integer> load(PlayerId player, ProducerId id, int amount, long farmNow)
	{
		ActionResult<Machine> found = ownMachine(player, id, amount);
		if (!found.isSuccess()) return found.map(machine -> 0);
		Machine machine = found.value();
		// Checking here turns an oversized load into an INVENTORY_FULL result, instead of the
		// exception Machine.load would throw.
		if (amount > machine.inputFree()) return ActionResult.failure(FailureReason.INVENTORY_FULL);
		ProducerState before = machine.state();
		machine.load(amount, farmNow);
		publishIfChanged(player, machine, before);
		return ActionResult.success(amount);
	}

	public ActionResult<Integer> unload(PlayerId player, ProducerId id, int amount, long farmNow)
	{
		ActionResult<Machine> found = ownMachine(player, id, amount);
		if (!found.isSuccess()) return found.map(machine -> 0);
		Machine machine = found.value();
		// Likewise, an oversized unload becomes INSUFFICIENT_GOODS rather than an exception from
		// Machine.unload.
		if (amount > machine.output()) return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
		ProducerState before = machine.state();
		machine.unload(amount, farmNow);
		publishIfChanged(player, machine, before);
		return ActionResult.success(amount);
	}

	private ActionResult<Machine> ownMachine(PlayerId player, ProducerId id, int amount)
	{
		if (amount < 1) return ActionResult.failure(FailureReason.INVALID_ARGUMENT);
		Optional<FailureReason> denied = gate.checkPlayerAction(player);
		if (denied.isPresent()) return ActionResult.failure(denied.get());
		// Only this player's machines are searched, so another player's id yields UNKNOWN_TARGET.
		return machine(player, id).<ActionResult<Machine>>map(ActionResult::success)
			.orElseGet(() -> ActionResult.failure(FailureReason.UNKNOWN_TARGET));
	}

	private void publishIfChanged(PlayerId player, Machine machine, ProducerState before)
	{
		if (machine.state() != before)
		{
			bus.publish(new ProducerStateChanged(match, player, machine.id(), before, machine.state()));
		}
	}

	/// Avanza animales y máquinas hasta `farmNow` y devuelve los productos de los animales.
	/// `groundFree` limita cuántos productos caben; sin sitio, el animal queda bloqueado.
	public List<Produced> advance(PlayerId player, long farmNow, int groundFree)
	{
		if (gate.checkPlayerAction(player).isPresent()) return List.of();
		Farm farm = farms.get(player);
		int feedBefore = farm.feeder.units();
		List<Produced> outputs = new ArrayList<>();
		List<ProducerStateChanged> changes = new ArrayList<>();
		// Ground space is shared by all animals in list order, so earlier animals claim it first.
		int free = groundFree;

		for (Animal animal : farm.animals)
		{
			ProducerState before = animal.state();
			for (int completed = 0; completed < MAX_CYCLES_PER_ADVANCE; completed++)
			{
				// A hungry animal only retries feeding, timed from farmNow, and yields nothing in
				// this call.
				if (animal.state() == ProducerState.STARVING)
				{
					animal.tryStartCycle(farmNow, farm.feeder, speed(animal));
					break;
				}
				// A BLOCKED animal already has a finished product waiting, so it counts as due
				// whatever its old end time.
				boolean due = animal.state() == ProducerState.BLOCKED
					|| animal.cycleEndsAtMillis() <= farmNow;
				if (!due) break;
				if (free == 0)
				{
					// With no ground left, the product stays pending, and the animal waits in
					// BLOCKED for a later call.
					animal.block();
					break;
				}
				boolean chained = animal.state() == ProducerState.PRODUCING;
				outputs.add(new Produced(animal.id(), animal.def().product()));
				free--;
				// Encadena desde el fin del ciclo en la primera producción, pero
				// re-empieza desde ahora tras un bloqueo o en las siguientes.
				long nextStart = chained && completed == 0 ? animal.cycleEndsAtMillis() : farmNow;
				// Trace with a 10000 ms cycle ending at 100 and farmNow 135. The first product
				// restarts the cycle from 100, ending at 110. The second restarts from 135, ending
				// at 145, so the time from 110 to 135 is not credited.
				animal.tryStartCycle(nextStart, farm.feeder, speed(animal));
			}
			// Only the start and end states are compared, so an animal that stays PRODUCING across
			// products raises no state event.
			if (animal.state() != before)
			{
				changes.add(new ProducerStateChanged(match, player, animal.id(), before, animal.state()));
			}
		}

		List<BatchCompleted> batches = new ArrayList<>();
		for (Machine machine : farm.machines) advance(player, machine, farmNow, changes, batches);

		// Los lotes completados se publican antes que los cambios de estado.
		batches.forEach(bus::publish);
		changes.forEach(bus::publish);
		// A single feeder event covers all feed consumed during the call.
		publishFeederIfChanged(player, farm, feedBefore);
		return outputs;
	}

	private void advance(PlayerId player, Machine machine, long farmNow,
		List<ProducerStateChanged> changes, List<BatchCompleted> batches)
	{
		ProducerState before = machine.state();
		for (int completed = 0; completed < MAX_CYCLES_PER_ADVANCE; completed++)
		{
			// An IDLE or BLOCKED machine only tries to start, timed from farmNow, and finishes
			// nothing in this call.
			if (machine.state() != ProducerState.PROCESSING)
			{
				machine.tryStart(farmNow);
				break;
			}
			if (machine.cycleEndsAtMillis() > farmNow) break;
			// El primer lote encadena desde el fin del ciclo; los siguientes empiezan desde ahora.
			long nextStart = completed == 0 ? machine.cycleEndsAtMillis() : farmNow;
			machine.completeBatch();
			batches.add(new BatchCompleted(match, player, machine.id(), machine.def().input(),
				machine.def().inputAmount(), machine.def().output()));
			machine.tryStart(nextStart);
		}
		if (machine.state() != before)
		{
			changes.add(new ProducerStateChanged(match, player, machine.id(), before, machine.state()));
		}
	}

	private int speed(Animal animal)
	{
		// Basis points where 10000 leaves the interval unchanged in tryStartCycle. The value is
		// read at every cycle start, so a modifier change applies from the next cycle.
		return gate.multiplierBasisPoints(ModifierTarget.ANIMAL_SPEED, animal.def().key());
	}

	private void publishFeederIfChanged(PlayerId player, Farm farm, int before)
	{
		// Compares units only. Capacity changes are published directly by expandFeeder.
		if (farm.feeder.units() != before)
		{
			bus.publish(new FeederChanged(match, player, farm.feeder.units(), farm.feeder.capacity()));
		}
	}
}
