/*
 * Starts the plug-in on the stand-in server as Paper does (plugin.yml, bundled files, the whole
 * PluginBootstrap) in a temporary run folder, driven tick by tick from the test thread. The match
 * clock follows the server ticks, so "wait 20" lets twenty seconds of game time pass.
 */
package studio.welmeren.farmrush.paper.match;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

    /** Runs console lines in order and returns everything printed meanwhile. */
    public List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(console.handle(line));
        }
        return out;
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
