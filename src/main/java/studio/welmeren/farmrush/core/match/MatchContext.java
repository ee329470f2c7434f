/*
 * Owns one match's lifecycle. The constructor builds every per-match subsystem, and join and a
 * lobby leave open or close each player's state in all of them. It drives the match through
 * WAITING, COUNTDOWN, STARTING, RUNNING, FINISHING, ENDING and RESETTING; each move is checked
 * against MatchStateMachine and announced on the event bus. As the ActionGate it is given to
 * several subsystems, it answers whether a player may act or set up, whether content is unlocked
 * and which event multiplier applies, all based on elapsed running time. Every guarded call must
 * come from the thread that constructed it.
 */
package studio.welmeren.farmrush.core.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.collection.MatchCollection;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.GameLogger;
import studio.welmeren.farmrush.core.common.MatchClock;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.TimeSource;
import studio.welmeren.farmrush.core.contract.MatchContracts;
import studio.welmeren.farmrush.core.economy.Ledger;
import studio.welmeren.farmrush.core.economy.MatchEconomy;
import studio.welmeren.farmrush.core.event.Timeline;
import studio.welmeren.farmrush.core.events.DomainEventBus;
import studio.welmeren.farmrush.core.inventory.MatchInventory;
import studio.welmeren.farmrush.core.market.PriceTable;
import studio.welmeren.farmrush.core.production.MatchProduction;
import studio.welmeren.farmrush.core.upgrade.MatchUpgrades;

/**
 * Raíz de una partida: máquina de estados y composición de subsistemas, todo
 * sobre el hilo dueño {@code ADR-0004}.
 */
public final class MatchContext implements MatchService, ActionGate {

    private final MatchId id;
    private final MatchRules rules;
    private final Catalog catalog;
    private final MatchClock clock;
    private final DomainEventBus bus;
    private final Ledger ledger;
    private final MatchEconomy economy;
    private final MatchInventory inventory;
    private final MatchProduction production;
    private final MatchCollection collection;
    private final MatchUpgrades upgrades;
    private final MatchContracts contracts;
    private final Timeline timeline;
    /**
     * Set by finish just before entering FINISHING; runningMillis returns it in every post-run
     * state.
     */
    private long finishedAfterMillis;
    private final PriceTable prices;
    /**
     * Insertion order is join order, and team slots, balance grants and farm setup all iterate in
     * that order.
     */
    private final Map<PlayerId, Participant> participants = new LinkedHashMap<>();
    /**
     * Filled only when the mode has teams; join, lobby leave and setMode keep it matched to
     * participants.
     */
    private final Map<PlayerId, TeamId> teams = new LinkedHashMap<>();
    private MatchMode mode = MatchMode.ONE_VS_ONE;
    /**
     * Captured in the constructor; requireOwnerThread compares each guarded call's thread with it
     * by identity.
     */
    private final Thread owner;

    private MatchState state = MatchState.WAITING;
    /**
     * Clock instant of the last transition; stays zero until the first one, because WAITING is
     * entered without a transition.
     */
    private long stateSinceMillis;
    /**
     * Null until finish builds it, so result() is empty before then.
     */
    private MatchResult result;

    /**
     * Crea una partida nueva en estado {@code WAITING}. Usa como semilla el hash
     * del identificador, así la misma partida siempre recibe los mismos eventos y
     * contratos.
     */
    public MatchContext(MatchId id, MatchRules rules, Catalog catalog, TimeSource time, GameLogger logger) {
        // The int hash is widened to a long seed that both contracts and timeline receive.
        this(id, rules, catalog, time, logger, id.hashCode());
    }

    /**
     * Crea una partida con una semilla explícita para la aleatoriedad.
     */
    public MatchContext(MatchId id, MatchRules rules, Catalog catalog, TimeSource time,
                        GameLogger logger, long seed) {
        this.id = Objects.requireNonNull(id, "id");
        this.rules = Objects.requireNonNull(rules, "rules");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        // El saldo inicial tiene que alcanzar para la apertura del catálogo.
        catalog.requireAffordableOpening(rules.startingBalance());
        this.clock = new MatchClock(Objects.requireNonNull(time, "time"));
        this.bus = new DomainEventBus(logger);
        this.ledger = new Ledger(id);
        // Subsystems come after the clock, bus and ledger because they are built from them.
        this.economy = new MatchEconomy(this, ledger, bus, clock);
        this.inventory = new MatchInventory(this);
        this.production = new MatchProduction(id, this, bus, catalog);
        this.collection = new MatchCollection(id, this, bus, catalog);
        this.upgrades = new MatchUpgrades(id, this, bus, catalog);
        this.contracts = new MatchContracts(id, bus, catalog.contracts(), seed);
        this.timeline = new Timeline(catalog, seed);
        // The method reference is read lazily, so prices follow match running time and are
        // evaluated at zero before RUNNING.
        this.prices = new PriceTable(catalog, timeline, this::runningMillis);
        // Whichever thread constructs the match becomes its owner for every guarded call
        // afterwards.
        this.owner = Thread.currentThread();
    }

