package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

/**
 * One received line, with the session and counterparty it came from, waiting for the host stack.
 */
final class PacketContainer {

    final EndpointID counterPartyID;
    final MiviViaSession session;
    final String line;

    /**
     * No argument is checked, so any of the three fields may be null. The fields are final and
     * never change after construction.
     */
    PacketContainer(EndpointID counterPartyID, MiviViaSession session, String line) {
        this.counterPartyID = counterPartyID;
        this.session = session;
        this.line = line;
    }
}
