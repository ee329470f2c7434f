/*
 * Persists a match in batches and answers leaderboard queries over plain JDBC. Every write goes
 * through write, which runs history, movements and, for a final batch, results and finish inside
 * one transaction on the caller's connection. The Dialect supplies the insert-ignore and upsert
 * SQL, so the same steps run on each supported database. Resent batches are absorbed by
 * insert-ignore, by the upsert key on match and player, and by a one-shot stats_applied claim in
 * match_history. markInterrupted handles matches left RUNNING, and top, stats and read turn
 * players rows into Stats.
 */
package studio.welmeren.farmrush.paper.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Escritura y consultas de partidas. */
public final class MatchStore {

    /** ¿Qué base hay debajo? Las sentencias INSERT IGNORE y UPSERT dependen de ella. */
    private final Dialect dialect;

    public MatchStore(Dialect dialect) {
        // A null dialect fails here, at construction, instead of on the first statement that needs
        // it.
        this.dialect = Objects.requireNonNull(dialect, "dialect");
    }

    // ---------------------------------------------------------------- escritura

    /**
     * Vuelca un lote de una partida. Atómico de extremo a extremo: o entra todo
     * el lote —movimientos, resultado y, al final, las estadísticas— o no entra
     * nada.
     *
     * <p>Idempotente: movimientos por su id, resultados por su clave natural y
     * estadísticas por {@code stats_applied}. Reenviar un lote lo deja, otra vez,
     * igual.
     */
    public Void write(Connection connection, Batch batch) throws SQLException {
        // The caller's auto-commit mode is saved so the finally block hands the connection back as
        // it arrived, whatever happens inside.
        boolean previous = connection.getAutoCommit();
        // With auto-commit off, every statement below belongs to one transaction, so a failure in
        // finish also undoes the movements already inserted.
        connection.setAutoCommit(false);
        try {
            // history runs first so the match_history row exists before movements raises
            // last_flushed_sequence and before finish updates and claims it.
            history(connection, batch);
            movements(connection, batch);
            if (batch.isFinal()) {
                results(connection, batch);
                finish(connection, batch);
            }
            // Commit runs only after every step has returned, so a partly written batch is never
            // visible.
            connection.commit();
            return null;
        } catch (SQLException | RuntimeException e) {
            // SQL and runtime failures both roll back, and the original exception is rethrown
            // unchanged.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(previous);
        }
    }