    public MatchId id() {
        return id;
    }

    public MatchRules rules() {
        return rules;
    }

    public Catalog catalog() {
        return catalog;
    }

    public MatchClock clock() {
        return clock;
    }

    public DomainEventBus events() {
        return bus;
    }

    public Ledger ledger() {
        return ledger;
    }

    public MatchEconomy economy() {
        return economy;
    }

    public MatchInventory inventory() {
        return inventory;
    }

    public MatchProduction production() {
        return production;
    }

    public MatchCollection collection() {
        return collection;
    }

    public MatchUpgrades upgrades() {
        return upgrades;
    }

    public MatchContracts contracts() {
        return contracts;
    }

    public Timeline timeline() {
        return timeline;
    }

    /** Tiempo de juego transcurrido: corre en {@code RUNNING}, queda fijo al terminar y es cero antes. */
    public long runningMillis() {
        return switch (state) {
            // Example: entering RUNNING at clock 5000 and reading at 65000 gives 60000.
            case RUNNING -> millisInState();
            // Congelado en el valor que tenía al terminar la partida.
            case FINISHING, ENDING, RESETTING -> finishedAfterMillis;
            // WAITING, COUNTDOWN and STARTING all report zero, so timed unlocks and events only
            // start counting from RUNNING.
            default -> 0L;
        };
    }

    /** El desbloqueo sigue el tiempo de la partida, no el del servidor. */
    @Override
    public boolean unlocked(String reference) {
        // Before RUNNING this asks the timeline at time zero.
        return timeline.unlocked(reference, runningMillis());
    }

    /** Los eventos solo rigen mientras la partida está en curso; fuera de ella el multiplicador es neutro. */
    @Override
    public int multiplierBasisPoints(ModifierTarget target, String key) {
        // 10000 basis points is a factor of one in the same scale PriceTable divides by.
        return state == MatchState.RUNNING
                ? timeline.eventBasisPoints(target, key, runningMillis())
                : NEUTRAL;
    }

    public PriceTable prices() {
        return prices;
    }

    /** Resultado final, cuando la partida llegó a {@code FINISHING}. */
    public Optional<MatchResult> result() {
        return Optional.ofNullable(result);
    }

    @Override
    public MatchState state() {
        return state;
    }

    /** Instante del reloj en que se entró al estado actual. */
    public long stateSinceMillis() {
        return stateSinceMillis;
    }

    /** Milisegundos transcurridos en el estado actual. */
    public long millisInState() {
        // In WAITING before any transition, stateSinceMillis is still zero, so this equals the raw
        // clock reading.
        return clock.nowMillis() - stateSinceMillis;
    }

    public Optional<Participant> participant(PlayerId player) {
        return Optional.ofNullable(participants.get(player));
    }

    /** Modalidad elegida. Empieza en 1v1 y solo cambia antes de empezar. */
    public MatchMode mode() {
        return mode;
    }

    /**
     * Cambia la modalidad. Solo se permite antes de empezar; los equipos se
     * vuelven a repartir por orden de llegada.
     */
    public void setMode(MatchMode newMode) {
        requireOwnerThread();
        Objects.requireNonNull(newMode, "newMode");
        if (state != MatchState.WAITING && state != MatchState.COUNTDOWN) {
            throw new IllegalStateException("El modo solo se cambia antes de empezar");
        }
        this.mode = newMode;
        // Renumbers teams from join order; a switch to a teamless mode just clears the map.
        reassignTeams();
    }

    /** Equipo del jugador, o vacío si la modalidad es suelta o el jugador no está. */
    public Optional<TeamId> teamOf(PlayerId player) {
        return mode.hasTeams() ? Optional.ofNullable(teams.get(player)) : Optional.empty();
    }

