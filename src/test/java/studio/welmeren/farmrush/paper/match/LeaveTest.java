/*
 * Job 7 through the plug-in: /farmrush leave from a running match gives back what the start took;
 * from a lobby it drops the bots once no human is left (a quit too), and a countdown falls back to
 * waiting.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.StandInPlayer;

/**
 * Each test starts its own server in the temporary folder, and the try-with-resources block closes
 * it. TestServer.close also sets MatchManager.time back to the system clock, so the next test does
 * not inherit the tick clock.
 */
class LeaveTest {

    @TempDir
    Path dir;

    @Test
    void leavingARunningMatchGivesBackInventoryModeFoodLevelAndPlace() {
        try (TestServer test = TestServer.start(dir)) {
            // Before he joins, Bob holds five diamonds at x = 100. These values differ from
            // anything the match sets, so seeing them again after the leave proves they were given
            // back.
            test.run("join Alice op", "Alice: /farmrush admin scenario 1v1 duel confirm",
                    "join Bob", "Bob: hold DIAMOND 5", "Bob: tp 100 70 100");
            StandInPlayer bob = test.server.player("Bob");
            // Creative mode, food level 7 and experience level 12 are set directly on the player
            // and are not defaults. After the leave, each one shows that it came back from the
            // snapshot and was not reset.
            bob.setGameMode(GameMode.CREATIVE);
            bob.setFoodLevel(7);
            bob.setLevel(12);
            // Sixteen seconds are enough for this match to have started, as the ADVENTURE check
            // below confirms.
            test.run("Bob: /farmrush join 1v1", "wait 16");
            // The snapshot file is named by the player's UUID. It exists while he plays and is
            // gone after he leaves.
            Path snapshot = dir.resolve("plugins/FarmRush/snapshots/" + bob.getUniqueId() + ".yml");
            assertEquals(GameMode.ADVENTURE, bob.getGameMode());
            assertTrue(Files.exists(snapshot));

            // text joins the printed lines with newlines, and the same text is passed as the
            // failure message.
            String left = test.text("Bob: /farmrush leave");
            assertTrue(left.contains("[Bob] chat: [FarmRush] You left the match."), left);
            assertEquals(GameMode.CREATIVE, bob.getGameMode());
            assertEquals(7, bob.getFoodLevel());
            assertEquals(12, bob.getLevel());
            assertEquals(Material.DIAMOND, bob.getInventory().getItem(0).getType());
            assertEquals(5, bob.getInventory().getItem(0).getAmount());
            assertEquals(100.0, bob.getLocation().getX());
            assertFalse(Files.exists(snapshot));
            // A second leave is refused, so the player is no longer counted in any match.
            assertTrue(test.text("Bob: /farmrush leave").contains("You are not in a match."));
        }
    }

    @Test
    void theLastHumanOutOfALobbyTakesTheBotsAndACountdownFallsBackToWaiting() {
        try (TestServer test = TestServer.start(dir)) {
            // Bob is the only human in a lobby filled with bots. When he leaves, Carol's join
            // reports 1/2, so no bot was left behind.
            test.run("join Alice op", "Alice: /farmrush admin scenario 1v1 duel confirm", "join Bob", "join Carol",
                    "Bob: /farmrush join 1v1 bots", "wait 3", "Bob: /farmrush leave");
            assertTrue(test.text("Carol: /farmrush join duel").contains("Carol joined (1/2)"));

            // With Carol and Bob both in, the 1v1 lobby is full, and three seconds put it into its
            // countdown.
            test.run("Bob: /farmrush join duel", "wait 3");
            // One second after Bob leaves, Carol's boss bar is back to waiting at 1/2, so the
            // countdown was dropped.
            String back = test.text("Bob: /farmrush leave", "wait 1");
            assertTrue(back.contains("[Carol] bossbar: Waiting for players 1/2"), back);

            // Quitting the server from a lobby drops the bots the same way.
            test.run("Carol: /farmrush leave", "Bob: /farmrush join 1v1 bots", "wait 3", "quit Bob");
            assertTrue(test.text("Carol: /farmrush join duel").contains("Carol joined (1/2)"));
        }
    }
}
