// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.plugin.PluginInit;

/** Built only by the stand-in's loader, which hands the new instance its server, description and class loader. */
public abstract class JavaPlugin implements Plugin {
    private final PluginInit init;
    private final Logger logger;
    private boolean isEnabled;

    public JavaPlugin() {
        this.init = PluginInit.take();
        if (init == null) throw new IllegalStateException("JavaPlugin requires the stand-in plugin loader");
        this.logger = init.server().pluginLogger(init.description().getName());
    }

    @Override
    public final String getName() { return init.description().getName(); }

    @Override
    public final Server getServer() { return init.server(); }

    @Override
    public final File getDataFolder() { return init.dataFolder(); }

    @Override
    public final PluginDescriptionFile getDescription() { return init.description(); }

    @Override
    public final PluginMeta getPluginMeta() { return init.description(); }

    @Override
    public Logger getLogger() { return logger; }

    protected final ClassLoader getClassLoader() { return init.classLoader(); }

    @Override
    public final boolean isEnabled() { return isEnabled; }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) onEnable();
            else onDisable();
        }
    }

    /** From the plug-in's own jar or class path; null when missing. */
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        URL url = init.resource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + init.source());
        File outFile = new File(getDataFolder(), resourcePath);
        outFile.getParentFile().mkdirs();
        try (in) {
            if (!outFile.exists() || replace) {
                try (OutputStream out = new FileOutputStream(outFile)) {
                    in.transferTo(out);
                }
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = getServer().getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The plug-in whose class loader loaded clazz. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (p instanceof JavaPlugin jp && jp.init.classLoader() == clazz.getClassLoader()) return jp;
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plugin");
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // This stub returns the first loaded plug-in that is an instance of clazz, unlike Bukkit,
        // which finds the plug-in through clazz's class loader and throws when that plug-in is not
        // of clazz.
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(p)) return clazz.cast(p);
        }
        throw new IllegalArgumentException(clazz + " is not a loaded plugin");
    }

    @Override
    public String toString() { return getDescription().getFullName(); }
}
