/*
 * Immutable team result: the sums built by Scoring.rankTeams, plus its members in individual
 * ranking order.
 */
package studio.welmeren.farmrush.core.match;

import java.util.List;
import java.util.Objects;

/** Score de equipo con sus miembros; un forfeited aporta 0 a los totales del equipo. */
public record TeamScore(
        TeamId team,
        long total,
        int contractsCompleted,
        long processedSalesGross,
        List<ScoreBreakdown> members) {

    public TeamScore {
        Objects.requireNonNull(team, "team");
        // List.copyOf stores an unmodifiable copy and throws NullPointerException for a null list
        // or null elements.
        members = List.copyOf(members);
    }
}
