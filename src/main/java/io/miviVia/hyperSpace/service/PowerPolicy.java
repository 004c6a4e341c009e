package io.miviVia.hyperSpace.service;

/**
 * Whether the agent goes off line while the device sleeps. Stored and parsed by name().
 */
public enum PowerPolicy {
    /**
     * Go off line when the operating system sleeps and back on line when it wakes.
     */
    followDevice,

    /**
     * Stay on line whatever the device does.
     */
    alwaysOn
}
