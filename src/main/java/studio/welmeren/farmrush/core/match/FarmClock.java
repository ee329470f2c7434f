/*
 * Derives a player's farm time from the shared match clock by subtracting every frozen stretch.
 * While frozen, the reading stays pinned at the freeze instant. freeze and resume are
 * package-private and do nothing when repeated, so stretches are never counted twice.
 */
package studio.welmeren.farmrush.core.match;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.MatchClock;

/**
 * Tiempo de granja de cada jugador, que se detiene mientras está congelado.
 */
public final class FarmClock {

    private final MatchClock matchClock;
    private long suspendedTotal;
    /**
     * -1 means not frozen; any non-negative value is the match-clock instant at which freezing
     * began.
     */
    private long frozenAt = -1;

    public FarmClock(MatchClock matchClock) {
        this.matchClock = Objects.requireNonNull(matchClock, "matchClock");
    }

    /** Tiempo efectivo de granja: el de la partida menos el tiempo no productivo. */
    public long nowMillis() {
        long reference = frozen() ? frozenAt : matchClock.nowMillis();
        return reference - suspendedTotal;
    }

    public boolean frozen() {
        return frozenAt >= 0;
    }

    /** Tiempo no productivo acumulado. */
    public long suspendedTotalMillis() {
        return suspendedTotal;
    }

    void freeze() {
        if (!frozen()) {
            frozenAt = matchClock.nowMillis();
        }
    }

    void resume() {
        if (frozen()) {
            // Example: frozen at 10000 and resumed at 25000, this adds 15000, so a later reading
            // at 30000 gives 15000.
            suspendedTotal += matchClock.nowMillis() - frozenAt;
            frozenAt = -1;
        }
    }
}
