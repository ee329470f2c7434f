// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private Component quitMessage;

    public PlayerQuitEvent(Player who, Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() { return quitMessage; }

    public void quitMessage(Component quitMessage) { this.quitMessage = quitMessage; }
}
