package io.miviVia.networking;

public enum ReplicatorDiscoveryState {

    /**
     * Initial state, before any discovery attempt has begun.
     */
    startup,

    /**
     * In this state, the Replicator Discovery agent tries to establish a connection with the replicator
     */
    replicatorDiscovery,

    /**
     * A connection to the replicator is established.
     */
    connected,

    /**
     * Network connection is off line, and Replicator Agent is attempting to shut itself down
     */
    shutdown,

    /**
     * Network connection is off line, and Replicator Agent has shut itself down
     */
    offLine;
}
