/*
 * The typed helpers differ only in the parser they give to setting, which trims the value before
 * parsing it.
 */
package io.miviVia.utils;

import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tunables read from the system property, then the environment variable (when one is named), then
 * the default. A value that does not parse is logged and the default is used.
 */
public final class Settings {
    private static final Logger LOG = Logger.getLogger(Settings.class.getSimpleName());

    private Settings() {
    }

    public static int intSetting(String property, String environmentVariable, int defaultValue) {
        return setting(property, environmentVariable, defaultValue, Integer::parseInt);
    }

    public static boolean booleanSetting(String property, String environmentVariable, boolean defaultValue) {
        return setting(property, environmentVariable, defaultValue, value -> {
            // Boolean.parseBoolean turns any other text into false, so only the two literal words
            // are accepted, in any case. Any other text throws and so falls back to the default.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.parseBoolean(value);
        });
    }

    public static double doubleSetting(String property, String environmentVariable, double defaultValue) {
        return setting(property, environmentVariable, defaultValue, Double::parseDouble);
    }

    public static <T> T setting(String property, String environmentVariable, T defaultValue, Function<String, T> parser) {
        String value = System.getProperty(property);
        String source = property;
        if (value == null || value.isBlank()) {
            // A blank property counts as absent. With no variable named, the lookup yields null
            // and the default is returned.
            value = environmentVariable == null ? null : System.getenv(environmentVariable);
            source = environmentVariable;
        }
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            // Example: " 42 " for an int setting is trimmed and parses to 42. "4x" throws
            // NumberFormatException, which is an IllegalArgumentException, so the default is
            // returned.
            return parser.apply(value.trim());
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Invalid value {0} for {1}, using default {2}", new Object[]{value, source, defaultValue});
            return defaultValue;
        }
    }
}
