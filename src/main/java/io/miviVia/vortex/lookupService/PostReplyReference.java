package io.miviVia.vortex.lookupService;

import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

/**
 * Names the replies to look up: those of a post, below a parent message (null for the top level).
 * Sent as the JSON text of a postReplyReference match value.
 */
public final class PostReplyReference {
    private static final String POST_ID = "a";
    private static final String PARENT_ID = "b";

    @Field(key = POST_ID, description = "Post conversation ID")
    public ConversationID postID;

    @Field(key = PARENT_ID, description = "Parent message ID")
    public MessageID parentID;

    public PostReplyReference(ConversationID postID, MessageID parentID) {
        this.postID = postID;
        this.parentID = parentID;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // postID must not be null; it is written unconditionally.
        result.put(POST_ID, postID.toJSON());
        // A null parent leaves key b out. fromJSON reads a missing b back as null, so top-level
        // references round-trip.
        if (parentID != null) {
            result.put(PARENT_ID, parentID.toJSON());
        }
        return result;
    }

    public static PostReplyReference fromJSON(JSONObject json) {
        JSONObject parent = json.optJSONObject(PARENT_ID);
        // Key a is required here; getJSONObject is used for it, while b is optional.
        return new PostReplyReference(ConversationID.fromJSON(json.getJSONObject(POST_ID)),
                parent == null ? null : MessageID.fromJSON(parent));
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
