package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;

/**
 * Notified when a peer connects or disconnects, and while its backlog drains.
 */
public interface EndpointConnectionChangeListener {
    /**
     * FibEntry reports a dropped session with isConnected false and ConnectionType.none.
     */
    void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType);

    /**
     * @param inSync          true once the backlog is empty
     * @param percentComplete fraction of the backlog sent so far, 0.0 to 1.0
     */
    void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType);
}
