package io.miviVia.networking;

/**
 * Receives discovery state transitions and hints; both methods default to no-ops, so a listener
 * overrides only what it needs.
 */
public interface ReplicatorConnectionAgentListener {
    /**
     * @param lastState State we were in before the state transition
     * @param discoveryEvent The event that caused the state transition
     * @param nextState New state
     */
    default void stateChanged(final ReplicatorDiscoveryState lastState,
                              final DiscoveryEvent discoveryEvent,
                              final ReplicatorDiscoveryState nextState) {}

    /**
     * Called with a hint about the agent's current step; it carries no transition, only a
     * position.
     */
    default void hint(final ReplicatorDiscoveryHint hint) {}
}
