/*
 * Forwards player quits and joins to MatchManager; on a quit it also hands the player's UUID to an
 * injected callback. Both handlers run at MONITOR priority, after other listeners have acted.
 */
package studio.welmeren.farmrush.paper.listener;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studio.welmeren.farmrush.paper.match.MatchManager;

/**
 * Ciclo de conexión: avisa a las partidas al salir y al entrar un jugador.
 */
public final class ConnectionListener implements Listener {

    private final MatchManager matches;
    private final Consumer<UUID> onDisconnect;

    public ConnectionListener(MatchManager matches, Consumer<UUID> onDisconnect) {
        this.matches = Objects.requireNonNull(matches, "matches");
        this.onDisconnect = Objects.requireNonNull(onDisconnect, "onDisconnect");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The match is told about the quit before the callback receives the UUID.
        matches.handleQuit(event.getPlayer());
        onDisconnect.accept(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        matches.handleJoin(event.getPlayer());
    }
}
