/*
 * Job 8 through the plug-in: a 1v1 lobby counts down, starts on the plots with the inventory
 * taken over, shows boss bar, sidebar and music each second, ends with results and the console
 * reward of integrations.yml, and resets to a fresh lobby that the next player can join.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.StandInPlayer;

class MatchRoundTest {

    @TempDir
    Path dir;

    @Test
    void aLobbyPlaysToResultsRewardsAndAFreshLobby() throws Exception {
        // The config must be written before start, because the plug-in reads it on enable. The
        // match then lasts 60 s instead of 720 s. replace needs the exact bundled text; if that
        // text differs, nothing changes and the waits below fail.
        Path config = dir.resolve("plugins/FarmRush/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes()).replace("duration-seconds: 720", "duration-seconds: 60"));
        }
        try (TestServer test = TestServer.start(dir)) {
            // Music is switched on so sound lines are printed. Bob's five diamonds and x = 100 are
            // the state that the reset must give back.
            test.run("join Alice op", "Alice: /farmrush admin scenario 1v1 duel confirm", "Alice: /farmrush admin music on",
                    "join Bob", "join Carol", "Bob: hold DIAMOND 5", "Bob: tp 100 70 100");
            // Two humans fill the 1v1 lobby, so after five seconds the boss bar counts down.
            String lobby = test.text("Bob: /farmrush join duel", "Carol: /farmrush join duel", "wait 5");
            assertTrue(lobby.contains("[Bob] bossbar: Starting in 0:1"), lobby);

            // Eleven more seconds, sixteen in all, pass the countdown. look Bob prints his
            // inventory, where no DIAMOND may appear.
            String start = test.text("wait 11", "look Bob");
            StandInPlayer bob = test.server.player("Bob");
            assertTrue(start.contains("[Bob] title: Go!"), start);
            assertEquals(GameMode.ADVENTURE, bob.getGameMode());
            assertEquals(20, bob.getFoodLevel());
            assertFalse(start.contains("DIAMOND"), start);
            // -26.5 is Bob's plot position on this arena, not his own x = 100.
            assertEquals(-26.5, bob.getLocation().getX());
            assertTrue(start.contains("[Bob] sidebar: FarmRush") && start.contains(". Carol: 100"), start);
            assertTrue(start.contains("[Bob] sound: minecraft:music_disc.chirp"), start);

            String second = test.text("wait 1");
            // 0:59 one second after the start shows that the 60-second edit took effect.
            assertTrue(second.contains("[Bob] bossbar: Time left 0:59"), second);

            // Sixty seconds reach the end: the end sound, the results in chat and the console
            // reward logged as server INFO.
            String end = test.text("wait 60");
            assertTrue(end.contains("[Bob] sound: minecraft:music_disc.pigstep"), end);
            assertTrue(end.contains("[Bob] chat: [FarmRush] Results:"), end);
            assertTrue(end.contains("[Server] INFO: [Server] ") && end.contains("won a FarmRush match"), end);

            // Ten more seconds pass the results. Bob is back in survival with his diamonds, and
            // Carol's 1/2 shows a new, empty lobby.
            String reset = test.text("wait 10", "look Bob", "Carol: /farmrush join duel");
            assertEquals(GameMode.SURVIVAL, bob.getGameMode());
            assertTrue(reset.contains("[Bob]   slot 0: DIAMOND x5"), reset);
            assertEquals(100.0, bob.getLocation().getX());
            assertTrue(reset.contains("Carol joined (1/2)"), reset);
        }
    }
}
