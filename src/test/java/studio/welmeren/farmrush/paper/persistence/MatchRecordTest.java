/*
 * Jobs 14 and 18 through the plug-in: a solo match against a bot is played to its end, MatchRecorder
 * writes it, and /farmrush stats and top read it back, on SQLite and on MariaDB (the MariaDB case
 * runs only when FARMRUSH_MYSQL_DATABASE names a database; .ci/run sets it). A final write the
 * database refuses is retried, saved under failed-writes/ (also when the plug-in stops while a retry
 * waits) and replayed by recover on the next start.
 */
package studio.welmeren.farmrush.paper.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class MatchRecordTest {

    @TempDir
    Path dir;

    @Test
    void statsAndTopAfterARecordedMatchOnSqlite() throws IOException {
        playAndCheckStats();
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "FARMRUSH_MYSQL_DATABASE", matches = ".+")
    void statsAndTopAfterARecordedMatchOnMariaDb() throws IOException, SQLException {
        String host = env("HOST", "localhost"), port = env("PORT", "3306"), database = env("DATABASE", "");
        String user = env("USER", "farmrush"), password = env("PASSWORD", "");
        try (Connection c = ConnectionFactory.mysql(host, Integer.parseInt(port), database, user, password, false).open();
             Statement st = c.createStatement()) {
            // A clean database, so the migrations run and the board holds only this match.
            st.execute("DROP TABLE IF EXISTS transactions, match_results, match_history, players, schema_version");
        }
        Files.createDirectories(dir.resolve("plugins/FarmRush"));
        Files.writeString(dir.resolve("plugins/FarmRush/storage.yml"), String.join("\n", "type: mysql", "mysql:",
                "  host: " + host, "  port: " + port, "  database: " + database, "  user: " + user,
                "  password: '" + password.replace("'", "''") + "'", ""));
        playAndCheckStats();
    }

    @Test
    void aRefusedFinalWriteIsRetriedSavedAndReplayedOnTheNextStart() throws IOException, SQLException {
        shortMatches();
        Path failed = dir.resolve("plugins/FarmRush/failed-writes");
        try (TestServer test = refusedMatch()) {
            assertTrue(test.server.tickUntil(() -> Files.isDirectory(failed) && Objects.requireNonNull(failed.toFile().list()).length == 1, 1000));
            assertTrue(printed(test, 0, "reintento 3: [SQLITE_CONSTRAINT_TRIGGER]"));
        }
        // The refused match stays RUNNING; a second one, left by a crash, must be marked. An empty
        // file beside the saved write is reported and kept, and does not stop the replay.
        sql("DROP TRIGGER refuse");
        Files.writeString(failed.resolve("0-empty.json"), "");
        sql("INSERT INTO match_history (match_id, arena_id, status, started_at, server_id) VALUES ('crashed', 'demo', 'RUNNING', 1, 'server-1')");
        try (TestServer test = TestServer.start(dir)) {
            assertTrue(printed(test, 0, "1 escritura(s) recuperada(s), 1 partida(s) marcada(s) como interrumpida(s)"));
            assertTrue(printed(test, 0, "Escritura pendiente sin recuperar: 0-empty.json"));
            assertEquals(List.of("0-empty.json"), List.of(Objects.requireNonNull(failed.toFile().list())));
            test.run("join Alice op");
            assertTrue(answers(test, "Alice: /farmrush stats", "Wins: 1 · Matches: 1 · Earnings: 100"));
        }
    }

    @Test
    void aRetryStillWaitingWhenThePluginStopsIsSavedToDisk() throws IOException, SQLException {
        shortMatches();
        Path failed = dir.resolve("plugins/FarmRush/failed-writes");
        try (TestServer test = refusedMatch()) {
            // Stopped while the first retry waits.
        }
        assertEquals(1, Objects.requireNonNull(failed.toFile().list()).length);
    }

    /** Alice plays a solo match against a bot on a database that refuses its results, up to the first retry. */
    private TestServer refusedMatch() throws SQLException {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm");
        assertTrue(printed(test, 0, "Base de datos lista"));
        sql("CREATE TRIGGER refuse BEFORE INSERT ON match_results BEGIN SELECT RAISE(ABORT, 'refused'); END");
        test.run("Alice: /farmrush join solo bots", "wait 30");
        assertTrue(printed(test, 0, "reintento 1: [SQLITE_CONSTRAINT_TRIGGER]"));
        return test;
    }

    /** The board is empty, Alice wins a solo match against a bot, and the board and her stats show it. */
    private void playAndCheckStats() throws IOException {
        shortMatches();
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "join Bob", "Alice: /farmrush admin scenario solo demo confirm");
            assertTrue(printed(test, 0, "esquema migrado de v0 a v2"));
            assertTrue(answers(test, "Alice: /farmrush top", "[Alice] chat: [FarmRush] No stats yet."));
            test.run("Alice: /farmrush join solo bots", "wait 35");
            assertTrue(answers(test, "Alice: /farmrush stats", "[Alice] chat: [FarmRush] Wins: 1 · Matches: 1 · Earnings: 100"));
            assertTrue(answers(test, "Alice: /farmrush top", "[Alice] chat: 1. Alice 1 wins · 1 matches · 100"));
            assertTrue(answers(test, "Bob: /farmrush stats", "[Bob] chat: [FarmRush] Wins: 0 · Matches: 0 · Earnings: 0"));
        }
    }

    /** Countdown 1 s, match 30 s, results 1 s. */
    private void shortMatches() throws IOException {
        Path config = dir.resolve("plugins/FarmRush/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes()).replaceFirst("countdown-seconds: \\d+", "countdown-seconds: 1")
                    .replaceFirst("duration-seconds: \\d+", "duration-seconds: 30").replaceFirst("results-seconds: \\d+", "results-seconds: 1"));
        }
    }

    /** Runs the line, then ticks until the answer (sent back from the database thread) is printed. */
    private static boolean answers(TestServer test, String line, String answer) {
        int from = test.server.output().size();
        test.run(line);
        return printed(test, from, answer);
    }

    private static boolean printed(TestServer test, int from, String text) {
        return test.server.tickUntil(() -> {
            List<String> out = test.server.output();
            return String.join("\n", out.subList(from, out.size())).contains(text);
        }, 400);
    }

    private void sql(String statement) throws SQLException {
        try (Connection c = new ConnectionFactory(dir.resolve("plugins/FarmRush/farmrush.db"), 5000).open();
             Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv("FARMRUSH_MYSQL_" + name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
