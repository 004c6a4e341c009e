/*
 * Checks AgentConfiguration's lookup of a system property with a default, as text and as an
 * integer.
 */
package io.miviVia.hyperSpace.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentConfigurationTest {
    private static final String KEY = "agentConfigurationTest.value";

    /**
     * System properties are JVM-wide, so the key is cleared after each test.
     */
    @AfterEach
    void clearProperty() {
        System.clearProperty(KEY);
    }

    @Test
    void systemPropertyWinsOverDefault() {
        assertEquals("default", AgentConfiguration.getConfigurationValue(KEY, "default"));
        assertEquals(42587, AgentConfiguration.getIntegerConfigurationValue(KEY, 42587));
        // The surrounding spaces are trimmed before the value is returned or parsed.
        System.setProperty(KEY, " 43000 ");
        assertEquals("43000", AgentConfiguration.getConfigurationValue(KEY, "default"));
        assertEquals(43000, AgentConfiguration.getIntegerConfigurationValue(KEY, 42587));
    }

    @Test
    void blankOrUnparsableValueFallsBackToDefault() {
        System.setProperty(KEY, " ");
        assertEquals("default", AgentConfiguration.getConfigurationValue(KEY, "default"));
        // Text that does not parse as an integer gives the default, not an exception.
        System.setProperty(KEY, "not a port");
        assertEquals(42587, AgentConfiguration.getIntegerConfigurationValue(KEY, 42587));
    }
}
