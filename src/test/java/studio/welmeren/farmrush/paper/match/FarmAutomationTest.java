/*
 * Job 13 through the plug-in: the PROXIMITY upgrade picks up eggs in reach, and bots of each
 * difficulty play a match to its results; then the throttled full-backpack warning.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FarmAutomationTest {

    @TempDir
    Path dir;


    /** Alice buys the magnet (PROXIMITY) at her feeder and stands in her pen. */
    private static void buyMagnetAndStandInThePen(TestServer test) {
        String alice = test.server.player("Alice").getUniqueId().toString();
        test.run("Alice: click " + test.entities("feeder", alice).get(0), "Alice: slot 16", "wait 1",
                "Alice: slot 14", "Alice: close", "Alice: tp -21.5 65 1");
    }

    @Test
    void withTheMagnetEggsInReachArePickedUpWithoutAClick() {
        try (TestServer test = TestServer.soloMatch(dir, "starting-balance: 100", "starting-balance: 1000")) {
            test.run("Alice: tp -21.5 65 1");
            assertFalse(test.text("wait 40").contains("+1 Egg"));
            buyMagnetAndStandInThePen(test);
            assertTrue(test.text("wait 40").contains("[Alice] actionbar: [FarmRush] +1 Egg"));
        }
    }

    @Test
    void botsOfEachDifficultyPlayTheMatchToItsResults() throws Exception {
        Path config = dir.resolve("plugins/FarmRush/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes()).replace("duration-seconds: 720", "duration-seconds: 60"));
        }
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: /farmrush admin scenario 1v1v1v1 four confirm");
            for (String difficulty : new String[] {"easy", "normal", "hard"}) {
                String match = test.text("Alice: /farmrush join 1v1v1v1 bots " + difficulty, "wait 90");
                assertTrue(match.contains("[Alice] chat: [FarmRush] Results:"), match);
                // Each of the three bots spent or earned something: none ends on the starting 100.
                Matcher bot = Pattern.compile("\\[Alice\\] chat: \\d\\. (?!Alice:)[^:]+: (\\d+) coins").matcher(match);
                int bots = 0;
                while (bot.find()) {
                    bots++;
                    assertTrue(!bot.group(1).equals("100"), match);
                }
                assertEquals(3, bots, match);
            }
        }
    }

    @Test
    void aFullBackpackIsToldAtMostOnceEveryFiveSeconds() {
        try (TestServer test = TestServer.soloMatch(dir, "starting-balance: 100", "starting-balance: 1000",
                "backpack-capacity: 10", "backpack-capacity: 1")) {
            test.run("wait 60");
            buyMagnetAndStandInThePen(test);
            String waited = test.text("wait 12");
            // The stand-in alone would show the same action bar again after two seconds.
            int warnings = waited.split("Your backpack is full\\.", -1).length - 1;
            assertTrue(warnings >= 2 && warnings <= 3, waited);
        }
    }
}
