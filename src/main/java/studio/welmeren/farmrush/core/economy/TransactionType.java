/*
 * Ties each movement type to a direction that MatchEconomy checks before charging or paying; the
 * checks are package-private, so only economy code can ask them.
 */
package studio.welmeren.farmrush.core.economy;

/** Tipos de movimiento; cada uno fija las direcciones válidas. */
public enum TransactionType {
    STARTING_BALANCE(Direction.CREDIT),
    PURCHASE(Direction.DEBIT),
    SELL(Direction.CREDIT),
    CONTRACT_REWARD(Direction.CREDIT),
    EVENT_REWARD(Direction.CREDIT),
    REFUND(Direction.CREDIT),

    /** Admite crédito y débito. */
    ADJUSTMENT(Direction.BOTH);

    private final Direction direction;

    TransactionType(Direction direction) {
        this.direction = direction;
    }

    /**
     * BOTH passes both checks, so ADJUSTMENT is the only type accepted by charge and pay alike.
     */
    boolean allowsCredit() {
        return direction != Direction.DEBIT;
    }

    boolean allowsDebit() {
        return direction != Direction.CREDIT;
    }

    enum Direction {
        CREDIT,
        DEBIT,
        BOTH
    }
}
