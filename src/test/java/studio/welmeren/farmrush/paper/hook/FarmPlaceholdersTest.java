/*
 * Job 19 through the plug-in: %farmrush_<key>% filled by the PlaceholderAPI stand-in; then what a
 * key gives outside a match, for an unknown key and without a player.
 */
package studio.welmeren.farmrush.paper.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

/**
 * Keys are resolved both through the papi console command and by calling
 * PlaceholderAPI.setPlaceholders directly.
 */
class FarmPlaceholdersTest {

    @TempDir
    Path dir;

    @Test
    void aPlayerInAMatchSeesTheMatchAndTheirFarm() {
        try (TestServer test = TestServer.start(dir)) {
            // The registration line in the server output shows that the expansion was hooked in at
            // startup.
            assertTrue(test.server.output().contains("[PlaceholderAPI] INFO: Successfully registered expansion: farmrush [1.0.0]"));
            test.run("join Alice op", "join Bob", "Alice: /farmrush admin scenario solo demo confirm",
                    "Alice: /farmrush join demo", "Bob: /farmrush join demo", "wait 17");
            // The values follow the key order: arena, state, coins, backpack, storage, feed,
            // ground and wins, read once the match runs.
            assertEquals(List.of("[papi] demo RUNNING 100 0 0 3 0 0"), test.run("papi Alice %farmrush_arena% %farmrush_state% "
                    + "%farmrush_coins% %farmrush_backpack% %farmrush_storage% %farmrush_feed% %farmrush_ground% %farmrush_wins%"));
            // The time is matched as 710 to 719 because its exact second depends on how many ticks
            // have run.
            assertTrue(test.run("papi Alice %farmrush_time%").get(0).matches("\\[papi] 71\\d"));
        }
    }

    @Test
    void outsideAMatchOnlyStatsHaveValuesAndUnknownKeysStay() {
        try (TestServer test = TestServer.start(dir)) {
            // Nobody is in no match: arena is empty, the matches stat is 0 and an unknown key is
            // left as written.
            assertEquals(List.of("[papi] [] [0] %farmrush_nope%"), test.run("papi Nobody [%farmrush_arena%] [%farmrush_matches%] %farmrush_nope%"));
            // With a null player even a stat key resolves to nothing.
            assertEquals("[]", PlaceholderAPI.setPlaceholders(null, "[%farmrush_wins%]"));
        }
    }
}
