package io.miviVia.salutation;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.TransactionID;
import io.miviVia.vortex.agents.Reason;

import java.util.List;

/**
 * Notified by the SalutationManager of relationship requests and their outcome.
 */
public interface SalutationListener {
    /**
     * A counterparty asks for a relationship. Answer with SalutationManager accept or reject, using
     * the transactionID (null when the request came without one).
     */
    void requestRelationship(Endpoint requester, ConversationID conversationID, TransactionID transactionID);

    /**
     * A member of my federation asks to join it.
     */
    void requestToJoinFederation(Endpoint requester, TransactionID transactionID);

    void receiveSignet(String userID, String endpointName, Signet signet);

    /**
     * Called once per request, on the thread that called handleRequestIntroduction. The endpoints
     * list holds one entry per federation ID, in the same order.
     */
    void requestIntroduction(Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs);

    /**
     * A salutation was rejected; a no-op unless overridden.
     */
    default void salutationRejected(FederationID federationID, EndpointID counterPartyID, Reason reason) {}
}
