/*
 * Holds either a decoded Payload, whose JSON text is cached on demand, or a whole Packet with an
 * optional session, and isPayload and isTagSwitchPacket tell the two forms apart. isReplaceableBy
 * decides whether a newer payload with the same command and the same identifying field can take
 * this one's place.
 */
package io.miviVia.networking;

import io.miviVia.content.HyperContent;

public final class PayloadContainer {

    public Payload payload;
    private String payloadString;
    public String payloadFileName;

    public Packet tagSwitchPacket;
    public MiviViaSession miviViaSession;

    /**
     * Copies only the payload; the cached string, packet, session and file name are not carried
     * over, so the string is rebuilt from the payload when first asked for.
     */
    PayloadContainer(PayloadContainer payloadContainer) {
        payload = payloadContainer.payload;
    }

    PayloadContainer(Payload payload, String payloadString) {
        this.payload = payload;
        this.payloadString = payloadString;
    }

    PayloadContainer(Payload payload) {
        this.payload = payload;
    }

    PayloadContainer(Packet tagSwitchPacket) {
        this.tagSwitchPacket = tagSwitchPacket;
    }

    PayloadContainer(Packet tagSwitchPacket, MiviViaSession miviViaSession) {
        this.miviViaSession = miviViaSession;
        this.tagSwitchPacket = tagSwitchPacket;
    }

    /**
     * Builds the string from payload on the first call and caches it; synchronized so concurrent
     * callers share one string. A string set by a constructor or by setPayloadString, such as
     * decrypted clear text, is returned unchanged instead of being re-serialised.
     */
    public synchronized String getPayloadString() {
        if (payloadString == null)
            payloadString = payload.toString();
        return payloadString;
    }

    synchronized void setPayloadString(String payloadString) {
        this.payloadString = payloadString;
    }

    public boolean isPayload() {
        return payload != null;
    }

    public boolean isTagSwitchPacket() {
        return tagSwitchPacket != null;
    }

    /**
     * Requires this container to hold a payload, since this.payload is dereferenced. Returns true
     * only when the commands match and that command's identifying field agrees: two putSignet
     * payloads with the same signet alias match, while a putEndpoint matches any other
     * putEndpoint. Commands not listed, and a null argument, give false.
     */
    boolean isReplaceableBy(Payload payload) {

        boolean result = false;
        if (payload != null) {

            if (this.payload.getCommand().equals(payload.getCommand())) {
                switch (this.payload.getCommand()) {
                    case putSignet: {
                        if (this.payload.getSignet().getAlias().equals(payload.getSignet().getAlias()))
                            result = true;
                        break;
                    }
                    case putEndpoint:
                    case putEndpointHyperContent:
                    case putRecoveryPassword:
                        result = true;
                        break;
                    case assist:
                    case assistRequest:
                    case cancelAssistRequest: {
                        if (this.payload.getEndpointID().equals(payload.getEndpointID()) &&
                            this.payload.getOriginID().equals(payload.getOriginID()) &&
                                this.payload.getAssistanceType().equals(payload.getAssistanceType()))
                            result = true;
                        break;
                    }
                    case putConversation:
                    case inviteToJoinConversation: {
                        if (this.payload.getConversation().equals(payload.getConversation()))
                            result = true;
                        break;
                    }
                    case rejectConversation:
                    case acceptConversation:
                    case putConversationHyperContent: {
                        if (this.payload.getConversationID().equals(payload.getConversationID()))
                            result = true;
                        break;
                    }
                    case putMessage: {
                        if (this.payload.getMessage().equals(payload.getMessage()))
                            result = true;
                        break;
                    }
                    case getMessage:
                    case putMessageHyperContent:
                    case addMessageViewer:
                    case deleteMessageViewer: {
                        if (this.payload.getMessageID().equals(payload.getMessageID())) {

                            result = true;
                            // hypercontent that is an RTS control is never replaced
                            HyperContent hyperContent = this.payload.getHyperContent();
                            // With no hyper content, the matching message ID alone decides.
                            if (hyperContent != null)
                                result = !hyperContent.isRTSControl();
                        }
                        break;
                    }
                    case updateTransferStatus: {
                        if (this.payload.getRootChunkID().equals(payload.getRootChunkID()))
                            result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
