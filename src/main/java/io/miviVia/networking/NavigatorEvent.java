/*
 * Builds the events carried on the Navigator queue. The private constructor fixes the event type,
 * and each static factory sets only the fields that type carries, leaving the others at zero or
 * null.
 */
package io.miviVia.networking;

/**
 * One carrier for every event of the Navigator queue. Each factory fills only the fields its
 * event type uses.
 */
final class NavigatorEvent {
    enum EventType {
        peerToPeerTokenCountChange,
        policyChanged,
        shutdown
    }

    final EventType eventType;
    /**
     * Meaningful only on a peerToPeerTokenCountChange event; it stays zero on every other type.
     */
    int maximumTokens;
    int tokensRemaining;
    /**
     * Set only by policyChanged; it is null on the other two event types.
     */
    NavigatorPolicy navigatorPolicy;

    private NavigatorEvent(EventType eventType) {
        this.eventType = eventType;
    }

    static NavigatorEvent peerToPeerTokenCountChange(int maximumTokens, int tokensRemaining) {
        NavigatorEvent result = new NavigatorEvent(EventType.peerToPeerTokenCountChange);
        result.maximumTokens = maximumTokens;
        result.tokensRemaining = tokensRemaining;
        return result;
    }

    static NavigatorEvent policyChanged(NavigatorPolicy navigatorPolicy) {
        NavigatorEvent result = new NavigatorEvent(EventType.policyChanged);
        result.navigatorPolicy = navigatorPolicy;
        return result;
    }

    static NavigatorEvent shutdown() {
        return new NavigatorEvent(EventType.shutdown);
    }
}
