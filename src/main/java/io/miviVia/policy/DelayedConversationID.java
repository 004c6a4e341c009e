/*
 * Pairs a conversation ID with a life cycle policy, a last-changed time and an optional promotion
 * expiry, and computes the milliseconds left before the entry is due. getDelay prefers the
 * policy's death value and falls back to the promotion expiry. Identity rests on the conversation
 * ID alone, and toJSON and fromJSON round-trip the fields under one-letter keys.
 */
package io.miviVia.policy;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;

final class DelayedConversationID {
    private static final String LIFE_CYCLE_POLICY = "a";
    private static final String CONVERSATION_ID = "b";
    private static final String LAST_CHANGED = "c";

    /**
     * A promotion expiry of zero or less means no promotion; toJSON then omits the key, so
     * fromJSON leaves the field at 0.
     */
    private static final String PROMOTION_EXPIRES = "d";

    @Field(key = LIFE_CYCLE_POLICY, description = "Life cycle policy")
    LifeCyclePolicy lifeCyclePolicy;

    @Field(key = CONVERSATION_ID, description = "Conversation ID")
    ConversationID conversationID;

    @Field(key = LAST_CHANGED, description = "Last changed", example = "123")
    long lastChanged;

    @Field(key = PROMOTION_EXPIRES, description = "Promotion expires", example = "123")
    long promotionExpires;

    private DelayedConversationID(){}

    public DelayedConversationID(ConversationID conversationID, LifeCyclePolicy lifeCyclePolicy, long now, long promotionExpires) {
        this.conversationID = conversationID;
        this.lifeCyclePolicy = lifeCyclePolicy;
        this.lastChanged = now;
        this.promotionExpires = promotionExpires;
    }

    public boolean isPromotionExpired(){
        // With an expiry of 5000 and a clock of 5000 the difference is 0, so the promotion already
        // counts as expired.
        return promotionExpires > 0 && promotionExpires - MiviVia.getSystemCurrentTimeMillis() <= 0;
    }

    /**
     * Relative death counts from lastChanged: lastChanged 1000, death 500 and clock 1200 give 300,
     * and the result goes negative once that point has passed. Otherwise a positive death is
     * returned unchanged. A null or non-positive death falls through to the promotion expiry, and
     * then to 0.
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

        if(promotionExpires > 0)
            return promotionExpires - now;

        return 0;
    }



    /**
     * Policy and times are ignored, so two entries for one conversation are equal; hashCode
     * matches this.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        DelayedConversationID that = (DelayedConversationID) object;
        return conversationID.equals(that.conversationID);
    }

    @Override
    public int hashCode() {
        return conversationID.hashCode();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        result.put(CONVERSATION_ID, conversationID.toJSON());
        result.put(LAST_CHANGED, lastChanged);
        if(promotionExpires > 0)
            result.put(PROMOTION_EXPIRES, promotionExpires);
        return result;
    }
    public static DelayedConversationID fromJSON(JSONObject json) {
        DelayedConversationID result = new DelayedConversationID();
        // Unknown keys are ignored, and keys that are absent leave null or 0.
        json.keySet().forEach(key -> {
            switch (key) {
                case LIFE_CYCLE_POLICY -> result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                case CONVERSATION_ID -> result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                case LAST_CHANGED -> result.lastChanged = json.getLong(key);
                case PROMOTION_EXPIRES -> result.promotionExpires = json.getLong(key);
            }
        });
        return result;
    }
}
