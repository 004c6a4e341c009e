/*
 * Pairs a message ID with a long offset and converts the pair to and from a two-key JSON object.
 * Equality and hashing use both values together. Two containers therefore match only when the
 * message ID and the offset are both equal, which keeps equals and hashCode consistent for use in
 * hashed collections.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.Objects;

public final class ChunkContainer {
    private static final String MESSAGE_ID = "a";
    private static final String OFFSET = "b";

    @Field(key = MESSAGE_ID, description = "Message ID")
    public MessageID messageID;

    @Field(key = OFFSET, description = "Offset")
    public long offset;

    private ChunkContainer() {
        // for reader
    }

    public ChunkContainer(MessageID messageID, long offset) {
        this.messageID = messageID;
        this.offset = offset;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // messageID is dereferenced directly, so it must be set. The offset is always written,
        // including zero.
        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(OFFSET, offset);
        return result;
    }

    public static ChunkContainer fromJSON(JSONObject json) {
        final ChunkContainer result = new ChunkContainer();

        json.keySet().forEach(key -> {
            switch (key) {
                case MESSAGE_ID:
                    result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case OFFSET:
                    // If the offset key is absent the field keeps its default of 0, and an absent
                    // message key leaves messageID null.
                    result.offset = json.getLong(key);
                    break;
            }
        });

        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ChunkContainer that = (ChunkContainer) o;
        return offset == that.offset && Objects.equals(messageID, that.messageID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageID, offset);
    }
}
