/*
 * Immutable match settings: player limits, starting coins, two capacities and four phase durations
 * in milliseconds. The compact constructor rejects any inconsistent combination, so every
 * instance, including DEFAULTS and the results of the with-methods, holds valid values.
 */
package studio.welmeren.farmrush.core.match;

import studio.welmeren.farmrush.core.common.Coins;

/**
 * Reglas de la partida. {@code reconnectWindowMillis} es el periodo en el que el desconectado puede
 * volver.
 */
public record MatchRules(
        int minPlayers,
        int maxPlayers,
        Coins startingBalance,
        int carriedCapacity,
        int storageCapacity,
        long reconnectWindowMillis,
        long countdownMillis,
        long durationMillis,
        long resultsMillis) {

    public static final MatchRules DEFAULTS =
            new MatchRules(2, 8, Coins.of(100), 10, 20, 60_000, 15_000, 12 * 60_000L, 10_000);

    /**
     * Zero is allowed for the reconnect window, countdown and results phase, but the duration must
     * be at least 1 ms and both capacities at least 1.
     */
    public MatchRules {
        if (minPlayers < 1 || maxPlayers < minPlayers) {
            throw new IllegalArgumentException("Jugadores mínimos/máximos no válidos");
        }
        if (startingBalance == null || carriedCapacity < 1 || storageCapacity < 1
                || reconnectWindowMillis < 0 || countdownMillis < 0 || durationMillis < 1
                || resultsMillis < 0) {
            throw new IllegalArgumentException("Reglas de partida no válidas");
        }
    }

    public MatchRules withMaxPlayers(int max) {
        // The minimum is lowered to the new maximum so the min ≤ max check still holds. For
        // example, DEFAULTS.withMaxPlayers(1) gives min 1 and max 1, while withMaxPlayers(0) gives
        // min 0 and the constructor throws.
        return new MatchRules(Math.min(minPlayers, max), max, startingBalance, carriedCapacity,
                storageCapacity, reconnectWindowMillis, countdownMillis, durationMillis,
                resultsMillis);
    }

    /**
     * Unlike withMaxPlayers, neither value is adjusted, so an inconsistent pair throws
     * IllegalArgumentException.
     */
    public MatchRules withPlayers(int min, int max) {
        return new MatchRules(min, max, startingBalance, carriedCapacity, storageCapacity,
                reconnectWindowMillis, countdownMillis, durationMillis, resultsMillis);
    }
}
