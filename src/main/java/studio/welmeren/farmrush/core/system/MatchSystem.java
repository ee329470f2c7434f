/*
 * Moves the match through its states once per tick, based on time spent in the current state and
 * on participant counts, and asks MatchContext to perform each transition. Some transitions that
 * take two steps, such as COUNTDOWN to RUNNING or RUNNING through finishing to ending, complete
 * within a single tick. remainingMillis() reports the time left in the timed states.
 */
package studio.welmeren.farmrush.core.system;

import java.util.Objects;

import studio.welmeren.farmrush.core.match.FinishCause;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchRules;
import studio.welmeren.farmrush.core.match.ParticipantStatus;

/**
 * Lleva la partida por sus estados según el tiempo transcurrido y los
 * participantes, y pide al {@link MatchContext} las transiciones.
 *
 * <p>Transición de {@code COUNTDOWN} a {@code RUNNING}: la prepara y la confirma
 * en el mismo tick.
 */
public final class MatchSystem {

    private final MatchContext match;

    public MatchSystem(MatchContext match) {
        this.match = Objects.requireNonNull(match, "match");
    }

    public void tick() {
        MatchRules rules = match.rules();
        switch (match.state()) {
            case WAITING -> {
                // Counts every participant, whatever their status.
                if (match.participants().size() >= rules.minPlayers()) {
                    match.startCountdown();
                }
            }
            case COUNTDOWN -> {
                if (match.millisInState() >= rules.countdownMillis()) {
                    // prepare() is always called before start() within the same tick.
                    match.prepare();
                    match.start();
                }
            }
            case STARTING -> {
                match.start();
            }
            case RUNNING -> {
                match.expireSuspensions();
                // Time-up is checked first, so when both conditions hold the cause is TIME_UP.
                if (match.millisInState() >= rules.durationMillis()) {
                    match.finish(FinishCause.TIME_UP);
                    match.end();
                } else if (remainingCompetitors() < rules.minPlayers()) {
                    match.finish(FinishCause.NOT_ENOUGH_PLAYERS);
                    match.end();
                }
            }
            case FINISHING -> {
                match.end();
            }
            case ENDING -> {
                if (match.millisInState() >= rules.resultsMillis()) {
                    // Once the results time has passed, reset is requested on this tick.
                    match.reset();
                }
            }
            default -> { /* Los demás estados no dependen del reloj. */ }
        }
    }

    /** Tiempo restante de la fase actual; -1 si la fase no tiene cuenta. */
    public long remainingMillis() {
        MatchRules rules = match.rules();
        long limit = switch (match.state()) {
            case COUNTDOWN -> rules.countdownMillis();
            case RUNNING -> rules.durationMillis();
            case ENDING -> rules.resultsMillis();
            default -> -1L;
        };
        // Example: a RUNNING limit of 600000 with 601000 elapsed returns 0, not a negative value.
        // A negative limit from the rules also returns -1.
        return limit < 0 ? -1L : Math.max(0L, limit - match.millisInState());
    }

    private long remainingCompetitors() {
        return match.participants().stream()
                .filter(p -> p.status() != ParticipantStatus.FORFEITED)
                .count();
    }
}
