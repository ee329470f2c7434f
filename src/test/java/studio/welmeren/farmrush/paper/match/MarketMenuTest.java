/*
 * Job 12 through the plug-in: the market sells one or, on a right-click, all, and the orders menu
 * delivers a personal and the global order; then the refusals of both menus.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketMenuTest {

    @TempDir
    Path dir;


    /** The bundled contracts.yml with a global order of two eggs, so no packer is needed. */
    private void globalOrderOfEggs() throws IOException {
        Path contracts = dir.resolve("plugins/FarmRush/contracts.yml");
        Files.createDirectories(contracts.getParent());
        try (var in = getClass().getResourceAsStream("/contracts.yml")) {
            Files.writeString(contracts, new String(in.readAllBytes()).replace("product: egg_box", "product: egg"));
        }
    }

    /** The player clicks every product in reach of the spot, then walks to the market and opens it. */
    private static void pickEggsAndOpenMarket(TestServer test, String player, String spot) {
        test.run(player + ": tp " + spot);
        test.entities("product").forEach(egg -> test.run(player + ": click " + egg));
        test.run(player + ": tp 2 65 2", player + ": click " + test.entities("market").get(0));
    }

    @Test
    void theMarketSellsOneOrAllAndTheOrdersMenuDeliversBothOrders() throws IOException {
        globalOrderOfEggs();
        try (TestServer test = TestServer.soloMatch(dir, "backpack-capacity: 10", "backpack-capacity: 20")) {
            // The global order comes at two minutes.
            test.run("wait 120");
            pickEggsAndOpenMarket(test, "Alice", "-21.5 65 1");
            test.run("Alice: slot 26", "wait 1");
            assertTrue(test.text("Alice: slot 16").contains("[Alice] chat: [FarmRush] Alice delivered the global order."));
            assertTrue(test.text("Alice: slot 10").contains("[Alice] actionbar: [FarmRush] Order delivered! +60 coins"));
            test.run("Alice: slot 18", "wait 1");
            assertTrue(test.text("Alice: slot 10").contains("[Alice] actionbar: [FarmRush] Sold 1 for"));
            assertTrue(test.text("wait 3", "Alice: slot 10 right").contains("[Alice] actionbar: [FarmRush] Sold "));
            assertTrue(test.text("look Alice").contains("Backpack: 0/20"));
        }
    }

    @Test
    void nothingToSellTooFewGoodsAndAnOrderTakenFirstAreRefused() throws IOException {
        globalOrderOfEggs();
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "join Bob", "Alice: /farmrush admin scenario 1v1 duel confirm",
                    "Alice: /farmrush join duel", "Bob: /farmrush join duel", "wait 20");
            test.run("Alice: tp 2 65 2", "Alice: click " + test.entities("market").get(0));
            assertTrue(test.text("Alice: slot 10").contains("You have nothing to sell."));
            test.run("Alice: slot 26", "wait 1");
            assertTrue(test.text("Alice: slot 10").contains("You don't carry enough."));

            test.run("wait 120");
            pickEggsAndOpenMarket(test, "Alice", "-21.5 65 1");
            pickEggsAndOpenMarket(test, "Bob", "21.5 65 -1");
            test.run("Alice: slot 26", "Bob: slot 26", "wait 1");
            // Bob's menu still shows the order Alice has just delivered.
            test.run("Alice: slot 16");
            assertTrue(test.text("Bob: slot 16").contains("[Bob] actionbar: [FarmRush] Someone else delivered it first."));
        }
    }
}
