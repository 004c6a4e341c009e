/*
 * Common contract for a live link to one counterparty; the defaults suit sessions that have no
 * flow ID or write timeout.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

import java.net.InetAddress;

public interface MiviViaSession {
    long getSessionID();
    ConnectionType getConnectionType();
    void destroy();
    void write(String text);
    void write(Packet packet);
    boolean isConnected();
    EndpointID getCounterPartyID();
    InetAddress getLocalInetAddress();
    InetAddress getRemoteInetAddress();
    default FlowID getFlowID() {
        return null;
    }
    default void clearWriteTimeout() {
    }
}
