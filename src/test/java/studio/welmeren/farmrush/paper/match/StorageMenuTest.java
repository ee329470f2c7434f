/*
 * Job 11 through the plug-in: the storage menu deposits the backpack, withdraws one and, on a
 * right-click, all; then the refusals of an empty backpack, a full storage and a full backpack.
 */
package studio.welmeren.farmrush.paper.match;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageMenuTest {

    @TempDir
    Path dir;


    /** Alice clicks every egg on her ground, then opens her storage. */
    private static void pickEggsAndOpenStorage(TestServer test) {
        // Alice stands on her own ground so the products there are within her reach.
        test.run("Alice: tp -21.5 65 1");
        // On top of the INTERACTION filter in entities, only lines that also hold "INTERACTION -"
        // are clicked.
        test.entities("product", "INTERACTION -").forEach(egg -> test.run("Alice: click " + egg));
        // Filtering storage entities by Alice's UUID picks her own storage and not the bot's.
        String alice = test.server.player("Alice").getUniqueId().toString();
        test.run("Alice: tp -24 65 -4", "Alice: click " + test.entities("storage", alice).get(0));
    }

    @Test
    void theStorageMenuDepositsAllAndWithdrawsOneOrAll() {
        try (TestServer test = TestServer.soloMatch(dir)) {
            // Sixty seconds give the ground time to hold more than one egg, which the withdraw-one
            // step needs.
            test.run("wait 60");
            pickEggsAndOpenStorage(test);
            // The count is read from the deposit message, because the number of eggs picked is not
            // fixed.
            Matcher stored = Pattern.compile("Stored (\\d+) item\\(s\\)\\.").matcher(test.text("Alice: slot 10"));
            assertTrue(stored.find());
            int eggs = Integer.parseInt(stored.group(1));
            assertTrue(eggs > 1);
            String one = test.text("Alice: slot 12");
            // Slot 12 withdraws one, and it then shows the rest: with 5 stored, one is taken and
            // slot 12 reads EGG x4.
            assertTrue(one.contains("Took 1 item(s).") && one.contains("slot 12: EGG x" + (eggs - 1)), one);
            // A right-click takes all of them, leaving the storage empty.
            assertTrue(test.text("Alice: slot 12 right").contains("\"Storage is empty\""));
        }
    }

    @Test
    void anEmptyBackpackAFullStorageAndAFullBackpackAreRefused() {
        // The edits form pairs: backpack capacity 10 becomes 2, and storage capacity 20 becomes 2.
        try (TestServer test = TestServer.soloMatch(dir, "backpack-capacity: 10", "backpack-capacity: 2",
                "storage-capacity: 20", "storage-capacity: 2")) {
            test.run("wait 60");
            pickEggsAndOpenStorage(test);
            // A backpack of 2 stores exactly 2. The second deposit finds the backpack empty.
            assertTrue(test.text("Alice: slot 10").contains("Stored 2 item(s)."));
            assertTrue(test.text("Alice: slot 10").contains("Your backpack is empty."));
            // Picking again fills the backpack. The storage already holds its 2, so a deposit is
            // refused, and a withdraw is refused because the backpack is full.
            pickEggsAndOpenStorage(test);
            assertTrue(test.text("Alice: slot 10").contains("Your storage is full."));
            assertTrue(test.text("Alice: slot 12").contains("Your backpack is full."));
        }
    }
}
