// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.plugin;

import java.io.File;
import java.net.URL;
import java.util.function.Function;

import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

/** What the loader hands a JavaPlugin while its no-arg constructor runs. */
public record PluginInit(StandInServer server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
                         Function<String, URL> resources, String source) {
    private static final ThreadLocal<PluginInit> PENDING = new ThreadLocal<>();

    public URL resource(String name) { return resources.apply(name); }

    public static void offer(PluginInit init) { PENDING.set(init); }

    /** The pending init, consumed (null when none). */
    public static PluginInit take() {
        PluginInit init = PENDING.get();
        PENDING.remove();
        return init;
    }
}