    /** Reparte los equipos por orden de llegada. */
    private void reassignTeams() {
        teams.clear();
        if (!mode.hasTeams()) {
            return;
        }
        int slot = 0;
        for (PlayerId player : participants.keySet()) {
            // TeamId.forSlot receives the zero-based join index, so four players get slots 0 to 3.
            teams.put(player, TeamId.forSlot(slot++));
        }
    }

    public Collection<Participant> participants() {
        return Collections.unmodifiableCollection(participants.values());
    }

    /** Qué no puede hacer este jugador ahora mismo, o vacío si puede. */
    @Override
    public Optional<FailureReason> checkPlayerAction(PlayerId player) {
        requireOwnerThread();
        Participant participant = participants.get(player);
        if (participant == null) {
            return Optional.of(FailureReason.NOT_IN_MATCH);
        }
        // Además de estar en curso la partida, el participante tiene que estar activo.
        if (state == MatchState.RUNNING && participant.status() == ParticipantStatus.ACTIVE) {
            return Optional.empty();
        }
        // A participant that is not ACTIVE, or any state other than RUNNING, yields INVALID_STATE.
        return Optional.of(FailureReason.INVALID_STATE);
    }

    /** Si el jugador puede montar su granja ahora: solo durante {@code STARTING}. */
    @Override
    public Optional<FailureReason> checkSetup(PlayerId player) {
        requireOwnerThread();
        if (!participants.containsKey(player)) {
            return Optional.of(FailureReason.NOT_IN_MATCH);
        }
        // Aquí no se mira el estado del participante.
        return state == MatchState.STARTING ? Optional.empty()
                : Optional.of(FailureReason.INVALID_STATE);
    }

