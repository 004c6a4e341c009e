package io.miviVia.networking;

/**
 * Represents the connection type between a local endpoint and one of its peer endpoints.
 * <p>
 *     The connection type captures whether the connection was initiated by the local endpoint or by the
 *     peer endpoint, and whether the connection passes through a tunnel.
 * </p>
 */
public enum ConnectionType {

    /**
     * The peer initiated the connection toward the local endpoint.
     */
    server,

    /**
     * The local endpoint initiated the connection toward the peer.
     */
    client,

    /**
     * The local endpoint initiated the connection toward the peer through a tunnel.
     */
    clientTunnel,

    /**
     * The peer initiated the connection toward the local endpoint through a tunnel.
     */
    serverTunnel,

    /**
     * No connection exists between the endpoints.
     */
    none,

    /**
     * A connection exists between the endpoints but is quarantined.
     */
    quarantine;

    /**
     * Returns true when the given connection type is better than this type.
     * <p>
     *     Any type is better than {@code none} or {@code quarantine}; a direct connection is better
     *     than a tunnelled one; nothing is better than a direct connection.
     * </p>
     * @param otherConnectionType connection type to evaluate.
     * @return true when the given connection type is better than this connection type.
     */
    public boolean isBetter(final ConnectionType otherConnectionType) {
        // The result depends on this type, not only on the argument, so it is not symmetric:
        // none.isBetter(none) is true and client.isBetter(none) is false.
        return switch (this) {
            case none, quarantine -> true;
            case client, server -> false;
            // A tunnelled type counts only a direct type as better, never the other tunnel
            // direction.
            case clientTunnel, serverTunnel -> server.equals(otherConnectionType) || client.equals(otherConnectionType);
        };
    }

    /**
     * Returns true if this is the best connection type (i.e. we or our peer initiated a direct connection).
     * @return true when this connection type is the best connection type.
     */
    public boolean isBest() {
        return switch (this) {
            case client, server -> true;
            default -> false;
        };
    }
}
