// Stand-in for the Paper server API (Bukkit), written for the FarmRush project.
package org.bukkit.configuration;

/** Thrown when a configuration text is not valid YAML or has the wrong shape. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
