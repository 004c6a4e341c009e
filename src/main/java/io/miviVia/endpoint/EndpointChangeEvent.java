/*
 * Builds queue events through four static factories, each setting the event type and only the
 * fields that type needs, leaving the rest null. The private constructor keeps every event on one
 * of these paths.
 */
package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.networking.TransactionID;

/**
 * One carrier for every event of the EndpointFactory queue. Each factory fills only the fields
 * its event type uses.
 */
final class EndpointChangeEvent {
    enum EventType {
        changed,
        deleted,
        shutdown,
        remoteCommand
    }

    /**
     * Fields are package-visible and mutable; readers go by eventType to know which ones are set.
     */
    EventType eventType;
    Endpoint endpoint;
    ChangeType changeType;
    ChangeTarget changeTarget;
    String commandLine;
    TransactionID transactionID;

    private EndpointChangeEvent(EventType eventType) {
        this.eventType = eventType;
    }

    static EndpointChangeEvent changed(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        EndpointChangeEvent result = new EndpointChangeEvent(EventType.changed);
        result.endpoint = endpoint;
        result.changeType = changeType;
        result.changeTarget = changeTarget;
        return result;
    }

    static EndpointChangeEvent deleted(Endpoint endpoint, ChangeTarget changeTarget) {
        EndpointChangeEvent result = new EndpointChangeEvent(EventType.deleted);
        result.endpoint = endpoint;
        result.changeTarget = changeTarget;
        return result;
    }

    static EndpointChangeEvent remoteCommand(String commandLine, TransactionID transactionID) {
        EndpointChangeEvent result = new EndpointChangeEvent(EventType.remoteCommand);
        result.commandLine = commandLine;
        result.transactionID = transactionID;
        return result;
    }

    static EndpointChangeEvent shutdown() {
        return new EndpointChangeEvent(EventType.shutdown);
    }

    @Override
    public String toString() {
        // Prints the endpoint ID when an endpoint is set, otherwise the command line; unset fields
        // print as null, so a shutdown event reads "shutdown null null null".
        return eventType + " " + (endpoint != null ? endpoint.getEndpointID() : commandLine) + " " + changeType + " " + changeTarget;
    }
}
