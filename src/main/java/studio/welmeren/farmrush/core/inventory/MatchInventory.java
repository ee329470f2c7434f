/*
 * Keeps two stores per player, carried and storage, and runs store, take, transfer and expand on
 * them. Each of these validates arguments, then asks the action gate whether the player may act,
 * then requires the player's stores to be open, mostly through resolve. Failures come back as
 * ActionResult values, and the checks here keep Container's own exceptions from firing.
 */
package studio.welmeren.farmrush.core.inventory;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;

/** Inventarios de los jugadores de una partida; las operaciones pasan por el {@link ActionGate}. */
public final class MatchInventory implements InventoryService {
    private final ActionGate gate;
    /**
     * Each inner map holds both kinds, because open creates them together, so get(kind) for an
     * open player is never null.
     */
    private final Map<PlayerId, Map<ContainerKind, Container>> containers = new HashMap<>();

    public MatchInventory(ActionGate gate) {
        this.gate = Objects.requireNonNull(gate, "gate");
    }

    /** Abre los dos almacenes de un jugador; la operación es idempotente. */
    public void open(PlayerId player, int carriedCapacity, int storageCapacity) {
        Map<ContainerKind, Container> own = new EnumMap<>(ContainerKind.class);
        own.put(ContainerKind.CARRIED, new Container(ContainerKind.CARRIED, carriedCapacity));
        own.put(ContainerKind.STORAGE, new Container(ContainerKind.STORAGE, storageCapacity));
        // Containers are built before putIfAbsent, so a second open keeps the existing stores and
        // capacities, yet a negative capacity still throws.
        containers.putIfAbsent(player, own);
    }

    /** Cierra únicamente almacenes vacíos. */
    public void close(PlayerId player) {
        Map<ContainerKind, Container> own = containers.get(player);
        // Closing a player with no open stores does nothing; goods in either store throw instead
        // of returning a failure.
        if (own != null && own.values().stream().anyMatch(c -> c.used() > 0)) {
            throw new IllegalStateException("No se pueden cerrar contenedores con mercancía");
        }
        containers.remove(player);
    }

    /** Amplía un almacén propio y devuelve su nueva capacidad total. */
    public ActionResult<Integer> expand(PlayerId player, ContainerKind kind, int extra) {
        Objects.requireNonNull(kind, "kind");
        // Order is argument, gate, then membership, so the gate's reason comes before
        // NOT_IN_MATCH; capacity 20 with extra 5 returns 25.
        if (extra <= 0) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT);
        }
        Optional<FailureReason> blocked = gate.checkPlayerAction(player);
        if (blocked.isPresent()) {
            return ActionResult.failure(blocked.get());
        }
        Map<ContainerKind, Container> own = containers.get(player);
        if (own == null) {
            return ActionResult.failure(FailureReason.NOT_IN_MATCH);
        }
        Container container = own.get(kind);
        container.expand(extra);
        return ActionResult.success(container.capacity());
    }

    @Override
    public GoodsContainer container(PlayerId player, ContainerKind kind) {
        Map<ContainerKind, Container> own = containers.get(player);
        return own == null ? null : own.get(kind);
    }

    @Override
    public ActionResult<Integer> store(PlayerId player, ContainerKind kind, ProductKey product, int amount) {
        ActionResult<Container> target = resolve(player, kind, product, amount);
        if (!target.isSuccess()) {
            return target.map(c -> 0);
        }
        Container container = target.value();
        // All or nothing: with 3 free units, storing 5 fails with INVENTORY_FULL and adds nothing,
        // so Container.add never throws here.
        if (container.free() < amount) {
            return ActionResult.failure(FailureReason.INVENTORY_FULL);
        }
        container.add(product, amount);
        return ActionResult.success(amount);
    }

    @Override
    public ActionResult<Integer> take(PlayerId player, ContainerKind kind, ProductKey product, int amount) {
        ActionResult<Container> source = resolve(player, kind, product, amount);
        if (!source.isSuccess()) {
            return source.map(c -> 0);
        }
        Container container = source.value();
        // Checked first so a shortfall becomes INSUFFICIENT_GOODS rather than Container.remove's
        // exception.
        if (container.count(product) < amount) {
            return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
        }
        container.remove(product, amount);
        return ActionResult.success(amount);
    }

    @Override
    public ActionResult<Integer> transfer(
            PlayerId player,
            ContainerKind from,
            ContainerKind to,
            ProductKey product,
            int amount) {
        // Rejected before resolve, so it is reported even when the gate would block.
        if (from == to) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "same_container");
        }
        ActionResult<Container> source = resolve(player, from, product, amount);
        if (!source.isSuccess()) {
            return source.map(c -> 0);
        }
        Container origin = source.value();
        // Cannot be null: resolve confirmed the player's stores exist and both kinds are present.
        Container destination = containers.get(player).get(to);
        int available = origin.count(product);
        // An empty source fails before space is considered, so INVENTORY_FULL below means only
        // that the destination has no room.
        if (available == 0) {
            return ActionResult.failure(FailureReason.INSUFFICIENT_GOODS);
        }
        // Partial move: 7 held, 4 free in the destination and 10 requested gives 4 moved; the rest
        // stays in the origin.
        int moved = Math.min(amount, Math.min(available, destination.free()));
        if (moved == 0) {
            return ActionResult.failure(FailureReason.INVENTORY_FULL);
        }
        origin.remove(product, moved);
        destination.add(product, moved);
        return ActionResult.success(moved);
    }

    private ActionResult<Container> resolve(
            PlayerId player,
            ContainerKind kind,
            ProductKey product,
            int amount) {
        // Null kind or product throws NullPointerException instead of returning a failure; a
        // non-positive amount is a failure with a detail code.
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(product, "product");
        if (amount <= 0) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "amount_must_be_positive");
        }
        Optional<FailureReason> blocked = gate.checkPlayerAction(player);
        if (blocked.isPresent()) {
            return ActionResult.failure(blocked.get());
        }
        Map<ContainerKind, Container> own = containers.get(player);
        if (own == null) {
            return ActionResult.failure(FailureReason.NOT_IN_MATCH);
        }
        return ActionResult.success(own.get(kind));
    }
}
