/*
 * Drives the arena admin commands through a scripted test server, where each "Name: ..." line is a
 * chat command or teleport by that player and bare lines run from the console. Setup commands
 * build a draft step by step, and save validates it: a complete draft is written to arenas.yml and
 * can be joined at once, while an incomplete one is reported point by point and nothing is
 * written. Other tests cover rejected ids and modes, cancel, delete only when an arena is idle and
 * on file, and the scenario builder with its confirm and in-use guards. Each assertion re-reads
 * arenas.yml from disk to check what was actually saved.
 */
package studio.welmeren.farmrush.paper.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class ArenaSetupTest {

    @TempDir
    Path dir;

    /**
     * The file is loaded fresh on every call, so an assertion sees the current file rather than an
     * earlier snapshot.
     */
    private YamlConfiguration arenasFile() {
        return YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/FarmRush/arenas.yml"));
    }

    /** A complete plot with its spawn and pen at (x, 65, z), feeder and storage inside the pen. */
    private static Stream<String> plot(int n, int x, int z) {
        // Prefix shared by every per-plot command for plot n.
        String plot = "Alice: /farmrush admin setup plot " + n;
        // The order matters: addplot, pen1, feeder, storage and addmachine are all run while
        // standing at (x, 65, z), and only then does the player move to set pen2. For plot(1, 5,
        // 5) the pen spans (5, 65, 5) to (9, 66, 9), so the feeder and storage fall inside it.
        return Stream.of("Alice: tp " + x + " 65 " + z, "Alice: /farmrush admin setup addplot", plot + " pen1",
                plot + " feeder", plot + " storage", plot + " addmachine",
                "Alice: tp " + (x + 4) + " 66 " + (z + 4), plot + " pen2");
    }

    @Test
    void theWizardSavesAnArenaThatIsJoinableAtOnce() {
        try (TestServer test = TestServer.start(dir)) {
            // The stream of streams is flattened into one ordered command list. The bounds
            // (0,65,0)–(40,75,30) enclose the market at (20,65,15) and both plots at x 5 and x 30.
            String out = test.text(Stream.of(
                    Stream.of("join Alice op", "join Bob", "Alice: /farmrush admin setup start Farm1 1v1",
                            "Alice: tp 0 65 0", "Alice: /farmrush admin setup bounds pos1",
                            "Alice: tp 40 75 30", "Alice: /farmrush admin setup bounds pos2",
                            "Alice: tp 20 65 15", "Alice: /farmrush admin setup market"),
                    plot(1, 5, 5), plot(2, 30, 5),
                    Stream.of("Alice: /farmrush admin setup status", "Alice: /farmrush admin setup preview",
                            "Alice: /farmrush admin setup save", "Bob: /farmrush join farm1"))
                    .flatMap(s -> s).toArray(String[]::new));
            assertTrue(out.contains("#2: ✔ spawn · ✔ pen · ✔ feeder · ✔ storage · 1 machines"), out);
            // The id was typed as Farm1 but is saved and joined as farm1.
            assertTrue(out.contains("Arena farm1 saved with 2 plots and ready to play."), out);
            assertTrue(out.contains("Bob joined (1/2)"), out);
            YamlConfiguration yaml = arenasFile();
            assertEquals("1v1", yaml.getString("arenas.farm1.mode"));
            // pos2 was taken at x 40, the larger x of the two corners.
            assertEquals(40, yaml.getInt("arenas.farm1.bounds.max.x"));
            assertEquals(2, yaml.getList("arenas.farm1.plots", List.of()).size());
        }
    }

    @Test
    void saveListsEveryMissingOrMisplacedPointAndWritesNothing() {
        try (TestServer test = TestServer.start(dir)) {
            // The bounds only reach (10,70,10), so the market and plot 1, both created at
            // (20,65,5), lie outside. Plot 2 was never added, and a 2v2 needs four plots.
            String out = test.text("join Alice op", "Alice: /farmrush admin setup start farm1 2v2",
                    "Alice: tp 0 65 0", "Alice: /farmrush admin setup bounds pos1",
                    "Alice: tp 10 70 10", "Alice: /farmrush admin setup bounds pos2",
                    "Alice: tp 20 65 5", "Alice: /farmrush admin setup market", "Alice: /farmrush admin setup addplot",
                    "Alice: /farmrush admin setup plot 1 addmachine", "Alice: /farmrush admin setup plot 2 spawn",
                    "Alice: /farmrush admin setup save", "Alice: /farmrush admin setup status");
            // The last expected line is the status header printed after the failed save, which
            // shows the draft survived it.
            for (String error : List.of("There is no plot 2 (plots: 1).", "The arena is not complete yet:",
                    "the market is outside the bounds", "2v2 needs at least 4 plots",
                    "plot 1: spawn is outside the bounds", "plot 1: pen (pen1/pen2) missing", "plot 1: feeder missing",
                    "plot 1: storage missing", "plot 1: machine #1 is outside the bounds", "Arena farm1 in world:")) {
                assertTrue(out.contains(error), error + "\n" + out);
            }
            assertFalse(arenasFile().contains("arenas.farm1"));
        }
    }

    @Test
    void aBadIdOrModeKeepsTheDraftAndDeleteNeedsAnIdleArenaOnFile() {
        try (TestServer test = TestServer.start(dir)) {
            // Starts the farm1 draft, then tries a bad id, a bad mode and a mode command with no
            // value, and checks status. Cancel is sent twice, and the second must say no setup is
            // active. The demo deletes are tried while it is in use, then with an unknown id, and
            // again after the player leaves.
            String out = test.text("join Alice op", "join Bob",
                    "Alice: /farmrush admin setup start farm1", "Alice: /farmrush admin setup start farm_1! solo",
                    "Alice: /farmrush admin setup start farm2 5v5", "Alice: /farmrush admin setup mode",
                    "Alice: /farmrush admin setup status", "Alice: /farmrush admin setup cancel",
                    "Alice: /farmrush admin setup cancel",
                    "Alice: /farmrush admin scenario solo demo confirm", "Bob: /farmrush join demo",
                    "Alice: /farmrush admin setup delete demo", "Alice: /farmrush admin setup delete nope",
                    "Bob: /farmrush leave", "Alice: /farmrush admin setup delete demo", "Alice: /farmrush admin arena list");
            for (String line : List.of("Invalid id: use lower-case", "Mode must be solo", "Arena farm1 in world:",
                    "Setup cancelled.", "You are not setting up an arena.", "Arena demo is in use; stop its match first.",
                    "Unknown arena nope.", "Arena demo deleted.", "Arenas: 0")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            // The successful delete must also remove the arena from the file.
            assertFalse(arenasFile().contains("arenas.demo"));
        }
    }

    @Test
    void theScenarioBuilderBuildsAndRegistersTheArenaAndRebuildsSavedOnes() {
        try (TestServer test = TestServer.start(dir)) {
            // The scenario is built around the operator's position, so the teleport fixes where
            // the blocks land.
            String out = test.text("join Alice op", "Alice: tp 0.5 65 0.5",
                    "Alice: /farmrush admin scenario solo demo confirm", "/farmrush admin scenario build all confirm",
                    "Alice: /farmrush join demo");
            assertTrue(out.contains("Arena demo (solo) built and ready."), out);
            assertTrue(out.contains("Rebuilt 1 arena(s)."), out);
            assertTrue(out.contains("Alice joined (1/2)"), out);
            assertEquals("solo", arenasFile().getString("arenas.demo.mode"));
            // Checks one ground block of the built arena on the test world.
            assertEquals(Material.GRASS_BLOCK, test.server.world().getBlockAt(-50, 64, -22).getType());
        }
    }

    @Test
    void withoutConfirmOrWhileInUseTheScenarioChangesNothing() {
        try (TestServer test = TestServer.start(dir)) {
            // The first scenario lacks confirm, so it only previews, and the list still shows 0
            // arenas. After the confirmed build the player joins demo, so the 1v1 rebuild is
            // refused and the confirmed rebuild reports 0 arenas. Rebuild without confirm only
            // lists what it would rebuild. The last scenario runs from the console.
            String out = test.text("join Alice op", "Alice: /farmrush admin scenario solo demo",
                    "Alice: /farmrush admin arena list", "Alice: /farmrush admin scenario solo demo confirm",
                    "Alice: /farmrush join demo", "Alice: /farmrush admin scenario 1v1 demo confirm",
                    "/farmrush admin scenario build demo", "/farmrush admin scenario build demo confirm",
                    "/farmrush admin scenario build nope confirm", "/farmrush admin scenario solo x confirm");
            for (String line : List.of("This builds a solo arena demo of 100x44 blocks here", "Arenas: 0",
                    "Arena demo is in use; stop its match first.", "This rebuilds 1 arena(s): [demo].",
                    "Rebuilt 0 arena(s).", "Unknown arena nope.", "Only players can do that.")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            // The refused 1v1 rebuild leaves the saved mode as solo.
            assertEquals("solo", arenasFile().getString("arenas.demo.mode"));
        }
    }
}
