/*
 * Pairs a message ID and its conversation ID with a life cycle policy and a last-changed time, and
 * computes the milliseconds left before the message is due. Unlike the conversation variant it has
 * no promotion expiry, so getDelay returns 0 when the policy gives no usable death value. Identity
 * is the pair of conversation and message IDs, and toJSON and fromJSON round-trip all four fields
 * under one-letter keys.
 */
package io.miviVia.policy;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.Objects;

final class DelayedMessageID {
    private static final String LIFE_CYCLE_POLICY = "a";
    private static final String MESSAGE_ID = "b";
    private static final String LAST_CHANGED = "c";

    private static final String CONVERSATION_ID = "d";

    @Field(key = LIFE_CYCLE_POLICY, description = "Life cycle policy")
    LifeCyclePolicy lifeCyclePolicy;

    @Field(key = CONVERSATION_ID, description = "Conversation ID")
    ConversationID conversationID;

    @Field(key = MESSAGE_ID, description = "Message ID")
    MessageID messageID;

    @Field(key = LAST_CHANGED, description = "Last changed", example = "123")
    long lastChanged;

    /**
     * Used only by fromJSON; keys absent from the JSON leave null references or 0.
     */
    private DelayedMessageID(){}

    public DelayedMessageID(ConversationID conversationID, MessageID messageID, LifeCyclePolicy lifeCyclePolicy, long lastChanged) {
        this.conversationID = conversationID;
        this.messageID = messageID;
        this.lifeCyclePolicy = lifeCyclePolicy;
        this.lastChanged = lastChanged;
    }

    /**
     * With relative death, lastChanged 2000, death 1000 and clock 2500 give 500, and the result
     * goes negative once that point has passed. Otherwise a positive death is returned as is, and
     * a null or non-positive death yields 0.
     */
    public long getDelay() {
        long now = MiviVia.getSystemCurrentTimeMillis();
        Long death = lifeCyclePolicy.getDeath();
        if(death != null){
            if(lifeCyclePolicy.isEnableRelativeDeath())
                return lastChanged + death - now;
            else if(death > 0)
                return death;
        }

        return 0;
    }


    /**
     * Objects.equals tolerates null IDs, as in an entry read from JSON that lacks a key; the
     * policy and time do not take part.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        DelayedMessageID that = (DelayedMessageID) object;
        return Objects.equals(conversationID, that.conversationID) && Objects.equals(messageID, that.messageID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversationID, messageID);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(LAST_CHANGED, lastChanged);
        return result;
    }
    public static DelayedMessageID fromJSON(JSONObject json) {
        DelayedMessageID result = new DelayedMessageID();
        json.keySet().forEach(key -> {
            switch (key) {
                case LIFE_CYCLE_POLICY -> result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                case CONVERSATION_ID -> result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                case MESSAGE_ID -> result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                case LAST_CHANGED -> result.lastChanged = json.getLong(key);
            }
        });
        return result;
    }
}
