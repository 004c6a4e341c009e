package io.miviVia.security;

/**
 * Notified by the SecurityManager event thread.
 */
public interface SecurityChangeListener {
    /**
     * The password has expired and must be changed.
     */
    void passwordExpired();
}
