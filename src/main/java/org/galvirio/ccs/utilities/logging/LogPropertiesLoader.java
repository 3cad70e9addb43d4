package org.galvirio.ccs.utilities.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Reads handler settings from the LogManager properties, with defaults.
 */
public class LogPropertiesLoader {

    /**
     * @return a new instance of the Formatter class named by the property, else the default
     */
    public static Formatter loaderGetFormatterProperty(String name, Formatter defaultValue) {
        String value = LogManager.getLogManager().getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return (Formatter) Class.forName(value.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * @return the Level named by the property, else the default
     */
    public static Level loaderGetLevelProperty(String name, Level defaultValue) {
        String value = LogManager.getLogManager().getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Level.parse(value.trim());
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