    private void history(Connection c, Batch b) throws SQLException {
        // Insert-ignore keeps a row that already exists for the match instead of overwriting it
        // with RUNNING.
        String sql = dialect.insertIgnore("match_history",
                "match_id, arena_id, status, started_at, participant_count, server_id",
                "?, ?, 'RUNNING', ?, ?, ?");
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, b.matchId());
            ps.setString(2, b.arena());
            ps.setLong(3, b.startedAt());
            ps.setInt(4, b.participants());
            ps.setString(5, b.server());
            ps.executeUpdate();
        }
    }

    private void movements(Connection c, Batch b) throws SQLException {
        // With no movements, neither the insert nor the sequence update runs, so
        // last_flushed_sequence stays where it was.
        if (b.movements().isEmpty()) return;

        String sql = dialect.insertIgnore("transactions",
                "transaction_id, match_id, sequence, player_uuid, transaction_type, " +
                        "amount, previous_balance, new_balance, reason, created_at",
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
        // last tracks the highest sequence in the batch whatever the list order; for sequences 7,
        // 9, 8 it ends at 9.
        long last = 0;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Movement m : b.movements()) {
                ps.setString(1, m.id());
                ps.setString(2, b.matchId());
                ps.setLong(3, m.sequence());
                ps.setString(4, m.player());
                ps.setString(5, m.type());
                ps.setLong(6, m.amount());
                ps.setLong(7, m.before());
                ps.setLong(8, m.after());
                ps.setString(9, m.reason());
                ps.setLong(10, m.atMillis());
                ps.addBatch();
                last = Math.max(last, m.sequence());
            }
            // All rows go out in one JDBC batch, and insert-ignore skips ids already stored, which
            // is how a resent batch is absorbed.
            ps.executeBatch();
        }
        // The condition last_flushed_sequence < last only moves the marker forward: a late batch
        // whose highest sequence is 5 cannot pull back a stored 9.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE match_history SET last_flushed_sequence = ? " +
                        "WHERE match_id = ? AND last_flushed_sequence < ?")) {
            ps.setLong(1, last);
            ps.setString(2, b.matchId());
            ps.setLong(3, last);
            ps.executeUpdate();
        }
    }

    private void results(Connection c, Batch b) throws SQLException {
        // The upsert key is match_id and player_uuid, so a resent final batch rewrites the same
        // player's row with the listed columns instead of adding another.
        String sql = dialect.upsert("match_results",
                "match_id, player_uuid, final_score, final_balance, liquidation_value, " +
                        "contracts_completed, placement, outcome",
                "?, ?, ?, ?, ?, ?, ?, ?",
                "match_id, player_uuid",
                "final_score", "final_balance", "liquidation_value",
                "contracts_completed", "placement", "outcome");
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Result r : b.results()) {
                ps.setString(1, b.matchId());
                ps.setString(2, r.player());
                ps.setLong(3, r.score());
                ps.setLong(4, r.balance());
                ps.setLong(5, r.liquidation());
                ps.setInt(6, r.contracts());
                // A placement of zero or below is stored as SQL NULL rather than as a number.
                if (r.placement() > 0) ps.setInt(7, r.placement());
                else ps.setNull(7, Types.INTEGER);
                // The outcome depends only on forfeited; a player who did not forfeit is recorded
                // as FINISHED.
                ps.setString(8, r.forfeited() ? "FORFEITED" : "FINISHED");
                ps.executeUpdate();
            }
        }
    }

    private void finish(Connection c, Batch b) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE match_history SET status = 'FINISHED', finished_at = ?, duration_ms = ? " +
                        "WHERE match_id = ?")) {
            ps.setLong(1, b.finishedAt());
            // Duration is finishedAt minus startedAt; for 1000 and 61000 it stores 60000.
            ps.setLong(2, b.finishedAt() - b.startedAt());
            ps.setString(3, b.matchId());
            ps.executeUpdate();
        }

        // Las estadísticas toleran UN solo avance. Se reclama el partido con un
        // UPDATE condicional: si dos rutas llegan a la vez al cierre, gana una sola.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE match_history SET stats_applied = 1 " +
                        "WHERE match_id = ? AND stats_applied = 0")) {
            ps.setString(1, b.matchId());
            // An update count of zero means an earlier write already claimed this match, so the
            // per-player totals below are skipped while history and results stay refreshed.
            if (ps.executeUpdate() == 0) return;
        }

        // Each player first gets a players row through insert-ignore, so the following UPDATE
        // finds a row to increment even on a player's first match.
        for (Result r : b.results()) {
            try (PreparedStatement ps = c.prepareStatement(
                    dialect.insertIgnore("players", "uuid, first_seen, last_seen", "?, ?, ?"))) {
                ps.setString(1, r.player());
                ps.setLong(2, b.startedAt());
                ps.setLong(3, b.finishedAt());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE players SET last_seen = ?, total_matches = total_matches + 1, " +
                            "total_wins = total_wins + ?, total_earnings = total_earnings + ? " +
                            "WHERE uuid = ?")) {
                ps.setLong(1, b.finishedAt());
                // Only placement 1 counts as a win, and earnings grow by the result's score, not
                // by its balance.
                ps.setInt(2, r.placement() == 1 ? 1 : 0);
                ps.setLong(3, r.score());
                ps.setString(4, r.player());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Cierra lo que quedó a medias. Las partidas "RUNNING" de este servidor (o
     * sin servidor) pasan a "INTERRUPTED".
     *
     * @return cuántas partidas se marcaron
     */
    public int markInterrupted(Connection c, String server) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE match_history SET status = 'INTERRUPTED' " +
                        "WHERE status = 'RUNNING' AND (server_id = ? OR server_id = '')")) {
            ps.setString(1, server);
            // Returns the number of rows changed; only RUNNING rows are touched, so a FINISHED
            // match is never reopened.
            return ps.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- consultas

    /** Clasificación por victorias y luego por ganancias. */
    public List<Stats> top(Connection c, int limit) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, total_matches, total_wins, total_earnings FROM players " +
                        "ORDER BY total_wins DESC, total_earnings DESC, uuid LIMIT ?")) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                List<Stats> out = new ArrayList<>();
                while (rs.next()) out.add(read(rs));
                return out;
            }
        }
    }

    public Optional<Stats> stats(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, total_matches, total_wins, total_earnings FROM players WHERE uuid = ?")) {
            // The UUID is stored as its string form, which is what read parses back.
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        }
    }

    private static Stats read(ResultSet rs) throws SQLException {
        // Column positions follow the SELECT lists in top and stats; a uuid value that is not a
        // valid UUID string makes UUID.fromString throw.
        return new Stats(UUID.fromString(rs.getString(1)),
                rs.getLong(2), rs.getLong(3), rs.getLong(4));
    }

    // ------------------------------------------------------------------ tipos

    /** Un lote de una partida. */
    public record Batch(String matchId, String arena, String server,
                        long startedAt, long finishedAt,
                        int participants,
                        List<Movement> movements,
                        List<Result> results) {
        public Batch {
            Objects.requireNonNull(matchId, "matchId");
            // Only matchId is null-checked; List.copyOf makes both lists unmodifiable and throws
            // on a null list or element, so a Batch cannot change after construction.
            movements = List.copyOf(movements);
            results = List.copyOf(results);
        }

        /** Un lote es el cierre cuando trae el fin de la partida. */
        public boolean isFinal() {
            // Any positive finishedAt marks the closing batch; with zero or a negative value,
            // write skips results and finish.
            return finishedAt > 0;
        }
    }

    /** Movimiento en su forma de almacenamiento. */
    public record Movement(String id, long sequence, String player, String type,
                           long amount, long before, long after,
                           String reason, long atMillis) {
    }

    /**
     * A placement of zero or below means no placement and is stored as NULL; only 1 counts as a
     * win.
     */
    public record Result(String player, long score, long balance, long liquidation,
                         int contracts, int placement, boolean forfeited) {
    }

    /**
     * Totals as read from players: matches, wins and accumulated earnings.
     */
    public record Stats(UUID player, long matches, long wins, long earnings) {
    }
}
