/*
 * Runs once per tick, and only while the match is RUNNING. It first publishes stage, price-cycle
 * and game-event changes against the match clock. It then advances each ACTIVE participant's farm
 * and personal contracts on that participant's own farm clock, and finally advances global
 * contracts on the match clock. Per-player work expires ground items, runs the collector, gives a
 * stuck player an emergency ration and places new production on the ground. The three tracking
 * fields remember what was last published, so each change is announced once.
 */
package studio.welmeren.farmrush.core.system;

import java.util.List;
import java.util.Objects;

import studio.welmeren.farmrush.core.catalog.FeederDef;
import studio.welmeren.farmrush.core.catalog.StageDef;
import studio.welmeren.farmrush.core.collection.Collectible;
import studio.welmeren.farmrush.core.collection.CollectionEvents;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.event.GameEvents;
import studio.welmeren.farmrush.core.event.Timeline;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.core.match.Participant;
import studio.welmeren.farmrush.core.match.ParticipantStatus;
import studio.welmeren.farmrush.core.production.Produced;

/**
 * Avanza la granja de cada participante activo con su propio reloj y anuncia
 * fases, revisiones de precios y eventos de la partida.
 */
public final class FarmSystem {

    private final MatchContext match;
    /**
     * The event last reported as started, or null. It is compared with the current event to decide
     * which end and start notices to publish.
     */
    private Timeline.ActiveEvent announced;
    /**
     * How many entries of the reached-stage list have already been handled; only entries past this
     * index are published.
     */
    private int stagesAnnounced;
    /**
     * Starts at 0, so cycle 0 never produces a price-change notice.
     */
    private long cycleAnnounced;

    public FarmSystem(MatchContext match) {
        this.match = Objects.requireNonNull(match, "match");
    }

    public void tick() {
        if (match.state() != MatchState.RUNNING) {
            return;
        }
        announceChanges();

        // Participants that are not ACTIVE are skipped entirely: their farm, ground items and
        // personal contracts do not advance this tick.
        for (Participant participant : match.participants()) {
            if (participant.status() != ParticipantStatus.ACTIVE) {
                continue;
            }
            advance(participant.id(), participant.farmClock().nowMillis());
            // Los pedidos personales avanzan con el reloj de la granja del participante.
            match.contracts().advancePersonal(participant.id(),
                    participant.farmClock().nowMillis(), this::obtainable);
        }
        // Los globales avanzan con el reloj de competición, no con uno de una persona.
        match.contracts().advanceGlobal(match.runningMillis(), this::obtainable);
    }

    /** ¿Se puede comprar, producir o entregar este producto en este momento? */
    private boolean obtainable(ProductKey product) {
        // Availability is always judged on match time, even when personal contracts that run on a
        // farm clock call this.
        return match.timeline().obtainable(product, match.runningMillis());
    }

    private void advance(PlayerId player, long farmNow) {
        // Expiry runs first, so expired items are gone before the collector and the free-space
        // count below see them.
        match.collection().expire(player, farmNow);

        // El recolector vuelca el suelo al almacén cuando le toca.
        if (match.upgrades().collectorDue(player, farmNow)) {
            collectToStorage(player);
        }

        // Checked after the collector and before production, so a ration granted here is already
        // in place when production advances below.
        if (isStuck(player)) {
            match.production().grantEmergencyRation(player, farmNow);
        }

        // Production is capped by the ground's free count. That cap is why a failed spawn is
        // treated as an internal error rather than a normal outcome.
        for (Produced out : match.production().advance(player, farmNow, match.collection().free(player))) {
            if (!match.collection().spawn(player, out.source(), out.product(), farmNow).isSuccess()) {
                // La producción se limita con el hueco libre del suelo: si no cabe, es un fallo.
                throw new IllegalStateException("La producción superó el hueco del suelo de " + player);
            }
        }
    }

    private void announceChanges() {
        long now = match.runningMillis();

        List<StageDef> reached = match.timeline().reached(now);
        // Math.min guards against a shorter list. For example, with 3 already handled and only 2
        // reached, the sublist is empty instead of throwing.
        for (StageDef stage : reached.subList(Math.min(stagesAnnounced, reached.size()), reached.size())) {
            if (stage.atMillis() > 0) {
                // Las fases del instante 0 no se anuncian.
                match.events().publish(new GameEvents.StageReached(match.id(), stage));
            }
        }
        // Set to the full size, including skipped instant-0 stages, so they are never revisited.
        stagesAnnounced = reached.size();

        long cycle = match.timeline().cycleAt(now);
        // Example: when the cycle moves from 2 to 3, 3 is recorded and, if prices can vary,
        // PricesChanged is published with 3.
        if (cycle != cycleAnnounced) {
            cycleAnnounced = cycle;
            // Con oscilación plana el precio es fijo: no hay revisión que anunciar.
            if (match.catalog().dynamics().minPercent() != match.catalog().dynamics().maxPercent()) {
                match.events().publish(new GameEvents.PricesChanged(match.id(), cycle));
            }
        }

        Timeline.ActiveEvent current = match.timeline().eventAt(now).orElse(null);
        // Objects.equals covers null on either side. When one event directly replaces another, the
        // old one's end is published before the new one's start.
        if (!Objects.equals(current, announced)) {
            if (announced != null) {
                match.events().publish(new GameEvents.GameEventEnded(match.id(), announced.def()));
            }
            announced = current;
            if (current != null) {
                match.events().publish(
                        new GameEvents.GameEventStarted(match.id(), current.def(), current.endsAtMillis()));
            }
        }
    }

    /** Vuelca el suelo al almacén de uno en uno mientras quede hueco. */
    private void collectToStorage(PlayerId player) {
        GoodsContainer storage = match.inventory().container(player, ContainerKind.STORAGE);
        // Iterates over a copy because claim can change the visible list during the loop.
        for (Collectible item : List.copyOf(match.collection().visibleFor(player))) {
            // Stops quietly when storage is full; the remaining items stay on the ground.
            if (storage.free() < 1) {
                return;
            }
            if (match.collection().claim(player, item.id()).isSuccess()
                    && match.inventory().store(
                    player, ContainerKind.STORAGE, item.product(), 1).isSuccess()) {
                match.events().publish(new CollectionEvents.CollectibleStored(match.id(), item));
                continue;
            }
            // El limite del almacen ya se miro arriba: llegar aqui es fallo real.
            throw new IllegalStateException("El recolector no pudo guardar " + item);
        }
    }

    /**
     * El jugador no puede avanzar: sin alimento en el comedero, sin dinero para
     * comprarlo, sin mercancía y sin máquinas con trabajo pendiente.
     */
    private boolean isStuck(PlayerId player) {
        FeederDef feeder = match.catalog().feeder();
        // orElseThrow means a processed participant without a feeder makes the tick fail with
        // NoSuchElementException.
        return match.production().feeder(player).orElseThrow().units() == 0
                && !match.economy().balanceOf(player).isAtLeast(feeder.unitPrice())
                && match.inventory().container(player, ContainerKind.CARRIED).used() == 0
                && match.inventory().container(player, ContainerKind.STORAGE).used() == 0
                && match.collection().count(player) == 0
                && match.production().machines(player).stream()
                .allMatch(m -> m.output() == 0 && m.input() < m.def().inputAmount());
    }
}
