/*
 * Starts a test server over a temporary folder and checks both outcomes of enabling the plugin. A
 * clean start must copy every listed default file into plugins/FarmRush, log the storage
 * migration, answer help and report a clean disable on stop. When a config.yml with max-players: 0
 * is already in place, the plugin must stay disabled and print the offending path. TestServer is
 * closed by try-with-resources, so each server is shut down even when an assertion fails.
 */
package studio.welmeren.farmrush.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class PluginLifecycleTest {

    /**
     * JUnit gives each test a fresh empty folder, so every start sees a first install.
     */
    @TempDir
    Path dir;

    @Test
    void enablesWithTheBundledFilesAndDisablesCleanly() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            assertTrue(test.plugin().isEnabled());
            Path data = dir.resolve("plugins/FarmRush");
            // The thirteen files the enable must leave on disk; each missing one is named in the
            // failure message.
            for (String file : List.of("config.yml", "storage.yml", "products.yml", "animals.yml", "machines.yml",
                    "upgrades.yml", "contracts.yml", "market.yml", "arenas.yml", "messages_en.yml",
                    "integrations.yml", "menus.yml", "music.yml")) {
                assertTrue(Files.exists(data.resolve(file)), file);
            }
            // tickUntil keeps ticking the server, for up to 200 ticks, until the migration line
            // appears in its output.
            assertTrue(test.server.tickUntil(() -> String.join("\n", test.server.output())
                    .contains("esquema migrado de v0 a v2"), 200));
            assertTrue(test.text("/farmrush help").contains("/farmrush join"));
            List<String> out = test.run("stop");
            assertTrue(String.join("\n", out).contains("deshabilitado limpiamente"), String.join("\n", out));
        }
    }

    @Test
    void aBrokenConfigStopsTheEnableWithItsProblems() throws Exception {
        Path config = dir.resolve("plugins/FarmRush/config.yml");
        Files.createDirectories(config.getParent());
        // Starts from the packaged config.yml and swaps whatever number max-players holds for 0.
        // The test therefore does not depend on the shipped value.
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes()).replaceFirst("max-players: \\d+", "max-players: 0"));
        }
        // The broken file already sits in the data folder before the server starts, so the enable
        // reads it instead of a packaged copy.
        try (TestServer test = TestServer.start(dir)) {
            assertFalse(test.plugin().isEnabled());
            assertTrue(String.join("\n", test.server.output()).contains("match.max-players"));
        }
    }
}
