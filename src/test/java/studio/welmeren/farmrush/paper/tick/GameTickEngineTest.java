/*
 * The budget warning of job 30: only a slow second that is not a cold start warns, and at most
 * once a minute.
 */
package studio.welmeren.farmrush.paper.tick;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class GameTickEngineTest {

    @TempDir
    Path dir;

    @Test
    void aSlowSecondWarnsUnlessItIsAColdStartAndThenNotForAMinute() {
        try (TestServer test = TestServer.start(dir)) {
            // The 5 is the limit in milliseconds that warnings() looks for as "límite 5 ms" in the
            // server output.
            GameTickEngine engine = new GameTickEngine(test.plugin(), test.plugin().bootstrap().matches(), 5);
            // 6 ms over the limit but marked as a cold start, then 4 ms under it: neither warns.
            engine.record(6_000_000L, true);
            engine.record(4_000_000L, false);
            assertEquals(0, warnings(test));
            engine.record(6_000_000L, false);
            // 6 ms warns once; 9 ms right after stays silent because the minute has not passed.
            engine.record(9_000_000L, false);
            assertEquals(1, warnings(test));
            // After 1199 ticks a slow second is still held back; one more tick, 1200 in all, lets
            // the next one warn.
            for (int i = 0; i < 1199; i++) {
                engine.tick();
            }
            engine.record(6_000_000L, false);
            assertEquals(1, warnings(test));
            engine.tick();
            engine.record(6_000_000L, false);
            assertEquals(2, warnings(test));
        }
    }

    private static long warnings(TestServer test) {
        return test.server.output().stream().filter(l -> l.contains("límite 5 ms")).count();
    }
}
