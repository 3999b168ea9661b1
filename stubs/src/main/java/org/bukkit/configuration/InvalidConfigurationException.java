/*
 * Stand-in for Paper's InvalidConfigurationException: the text could not be read as a
 * configuration.
 */
package org.bukkit.configuration;

public final class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
