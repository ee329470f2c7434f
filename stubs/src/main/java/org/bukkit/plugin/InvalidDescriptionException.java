// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }

    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
