/*
 * Keeps each open player's fixed list of personal slots plus one shared global slot, fills them
 * from templates picked with a seeded Random, and empties them on expiry or delivery. Callers
 * drive time: advancePersonal and advanceGlobal first expire what is due, then offer into empty
 * slots whose wait has passed, while deliverable and complete handle a delivery. Every close
 * records a reason in closed, so whyNot can explain a stale id after its Contract is gone. Ids
 * come from one counter shared by all slots, so they are unique within this object.
 */
package studio.welmeren.farmrush.core.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

import studio.welmeren.farmrush.core.catalog.ContractDef;
import studio.welmeren.farmrush.core.catalog.ContractRules;
import studio.welmeren.farmrush.core.common.ContractId;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.events.DomainEventBus;

/**
 * Ciclo de vida de los contratos de una partida.
 *
 * <p>Dos clases de ranuras conviven aquí:
 * <ul>
 *   <li><b>Personales</b>: {@code rules.personalSlots()} ranuras por jugador,
 *       cada una con su temporizador independiente. Consumir un contrato
 *       arranca el conteo de ESA ranura; las demás siguen su curso.
 *   <li><b>Global</b>: una sola ranura, compartida.
 * </ul>
 *
 * <p>Los personales corren con el reloj del jugador; el global corre con el
 * reloj de la partida.
 *
 * <p>Cada contrato cerrado recuerda por qué cerró, y {@link #whyNot} responde
 * sin guardar los objetos muertos.
 */
public final class MatchContracts {

    private final MatchId match;
    private final DomainEventBus bus;
    private final ContractRules rules;
    private final Random random;

    private static final class Slot {
        /**
         * Null while the slot is empty; set only by offer and cleared only by free.
         */
        Contract contract;
        /** Instante en que la ranura quedó libre, en el reloj correspondiente. */
        long freeSinceMillis;

        /** Falso hasta la primera liberación: una ranura sin uso oferta sin esperar. */
        boolean used;
    }

    /**
     * Each list has rules.personalSlots() entries created at open and never resized afterwards.
     */
    private final Map<PlayerId, List<Slot>> personal = new LinkedHashMap<>();
    private final Slot global = new Slot();

    /** Contrato cerrado por id → por qué cerró (para el mensaje de falla). */
    private final Map<ContractId, FailureReason> closed = new HashMap<>();

    /** Entregas exitosas por jugador. */
    private final Map<PlayerId, Integer> completed = new HashMap<>();

    /**
     * One counter serves personal and global contracts and starts at 1; each successful offer
     * takes the next value, so ids are never reused here.
     */
    private long nextId = 1;

    public MatchContracts(MatchId match, DomainEventBus bus, ContractRules rules, long seed) {
        this.match = Objects.requireNonNull(match, "match");
        this.bus = Objects.requireNonNull(bus, "bus");
        this.rules = Objects.requireNonNull(rules, "rules");
        // offer is the only consumer of random, so the same seed and the same call sequence
        // reproduce the same template picks.
        this.random = new Random(seed);
    }

