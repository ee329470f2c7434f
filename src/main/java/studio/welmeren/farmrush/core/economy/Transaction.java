/*
 * Immutable ledger row linking the balance before and after one movement through its signed
 * amount. The explicit canonical constructor rejects null id, match, player, type or reason, a
 * sequence below 1, and any row where before plus amount differs from after or after is negative.
 * Ledger derives the after value itself, so its rows always satisfy the sum rule.
 */
package studio.welmeren.farmrush.core.economy;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.TransactionId;

/**
 * Una fila del ledger: secuencia, tipo, saldo antes y después.
 *
 * <p>La secuencia es por partida y empieza en 1.
 *
 * <p>Invariante de coherencia que el constructor vigila: antes + neto = después,
 * sin negativos.
 */
public record Transaction(
        TransactionId id,
        MatchId match,
        PlayerId player,
        long sequence,
        TransactionType type,
        long signedAmount,
        long balanceBefore,
        long balanceAfter,
        String reason,
        long atMillis) {

    public Transaction(
            TransactionId id,
            MatchId match,
            PlayerId player,
            long sequence,
            TransactionType type,
            long signedAmount,
            long balanceBefore,
            long balanceAfter,
            String reason,
            long atMillis) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(match, "match");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(reason, "reason");
        if (sequence < 1) {
            throw new IllegalArgumentException("sequence < 1");
        }
        // The sum is compared in long arithmetic. Example: before 100 with signedAmount -30 needs
        // after exactly 70, while before 20 with -30 would need -10 and throws.
        if (balanceBefore + signedAmount != balanceAfter || balanceAfter < 0) {
            throw new IllegalArgumentException(
                    "Transacción incoherente: " + balanceBefore + " + " + signedAmount + " != " + balanceAfter);
        }
        this.id = id;
        this.match = match;
        this.player = player;
        this.sequence = sequence;
        this.type = type;
        this.signedAmount = signedAmount;
        this.balanceBefore = balanceBefore;
        this.balanceAfter = balanceAfter;
        this.reason = reason;
        this.atMillis = atMillis;
    }
}
