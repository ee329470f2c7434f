/*
 * Job 17 through the plug-in: an arena sign joins, shows the arena's state each second, survives an
 * explosion and is removed by an allowed break; then the rules around it (who may, restarts,
 * signs.yml, what a sign's lines mean).
 */
package studio.welmeren.farmrush.paper.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

/**
 * Each test starts its own TestServer on a temporary directory and drives it with scripted lines;
 * the plug-in's signs are saved in plugins/FarmRush/signs.yml there, which several tests read
 * directly.
 */
class ArenaSignsTest {

    @TempDir
    Path dir;

    @Test
    void aSignJoinsShowsTheStateSurvivesABlastAndGoesOnAnAllowedBreak() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "join Bob", "Alice: /farmrush admin scenario solo demo confirm");
            // The sign command's text splits on | into four lines; a [farmrush] tag with an arena
            // name registers a join sign, and the lines are rewritten to the tag, the arena, its
            // state and a player count such as 0/2.
            String made = test.text("Alice: sign 5 70 5 [farmrush]|demo||");
            assertTrue(made.contains("Sign for arena demo created.")
                    && made.contains("[sign] 5 70 5: [FarmRush] | demo | Waiting | 0/2"), made);
            // Using the sign joins Bob; after bots are added and two seconds pass the state line
            // reads Starting with 2/2, so the sign refreshes without being used again.
            String used = test.text("Bob: use 5 70 5", "Bob: /farmrush bots", "wait 2");
            assertTrue(used.contains("[Bob] chat: [FarmRush] Bob joined (1/2)")
                    && used.contains("[sign] 5 70 5: [FarmRush] | demo | Starting | 2/2"), used);
            // The blast reports 0 of 1 blocks destroyed, and the sign is still there for the
            // breaks that follow.
            assertTrue(test.run("explode 5 69 5 1").contains("[Server] explosion at 5 69 5: 0 of 1 blocks destroyed"));
            // Bob is refused and the op Alice may break it; her break also removes the arena from
            // signs.yml.
            assertEquals(List.of("[Bob] chat: [FarmRush] You can't break arena signs."), test.run("Bob: break 5 70 5"));
            assertEquals(List.of("[Alice] chat: [FarmRush] Arena sign removed."), test.run("Alice: break 5 70 5"));
            assertFalse(Files.readString(dir.resolve("plugins/FarmRush/signs.yml")).contains("demo"));
        }
    }

    @Test
    void signsOutliveARestartWhileTheirBlockStandsAndBadEntriesAreSkipped() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // Two signs for demo: the short [fr] tag with ver on the third line, saved as
            // SPECTATE, and a join sign at 6 70 5.
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm",
                    "Alice: sign 5 70 5 [fr]|demo|ver|", "Alice: sign 6 70 5 [fr]|demo||");
            // Clearing the second sign's block before the restart leaves its saved entry pointing
            // at nothing.
            test.server.world().getBlockAt(6, 70, 5).setType(Material.AIR);
            Path file = dir.resolve("plugins/FarmRush/signs.yml");
            // Appends an entry with five fields instead of the six of world;x;y;z;arena;KIND, so
            // loading must log and skip it.
            Files.writeString(file, Files.readString(file) + "- world;1;2;demo;JOIN\n");
            String restart = test.text("restart", "wait 2", "join Alice");
            assertTrue(restart.contains("signs.yml: se ignora la entrada «world;1;2;demo;JOIN»"), restart);
            // After the restart the file holds only the spectate sign whose block still stands;
            // both the bad line and the entry of the cleared block are gone.
            assertEquals(List.of("signs:", "- world;5;70;5;demo;SPECTATE"), Files.readAllLines(file));
            // A spectate sign of an arena with no running match answers with a message instead of
            // joining.
            assertTrue(test.text("Alice: use 5 70 5")
                    .contains("No match is running there."));
        }
    }

    @Test
    void onlyAllowedPlayersMakeSignsOfKnownArenasAndRewritingOneUnregistersIt() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "join Bob", "Alice: /farmrush admin scenario solo demo confirm");
            assertEquals(List.of("[Bob] chat: [FarmRush] You can't create arena signs."),
                    test.run("Bob: sign 5 70 5 [farmrush]|demo||"));
            assertEquals(List.of("[Alice] chat: [FarmRush] Unknown arena nope."),
                    test.run("Alice: sign 5 70 5 [farmrush]|nope||"));
            test.run("Alice: sign 5 70 5 [farmrush]|demo||");
            // Rewriting a registered sign counts as creating one and is refused for Bob; Alice's
            // rewrite with an untagged first line unregisters it, after which using the block does
            // nothing.
            assertEquals(List.of("[Bob] chat: [FarmRush] You can't create arena signs."), test.run("Bob: sign 5 70 5 hello|||"));
            test.run("Alice: sign 5 70 5 hello|||");
            assertFalse(Files.readString(dir.resolve("plugins/FarmRush/signs.yml")).contains("demo"));
            assertEquals(List.of(), test.run("Bob: use 5 70 5"));
        }
    }

    @Test
    void anEntityBlastSparesRegisteredSignsOnly() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm",
                    "Alice: sign 5 70 5 [farmrush]|demo||", "Alice: sign 6 70 5 note|||");
            Block registered = test.server.world().getBlockAt(5, 70, 5);
            Block plain = test.server.world().getBlockAt(6, 70, 5);
            List<Block> blast = new ArrayList<>(List.of(registered, plain));
            // The explosion has no source entity; afterwards the event's own mutable list holds
            // only the plain sign, so registered sign blocks are taken out of it in place.
            test.server.getPluginManager().callEvent(new EntityExplodeEvent(null, registered.getLocation(), blast, 1f));
            assertEquals(List.of(plain), blast);
        }
    }

    @Test
    void theFirstLineTagsTheSignAndTheThirdAsksToSpectate() {
        // Parsing trims and ignores case: " [FR] " is a tag, "Granja" becomes granja and
        // "Espectar" asks for SPECTATE, "play" gives JOIN, and a first line without brackets gives
        // empty.
        assertEquals(Optional.of(new ArenaSigns.Parsed("granja", ArenaSigns.Kind.SPECTATE)),
                ArenaSigns.parse(" [FR] ", "Granja", "Espectar"));
        assertEquals(ArenaSigns.Kind.JOIN, ArenaSigns.parse("[farmrush]", "granja", "play").orElseThrow().kind());
        assertTrue(ArenaSigns.parse("farmrush", "granja", "").isEmpty());
    }
}
