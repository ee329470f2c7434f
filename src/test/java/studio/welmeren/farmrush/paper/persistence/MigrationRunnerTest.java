/*
 * Runs the SQLite migration list against a real database file in a per-test temporary directory
 * and checks three outcomes. A first run applies versions 1 and 2, and MatchStore can then write
 * and read on the result; a second run applies nothing. A schema_version row above the known
 * versions is refused. A migration whose script resource cannot be found fails naming that path
 * and stays pending for a later run. State passes between connections only through the database
 * file.
 */
package studio.welmeren.farmrush.paper.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SQLite migrations on a real database file, checked with MatchStore's own statements. */
class MigrationRunnerTest {

    @TempDir
    Path dir;

    private Connection open() throws SQLException {
        // Each call opens a new connection to the same file, so a reopened connection sees what
        // earlier ones committed.
        return new ConnectionFactory(dir.resolve("farmrush.db"), 1000).open();
    }

    private static MigrationRunner runner() {
        // A fresh runner per call, so a second migrate cannot lean on state kept in a runner
        // object; only the database decides what is still pending.
        return new MigrationRunner(Migrations.forDialect(Dialect.SQLITE), MigrationRunnerTest.class.getClassLoader());
    }

    @Test
    void freshDatabaseIsMigratedOnceAndMatchStoreWorksOnIt() throws SQLException {
        try (Connection c = open()) {
            MigrationRunner.Report first = runner().migrate(c);
            // On an empty file both versions are applied and fromVersion is 0; autocommit is
            // checked to be on once migrate returns.
            assertEquals(List.of(1, 2), first.applied());
            assertEquals(0, first.fromVersion());
            assertEquals(2, first.toVersion());
            assertTrue(c.getAutoCommit());

            MatchStore store = new MatchStore(Dialect.SQLITE);
            UUID winner = UUID.randomUUID();
            // One match with a single SALE movement of 50 for the winner and two results; stats()
            // is expected to give the winner 1 win and 50 earnings, showing the migrated tables
            // accept MatchStore's own writes.
            MatchStore.Batch batch = new MatchStore.Batch("m1", "farm1", "lobby-1", 1000, 61000, 2,
                    List.of(new MatchStore.Movement(UUID.randomUUID().toString(), 1, winner.toString(),
                            "SALE", 50, 0, 50, "egg", 2000)),
                    List.of(new MatchStore.Result(winner.toString(), 50, 50, 0, 1, 1, false),
                            new MatchStore.Result(UUID.randomUUID().toString(), 10, 10, 0, 0, 0, true)));
            store.write(c, batch);
            MatchStore.Stats stats = store.stats(c, winner).orElseThrow();
            assertEquals(1, stats.wins());
            assertEquals(50, stats.earnings());
        }
        try (Connection c = open()) {
            // Reopening and migrating again finds the recorded version 2, so nothing is applied
            // and the report goes from 2 to 2.
            MigrationRunner.Report second = runner().migrate(c);
            assertTrue(second.applied().isEmpty());
            assertEquals(2, second.fromVersion());
            assertEquals(2, second.toVersion());
        }
    }

    @Test
    void newerSchemaIsRefused() throws SQLException {
        try (Connection c = open()) {
            runner().migrate(c);
            try (Statement st = c.createStatement()) {
                // Records a version 3 that the SQLite list does not contain, so the next migrate
                // meets a database newer than any script it knows.
                st.executeUpdate("INSERT INTO schema_version (version, description, applied_at) VALUES (3, 'futuro', 0)");
            }
            SQLException e = assertThrows(SQLException.class, () -> runner().migrate(c));
            // The refusal's message names v3, and autocommit is on again even though migrate
            // threw.
            assertTrue(e.getMessage().contains("v3"), e.getMessage());
            assertTrue(c.getAutoCommit());
        }
    }

    @Test
    void missingScriptFailsNamingItAndStaysPending() throws SQLException {
        // Keeps the real version 1 and points version 2 at a script path the class loader cannot
        // find.
        List<Migration> broken = List.of(Migrations.forDialect(Dialect.SQLITE).get(0),
                new Migration(2, "falta", "db/migrations/V2__no_existe.sql"));
        try (Connection c = open()) {
            SQLException e = assertThrows(SQLException.class,
                    () -> new MigrationRunner(broken, getClass().getClassLoader()).migrate(c));
            assertTrue(e.getMessage().contains("V2__no_existe.sql"), e.getMessage());
            // Version 1 stayed committed after the failed run, so the normal runner starts from 1
            // and applies only 2.
            MigrationRunner.Report report = runner().migrate(c);
            assertEquals(1, report.fromVersion());
            assertEquals(List.of(2), report.applied());
        }
    }
}
