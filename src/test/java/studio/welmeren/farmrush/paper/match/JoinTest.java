/*
 * Jobs 3 to 6 through the plug-in: the mode menu, join by arena or first lobby, join by mode with
 * pvp or bots and a difficulty, and /farmrush bots; then the refusals these joins rest on.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts from two 1v1 arenas and shows the result of a join or a refusal through the
 * chat and menu lines it prints.
 */
class JoinTest {

    @TempDir
    Path dir;

    /** Two 1v1 arenas, duel and ring, built by an op; Bob and Carol online. */
    private static TestServer twoDuels(Path dir) {
        TestServer test = TestServer.start(dir);
        // The ring arena is built only after Alice has moved to 300 65 300.
        test.run("join Alice op", "Alice: /farmrush admin scenario 1v1 duel confirm", "Alice: tp 300 65 300",
                "Alice: /farmrush admin scenario 1v1 ring confirm", "join Bob", "join Carol");
        return test;
    }


    @Test
    void theModeMenuSetsBotsAndDifficultyAndItsButtonsJoinOrClose() {
        try (TestServer test = twoDuels(dir)) {
            test.run("Bob: /farmrush play");
            // A left click on slot 20 shows Hard, and the right click that follows shows Easy.
            assertTrue(test.text("Bob: slot 20").contains("\"Bot difficulty: Hard\""));
            assertTrue(test.text("Bob: slot 20 right").contains("\"Bot difficulty: Easy\""));
            assertTrue(test.text("Bob: slot 22", "wait 1").contains("[Bob] closes inventory"));
            // "modos" opens the same menu, and the 1v1 button joins with the Easy level set just
            // before.
            String joined = test.text("Bob: /farmrush modos", "Bob: slot 11", "wait 1");
            assertTrue(joined.contains("[Bob] closes inventory")
                    && joined.contains("Mode 1 vs 1: you and 1 bot(s) (Easy)"), joined);

            test.run("Carol: /farmrush menu");
            // With fill-with-bots turned off, the same 1v1 button joins a lobby of players only.
            assertTrue(test.text("Carol: slot 16").contains("\"Fill with bots: off\""));
            String pvp = test.text("Carol: slot 11", "wait 1");
            assertTrue(pvp.contains("Carol joined (1/2)") && !pvp.contains("bot(s)"), pvp);
        }
    }

    @Test
    void joinByArenaOrFirstLobbyAndItsRefusals() {
        try (TestServer test = twoDuels(dir)) {
            test.run("join Dave", "join Erin");
            assertTrue(test.text("Bob: /farmrush join nowhere").contains("Unknown arena nowhere."));
            // Without an arena name Bob is put in the first lobby.
            assertTrue(test.text("Bob: /farmrush join").contains("Bob joined (1/2)"));
            assertTrue(test.text("Bob: /farmrush join ring").contains("You are already in a lobby or match."));
            assertTrue(test.text("Carol: /farmrush join duel").contains("Carol joined (2/2)"));
            // Carol took duel's second place, so Dave is refused.
            assertTrue(test.text("Dave: /farmrush join duel").contains("That lobby is full."));
            // Past its countdown the arena takes nobody in.
            test.run("wait 16");
            assertTrue(test.text("Erin: /farmrush join duel").contains("That match has already started."));
        }
    }

    @Test
    void joinByModeSharesAPvpLobbyOrFillsWithBotsOfTheLevelAsked() {
        try (TestServer test = twoDuels(dir)) {
            test.run("join Dave");
            assertTrue(test.text("Bob: /farmrush join 1v1 pvp").contains("Bob joined (1/2)"));
            // "humanos" is accepted like "pvp" and puts Carol in Bob's lobby.
            assertTrue(test.text("Carol: /farmrush join 1v1 humanos").contains("Carol joined (2/2)"));
            // Asked for bots as well, Dave gets a lobby of his own filled by a Hard bot, and Bob
            // is sent nothing.
            String bots = test.text("Dave: /farmrush join 1v1 pvp dificil bots");
            assertTrue(bots.contains("Dave joined (2/2)") && bots.contains("you and 1 bot(s) (Hard)"), bots);
            assertFalse(bots.contains("[Bob]"), bots);
            // No arena exists for 2v2, while both 1v1 lobbies are now taken.
            assertTrue(test.text("join Erin", "Erin: /farmrush join 2v2").contains("No arena for 2 vs 2 yet."));
            assertTrue(test.text("Erin: /farmrush join 1v1").contains("No open lobby right now."));
        }
    }

    @Test
    void botsFillTheLobbyUntilItIsFullOrStarted() {
        try (TestServer test = twoDuels(dir)) {
            // Asked for bots before joining any lobby, Bob is refused.
            assertTrue(test.text("Bob: /farmrush bots").contains("You are not in a match."));
            test.run("Bob: /farmrush join duel");
            // One easy bot fills duel's free place, so a second request finds the lobby full.
            assertTrue(test.text("Bob: /farmrush bots easy").contains("[Bob] chat: [FarmRush] 1 bot(s) joined (Easy)"));
            assertTrue(test.text("Bob: /farmrush bots").contains("That lobby is full."));
            test.run("wait 16");
            // After the countdown no bot can be added.
            assertTrue(test.text("Bob: /farmrush bots").contains("That match has already started."));
        }
    }
}
