// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
