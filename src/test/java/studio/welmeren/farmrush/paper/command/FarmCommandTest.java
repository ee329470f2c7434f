/*
 * Runs /farmrush through a scripted test server to check that help text, unknown-word replies and
 * tab completion depend on the admin permission. It also checks that admin arena start and stop
 * move a 1v1 lobby through countdown, start and stop. Arena list shows each state. A refused
 * force-start or force-stop prints a state error, and only successful actions print "Done for
 * arena duel.".
 */
package studio.welmeren.farmrush.paper.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class FarmCommandTest {

    @TempDir
    Path dir;

    @Test
    void helpUnknownWordsAndCompletionsFollowThePermissions() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "join Bob");
            // A bare /farmrush prints the same help as /farmrush help.
            String alice = test.text("Alice: /farmrush");
            String bob = test.text("Bob: /farmrush help");
            assertTrue(alice.contains("/farmrush admin setup"), alice);
            assertTrue(bob.contains("/farmrush stats") && !bob.contains("admin"), bob);
            assertEquals(List.of("[Bob] chat: [FarmRush] Unknown command. Type /farmrush help."),
                    test.run("Bob: /farmrush bogus"));
            // Each tab line must list every completion in order. The plain player sees no admin
            // entry and gets an empty list under admin.
            assertEquals(List.of("[Alice] tab: help, play, join, spectate, bots, leave, top, stats, admin",
                    "[Bob] tab: help, play, join, spectate, bots, leave, top, stats",
                    "[Alice] tab: reload, texturepack, debug, music, gui, arena, setup, scenario", "[Bob] tab: ",
                    "[Alice] tab: spawn, pen1, pen2, feeder, storage, addmachine, clearmachines",
                    "[Alice] tab: start, stop"),
                    test.run("Alice: tab /farmrush ", "Bob: tab /farmrush ", "Alice: tab /farmrush admin ",
                            "Bob: tab /farmrush admin ", "Alice: tab /farmrush admin setup plot 1 ",
                            "Alice: tab /farmrush admin arena st"));
            String refused = String.join("\n",
                    test.run("Bob: /farmrush admin reload", "Bob: /farmrush admin setup start x"));
            // Splitting with limit −1 keeps trailing empty pieces, so the piece count minus one
            // equals the number of matches. Two means both admin commands were refused.
            assertEquals(2, refused.split("You don't have permission to do that.", -1).length - 1, refused);
        }
    }

    @Test
    void anAdminForcesTheCountdownTheStartAndTheStop() {
        try (TestServer test = TestServer.start(dir)) {
            // After both players join and one tick passes, the duel is stopped, started twice and
            // stopped again. Each of the four actions succeeds, and the list calls show WAITING,
            // RUNNING and ENDING in turn.
            String out = test.text("join Alice op", "join Bob",
                    "Alice: /farmrush admin scenario 1v1 duel confirm",
                    "Alice: /farmrush join duel", "Bob: /farmrush join duel", "wait 1",
                    "/farmrush admin arena stop duel", "/farmrush admin arena list",
                    "/farmrush admin arena start duel", "/farmrush admin arena start duel", "/farmrush admin arena list",
                    "/farmrush admin arena stop duel", "/farmrush admin arena list");
            for (String line : List.of("duel [1v1]: WAITING · 2/2", "The match has started!",
                    "duel [1v1]: RUNNING · 2/2", "Results:", "duel [1v1]: ENDING · 2/2")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            assertEquals(4, out.split("Done for arena duel.", -1).length - 1, out);
        }
    }

    @Test
    void forceStartNeedsAQuorumAndForceStopAMatchOrCountdown() {
        try (TestServer test = TestServer.start(dir)) {
            // Stop is tried on an empty waiting lobby, and start with only one of two players.
            // Both are refused with a state error. An unknown arena and a missing id are also
            // tried.
            String out = test.text("join Alice op", "Alice: /farmrush admin scenario 1v1 duel confirm",
                    "/farmrush admin arena stop duel", "Alice: /farmrush join duel", "/farmrush admin arena start duel",
                    "/farmrush admin arena start nope", "/farmrush admin arena start", "/farmrush admin arena list");
            assertEquals(2, out.split("Arena duel can't do that in its current state", -1).length - 1, out);
            for (String line : List.of("Arena nope: not possible (UNKNOWN_TARGET).", "Usage: /farmrush admin arena",
                    "duel [1v1]: WAITING · 1/2")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            // No action in this script may succeed.
            assertFalse(out.contains("Done for arena"), out);
        }
    }
}
