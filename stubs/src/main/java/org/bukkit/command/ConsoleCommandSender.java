// Stand-in for the Paper server API, written for this project.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
