/*
 * Domain event wrapping one ledger row; its match is read from the transaction, so the two cannot
 * disagree.
 */
package studio.welmeren.farmrush.core.economy;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.events.DomainEvent;

/** Se registró un movimiento en el ledger. */
public record TransactionRecorded(Transaction transaction) implements DomainEvent {

    @Override
    public MatchId match() {
        return transaction.match();
    }
}
