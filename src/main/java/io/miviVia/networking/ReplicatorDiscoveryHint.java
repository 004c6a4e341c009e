/*
 * Progress hints a replicator connection agent reports, from offline to connected.
 */
package io.miviVia.networking;

public enum ReplicatorDiscoveryHint {
    offLine,
    disconnected,
    waitingForIPAddress,
    backoffDelay,
    askingForReplicator,
    startingSalutations,
    startingConnection,
    connected
}
