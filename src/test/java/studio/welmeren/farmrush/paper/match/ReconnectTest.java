/*
 * Job 15 through the plug-in: a player who drops out of a running match comes back to the plot
 * within the reconnect window, is released with their own things after it, and after a crash the
 * snapshot on disk gives them back on join.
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

class ReconnectTest {

    @TempDir
    Path dir;

    /**
     * Alice in a running solo match against a bot, with three diamonds in her snapshot: she holds
     * them before she joins, which TestServer.soloMatch does at once.
     */
    private static TestServer soloMatchWithDiamonds(Path dir) {
        TestServer test = TestServer.start(dir);
        test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm", "wait 2",
                "Alice: hold DIAMOND 3", "Alice: /farmrush join solo", "wait 20");
        return test;
    }

    private static void assertOwnThingsBack(StandInPlayer alice) {
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(Material.DIAMOND, alice.getInventory().getItem(0).getType());
        assertEquals(3, alice.getInventory().getItem(0).getAmount());
    }

    @Test
    void withinTheWindowThePlayerComesBackToTheirPlot() {
        try (TestServer test = soloMatchWithDiamonds(dir)) {
            double plotX = test.server.player("Alice").getLocation().getX();
            test.run("quit Alice", "wait 10");
            String back = test.text("join Alice op");
            StandInPlayer alice = test.server.player("Alice");
            assertTrue(back.contains(Messages.plain("join.back")), back);
            assertEquals(GameMode.ADVENTURE, alice.getGameMode());
            assertEquals(plotX, alice.getLocation().getX());
            // The quit emptied the inventory the server keeps: the diamonds wait in the snapshot.
            assertTrue(alice.getInventory().getItem(0) == null);
        }
    }

    @Test
    void afterTheWindowThePlayerIsReleasedWithTheirOwnThings() {
        try (TestServer test = soloMatchWithDiamonds(dir)) {
            Path snapshot = dir.resolve("plugins/FarmRush/snapshots/" + test.server.player("Alice").getUniqueId() + ".yml");
            test.run("quit Alice", "wait 61");
            String late = test.text("join Alice op");
            assertTrue(late.contains(Messages.plain("join.too-late")), late);
            assertOwnThingsBack(test.server.player("Alice"));
            assertFalse(Files.exists(snapshot));
        }
    }

    @Test
    void afterACrashTheSavedSnapshotIsRestoredOnJoin() {
        try (TestServer test = soloMatchWithDiamonds(dir)) {
            test.run("restart crash");
            String joined = test.text("join Alice op");
            assertTrue(joined.contains(Messages.plain("join.ended-away")), joined);
            assertOwnThingsBack(test.server.player("Alice"));
            assertTrue(test.text("quit Alice", "join Alice op").lines()
                    .noneMatch(l -> l.contains(Messages.plain("join.ended-away"))));
        }
    }
}
