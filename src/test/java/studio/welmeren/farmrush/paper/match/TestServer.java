/*
 * Starts the plug-in on the stand-in server as Paper does (plugin.yml, bundled files, the whole
 * PluginBootstrap) in a temporary run folder, driven tick by tick from the test thread. The match
 * clock follows the server ticks, so "wait 20" lets twenty seconds of game time pass.
 */
package studio.welmeren.farmrush.paper.match;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import standin.Console;
import standin.StandInServer;
import studio.welmeren.farmrush.core.common.TimeSource;
import studio.welmeren.farmrush.paper.FarmRushPlugin;

/** Servidor de pruebas con el plugin habilitado. */
public final class TestServer implements AutoCloseable {

    public final StandInServer server;
    public final Console console;

    private TestServer(Path runDir) {
        server = StandInServer.start(runDir);
        MatchManager.time = () -> server.currentTick() * 50L;
        server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugins();
        console = new Console(server);
    }

    public static TestServer start(Path runDir) {
        return new TestServer(runDir);
    }

    /**
     * Alice (op) in a running solo match against one easy bot on the scenario arena "demo", on her plot;
     * config.yml is the bundled one with each pair of edits (text, replacement) applied.
     */
    public static TestServer soloMatch(Path runDir, String... edits) {
        try (var in = TestServer.class.getResourceAsStream("/config.yml")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i + 1 < edits.length; i += 2) {
                config = config.replace(edits[i], edits[i + 1]);
            }
            Files.createDirectories(runDir.resolve("plugins/FarmRush"));
            Files.writeString(runDir.resolve("plugins/FarmRush/config.yml"), config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TestServer test = start(runDir);
        test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm",
                "Alice: /farmrush join solo bots easy", "wait 20");
        return test;
    }

    /** Ids of the clickable (INTERACTION) farm entities of that kind whose line holds every word. */
    public List<String> entities(String kind, String... words) {
        return run("entities farmrush:kind=" + kind).stream()
                .filter(line -> line.contains(" INTERACTION ") && Stream.of(words).allMatch(line::contains))
                .map(line -> line.split(" ")[1]).toList();
    }

    /** Runs console lines in order and returns everything printed meanwhile. */
    public List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(console.handle(line));
        }
        return out;
    }

    /** The same, as one text. */
    public String text(String... lines) {
        return String.join("\n", run(lines));
    }

    public FarmRushPlugin plugin() {
        return (FarmRushPlugin) server.getPluginManager().getPlugin("FarmRush");
    }

    @Override
    public void close() {
        if (!server.isStopped()) {
            server.shutdown();
        }
        MatchManager.time = TimeSource.SYSTEM;
    }
}
