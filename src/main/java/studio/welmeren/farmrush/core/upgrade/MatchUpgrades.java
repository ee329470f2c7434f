/*
 * Tracks which upgrades each player owns in one match and decides whether a purchase is allowed. A
 * caller opens a player's farm, asks check for a refusal reason, then calls grant and announce as
 * separate steps. close drops the player's upgrades and collector clock together.
 */
package studio.welmeren.farmrush.core.upgrade;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.UpgradeDef;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.events.DomainEvent;
import studio.welmeren.farmrush.core.events.DomainEventBus;

/**
 * Mejoras compradas por jugador durante la partida.
 *
 * <p>Los bloqueos previos a la compra llegan como {@link ActionGate}.
 */
public final class MatchUpgrades {

    /** Un jugador compró una mejora. */
    public record UpgradeBought(MatchId match, PlayerId player, UpgradeType type) implements DomainEvent {
    }

    private final MatchId match;
    private final ActionGate gate;
    private final DomainEventBus bus;
    private final Catalog catalog;

    private static final class Farm {
        final Set<UpgradeType> owned = EnumSet.noneOf(UpgradeType.class);
        // Última ejecución del recolector, en reloj de granja.
        long collectorRanAtMillis;
    }

    private final Map<PlayerId, Farm> farms = new HashMap<>();

    public MatchUpgrades(MatchId match, ActionGate gate, DomainEventBus bus, Catalog catalog) {
        this.match = Objects.requireNonNull(match, "match");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.bus = Objects.requireNonNull(bus, "bus");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
    }

    /** Abre la tienda de un jugador. Idempotente. */
    public void open(PlayerId player) {
        // putIfAbsent keeps an existing Farm, so reopening does not wipe the owned upgrades or the
        // collector clock.
        farms.putIfAbsent(player, new Farm());
    }

    /** Cierra la tienda; las mejoras se pierden. */
    public void close(PlayerId player) {
        farms.remove(player);
    }

    public boolean has(PlayerId player, UpgradeType type) {
        Farm farm = farms.get(player);
        return farm != null && farm.owned.contains(type);
    }

    public Set<UpgradeType> owned(PlayerId player) {
        Farm farm = farms.get(player);
        // The returned set is a read-only view of the live EnumSet, so it reflects later grants; a
        // player with no farm gets an empty immutable set.
        return farm == null ? Set.of() : Collections.unmodifiableSet(farm.owned);
    }

    /** Por qué no se puede comprar ahora; vacío si se puede. */
    public Optional<FailureReason> check(PlayerId player, UpgradeType type) {
        // Refusals are checked in a fixed order and the first one wins: the gate, a type missing
        // from the catalog, a missing unlock, an already owned type, then a missing prerequisite.
        Optional<FailureReason> denied = gate.checkPlayerAction(player);
        if (denied.isPresent()) {
            return denied;
        }
        Optional<UpgradeDef> def = catalog.upgrade(type);
        if (def.isEmpty()) {
            return Optional.of(FailureReason.UNKNOWN_TARGET);
        }
        // Desbloqueo por mejora: sin él no se puede comprar.
        if (!gate.unlocked("upgrade:" + type.name().toLowerCase(Locale.ROOT))) {
            // Reached when the unlock key, the lowercased type name after "upgrade:" (COLLECTOR
            // gives "upgrade:collector"), is not unlocked.
            return Optional.of(FailureReason.LOCKED);
        }
        if (has(player, type)) {
            return Optional.of(FailureReason.LIMIT_REACHED);
        }
        // If the definition names a prerequisite, the result is LOCKED only while the player lacks
        // it; with no prerequisite, or with one already owned, the result is empty, which means
        // the purchase is allowed.
        return def.get().requires()
                .filter(required -> !has(player, required))
                .map(required -> FailureReason.LOCKED);
    }

    /** Entrega la mejora; falla si no se puede conceder. */
    public void grant(PlayerId player, UpgradeType type) {
        if (check(player, type).isPresent()) {
            throw new IllegalStateException("Mejora no concedible: " + type);
        }
        farms.get(player).owned.add(type);
    }

    /** Publica la compra en el bus. */
    public void announce(PlayerId player, UpgradeType type) {
        bus.publish(new UpgradeBought(match, player, type));
    }

    /** Recolector: ¿ha pasado su intervalo? Marca el reloj si sí. */
    public boolean collectorDue(PlayerId player, long farmNow) {
        if (!has(player, UpgradeType.COLLECTOR)) {
            return false;
        }
        Farm farm = farms.get(player);
        // The run is due once farmNow minus the last run reaches the interval, and the clock
        // starts at 0. With an interval of 30000, a call at 20000 returns false, while one at
        // 30000 returns true and stores 30000, so the next run is due at 60000.
        if (farmNow - farm.collectorRanAtMillis
                < catalog.upgrade(UpgradeType.COLLECTOR).orElseThrow().intervalMillis()) {
            return false;
        }
        // The clock moves only on a true result, so calls that return false never push the next
        // run back.
        farm.collectorRanAtMillis = farmNow;
        return true;
    }
}
