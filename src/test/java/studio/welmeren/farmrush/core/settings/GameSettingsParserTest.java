/*
 * GameSettingsParser over the shared test files: a consistent set loads, and a bad value fails the
 * load with an error naming its file and path.
 */
package studio.welmeren.farmrush.core.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import studio.welmeren.farmrush.core.TestGame;
import studio.welmeren.farmrush.core.config.ConfigError;
import studio.welmeren.farmrush.core.config.ConfigValidationException;
import studio.welmeren.farmrush.core.match.MatchMode;

class GameSettingsParserTest {

    @Test
    void consistentFilesLoadWithoutWarnings() throws ConfigValidationException {
        // Parses the shared set of test files with nothing overridden.
        GameSettingsParser.Parsed parsed = TestGame.parse();

        // An empty list is required, so even non-fatal remarks about the shared files would fail
        // this test.
        assertEquals(List.of(), parsed.warnings());
        GameSettings settings = parsed.settings();
        assertEquals(8, settings.rules().maxPlayers());
        assertEquals(List.of("packer"), List.copyOf(settings.catalog().machines().keySet()));
        assertEquals(2, settings.catalog().dynamics().events().size());
        ArenaSettings arena = settings.arenas().get(0);
        assertEquals(MatchMode.ONE_VS_ONE, arena.mode());
        // The 1v1 arena's plot 1 lists two machine points, while the catalog defines only the one
        // packer machine.
        assertEquals(2, arena.plot(1).machines().size());
    }

    @Test
    void outOfRangeValueIsReportedWithItsFileAndPath() {
        // The plain text replace assumes the shared file holds exactly "max-players: 8". If it did
        // not, the file would be unchanged, the parse would succeed and assertThrows would fail.
        String config = TestGame.FILES.get("config.yml").replace("max-players: 8", "max-players: 0");

        // The two-argument parse swaps in the edited config.yml and keeps every other shared file
        // as it is.
        ConfigValidationException e = assertThrows(ConfigValidationException.class,
                () -> TestGame.parse("config.yml", config));

        assertEquals(1, e.errors().size());
        ConfigError error = e.errors().get(0);
        assertEquals("config.yml", error.file());
        // The path is the dotted YAML path of the bad key, so it leads straight to the value to
        // fix.
        assertEquals("match.max-players", error.path());
    }

    @Test
    void machineWithAnUnknownProductIsReported() {
        // cheese is not defined as a product, so the packer's output cannot be resolved.
        String machines = TestGame.FILES.get("machines.yml").replace("output: egg_box", "output: cheese");

        ConfigValidationException e = assertThrows(ConfigValidationException.class,
                () -> TestGame.parse("machines.yml", machines));

        // The catalog rejects it as a whole, at the root of animals.yml, naming the machine.
        assertEquals(1, e.errors().size());
        ConfigError error = e.errors().get(0);
        // The error is pinned to animals.yml with an empty path rather than to machines.yml, so
        // the machine is identified only through the reason text.
        assertEquals("animals.yml", error.file());
        assertEquals("", error.path());
        assertTrue(error.reason().contains("machines.packer"), error.reason());
    }
}