    /**
     * Une a un jugador. Una sala llena se informa como {@code LIMIT_REACHED}.
     */
    @Override
    public ActionResult<Void> join(PlayerId player) {
        requireOwnerThread();
        Objects.requireNonNull(player, "player");
        // Checks run in this order, so a repeat join into a full room reports already_joined
        // rather than match_full.
        if (state != MatchState.WAITING && state != MatchState.COUNTDOWN) {
            return ActionResult.failure(FailureReason.INVALID_STATE);
        }
        if (participants.containsKey(player)) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "already_joined");
        }
        if (participants.size() >= rules.maxPlayers()) {
            return ActionResult.failure(FailureReason.LIMIT_REACHED, "match_full");
        }
        participants.put(player, new Participant(player, clock));
        if (mode.hasTeams()) {
            // size minus one is the newcomer's zero-based join index, the same slot reassignTeams
            // would give.
            teams.put(player, TeamId.forSlot(participants.size() - 1));
        }
        // Each subsystem opens the player's state here, and a lobby leave closes the same set, so
        // a new subsystem needs both calls.
        economy.open(player);
        inventory.open(player, rules.carriedCapacity(), rules.storageCapacity());
        production.open(player);
        collection.open(player);
        upgrades.open(player);
        contracts.open(player);
        bus.publish(new MatchEvents.ParticipantJoined(id, player));
        return ActionResult.success(null);
    }

    /** Un jugador se va: según el estado de la partida queda suspendido, abandona o sale del lobby. */
    @Override
    public ActionResult<Void> leave(PlayerId player, LeaveCause cause) {
        requireOwnerThread();
        Objects.requireNonNull(cause, "cause");
        Participant participant = participants.get(player);
        if (participant == null) {
            return ActionResult.failure(FailureReason.NOT_IN_MATCH);
        }
        switch (state) {
            // Once the match is underway the participant stays in the map, so rejoin, expiry and
            // finish can still find it; only its status changes.
            case RUNNING, STARTING -> {
                if (cause == LeaveCause.DISCONNECT) {
                    // Events are published only when suspend or forfeit report a change.
                    if (participant.suspend()) {
                        bus.publish(new MatchEvents.ParticipantSuspended(id, player, clock.nowMillis()));
                    }
                } else if (participant.forfeit()) {
                    bus.publish(new MatchEvents.ParticipantForfeited(id, player, "abandono"));
                }
            }
            case WAITING, COUNTDOWN -> {
                // Removal happens before reassignTeams so the rest are renumbered: if the second
                // of three leaves, the third moves to slot 1.
                participants.remove(player);
                reassignTeams();
                economy.close(player);
                inventory.close(player);
                production.close(player);
                collection.close(player);
                upgrades.close(player);
                contracts.close(player);
                bus.publish(new MatchEvents.ParticipantLeft(id, player));
                // Quórum roto durante el conteo: se vuelve a esperar.
                if (state == MatchState.COUNTDOWN && participants.size() < rules.minPlayers()) {
                    transition(MatchState.WAITING);
                }
            }
            // FINISHING, ENDING and RESETTING fall through here, and the call still reports
            // success.
            default -> {
                // durante el cierre ya no hay nada que abandonar
            }
        }
        return ActionResult.success(null);
    }

    /** Reanuda a un jugador suspendido, si todavía está dentro de la ventana de reconexión. */
    @Override
    public ActionResult<Void> rejoin(PlayerId player) {
        requireOwnerThread();
        Participant participant = participants.get(player);
        if (participant == null) {
            return ActionResult.failure(FailureReason.NOT_IN_MATCH);
        }
        // Rejoin needs both a SUSPENDED participant and a STARTING or RUNNING match.
        if (participant.status() != ParticipantStatus.SUSPENDED
                || (state != MatchState.STARTING && state != MatchState.RUNNING)) {
            return ActionResult.failure(FailureReason.INVALID_STATE);
        }
        // Fuera de la ventana de reconexión ya no se puede volver.
        if (clock.nowMillis() - participant.suspendedAtMillis() > rules.reconnectWindowMillis()) {
            return ActionResult.failure(FailureReason.INVALID_STATE, "reconnect_window_expired");
        }
        participant.resume();
        bus.publish(new MatchEvents.ParticipantResumed(id, player, clock.nowMillis()));
        return ActionResult.success(null);
    }

    /** Da por abandonados a los suspendidos que agotaron su ventana de reconexión. */
    @Override
    public List<PlayerId> expireSuspensions() {
        requireOwnerThread();
        List<PlayerId> expired = new ArrayList<>();
        // Outside STARTING and RUNNING the returned list is always empty.
        if (state != MatchState.STARTING && state != MatchState.RUNNING) {
            return expired;
        }
        long now = clock.nowMillis();
        for (Participant participant : List.copyOf(participants.values())) {
            // Uses the same strict comparison as rejoin, so both agree on the exact boundary
            // instant.
            if (participant.status() == ParticipantStatus.SUSPENDED
                    && now - participant.suspendedAtMillis() > rules.reconnectWindowMillis()) {
                forfeit(participant, "ventana de reconexión vencida");
                // The player is listed whenever its status was SUSPENDED, whether or not forfeit
                // reported a change.
                expired.add(participant.id());
            }
        }
        return expired;
    }

    private void forfeit(Participant participant, String reason) {
        if (participant.forfeit()) {
            bus.publish(new MatchEvents.ParticipantForfeited(id, participant.id(), reason));
        }
    }

    /** {@code WAITING → COUNTDOWN}: exige el quórum mínimo. */
    @Override
    public ActionResult<Void> startCountdown() {
        requireOwnerThread();
        // The quorum is checked only from WAITING; from any other state, the transition table
        // alone decides.
        if (state == MatchState.WAITING && participants.size() < rules.minPlayers()) {
            return ActionResult.failure(FailureReason.INVALID_STATE, "not_enough_players");
        }
        return transitionIfAllowed(MatchState.COUNTDOWN);
    }

    /** Cancela el conteo y vuelve al lobby. */
    @Override
    public ActionResult<Void> cancelCountdown() {
        requireOwnerThread();
        // Only COUNTDOWN may go back to WAITING here; any other state is refused without
        // consulting the table.
        return state == MatchState.COUNTDOWN
                ? transitionIfAllowed(MatchState.WAITING)
                : ActionResult.failure(FailureReason.INVALID_STATE);
    }

    /** {@code COUNTDOWN → STARTING}: acredita el saldo inicial y prepara la granja de cada participante. */
    @Override
    public ActionResult<Void> prepare() {
        requireOwnerThread();
        if (state != MatchState.COUNTDOWN) {
            return ActionResult.failure(FailureReason.INVALID_STATE);
        }
        // Quorum is checked again because players may have left during the countdown.
        if (participants.size() < rules.minPlayers()) {
            return ActionResult.failure(FailureReason.INVALID_STATE, "not_enough_players");
        }
        // The move to STARTING happens before balances and farms are set up, so a failure below
        // throws with the match already in STARTING.
        transition(MatchState.STARTING);
        // El saldo inicial sale de las reglas de la partida.
        if (!rules.startingBalance().isZero()) {
            for (PlayerId player : participants.keySet()) {
                ActionResult<?> granted = economy.grantStartingBalance(player, rules.startingBalance());
                if (!granted.isSuccess()) {
                    throw new IllegalStateException("No se pudo crear el saldo inicial de "
                            + player + ": " + granted);
                }
            }
        }
        // Cada granja se prepara con el reloj de granja de su participante.
        for (Participant participant : participants.values()) {
            // Each farm's start time comes from that participant's FarmClock, not from the match
            // clock.
            ActionResult<Void> farm = production.setUp(participant.id(), participant.farmClock().nowMillis());
            if (!farm.isSuccess()) {
                throw new IllegalStateException(
                        "No se pudo preparar la granja de " + participant.id() + ": " + farm);
            }
        }
        return ActionResult.success(null);
    }

    /** {@code STARTING → RUNNING}. */
    @Override
    public ActionResult<Void> start() {
        requireOwnerThread();
        return state == MatchState.STARTING
                ? transitionIfAllowed(MatchState.RUNNING)
                : ActionResult.failure(FailureReason.INVALID_STATE);
    }

    /**
     * Termina la partida: fija el tiempo jugado, da por abandonados a los
     * suspendidos y arma el resultado. Si ya había terminado, no hace nada.
     */
    @Override
    public ActionResult<Void> finish(FinishCause cause) {
        requireOwnerThread();
        Objects.requireNonNull(cause, "cause");
        // A repeat finish after the run reports success without rebuilding the result or replacing
        // the first cause.
        if (state == MatchState.FINISHING || state == MatchState.ENDING || state == MatchState.RESETTING) {
            return ActionResult.success(null);
        }
        // Finishing from the lobby, the countdown or STARTING is refused.
        if (state != MatchState.RUNNING) {
            return ActionResult.failure(FailureReason.INVALID_STATE);
        }
        // Se fija antes del cambio de estado para que `runningMillis` devuelva el
        // valor final durante `FINISHING`.
        finishedAfterMillis = millisInState();
        transition(MatchState.FINISHING);
        // Quien seguía desconectado al terminar queda como abandono.
        for (Participant participant : participants.values()) {
            if (participant.status() == ParticipantStatus.SUSPENDED) {
                forfeit(participant, "desconectado al terminar la partida");
            }
        }
        // Built once, with runningMillis already frozen and the state already FINISHING.
        result = new MatchResult(id, cause, Scoring.rank(this));
        return ActionResult.success(null);
    }

    /** {@code FINISHING → ENDING}. */
    @Override
    public ActionResult<Void> end() {
        requireOwnerThread();
        return state == MatchState.FINISHING
                ? transitionIfAllowed(MatchState.ENDING)
                : ActionResult.failure(FailureReason.INVALID_STATE);
    }

    /** {@code ENDING → RESETTING}. */
    @Override
    public ActionResult<Void> reset() {
        requireOwnerThread();
        return state == MatchState.ENDING
                ? transitionIfAllowed(MatchState.RESETTING)
                : ActionResult.failure(FailureReason.INVALID_STATE);
    }

    private ActionResult<Void> transitionIfAllowed(MatchState to) {
        // Unlike transition, a forbidden move here returns a failure instead of throwing.
        if (!MatchStateMachine.isAllowed(state, to)) {
            return ActionResult.failure(FailureReason.INVALID_STATE);
        }
        transition(to);
        return ActionResult.success(null);
    }

    private void transition(MatchState to) {
        MatchState from = state;
        if (!MatchStateMachine.isAllowed(from, to)) {
            throw new IllegalStateException("Transición no permitida: " + from + " → " + to); // bug de programación
        }
        // State and timestamp change before publishing, so listeners reacting to the event see the
        // new state and a fresh millisInState.
        state = to;
        stateSinceMillis = clock.nowMillis();
        bus.publish(new MatchEvents.MatchStateChanged(id, from, to, clock.nowMillis()));
    }

    private void requireOwnerThread() {
        // Compares thread identity, so a different thread is rejected even if it has the same
        // name.
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("El estado de la partida solo puede modificarse desde el hilo "
                    + owner.getName() + " (ADR-0004); llamada desde " + Thread.currentThread().getName());
        }
    }
}
