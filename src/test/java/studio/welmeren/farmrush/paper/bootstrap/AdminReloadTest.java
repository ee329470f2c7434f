/*
 * Checks /farmrush admin reload and the texture-pack switch against files edited on disk under a
 * running test server. A good reload must apply new messages, menu titles, integrations and music
 * at once, and new rules and prices to the next lobby. Storage settings keep their old values and
 * the reply says so. A reload that meets an invalid value or broken YAML lists its errors and
 * changes nothing. The texture-pack command rewrites only its one line in integrations.yml, adding
 * a gui block when the file has none.
 */
package studio.welmeren.farmrush.paper.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.paper.match.TestServer;

class AdminReloadTest {

    @TempDir
    Path dir;

    /**
     * The assertion makes a test fail loudly when the packaged file no longer holds the expected
     * text, instead of letting the replace do nothing.
     */
    private void edit(String file, String from, String to) throws IOException {
        Path path = dir.resolve("plugins/FarmRush/" + file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), file + ": " + from);
        Files.writeString(path, text.replace(from, to));
    }

    /** Runs the reload and returns what was printed until it answered. */
    private static String reload(TestServer test) {
        // Records how much output exists so that only lines printed by this reload are searched
        // and returned.
        int before = test.server.output().size();
        test.run("/farmrush admin reload");
        // Ticks up to 200 times until either the success line or a failure line shows up.
        assertTrue(test.server.tickUntil(() -> test.server.output().stream().skip(before)
                .anyMatch(l -> l.contains("Configuration reloaded.") || l.contains("Reload failed")), 200));
        return String.join("\n", test.server.output().subList(before, test.server.output().size()));
    }

    /** The match a new solo lobby gets, so it carries the settings in use now. */
    private static MatchContext soloLobby(TestServer test) {
        // Joining solo places the player in the demo arena's lobby, whose match context carries
        // the settings that were active when the lobby was made.
        test.run("Alice: /farmrush join solo");
        MatchContext context = test.plugin().bootstrap().matches().contextOf("demo").orElseThrow();
        // Leaving afterwards frees the arena for later commands.
        test.run("Alice: /farmrush leave");
        return context;
    }

    @Test
    void reloadAppliesTheChangedFiles() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // Builds the demo arena that soloLobby later joins.
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm");
            edit("messages_en.yml", "Unknown command.", "Unknown word.");
            edit("config.yml", "countdown-seconds: 15", "countdown-seconds: 5");
            edit("products.yml", "sell-price: 24", "sell-price: 30");
            edit("integrations.yml", "mode: auto", "mode: resourcepack");
            edit("music.yml", "volume: 0.6", "volume: 0.3");
            edit("storage.yml", "busy-timeout-ms: 5000", "busy-timeout-ms: 6000");
            // Replaces menus.yml outright with a single game-modes title pattern.
            Files.writeString(dir.resolve("plugins/FarmRush/menus.yml"), "modes:\n  title: \"<name> - pick one\"\n");
            // The unknown command, the play menu and music status show the changed messages, menu
            // title and volume without a restart.
            String out = reload(test) + test.text("Alice: /farmrush bogus", "Alice: /farmrush play",
                    "Alice: close", "Alice: /farmrush admin music status");
            for (String line : List.of("Storage changes apply after a restart.", "Configuration reloaded.",
                    "Unknown word.", "opens: \uF001\uE801 - pick one", "Music off (volume 0.3)")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            // The storage timeout stays at 5000 despite the edit to 6000, matching the reply that
            // storage changes need a restart.
            assertEquals(5000, test.plugin().bootstrap().settings().storage().busyTimeoutMillis());
            MatchContext lobby = soloLobby(test);
            // Countdown was changed from 15 s to 5 s, which is 5000 ms in the new lobby's rules.
            assertEquals(5_000, lobby.rules().countdownMillis());
            assertEquals(Coins.of(30), lobby.catalog().product(ProductKey.of("egg_box")).orElseThrow().sellPrice());
        }
    }

    @Test
    void aBrokenFileIsRefusedWithItsErrorsAndNothingChanges() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm");
            edit("messages_en.yml", "Unknown command.", "Unknown word.");
            edit("config.yml", "countdown-seconds: 15", "countdown-seconds: 5");
            // A negative sell price fails validation. The messages and countdown edits are in the
            // same reload, so they must not apply either.
            edit("products.yml", "sell-price: 24", "sell-price: -4");
            String out = reload(test);
            edit("products.yml", "sell-price: -4", "sell-price: 24");
            // An unclosed flow sequence makes config.yml invalid YAML for the second reload.
            edit("config.yml", "match:", "match: [");
            out += reload(test) + test.text("Alice: /farmrush bogus");
            // Errors are shown as file:path. The syntax error has no key, so it is placed at the
            // root.
            for (String line : List.of("products.yml:products.egg_box.sell-price", "config.yml:<raíz>: sintaxis YAML incorrecta",
                    "Unknown command.")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            assertFalse(out.contains("Configuration reloaded."), out);
            // Neither reload was applied, so a new lobby still counts down 15 s.
            assertEquals(15_000, soloLobby(test).rules().countdownMillis());
        }
    }

    @Test
    void theTexturePackSwitchWritesIntegrationsAndChangesTheMenuTitles() throws Exception {
        Path integrations = dir.resolve("plugins/FarmRush/integrations.yml");
        Files.createDirectories(integrations.getParent());
        // Starts with the texture pack on in resourcepack mode, with an items block ahead of gui.
        Files.writeString(integrations, "items: {}\ngui:\n  texture-pack: true\n  mode: resourcepack\n");
        try (TestServer test = TestServer.start(dir)) {
            String out = test.text("join Alice op", "Alice: /farmrush admin texturepack status",
                    "Alice: /farmrush play", "Alice: close", "Alice: /farmrush admin texturepack off",
                    "Alice: /farmrush admin pack", "Alice: /farmrush play", "Alice: close");
            for (String line : List.of("Menu texture pack: on", "opens: \uF001\uE801", "Menu texture pack off.",
                    "Menu texture pack: off", "opens: Game modes")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            // Only the texture-pack value changed; every other line stays in its place and order.
            assertEquals("items: {}\ngui:\n  texture-pack: false\n  mode: resourcepack\n", Files.readString(integrations));
        }
    }

    @Test
    void theTexturePackLineIsAddedUnderGuiOrInANewGuiBlock() throws Exception {
        Path integrations = dir.resolve("plugins/FarmRush/integrations.yml");
        Files.createDirectories(integrations.getParent());
        // The gui block has no texture-pack line, so turning it off must insert one as the first
        // line under gui.
        Files.writeString(integrations, "gui:\n  mode: resourcepack\n");
        try (TestServer test = TestServer.start(dir)) {
            test.run("/farmrush admin texturepack off");
            assertEquals("gui:\n  texture-pack: false\n  mode: resourcepack\n", Files.readString(integrations));
            // With no gui block and no trailing newline, the next switch must append a new gui
            // block on its own lines.
            Files.writeString(integrations, "items: {}");
            // "si" is accepted as on, while "maybe" is rejected with the usage line and leaves the
            // file alone.
            String out = test.text("/farmrush admin texturepack si", "/farmrush admin texturepack maybe");
            assertEquals("items: {}\ngui:\n  texture-pack: true\n", Files.readString(integrations));
            assertTrue(out.contains("Menu texture pack on.") && out.contains("Usage: /farmrush admin texturepack"), out);
        }
    }
}
