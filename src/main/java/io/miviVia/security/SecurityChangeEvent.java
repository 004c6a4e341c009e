/*
 * An immutable queue item that holds only its type. The constructor is private, so instances come
 * only from the two package-private factories.
 */
package io.miviVia.security;

/**
 * An event of the SecurityManager queue.
 */
final class SecurityChangeEvent {
    enum EventType {
        passwordExpired,
        shutdown
    }

    final EventType eventType;

    private SecurityChangeEvent(EventType eventType) {
        this.eventType = eventType;
    }

    static SecurityChangeEvent passwordExpired() {
        return new SecurityChangeEvent(EventType.passwordExpired);
    }

    static SecurityChangeEvent shutdown() {
        return new SecurityChangeEvent(EventType.shutdown);
    }
}