    public void open(PlayerId player) {
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < rules.personalSlots(); i++) {
            slots.add(new Slot());
        }
        // putIfAbsent keeps the existing slots and their contracts if open is repeated for a
        // player, and the new list is discarded.
        personal.putIfAbsent(player, slots);
    }

    public void close(PlayerId player) {
        // Drops the slots without publishing expiry events or recording reasons, so their live ids
        // later resolve to UNKNOWN_TARGET in whyNot.
        personal.remove(player);
    }

    /**
     * Builds a new list of occupied slots only, in slot order; an unknown player yields an empty
     * list.
     */
    public List<Contract> personalFor(PlayerId player) {
        return personal.getOrDefault(player, List.of()).stream()
                .map(slot -> slot.contract)
                .filter(Objects::nonNull)
                .toList();
    }

    public Optional<Contract> global() {
        return Optional.ofNullable(global.contract);
    }

    public int completedBy(PlayerId player) {
        return completed.getOrDefault(player, 0);
    }

    /**
     * ¿Puede este jugador entregar ESE contrato ahora?
     *
     * <p>Además de localizarlo, rechaza los que ya vencieron aunque el
     * temporizador no haya corrido.
     */
    public Optional<Contract> deliverable(PlayerId player, ContractId id, long farmNow, long runningMillis) {
        // The global contract is tested on the match clock with no owner check, so any player may
        // deliver it. An expired one yields empty even before advance frees its slot; with
        // expiresAt 5000 and runningMillis 5000 the strict test gives empty.
        if (global.contract != null && global.contract.id().equals(id)) {
            return Optional.of(global.contract).filter(c -> runningMillis < c.expiresAtMillis());
        }
        // Only the caller's own slots are searched on the farm clock, so another player's contract
        // id also yields empty.
        return personalFor(player).stream()
                .filter(c -> c.id().equals(id) && farmNow < c.expiresAtMillis())
                .findFirst();
    }

    /**
     * Motivo cuando el contrato ya no es entregable: por qué cerró, si venció,
     * o {@code NOT_OWNER} si existe pero es de otro jugador.
     */
    public FailureReason whyNot(PlayerId player, ContractId id) {
        // A recorded reason wins, so a delivered id reports CONTRACT_ALREADY_CLAIMED and an
        // expired one CONTRACT_EXPIRED even after the slot was refilled.
        FailureReason known = closed.get(id);
        if (known != null) {
            return known;
        }
        // Reached for an id still sitting in the global slot or the caller's slots; after a failed
        // deliverable this means the deadline passed but advance has not yet expired it.
        if ((global.contract != null && global.contract.id().equals(id))
                || personalFor(player).stream().anyMatch(c -> c.id().equals(id))) {
            return FailureReason.CONTRACT_EXPIRED;
        }
        // Scans every open player's slots: a hit means the contract is live but belongs to someone
        // else, and a miss means the id was never issued or its owner's slots were closed.
        boolean exists = personal.keySet().stream()
                .anyMatch(owner -> personalFor(owner).stream().anyMatch(c -> c.id().equals(id)));
        return exists ? FailureReason.NOT_OWNER : FailureReason.UNKNOWN_TARGET;
    }

    /** Cierra un contrato entregado y libera su ranura. */
    public void complete(PlayerId player, Contract contract, long nowMillis) {
        // The slot is found by reference identity, so a Contract whose slot has been freed or
        // refilled throws instead of closing the wrong slot.
        Slot slot = slotOf(contract).orElseThrow(() -> new IllegalStateException("Contrato ya cerrado: " + contract));
        // The refresh wait starts from nowMillis, so it must be the contract's own clock: player
        // time for personal contracts, match time for global.
        free(slot, nowMillis);
        closed.put(contract.id(), FailureReason.CONTRACT_ALREADY_CLAIMED);
        // Counts deliveries per player, global contracts included.
        completed.merge(player, 1, Integer::sum);
        bus.publish(new ContractEvents.ContractCompleted(match, contract, player));
    }

    /**
     * Avanza las ranuras personales de un jugador a su tiempo actual:
     * vence lo caducado y oferta donde toca.
     */
    public void advancePersonal(PlayerId player, long farmNow, Predicate<ProductKey> available) {
        // A player who was never opened or was closed has no slots, making this a no-op.
        List<Slot> slots = personal.getOrDefault(player, List.of());
        for (Slot slot : slots) {
            // Expiring first frees a timed-out slot in this call, but since free sets
            // freeSinceMillis to farmNow, it only refills here if the refresh interval is zero or
            // less.
            expire(slot, farmNow);
            if (slot.contract != null) {
                continue;
            }
            // A never-used slot fills at once; otherwise it waits personalRefreshMillis from its
            // freeing. Example: freed at 10000 with a refresh of 30000, it refills at farmNow
            // 40000 or later.
            if (!slot.used || farmNow - slot.freeSinceMillis >= rules.personalRefreshMillis()) {
                // No repetir plantilla entre las ranuras del jugador.
                List<String> taken = personalFor(player).stream()
                        .map(c -> c.def().key())
                        .toList();
                // taken is recomputed for each slot, so a template just offered to an earlier slot
                // is excluded from later ones. If no template passes both filters the slot stays
                // empty and is retried on the next call.
                offer(
                        slot, Optional.of(player), rules.personal(), farmNow,
                        def -> available.test(def.product()) && !taken.contains(def.key()));
            }
        }
    }

    /**
     * Avanza la ranura global. {@code runningMillis} corre con el reloj
     * de la partida.
     */
    public void advanceGlobal(long runningMillis, Predicate<ProductKey> available) {
        expire(global, runningMillis);

        // Before the first offer the global slot opens at globalFirstMillis; afterwards it waits
        // globalIntervalMillis from the freeing time. Example: freed at 60000 with an interval of
        // 45000 gives nextAt 105000.
        long nextAt = global.used ? global.freeSinceMillis + rules.globalIntervalMillis() : rules.globalFirstMillis();
        if (global.contract == null && runningMillis >= nextAt) {
            offer(global, Optional.empty(), rules.global(), runningMillis, def -> available.test(def.product()));
        }
    }

    private void offer(
            Slot slot,
            Optional<PlayerId> owner,
            List<ContractDef> templates,
            long now,
            Predicate<ContractDef> allowed) {
        // Filtering before the pick gives each allowed template an equal chance; an empty result
        // consumes neither a random value nor an id.
        List<ContractDef> options = templates.stream().filter(allowed).toList();
        if (options.isEmpty()) {
            return;
        }
        ContractDef def = options.get(random.nextInt(options.size()));
        // The deadline uses the same clock as now, which is why deliverable must compare it
        // against that same clock.
        slot.contract = new Contract(new ContractId(nextId++), owner, def, now + def.durationMillis());
        bus.publish(new ContractEvents.ContractOffered(match, slot.contract));
    }

    private void expire(Slot slot, long now) {
        Contract contract = slot.contract;
        // A contract expires at its deadline itself: with expiresAt 5000 it is freed when now is
        // 5000.
        if (contract == null || now < contract.expiresAtMillis()) {
            return;
        }
        free(slot, now);
        closed.put(contract.id(), FailureReason.CONTRACT_EXPIRED);
        bus.publish(new ContractEvents.ContractExpired(match, contract));
    }

    private static void free(Slot slot, long now) {
        slot.contract = null;
        // Once used is set, later offers wait the refresh or interval instead of filling
        // immediately.
        slot.used = true;
        slot.freeSinceMillis = now;
    }

    private Optional<Slot> slotOf(Contract contract) {
        // Identity comparison, so a structurally equal but distinct Contract record matches no
        // slot.
        if (global.contract == contract) {
            return Optional.of(global);
        }
        // Personal contracts are searched only in their owner's slots, so a closed owner yields
        // empty.
        return contract.owner()
                .map(personal::get)
                .flatMap(slots -> slots.stream()
                        .filter(slot -> slot.contract == contract)
                        .findFirst());
    }
}
