package io.miviVia.hyperSpace.gui.sentinel;

/**
 * Describes the type or, more precisely, the severity of the security event that has occurred.
 */
public enum SentinelEventType {

    /**
     * SentinelEvent stores these constants by name. Renaming one makes stored events with the old
     * name read back with a null type.
     */
    unknown,
    information,
    warning,
    threat,
    critical
}
