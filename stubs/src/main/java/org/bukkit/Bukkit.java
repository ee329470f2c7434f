// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * Can be replaced any number of times in this stub, unlike Bukkit, whose setServer throws once
     * a server is set.
     */
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** The stand-in replaces the server of a previous (stopped) test run. */
    public static void setServer(Server s) { server = s; }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
