// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    boolean isEnabled();

    Server getServer();

    Logger getLogger();

    void onLoad();

    void onEnable();

    void onDisable();
}
