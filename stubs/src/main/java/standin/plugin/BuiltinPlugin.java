// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.plugin;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

/** A plug-in the stand-in provides itself (PlaceholderAPI, whose registry is me.clip.placeholderapi.PlaceholderAPI). */
public final class BuiltinPlugin implements Plugin {
    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final Logger logger;
    private boolean enabled;

    public BuiltinPlugin(StandInServer server, String name, String version) {
        this.server = server;
        try {
            this.description = new PluginDescriptionFile(new StringReader("name: " + name + "\nmain: standin.plugin.BuiltinPlugin\nversion: " + version + "\n"));
        } catch (InvalidDescriptionException e) {
            throw new IllegalArgumentException(e);
        }
        this.logger = server.pluginLogger(name);
    }

    /**
     * This only flips the flag, unlike JavaPlugin's setEnabled, which also calls onEnable or
     * onDisable; both are empty here anyway.
     */
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public File getDataFolder() { return server.runDir().resolve("plugins").resolve(getName()).toFile(); }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public PluginMeta getPluginMeta() { return description; }

    @Override
    public InputStream getResource(String filename) { return null; }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
    }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
