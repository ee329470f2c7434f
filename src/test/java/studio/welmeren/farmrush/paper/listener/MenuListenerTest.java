package studio.welmeren.farmrush.paper.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

/** Clicks in the mode menu, through the plug-in as it runs on the server. */
class MenuListenerTest {

    @TempDir
    Path dir;

    @Test
    void aClickPressesTheButtonOnceAndMovesNothing() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: hold STONE 1", "Alice: /farmrush play");
            // Slot 16 toggles "fill with bots"; the menu is redrawn with the new state.
            String left = test.text("Alice: slot 16 left");
            assertTrue(left.contains("slot 16: VILLAGER_SPAWN_EGG x1 \"Fill with bots: off\""), left);
            // The DOUBLE_CLICK a second left click sends is not a second press.
            assertEquals(List.of(), test.run("Alice: slot 16 double"));
            // A click on the player's own inventory below the menu is cancelled too (hotbar 0 = raw 54).
            test.run("Alice: slot 54 left");
            Player alice = test.server.player("Alice");
            assertEquals(Material.STONE, alice.getInventory().getItem(0).getType());
            assertTrue(alice.getItemOnCursor().getType().isAir());
        }
    }
}
