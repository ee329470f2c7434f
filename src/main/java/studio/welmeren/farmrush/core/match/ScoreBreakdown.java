/*
 * Immutable per-player score row, produced by Scoring.rank and ordered by Scoring.ORDER.
 */
package studio.welmeren.farmrush.core.match;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.PlayerId;

/** Desglose de score de un jugador; {@code total = balance + liquidationValue}. */
public record ScoreBreakdown(
        PlayerId player,
        ParticipantStatus status,
        long balance,
        long liquidationValue,
        int contractsCompleted,
        long processedSalesGross,
        /** Último instante con transacción de entrada, para el desempate "más antigua gana". */
        long lastPositiveTxAtMillis,
        long total) {

    /**
     * Only player and status are checked. The numeric fields are taken as given, so total is
     * whatever the caller passed in; Scoring passes balance + liquidation.
     */
    public ScoreBreakdown {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(status, "status");
    }
}
