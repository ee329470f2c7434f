/*
 * Job 16 through the plug-in: /farmrush spectate puts a player above the market of a running
 * match with their things set aside; leaving, quitting or the end of the match gives them back.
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
import studio.welmeren.farmrush.paper.presentation.Messages;

class SpectateTest {

    @TempDir
    Path dir;

    /** Alice in a running solo match on the arena demo; Bob online with two gold ingots. */
    private static TestServer soloMatchAndBob(Path dir) {
        // Bob is not in the match. He holds two gold ingots at x = 30, the baseline that
        // assertOwnThingsBack checks.
        TestServer test = TestServer.soloMatch(dir);
        test.run("join Bob", "Bob: hold GOLD_INGOT 2", "Bob: tp 30 70 30");
        return test;
    }


    /**
     * Only the item type in slot 0 is checked, not the count. Mode and x must match the state from
     * before spectating.
     */
    private static void assertOwnThingsBack(StandInPlayer bob) {
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals(Material.GOLD_INGOT, bob.getInventory().getItem(0).getType());
        assertEquals(30.0, bob.getLocation().getX());
    }

    @Test
    void aSpectatorWatchesFromAboveTheMarketAndGetsEverythingBackOnLeave() {
        try (TestServer test = soloMatchAndBob(dir)) {
            StandInPlayer bob = test.server.player("Bob");
            // No arena is named, and the reply names demo, the one running match here.
            assertTrue(test.text("Bob: /farmrush spectate").contains(Messages.plain("spectate.started", "arena", "demo")));
            assertEquals(GameMode.SPECTATOR, bob.getGameMode());
            // Y = 69 is the spot above the market where spectators are placed.
            assertEquals(69.0, bob.getLocation().getY());
            Path snapshot = dir.resolve("plugins/FarmRush/snapshots/" + bob.getUniqueId() + ".yml");
            // Spectating writes the same per-UUID snapshot a join does, and leaving deletes it.
            assertTrue(Files.exists(snapshot));
            // Spectators are held to the match's command list too.
            assertTrue(test.text("Bob: /spawn").contains(Messages.plain("guard.command-blocked", "command", "spawn")));

            assertTrue(test.text("Bob: /farmrush leave").contains(Messages.plain("spectate.stopped")));
            assertOwnThingsBack(bob);
            assertFalse(Files.exists(snapshot));
        }
    }

    @Test
    void quittingOrTheEndOfTheMatchGivesTheSpectatorsTheirThingsBack() {
        try (TestServer test = soloMatchAndBob(dir)) {
            // Carol quits while spectating and joins again, which must give her own things back at
            // once.
            test.run("join Carol", "Carol: hold GOLD_INGOT 2", "Carol: tp 30 70 30",
                    "Bob: /farmrush spectate demo", "Carol: /farmrush spectate demo", "quit Carol", "join Carol");
            assertOwnThingsBack(test.server.player("Carol"));

            // 730 s outlast the match of the bundled config with 20 s already gone, so the end
            // releases Bob.
            String end = test.text("wait 730");
            assertTrue(end.contains(Messages.plain("spectate.ended")), end);
            assertOwnThingsBack(test.server.player("Bob"));
        }
    }

    @Test
    void spectateRefusals() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm", "wait 2", "join Bob");
            // Refusals in order: an unknown arena, an arena with no running match, a player who is
            // in the match, a second spectate, and a join while spectating.
            assertTrue(test.text("Bob: /farmrush spectate nowhere").contains(Messages.plain("join.unknown-arena", "arena", "nowhere")));
            assertTrue(test.text("Bob: /farmrush spectate demo").contains(Messages.plain("spectate.not-running")));
            // Bob starts spectating here, which the last two refusals rely on.
            test.run("Alice: /farmrush join solo", "wait 20", "Bob: /farmrush spectate");
            assertTrue(test.text("Alice: /farmrush spectate demo").contains(Messages.plain("join.already")));
            assertTrue(test.text("Bob: /farmrush spectate demo").contains(Messages.plain("spectate.already")));
            assertTrue(test.text("Bob: /farmrush join solo").contains(Messages.plain("join.already")));
        }
    }
}
