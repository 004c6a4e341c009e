package io.miviVia.message;

/**
 * Kind of a message. Stored by name(), so constants must not be renamed.
 */
public enum MessageType {
    /**
     * Enum.valueOf matches these names exactly, including their case.
     */
    normal,
    chunk,
    notification,
    file,
    rtsControl,
    rtsData,
    unknown
}
