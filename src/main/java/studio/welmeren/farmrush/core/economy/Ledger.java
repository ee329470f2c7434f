/*
 * Keeps one match's transactions in an append-only list where each entry's sequence is its index
 * plus one, so lastSequence is the list size and after can slice by index. Only same-package code
 * can append, and readers get copies or new lists, so they cannot change the history.
 */
package studio.welmeren.farmrush.core.economy;

import java.util.ArrayList;
import java.util.List;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.TransactionId;

/**
 * Historial append-only de la partida, con secuencia consecutiva desde 1.
 * Solo el paquete de economía agrega entradas, indicando el saldo "antes".
 */
public final class Ledger {

    private final MatchId match;
    private final List<Transaction> entries = new ArrayList<>();

    public Ledger(MatchId match) {
        this.match = match;
    }

    Transaction append(
            PlayerId player, TransactionType type, long signedAmount, long before, String reason, long atMillis) {
        // Sequence is derived from size plus one and balanceAfter from before plus the signed
        // amount, so Transaction's coherence check can only fail here when that sum is negative.
        Transaction tx = new Transaction(
                TransactionId.random(),
                match,
                player,
                entries.size() + 1L,
                type,
                signedAmount,
                before,
                before + signedAmount,
                reason,
                atMillis);
        entries.add(tx);
        return tx;
    }

    public long lastSequence() {
        return entries.size();
    }

    /** Entradas con secuencia mayor que {@code sequence}. */
    public List<Transaction> after(long sequence) {
        // Sequence n sits at index n-1, so entries after n start at index n. Negative input clamps
        // to 0 and values past the end clamp to the size, giving an empty list. Example: sequence
        // 3 with 5 entries returns sequences 4 and 5.
        int from = (int) Math.min(Math.max(sequence, 0), entries.size());
        return List.copyOf(entries.subList(from, entries.size()));
    }

    public List<Transaction> all() {
        return List.copyOf(entries);
    }

    public List<Transaction> of(PlayerId player) {
        return entries.stream().filter(tx -> tx.player().equals(player)).toList();
    }
}
