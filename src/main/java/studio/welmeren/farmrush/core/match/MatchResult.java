/*
 * Holds the match, why it ended and its final ranking.
 */
package studio.welmeren.farmrush.core.match;

import java.util.List;
import java.util.Objects;

import studio.welmeren.farmrush.core.common.MatchId;

/**
 * Resultado final de la partida con su clasificación.
 */
public record MatchResult(MatchId match, FinishCause cause, List<ScoreBreakdown> ranking) {

    public MatchResult {
        Objects.requireNonNull(match, "match");
        Objects.requireNonNull(cause, "cause");
        // List.copyOf makes the ranking unmodifiable and rejects a null list or null entries.
        ranking = List.copyOf(ranking);
    }
}
