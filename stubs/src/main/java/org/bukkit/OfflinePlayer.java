// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    /** Null when the server never saw this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean isOp();

    void setOp(boolean value);
}
