/*
 * Runs the player's farm actions (collecting items, buying machines, animals, feed and upgrades,
 * moving goods between machines, backpack and storage, delivering contracts and selling) against
 * one shared match context that holds all game state. Each public action runs its checks first and
 * returns a failure result without touching state when one fails. It then performs the state
 * changes in a fixed order, wrapping each in require so that a failure after the checks throws
 * instead of leaving the match half-updated. Coin arithmetic goes through the private helpers
 * multiply, scaled and fitsInBalance, which keep amounts from overflowing a long.
 */
package studio.welmeren.farmrush.core.application;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.catalog.AnimalDef;
import studio.welmeren.farmrush.core.catalog.MachineDef;
import studio.welmeren.farmrush.core.catalog.UpgradeDef;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.collection.Collectible;
import studio.welmeren.farmrush.core.collection.CollectionEvents;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.CollectibleId;
import studio.welmeren.farmrush.core.common.ContractId;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.contract.Contract;
import studio.welmeren.farmrush.core.economy.Transaction;
import studio.welmeren.farmrush.core.economy.TransactionType;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.market.PriceQuote;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.production.Machine;

/**
 * Intención del jugador sobre la granja: los casos de uso —recoger, comprar, cargar, recolectar del
 * productor, mejorar, entregar, vender— con todo el protocolo en un solo lugar.
 *
 * <p>Cada operación comprueba primero y ejecuta después. Ninguna ejecución relevante de este módulo
 * debería fallar una vez comprobada: cualquier fallo allí se trata como un bug del dominio y lanza
 * {@link IllegalStateException}.</p>
 *
 * <p>Las respuestas de negocio vuelven como {@link ActionResult}.</p>
 */
public final class FarmActions {

	/**
	 * The only state this class keeps, so every action reads and mutates inventory, economy,
	 * production and contracts through this shared context.
	 */
	private final MatchContext match;

	public FarmActions(MatchContext match) {
		// Fails fast on a null context, which would otherwise only surface on the first action.
		this.match = Objects.requireNonNull(match, "match");
	}

	/** Recoge el recolectable y lo guarda en la mochila. */
	public ActionResult<Collectible> collect(PlayerId player, CollectibleId id) {
		// Availability and permission are checked without claiming, so a full backpack below can
		// still reject the action before the collectible is taken.
		ActionResult<Collectible> allowed = match.collection().checkClaim(player, id);
		if (!allowed.isSuccess()) {
			return allowed;
		}
		if (match.inventory().container(player, ContainerKind.CARRIED).free() < 1) {
			return ActionResult.failure(FailureReason.INVENTORY_FULL);
		}
		// The claim is made only after both checks pass, and the product is stored immediately so
		// a claimed item always reaches the backpack.
		Collectible collected = match.collection().claim(player, id).value();
		require(match.inventory().store(player, ContainerKind.CARRIED, collected.product(), 1));
		match.events().publish(new CollectionEvents.CollectibleCollected(match.id(), collected));
		return ActionResult.success(collected);
	}

	/** Recoge a distancia; exige la mejora {@code PROXIMITY}. */
	public ActionResult<Collectible> collectNearby(PlayerId player, CollectibleId id) {
		// Player state is checked before the upgrade so the player-state failure takes priority
		// over LOCKED, and collect then runs its own claim check.
		Optional<FailureReason> denied = match.checkPlayerAction(player);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		if (!match.upgrades().has(player, UpgradeType.PROXIMITY)) {
			return ActionResult.failure(FailureReason.LOCKED);
		}
		return collect(player, id);
	}

