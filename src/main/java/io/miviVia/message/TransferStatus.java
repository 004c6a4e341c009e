package io.miviVia.message;

/**
 * State of a TransferAgent in MessageFactory's scheduler. Stored by name().
 */
public enum TransferStatus {
    /**
     * Renaming a constant changes the name() under which it is stored.
     */
    queued,
    running,
    suspended,
    completed,
    waitingForConnection
}
