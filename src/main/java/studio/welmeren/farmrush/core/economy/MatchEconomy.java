/*
 * Holds one wallet per open player and routes every balance change through apply, which validates,
 * computes the new balance, appends a ledger row, updates the wallet and publishes
 * TransactionRecorded, in that order. Public entry points first consult the ActionGate: setup
 * checks for the starting balance, player-action checks for charge and pay. Failures come back as
 * ActionResult values, while null amounts or reasons and closing a funded wallet throw. The Ledger
 * is injected, so its rows remain after a wallet is closed.
 */
package studio.welmeren.farmrush.core.economy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.MatchClock;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.events.DomainEventBus;

/**
 * Servicio de Economía de una partida: monederos, montos y rastro auditable.
 *
 * <p>Aplica la compuerta de acciones y rechaza el saldo insuficiente; cada
 * movimiento queda en el ledger y se publica como evento.
 */
public final class MatchEconomy implements EconomyService {

    private final ActionGate gate;
    private final Ledger ledger;
    private final DomainEventBus bus;
    private final MatchClock clock;

    private final Map<PlayerId, Wallet> wallets = new HashMap<>();

    public MatchEconomy(ActionGate gate, Ledger ledger, DomainEventBus bus, MatchClock clock) {
        this.gate = Objects.requireNonNull(gate, "gate");
        this.ledger = Objects.requireNonNull(ledger, "ledger");
        this.bus = Objects.requireNonNull(bus, "bus");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public void open(PlayerId player) {
        // putIfAbsent keeps an existing wallet and its balance if open is repeated.
        wallets.putIfAbsent(player, new Wallet(player));
    }

    /** El saldo debe haber quedado en cero antes de cerrar el monedero. */
    public void close(PlayerId player) {
        Wallet wallet = wallets.get(player);
        // An unknown player passes silently; a non-zero balance throws and leaves the wallet in
        // place.
        if (wallet != null && !wallet.balance().isZero()) {
            throw new IllegalStateException("No se puede cerrar un monedero con saldo");
        }
        wallets.remove(player);
    }

    /** Saldo inicial: una vez por jugador, como cualquier crédito. */
    public ActionResult<Transaction> grantStartingBalance(PlayerId player, Coins amount) {
        Optional<FailureReason> blocked = gate.checkSetup(player);
        if (blocked.isPresent()) {
            return ActionResult.failure(blocked.get());
        }
        // The once-only rule is checked by scanning this player's ledger rows; because those rows
        // survive close, reopening the same player does not allow a second grant.
        if (ledger.of(player).stream()
                .anyMatch(tx -> tx.type() == TransactionType.STARTING_BALANCE)) {
            return ActionResult.failure(FailureReason.INVALID_STATE, "starting_balance_already_granted");
        }
        return apply(player, amount, /* credit */ true, TransactionType.STARTING_BALANCE, "saldo inicial");
    }

    @Override
    public Coins balanceOf(PlayerId player) {
        Wallet wallet = wallets.get(player);
        // A missing wallet reads as zero, so a closed wallet and an empty one look the same here.
        return wallet == null ? Coins.ZERO : wallet.balance();
    }

    @Override
    public ActionResult<Transaction> charge(PlayerId player, Coins amount, TransactionType type, String reason) {
        // Direction is checked before the gate, so a credit-only type fails with INVALID_ARGUMENT
        // even when the action would also be blocked.
        if (!type.allowsDebit()) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "transaction_type_not_debit");
        }
        return playerOperation(player, amount, /* credit */ false, type, reason);
    }

    @Override
    public ActionResult<Transaction> pay(PlayerId player, Coins amount, TransactionType type, String reason) {
        // STARTING_BALANCE is refused here, so it can only arrive through grantStartingBalance and
        // its once-only check.
        if (!type.allowsCredit() || type == TransactionType.STARTING_BALANCE) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "transaction_type_not_credit");
        }
        return playerOperation(player, amount, /* credit */ true, type, reason);
    }

    @Override
    public List<Transaction> ledger(PlayerId player) {
        return ledger.of(player);
    }

    private ActionResult<Transaction> playerOperation(
            PlayerId player, Coins amount, boolean credit, TransactionType type, String reason) {
        Optional<FailureReason> blocked = gate.checkPlayerAction(player);
        if (blocked.isPresent()) {
            return ActionResult.failure(blocked.get());
        }
        return apply(player, amount, credit, type, reason);
    }

    private ActionResult<Transaction> apply(
            PlayerId player, Coins amount, boolean credit, TransactionType type, String reason) {
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(reason, "reason");

        // Checks run in order zero amount, missing wallet, then overflow or funds, so a zero
        // amount for an unknown player reports INVALID_ARGUMENT rather than NOT_IN_MATCH.
        if (amount.isZero()) {
            return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "amount_must_be_positive");
        }
        Wallet wallet = wallets.get(player);
        if (wallet == null) {
            return ActionResult.failure(FailureReason.NOT_IN_MATCH);
        }

        Coins before = wallet.balance();
        Coins after;
        if (credit) {
            try {
                after = before.plus(amount);
            } catch (ArithmeticException overflow) {
                return ActionResult.failure(FailureReason.INVALID_ARGUMENT, "balance_overflow");
            }
        } else {
            // Debits never take the balance below zero. Example: with balance 30, a charge of 50
            // fails with INSUFFICIENT_FUNDS and a charge of 30 leaves 0.
            if (!before.isAtLeast(amount)) {
                return ActionResult.failure(FailureReason.INSUFFICIENT_FUNDS);
            }
            after = before.minus(amount);
        }

        long signed = credit ? amount.amount() : -amount.amount();
        // The row is written before the wallet changes, so if the Transaction constructor throws,
        // the balance stays as it was; debits are stored with a negative signed amount.
        Transaction tx = ledger.append(player, type, signed, before.amount(), reason, clock.nowMillis());
        wallet.set(after);
        bus.publish(new TransactionRecorded(tx));
        return ActionResult.success(tx);
    }
}
