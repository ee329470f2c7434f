/*
 * Holds a non-negative whole coin amount and does value-style arithmetic that throws rather than
 * wrapping or going negative.
 */
package studio.welmeren.farmrush.core.common;

/** Monedas: entero sin decimales. Aritmética con overflow comprobado, nunca negativa. */
public record Coins(long amount) implements Comparable<Coins> {

    public static final Coins ZERO = new Coins(0);

    public Coins {
        if (amount < 0) {
            throw new IllegalArgumentException("Las monedas no pueden ser negativas: " + amount);
        }
    }

    public static Coins of(long amount) {
        return new Coins(amount);
    }

    public Coins plus(Coins other) {
        // addExact throws ArithmeticException on long overflow instead of wrapping.
        return new Coins(Math.addExact(amount, other.amount));
    }

    /** Falla si el resultado sería negativo. */
    public Coins minus(Coins other) {
        // The subtraction cannot overflow for non-negative operands; a negative result such as 5
        // minus 7 reaches the constructor and throws IllegalArgumentException.
        return new Coins(Math.subtractExact(amount, other.amount));
    }

    public boolean isZero() {
        return amount == 0;
    }

    public boolean isAtLeast(Coins other) {
        return amount >= other.amount;
    }

    @Override
    public int compareTo(Coins other) {
        return Long.compare(amount, other.amount);
    }

    @Override
    public String toString() {
        return Long.toString(amount);
    }
}
