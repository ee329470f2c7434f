/*
 * Job 10 through the plug-in: the feeder and upgrades menus buy feed, a batch, a fill, a chicken, a
 * machine and each upgrade, and refuse a purchase without funds; then the other refusals.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeederMenuTest {

    @TempDir
    Path dir;


    /** Alice's feeder menu, opened from her plot. */
    private static void openFeeder(TestServer test) {
        String alice = test.server.player("Alice").getUniqueId().toString();
        test.run("Alice: click " + test.entities("feeder", alice).get(0));
    }

    @Test
    void theFeederAndUpgradesMenusSellEverythingUntilTheCoinsRunOut() {
        try (TestServer test = TestServer.soloMatch(dir, "starting-balance: 100", "starting-balance: 1000")) {
            // The packer unlocks at two minutes.
            test.run("wait 120");
            openFeeder(test);
            assertTrue(test.text("Alice: slot 10").contains("[Alice] actionbar: [FarmRush] Bought 1 feed."));
            assertTrue(test.text("Alice: slot 11").contains("[Alice] actionbar: [FarmRush] Bought 5 feed."));
            assertTrue(test.text("Alice: slot 12").matches("(?s).*Bought \\d+ feed\\..*"));
            assertTrue(test.text("Alice: slot 15").contains("You bought a chicken."));

            test.run("Alice: slot 16", "wait 1");
            String bought = test.text("Alice: slot 0", "Alice: slot 10", "Alice: slot 11", "Alice: slot 12",
                    "Alice: slot 13", "Alice: slot 14", "Alice: slot 15");
            for (String name : new String[] {"Packer", "Bigger pen", "Bigger backpack", "Bigger storage",
                    "Bigger feeder", "Magnet", "Collector"}) {
                assertTrue(bought.contains("Bought: " + name), bought);
            }
            // What is left pays for two more chickens at most.
            test.run("Alice: slot 18", "wait 1");
            String chickens = test.text("Alice: slot 15", "wait 3", "Alice: slot 15", "wait 3", "Alice: slot 15");
            assertTrue(chickens.contains("[Alice] actionbar: [FarmRush] Not enough coins."), chickens);
        }
    }

    @Test
    void lockedOwnedFullAndFarAwayPurchasesAreRefusedWithTheirMessage() {
        try (TestServer test = TestServer.soloMatch(dir, "starting-balance: 100", "starting-balance: 1000")) {
            openFeeder(test);
            test.run("Alice: slot 16", "wait 1");
            assertTrue(test.text("Alice: slot 0").contains("Not unlocked yet."));
            assertTrue(test.text("Alice: slot 15").contains("Buy the required upgrade first."));
            assertTrue(test.text("Alice: slot 14", "Alice: slot 14").contains("You already have that."));

            test.run("Alice: slot 18", "wait 1");
            assertTrue(test.text("Alice: slot 12", "Alice: slot 12").contains("The feeder is full."));
            assertTrue(test.text("Alice: slot 15", "Alice: slot 15", "Alice: slot 15", "Alice: slot 15")
                    .contains("Your pen is full."));

            // The plot has room for two machines.
            test.run("wait 120");
            openFeeder(test);
            test.run("Alice: slot 16", "wait 1");
            assertTrue(test.text("Alice: slot 0", "Alice: slot 0", "Alice: slot 0").contains("No room for more machines."));

            // A menu left open does not buy from afar.
            test.run("Alice: tp 0 65 0");
            assertTrue(test.text("Alice: slot 10").contains("You are too far away."));
        }
    }
}
