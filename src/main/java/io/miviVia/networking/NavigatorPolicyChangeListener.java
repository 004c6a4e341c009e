package io.miviVia.networking;

/**
 * Notified by the navigator event thread.
 */
public interface NavigatorPolicyChangeListener {
    /**
     * Receives the policy that now applies, which is one of the `NavigatorPolicy` constants.
     */
    void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy);

    /**
     * Called when the number of peer-to-peer tokens changes; a no-op unless overridden.
     */
    default void peerToPeerTokenCountChanged(int maximumTokens, int tokensRemaining) {}
}
