/*
 * Keeps each player's ground of dropped products for one match, with a cap on how many it holds
 * and an expiry time per product. spawn, claim and expire first ask the ActionGate, so a blocked
 * player can neither gain, take nor lose products. Each ground is an insertion-ordered map keyed
 * by id, and the ids come from one counter shared by all grounds, which makes them unique within
 * the instance. open must run for a player before spawn can store products there. Spawns and
 * expiries are announced on the bus.
 */
package studio.welmeren.farmrush.core.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.ProductDef;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.CollectibleId;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.events.DomainEventBus;

/**
 * Recogida de productos: un suelo por jugador, con cupo y con caducidad. Se encarga de la aparición, la
 * consulta, la recogida y la caducidad de los productos.
 */
public final class MatchCollection {

    private final MatchId match;
    private final ActionGate gate;
    private final DomainEventBus bus;
    private final Catalog catalog;

    /** Un suelo por jugador, en orden de llegada estable. */
    private final Map<PlayerId, Map<CollectibleId, Collectible>> ground = new LinkedHashMap<>();

    /**
     * Starts at 1 because CollectibleId rejects lower values; it advances only after a spawn has
     * passed every check, so refused spawns use up no ids.
     */
    private long nextId = 1L;

    public MatchCollection(MatchId match, ActionGate gate, DomainEventBus bus, Catalog catalog) {
        this.match = Objects.requireNonNull(match, "match");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.bus = Objects.requireNonNull(bus, "bus");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
    }

    /**
     * Abre el suelo de un jugador. Abrirlo dos veces es un error: sustituiría un suelo con contenido.
     */
    public void open(PlayerId player) {
        // putIfAbsent tests and inserts in one step, so an existing ground stays untouched when
        // the exception is thrown.
        if (ground.putIfAbsent(player, new LinkedHashMap<>()) != null) {
            throw new IllegalStateException("El suelo ya existe: " + player);
        }
    }

    /** Cierra el suelo del jugador; sus productos desaparecen con él. */
    public void close(PlayerId player) {
        // Products removed this way raise no CollectibleExpired event; closing an unknown player
        // does nothing.
        ground.remove(player);
    }

    /** Lo que {@code owner} ve en su suelo. Vista inmutable de solo lectura. */
    public Collection<Collectible> visibleFor(PlayerId owner) {
        Map<CollectibleId, Collectible> items = ground.get(owner);
        // The unmodifiable wrapper is a live view over the map, so later spawns, claims and
        // expiries show through it.
        return items == null ? List.of() : Collections.unmodifiableCollection(items.values());
    }

    /** Productos sobre el suelo de {@code owner}. */
    public int count(PlayerId owner) {
        Map<CollectibleId, Collectible> items = ground.get(owner);
        return items == null ? 0 : items.size();
    }

    /** Huecos libres antes de llegar al máximo de productos en el suelo. */
    public int free(PlayerId owner) {
        // Example: with a maximum of 20 and 20 products on the ground this gives 0, which spawn
        // treats as full; a player without a ground counts as 0 products.
        return catalog.farm().maxGroundProducts() - count(owner);
    }

    /** Busca un producto concreto en cualquier suelo. */
    public Optional<Collectible> find(CollectibleId id) {
        for (Map<CollectibleId, Collectible> items : ground.values()) {
            Collectible found = items.get(id);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    /**
     * Un producto cayó al suelo del {@code owner}. Falla si la acción está bloqueada, el producto no existe en
     * el catálogo o el suelo está lleno.
     */
    public ActionResult<Collectible> spawn(PlayerId owner, ProducerId source, ProductKey product, long farmNow) {
        // Checks run in the order gate, catalog, capacity, and the first failure is returned, so a
        // blocked player gets the gate's reason even for an unknown product.
        Optional<FailureReason> denied = gate.checkPlayerAction(owner);
        if (denied.isPresent()) {
            return ActionResult.failure(denied.get());
        }
        Optional<ProductDef> def = catalog.product(product);
        if (def.isEmpty()) {
            return ActionResult.failure(FailureReason.UNKNOWN_TARGET);
        }
        if (free(owner) <= 0) {
            return ActionResult.failure(FailureReason.LIMIT_REACHED);
        }
        // Expiry is spawn time plus the product's ground lifetime: spawned at 1000 with a lifetime
        // of 5000, it expires at 6000.
        Collectible item = new Collectible(new CollectibleId(nextId++), owner, source, product,
                farmNow, farmNow + def.get().groundLifetimeMillis());
        ground.get(owner).put(item.id(), item);
        bus.publish(new CollectionEvents.CollectibleSpawned(match, item));
        return ActionResult.success(item);
    }

    /** Comprueba, sin modificar nada, que {@code player} puede recoger el producto. */
    public ActionResult<Collectible> checkClaim(PlayerId player, CollectibleId id) {
        Optional<FailureReason> denied = gate.checkPlayerAction(player);
        if (denied.isPresent()) {
            return ActionResult.failure(denied.get());
        }
        Optional<Collectible> item = find(id);
        if (item.isEmpty()) {
            // Ya recogido o caducado.
            return ActionResult.failure(FailureReason.UNKNOWN_TARGET);
        }
        // Ownership is checked after the lookup, so asking for another player's product gives
        // NOT_OWNER rather than UNKNOWN_TARGET.
        if (!item.get().owner().equals(player)) {
            return ActionResult.failure(FailureReason.NOT_OWNER);
        }
        return ActionResult.success(item.get());
    }

    /** Recoge el producto: sale del suelo. Su destino lo decide el llamador. */
    public ActionResult<Collectible> claim(PlayerId player, CollectibleId id) {
        // Reusing checkClaim makes claim refuse exactly what the dry run refuses; no event is
        // published here.
        ActionResult<Collectible> checked = checkClaim(player, id);
        if (!checked.isSuccess()) {
            return checked;
        }
        // The item sits on the claiming player's ground because spawn stores each product under
        // its owner and checkClaim has just matched that owner.
        return ActionResult.success(ground.get(player).remove(id));
    }

    /**
     * Destruye los productos caducados del suelo de {@code owner} y los devuelve. Con la acción de jugador
     * bloqueada no caduca nada.
     */
    public List<Collectible> expire(PlayerId owner, long farmNow) {
        Map<CollectibleId, Collectible> items = ground.get(owner);
        if (items == null || gate.checkPlayerAction(owner).isPresent()) {
            return List.of();
        }
        List<Collectible> expired = new ArrayList<>();
        // removeIf on the values view deletes entries from the map itself; the bound is inclusive,
        // so an item expiring at 6000 goes when farmNow is 6000.
        items.values().removeIf(item -> {
            if (item.expiresAtMillis() <= farmNow) {
                expired.add(item);
                return true;
            }
            return false;
        });
        // Events go out only after the sweep, so listeners never see the map mid-removal and find
        // no longer returns these items.
        expired.forEach(item -> bus.publish(new CollectionEvents.CollectibleExpired(match, item)));
        return expired;
    }
}
