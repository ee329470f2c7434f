// Stand-in for the Paper server API, written for this project.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;

public interface CommandSender extends Audience {
    /** Legacy text with section-sign colour codes. */
    void sendMessage(String message);

    Server getServer();

    String getName();

    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);
}
