/*
 * Callback pair: processControl receives parsed RTSControl messages and processData receives raw
 * bytes, each with its conversation, federation ID and millisecond time.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.FederationID;

public interface RTSListener {
    public void processControl (ConversationID conversationID, FederationID federationID, RTSControl rtsControl,
                                long timeMillis);

    public void processData (ConversationID conversationID, FederationID federationID, byte[] data, long timeMillis);
}
