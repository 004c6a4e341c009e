package io.miviVia.vortex.agents;

/**
 * How connection requests and conversation invitations are answered: by the user, automatically,
 * only for trusted star tags, or by the vortex agents. Stored by name().
 */
public enum DecisionPolicy {
    /**
     * ConversationAgent accepts only with a relationship to the owner; otherwise the user decides.
     */
    acceptTrustedRelationships,
    user,
    autonomic,
    vortex
}
