/*
 * Job 20 through the plug-in, past the command whitelist (MatchGuardTest): a match player uses no
 * block and keeps the goods the backpack view shows where they are; a reload swaps the whitelist.
 */
package studio.welmeren.farmrush.paper.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.StandInPlayer;
import studio.welmeren.farmrush.paper.match.TestServer;
import studio.welmeren.farmrush.paper.presentation.Messages;

class MatchProtectionTest {

    @TempDir
    Path dir;

    @Test
    void aMatchPlayerUsesNoBlockAndCannotDropSwapOrMoveTheGoodsShown() {
        try (TestServer test = TestServer.soloMatch(dir)) {
            StandInPlayer alice = test.server.player("Alice");
            // The eggs laid on her plot, the west one, picked up from its middle.
            test.run("wait 31", "Alice: tp -21.5 65 1");
            test.entities("product", "INTERACTION -").forEach(egg -> test.run("Alice: click " + egg));
            assertEquals(Material.EGG, alice.getInventory().getItem(0).getType());

            test.run("Alice: drop", "Alice: swap", "Alice: slot 36");
            assertEquals(Material.EGG, alice.getInventory().getItem(0).getType());
            assertTrue(alice.getInventory().getItemInOffHand().isEmpty());
            assertTrue(alice.getItemOnCursor().isEmpty());
            assertTrue(test.server.world().getEntities().stream().noneMatch(e -> e.getType() == EntityType.ITEM));

            // A barrel of the market: shut for her in the match, opened once she has left.
            var barrel = test.server.world().getBlockAt(-2, 65, -3);
            assertEquals(Material.BARREL, barrel.getType());
            test.run("Alice: use -2 65 -3");
            assertFalse(((Openable) barrel.getBlockData()).isOpen());
            test.run("Alice: /farmrush leave", "Alice: use -2 65 -3");
            assertTrue(((Openable) barrel.getBlockData()).isOpen());
        }
    }

    @Test
    void afterAReloadTheNewCommandListApplies() throws Exception {
        try (TestServer test = TestServer.soloMatch(dir)) {
            String blocked = Messages.plain("guard.command-blocked", "command", "spawn");
            assertTrue(test.text("Alice: /spawn").contains(blocked));

            Path config = dir.resolve("plugins/FarmRush/config.yml");
            Files.writeString(config, Files.readString(config).replace("    - farmrush\n", "    - farmrush\n    - spawn\n"));
            int before = test.server.output().size();
            test.run("Alice: /farmrush admin reload");
            assertTrue(test.server.tickUntil(() -> test.server.output().stream().skip(before)
                    .anyMatch(l -> l.contains("Configuration reloaded.")), 200));

            String after = test.text("Alice: /spawn", "Alice: /tp 0 0 0");
            assertFalse(after.contains(blocked), after);
            assertTrue(after.contains(Messages.plain("guard.command-blocked", "command", "tp")), after);
        }
    }
}
