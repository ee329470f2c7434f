// Stand-in for the Paper server API, written for this project.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
