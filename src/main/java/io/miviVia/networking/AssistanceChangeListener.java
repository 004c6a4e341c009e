package io.miviVia.networking;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;

import java.util.List;

/**
 * MCP only: notified when an assistance request is added, cancelled, or when all requests of an
 * endpoint are purged. The arguments are those of the assistRequest and cancelAssistRequest
 * payloads.
 */
public interface AssistanceChangeListener {
    void assistanceRequestAdded(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID,
                                List<EndpointID> counterPartyIDs, FederationID federationID, Boolean outcast,
                                ConversationID conversationID, long time);

    /**
     * A cancellation names the request only by type, origin, destination and time.
     */
    void assistanceRequestCancelled(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, long time);

    /**
     * EventContainer.purgeAssistanceRequestsFor carries this endpoint in its originID field.
     */
    void assistanceRequestsPurged(EndpointID endpointID);
}
