// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getMainClass();

    String getVersion();

    default String getDisplayName() { return getName() + " v" + getVersion(); }
}
