/*
 * A tagged record of one queued endpoint event: eventType tells which kind it is and which other
 * fields carry data. Each static factory sets eventType and copies its arguments into the matching
 * fields. Every other field keeps its default of null, false or zero. The fields are
 * package-private so the queue's consumer reads them directly, and no factory checks its
 * arguments.
 */
package io.miviVia.networking;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;

import java.util.List;

/**
 * One event of the Transporter's endpoint-change queue. Each factory fills only the fields its
 * event type uses.
 */
public final class EventContainer {

    /**
     * Each constant is produced by exactly one factory below.
     */
    enum EventType {
        connected,
        backlogChanged,
        createFibEntry,
        addAssistanceRequest,
        cancelAssistanceRequest,
        purgeAssistanceRequests,
        shutdown
    }

    final EventType eventType;
    Endpoint endpoint;
    /**
     * Shared field: it holds isConnected for connected events and inSync for backlogChanged
     * events.
     */
    boolean flag;
    double percentComplete;
    ConnectionType connectionType;
    AssistanceType assistanceType;
    /**
     * Also carries the endpoint whose requests are purged, for purgeAssistanceRequests events.
     */
    EndpointID originID;
    EndpointID destinationID;
    /**
     * Stored as passed, not copied, so the caller's list is the one the consumer reads.
     */
    List<EndpointID> counterPartyIDs;
    FederationID federationID;
    /**
     * Boxed, so it can stay null.
     */
    Boolean outcast;
    ConversationID conversationID;
    long time;

    /**
     * Private so that events are built only through the factories, each of which pairs a type with
     * its fields.
     */
    private EventContainer(EventType eventType) {
        this.eventType = eventType;
    }

    public static EventContainer connected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        EventContainer result = new EventContainer(EventType.connected);
        result.endpoint = endpoint;
        result.flag = isConnected;
        result.connectionType = connectionType;
        return result;
    }

    public static EventContainer backlogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
        EventContainer result = new EventContainer(EventType.backlogChanged);
        result.endpoint = endpoint;
        result.flag = inSync;
        result.percentComplete = percentComplete;
        result.connectionType = connectionType;
        return result;
    }

    public static EventContainer createFibEntry(Endpoint endpoint) {
        EventContainer result = new EventContainer(EventType.createFibEntry);
        result.endpoint = endpoint;
        return result;
    }

    public static EventContainer addAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID,
                                                      List<EndpointID> counterPartyIDs, FederationID federationID, Boolean outcast,
                                                      ConversationID conversationID, long time) {
        EventContainer result = new EventContainer(EventType.addAssistanceRequest);
        result.assistanceType = assistanceType;
        result.originID = originID;
        result.destinationID = destinationID;
        result.counterPartyIDs = counterPartyIDs;
        result.federationID = federationID;
        result.outcast = outcast;
        result.conversationID = conversationID;
        result.time = time;
        return result;
    }

    public static EventContainer cancelAssistanceRequest(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, long time) {
        EventContainer result = new EventContainer(EventType.cancelAssistanceRequest);
        result.assistanceType = assistanceType;
        result.originID = originID;
        result.destinationID = destinationID;
        result.time = time;
        return result;
    }

    public static EventContainer purgeAssistanceRequestsFor(EndpointID endpointID) {
        EventContainer result = new EventContainer(EventType.purgeAssistanceRequests);
        result.originID = endpointID;
        return result;
    }

    /**
     * Package-private unlike the other factories, so only this package can queue a shutdown. The
     * event carries no data.
     */
    static EventContainer shutdown() {
        return new EventContainer(EventType.shutdown);
    }
}
