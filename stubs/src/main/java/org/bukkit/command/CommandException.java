// Stand-in for the Paper server API, written for this project.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) { super(message); }

    public CommandException(String message, Throwable cause) { super(message, cause); }
}
