package io.miviVia.networking;

/**
 * Which connections the navigator allows: unrestricted > hybrid > coreOnly > offLine.
 * Stored and parsed by name(), so constants must not be renamed.
 */
public enum NavigatorPolicy {
    /**
     * No connections at all.
     */
    offLine,

    /**
     * Only the replicator and the core; no salutation server and no peer-to-peer.
     */
    coreOnly,

    /**
     * The core plus peer-to-peer connections where they can be made.
     */
    hybrid,

    /**
     * Every kind of connection.
     */
    unrestricted,

    /**
     * The software is too old for the core. Requesting it puts the navigator off line for good.
     */
    mandatoryUpdateRequired
}
