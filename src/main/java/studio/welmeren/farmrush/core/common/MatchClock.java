/*
 * Subtracts the reading taken at construction, so if the source read 50000 then and 52500 now,
 * nowMillis returns 2500.
 */
package studio.welmeren.farmrush.core.common;

/**
 * Reloj relativo al arranque de cada partido: {@code t = 0} en el momento de crearlo.
 */
public final class MatchClock {

    private final TimeSource source;
    private final long origin;

    public MatchClock(TimeSource source) {
        this.source = source;
        this.origin = source.nowMillis();
    }

    public long nowMillis() {
        return source.nowMillis() - origin;
    }
}