	/** Compra una máquina de la tienda y la instala en la granja. */
	public ActionResult<ProducerId> buyMachine(PlayerId player, String machineKey) {
		Optional<FailureReason> denied = match.production().checkAddMachine(player, machineKey);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		// checkAddMachine has already accepted the key, so the catalog lookup is expected to
		// succeed here.
		MachineDef def = match.catalog().machine(machineKey).orElseThrow();
		if (!match.economy().balanceOf(player).isAtLeast(def.price())) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_FUNDS);
		}
		// The machine is installed before the price is charged, and the earlier balance check is
		// what keeps that charge from failing.
		ProducerId id = require(match.production().addMachine(player, machineKey)).value();
		charge(player, def.price(), "machine:" + machineKey);
		return ActionResult.success(id);
	}

	/** Mete en la máquina todo lo posible de su material de entrada. */
	public ActionResult<Integer> loadMachine(PlayerId player, ProducerId machine) {
		Optional<FailureReason> denied = match.checkPlayerAction(player);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		Optional<Machine> inspected = match.production().machine(player, machine);
		if (inspected.isEmpty()) {
			return ActionResult.failure(FailureReason.UNKNOWN_TARGET);
		}
		ProductKey input = inspected.get().def().input();
		// Only the machine's declared input product counts, and other goods in the backpack are
		// ignored.
		int carried = match.inventory().container(player, ContainerKind.CARRIED).count(input);
		if (carried == 0) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
		}
		// Moves as much as both sides allow, for example 7 carried with 5 free input slots loads 5
		// and leaves 2 in the backpack.
		int amount = Math.min(carried, inspected.get().inputFree());
		if (amount == 0) {
			// Tiene material, pero la máquina no admite más entrada.
			return ActionResult.failure(FailureReason.INVENTORY_FULL);
		}
		// Goods leave the backpack before the machine receives them, and both steps are required
		// to succeed.
		require(match.inventory().take(player, ContainerKind.CARRIED, input, amount));
		// The player's farm clock time is passed to the load, since machines run on per-player
		// farm time rather than match time.
		return require(match.production().load(player, machine, amount, farmNow(player)));
	}

	/** Pasa la salida acumulada en la máquina a la mochila. {@code INSUFFICIENT_GOODS} si aún no hay nada. */
	public ActionResult<Integer> collectMachine(PlayerId player, ProducerId machine) {
		Optional<FailureReason> denied = match.checkPlayerAction(player);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		Optional<Machine> inspected = match.production().machine(player, machine);
		if (inspected.isEmpty()) {
			return ActionResult.failure(FailureReason.UNKNOWN_TARGET);
		}
		if (inspected.get().output() == 0) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
		}
		// Lo que cabe, no todo o nada.
		int amount = Math.min(inspected.get().output(), match.inventory().container(player, ContainerKind.CARRIED).free());
		if (amount == 0) {
			return ActionResult.failure(FailureReason.INVENTORY_FULL);
		}
		ProductKey product = inspected.get().def().output();
		// Unloads from the machine first, then stores in the backpack, using the amount already
		// clamped to the free space.
		require(match.production().unload(player, machine, amount, farmNow(player)));
		return require(match.inventory().store(player, ContainerKind.CARRIED, product, amount));
	}

	/** Compra una mejora y aplica su ampliación de capacidad, si la tiene. */
	public ActionResult<UpgradeType> buyUpgrade(PlayerId player, UpgradeType type) {
		Optional<FailureReason> denied = match.upgrades().check(player, type);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		UpgradeDef def = match.catalog().upgrade(type).orElseThrow();
		if (!match.economy().balanceOf(player).isAtLeast(def.price())) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_FUNDS);
		}
		// The grant comes before the capacity expansion and the charge, and the announcement is
		// made only after payment, once every step has succeeded.
		match.upgrades().grant(player, type);
		switch (type) {
			case PEN -> require(match.production().expandPen(player, def.extraCapacity()));
			case FEEDER -> require(match.production().expandFeeder(player, def.extraCapacity()));
			case BACKPACK -> require(match.inventory().expand(player, ContainerKind.CARRIED, def.extraCapacity()));
			case STORAGE -> require(match.inventory().expand(player, ContainerKind.STORAGE, def.extraCapacity()));
			// Upgrade types without a capacity effect take this branch, so they only change what
			// upgrades().has reports.
			default -> { }
		}
		// Locale.ROOT keeps the reference text the same whatever the default locale of the JVM.
		charge(player, def.price(), "upgrade:" + type.name().toLowerCase(Locale.ROOT));
		match.upgrades().announce(player, type);
		return ActionResult.success(type);
	}

	/**
	 * Entrega un contrato: retira de la mochila lo pedido y cobra la recompensa ya modificada.
	 */
	public ActionResult<Transaction> deliver(PlayerId player, ContractId id) {
		Optional<FailureReason> denied = match.checkPlayerAction(player);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		long farmNow = farmNow(player);
		// The farm clock and the match running time are both passed, and the contract module
		// decides which of the two applies.
		Optional<Contract> deliverable = match.contracts().deliverable(player, id, farmNow, match.runningMillis());
		if (deliverable.isEmpty()) {
			// When the contract is not deliverable, the specific reason is fetched separately so
			// the caller gets more than a generic failure.
			return ActionResult.failure(match.contracts().whyNot(player, id));
		}
		Contract contract = deliverable.get();
		ProductKey product = contract.def().product();
		if (match.inventory().container(player, ContainerKind.CARRIED).count(product) < contract.def().amount()) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
		}
		// The reward is computed with modifiers and its overflow is checked before any goods are
		// taken, so a rejected delivery leaves the backpack untouched.
		Coins reward = contractReward(contract);
		if (!fitsInBalance(player, reward)) {
			return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "amount_overflow");
		}
		require(match.inventory().take(player, ContainerKind.CARRIED, product, contract.def().amount()));
		Transaction entry = require(match.economy().pay(player, reward, TransactionType.CONTRACT_REWARD,
						"contract:" + contract.def().key())).value();
		// Global contracts are completed on match running time and per-player ones on the player's
		// farm clock, which keeps the same clock that deliverable was asked with.
		match.contracts().complete(player, contract, contract.global() ? match.runningMillis() : farmNow);
		return ActionResult.success(entry);
	}

	/** Vende de la mochila al precio de venta actual. */
	public ActionResult<Transaction> sell(PlayerId player, ProductKey product, int amount) {
		if (amount < 1) {
			return ActionResult.failure(FailureReason.INVALID_ARGUMENT);
		}
		Optional<FailureReason> denied = match.checkPlayerAction(player);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		Optional<PriceQuote> quote = match.prices().quote(product);
		if (quote.isEmpty()) {
			return ActionResult.failure(FailureReason.PRODUCT_UNAVAILABLE);
		}
		GoodsContainer carried = match.inventory().container(player, ContainerKind.CARRIED);
		if (carried.count(product) < amount) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
		}
		// An amount whose total cannot fit in a long becomes an empty result here, and it is
		// reported as amount_overflow rather than thrown.
		Optional<Coins> income = multiply(quote.get().sellPrice(), amount);
		// El crédito se comprueba antes de retirar nada de la mochila.
		if (income.isEmpty() || !fitsInBalance(player, income.get())) {
			return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "amount_overflow");
		}
		require(match.inventory().take(player, ContainerKind.CARRIED, product, amount));
		return require(match.economy().pay(player, income.get(), TransactionType.SELL, product.value()));
	}

	/** Compra un animal y lo añade a la granja. */
	public ActionResult<ProducerId> buyAnimal(PlayerId player, String animalKey) {
		Optional<FailureReason> denied = match.production().checkAddAnimal(player, animalKey);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		AnimalDef def = match.catalog().animal(animalKey).orElseThrow();
		if (!match.economy().balanceOf(player).isAtLeast(def.price())) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_FUNDS);
		}
		// Unlike buyMachine, the price is always charged here, including a zero price, and the
		// animal is created at the player's current farm time.
		ProducerId id = require(match.production().addAnimal(player, animalKey, farmNow(player))).value();
		require(match.economy().charge(player, def.price(), TransactionType.PURCHASE, "animal:" + animalKey));
		return ActionResult.success(id);
	}

	/** Compra {@code units} unidades de pienso al precio con modificadores. */
	public ActionResult<Integer> buyFeed(PlayerId player, int units) {
		Optional<FailureReason> denied = match.production().checkRefill(player, units);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		// An overflowing feed total is reported as INSUFFICIENT_FUNDS, the same as a balance that
		// is too low.
		Optional<Coins> price = feedCost(units);
		if (price.isEmpty() || !match.economy().balanceOf(player).isAtLeast(price.get())) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_FUNDS);
		}
		require(match.production().refill(player, units));
		require(match.economy().charge(player, price.get(), TransactionType.PURCHASE, "feed"));
		return ActionResult.success(units);
	}

	/** De la mochila al almacén lo que cabe; devuelve cuántas unidades se movieron. {@code INSUFFICIENT_GOODS} si no hay nada que guardar. */
	public ActionResult<Integer> depositAll(PlayerId player) {
		Optional<FailureReason> denied = match.checkPlayerAction(player);
		if (denied.isPresent()) {
			return ActionResult.failure(denied.get());
		}
		GoodsContainer carried = match.inventory().container(player, ContainerKind.CARRIED);
		// An empty backpack and a full store each get their own failure before the loop runs, so
		// the loop always has something to try.
		if (carried.used() == 0) {
			return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
		}
		if (match.inventory().container(player, ContainerKind.STORAGE).free() == 0) {
			return ActionResult.failure(FailureReason.INVENTORY_FULL);
		}
		int moved = 0;
		// Iterates over a snapshot while transfer changes the backpack. Failed transfers are
		// skipped, so once storage fills, the remaining products stay carried and the count
		// returned covers only what actually moved.
		for (Map.Entry<ProductKey, Integer> entry : carried.snapshot().entrySet()) {
			ActionResult<Integer> step = match.inventory().transfer(player, ContainerKind.CARRIED,
					ContainerKind.STORAGE, entry.getKey(), entry.getValue());
			if (step.isSuccess()) {
				moved += step.value();
			}
		}
		return ActionResult.success(moved);
	}

	/** Del almacén a la mochila, hasta {@code amount}. */
	public ActionResult<Integer> withdraw(PlayerId player, ProductKey product, int amount) {
		if (amount < 1) {
			return ActionResult.failure(FailureReason.INVALID_ARGUMENT);
		}
		// Unlike the other backpack actions, the result of transfer is returned as it is, with no
		// player-state check here.
		return match.inventory().transfer(player, ContainerKind.STORAGE, ContainerKind.CARRIED, product, amount);
	}

	/** Precio de {@code units} unidades de pienso, con modificadores. */
	public Optional<Coins> feedCost(int units) {
		// The unit price is multiplied first, with empty on overflow, and only then scaled by the
		// feed price modifier.
		return multiply(match.catalog().feeder().unitPrice(), units)
				.map(price -> scaled(price, ModifierTarget.FEED_PRICE));
	}

	/** Recompensa de un contrato con sus modificadores. */
	public Coins contractReward(Contract contract) {
		return scaled(contract.def().reward(), ModifierTarget.CONTRACT_REWARD);
	}

	/** Aplica el multiplicador en puntos básicos (10000 = 100 %), con un mínimo de 1. */
	private Coins scaled(Coins base, ModifierTarget target) {
		// Integer division truncates, for example a base of 150 at 12500 points gives 1875000 /
		// 10000 = 187. multiplyExact throws ArithmeticException on overflow instead of wrapping.
		long amount = Math.multiplyExact(base.amount(), match.multiplierBasisPoints(target, ""))
				/ ActionGate.NEUTRAL;
		// The floor of 1 keeps a small base from scaling to zero, for example a base of 1 at 5000
		// points gives 0, which is raised to 1.
		return Coins.of(Math.max(1L, amount));
	}

	private long farmNow(PlayerId player) {
		// Throws if the player is not a participant, and callers reach this only after their own
		// checks have run.
		return match.participant(player).orElseThrow().farmClock().nowMillis();
	}

	private void charge(PlayerId player, Coins price, String reference) {
		// A zero price records no purchase transaction at all.
		if (!price.isZero()) {
			require(match.economy().charge(player, price, TransactionType.PURCHASE, reference));
		}
	}

	/** ¿{@code income} cabe entero en el saldo del jugador sin desbordar? */
	private boolean fitsInBalance(PlayerId player, Coins income) {
		// Subtracting from Long.MAX_VALUE avoids computing the sum itself, for example a balance
		// of MAX - 10 with an income of 11 fails the check.
		return Long.MAX_VALUE - match.economy().balanceOf(player).amount() >= income.amount();
	}

	/** {@code price × amount} con aritmética comprobada; vacío si la cantidad es absurda en vez de desbordar. */
	private static Optional<Coins> multiply(Coins price, int amount) {
		try {
			// For example, a price of 3 times an amount of 4 gives 12. Only overflow yields empty,
			// so a negative amount still multiplies normally.
			return Optional.of(Coins.of(Math.multiplyExact(price.amount(), amount)));
		} catch (ArithmeticException overflow) {
			return Optional.empty();
		}
	}

	/**
	 * Una ejecución relevante tras su comprobación no puede fallar: que lo haga es un bug del dominio.
	 * Se revienta en vez de tragárselo, para que el estado no se quede a medias en silencio.
	 */
	private static <T> ActionResult<T> require(ActionResult<T> result) {
		if (!result.isSuccess()) {
			// The failed result is included in the message so the failing check can be traced.
			throw new IllegalStateException("Fallo tras comprobar las condiciones: " + result);
		}
		return result;
	}
}
