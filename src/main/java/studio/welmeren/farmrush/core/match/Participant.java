/*
 * One player in a match: an id, a FarmClock built on the match clock, and a status with the
 * instant it was suspended. The package-private suspend, resume and forfeit methods are the only
 * way to change the status. Each one returns false when the current status makes it a no-op, so
 * callers can tell whether anything changed.
 */
package studio.welmeren.farmrush.core.match;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.MatchClock;
import studio.welmeren.farmrush.core.common.PlayerId;

/** Un participante con su {@link FarmClock} y su estado. */
public final class Participant {

    private final PlayerId id;
    private final FarmClock farmClock;
    private final MatchClock matchClock;
    private ParticipantStatus status = ParticipantStatus.ACTIVE;
    /**
     * -1 means not suspended. It is set from the match clock in suspend and reset in resume.
     */
    private long suspendedAt = -1;

    Participant(PlayerId id, MatchClock matchClock) {
        this.id = Objects.requireNonNull(id, "id");
        this.matchClock = Objects.requireNonNull(matchClock, "matchClock");
        // The farm clock shares the participant's match clock, so freezing and suspension
        // timestamps use the same time source.
        this.farmClock = new FarmClock(matchClock);
    }

    public PlayerId id() {
        return id;
    }

    public ParticipantStatus status() {
        return status;
    }

    public FarmClock farmClock() {
        return farmClock;
    }

    /** Instante de suspensión, o -1 si no está suspendido. */
    public long suspendedAtMillis() {
        return suspendedAt;
    }

    /** Suspende el reloj. @return {@code true} si había efecto */
    boolean suspend() {
        // Only an ACTIVE player can be suspended. A SUSPENDED or FORFEITED player returns false
        // and keeps its timestamp.
        if (status != ParticipantStatus.ACTIVE) {
            return false;
        }
        status = ParticipantStatus.SUSPENDED;
        suspendedAt = matchClock.nowMillis();
        farmClock.freeze();
        return true;
    }

    /** Reanuda el reloj. @return {@code true} si había efecto */
    boolean resume() {
        // Only SUSPENDED returns to ACTIVE, so a forfeited player cannot be brought back through
        // resume.
        if (status != ParticipantStatus.SUSPENDED) {
            return false;
        }
        status = ParticipantStatus.ACTIVE;
        suspendedAt = -1;
        farmClock.resume();
        return true;
    }

    /** Marca al jugador como forfeited (queda excluido), congelando su reloj. */
    boolean forfeit() {
        // Forfeit works from both ACTIVE and SUSPENDED. It leaves suspendedAt unchanged, so a
        // player who forfeits while suspended still reports the suspension instant.
        if (status == ParticipantStatus.FORFEITED) {
            return false;
        }
        status = ParticipantStatus.FORFEITED;
        farmClock.freeze();
        return true;
    }
}
