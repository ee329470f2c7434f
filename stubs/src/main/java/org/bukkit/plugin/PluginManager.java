// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** Handlers: methods annotated @EventHandler with one Event parameter. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers by priority, skipping ignoreCancelled ones once the event is cancelled. */
    void callEvent(Event event);
}
