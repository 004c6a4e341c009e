package io.miviVia.vortex.agents;

/**
 * Why an agent or the sentinel took a decision. Stored and sent by name(), so constants must not
 * be renamed.
 */
public enum Reason {
    unknown,
    automatic,
    userDecisionPolicy,
    outcast,
    outcastAttack,
    zombie,
    invalidEmail,
    bannedEmail,
    incompatibleApplication,
    /**
     * ConversationAgent logs this reason whenever the vortex policy rejects an invitation.
     */
    lackOfKnowledge,
    validStarTag,
    invalidStarTag,
    noStarTagDetected,
    discoveryNotEnabled,
    discoveredMembers,
    nak,
    clockSkew
}
