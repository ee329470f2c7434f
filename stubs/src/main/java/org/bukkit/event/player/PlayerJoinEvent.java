// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public Component joinMessage() { return joinMessage; }

    public void joinMessage(Component joinMessage) { this.joinMessage = joinMessage; }
}
