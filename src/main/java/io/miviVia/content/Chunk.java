/*
 * Holds one chunk of content bytes along with the IDs of its conversation, root message and root
 * chunk, and converts it to and from a JSON object keyed by one-letter constants. toByteArray
 * renders that JSON as text and encodes it with the platform default charset. fromByteArray
 * decodes with the same default charset before parsing, so the writer and the reader must share a
 * charset. fromJSON fills a blank instance key by key, so it skips any key it does not know, and
 * any absent key leaves its field null.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

/**
 * A piece of content together with the conversation, root message and root chunk it belongs to.
 */
public final class Chunk {
    private static final String CONVERSATION_ID = "a";
    private static final String MESSAGE_ID = "b";
    private static final String ROOT_CHUNK_ID = "c";
    private static final String BYTE_ARRAY = "d";

    @Field(key = CONVERSATION_ID, description = "Conversation ID")
    public ConversationID conversationID;

    @Field(key = MESSAGE_ID, description = "Root message ID")
    public MessageID rootMessageID;

    @Field(key = ROOT_CHUNK_ID, description = "Root chunk ID")
    public RootChunkID rootChunkID ;

    @Field(key = BYTE_ARRAY, description = "Byte array")
    public byte[] byteArray;                 /* Buffer containing the chunk's data */

    private Chunk() {
        // for reader
    }

    public Chunk(ConversationID conversationID, MessageID rootMessageID, RootChunkID rootChunkID, byte[] byteArray) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunkID = rootChunkID;
        this.byteArray = byteArray;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // conversationID and rootChunkID are dereferenced unconditionally, so both must be
        // non-null before calling. Only the root message ID is optional, and it is left out when
        // null.
        result.put(CONVERSATION_ID, conversationID.toJSON());
        if (rootMessageID != null) {
            result.put(MESSAGE_ID, rootMessageID.toJSON());
        }
        result.put(ROOT_CHUNK_ID, rootChunkID.toString());
        result.put(BYTE_ARRAY, byteArray);
        return result;
    }

    public byte[] toByteArray() {
        return toJSON().toString(0).getBytes();
    }

    public static Chunk fromJSON(JSONObject json) {
        final Chunk result = new Chunk();
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION_ID:
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                    break;
                case MESSAGE_ID:
                    result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case ROOT_CHUNK_ID:
                    result.rootChunkID = RootChunkID.fromString(json.getString(key));
                    break;
                case BYTE_ARRAY:
                    result.byteArray = json.getByteArray(key);
                    break;
            }
        });

        return result;
    }

    public static Chunk fromByteArray(byte[] byteArray) {
        final String stringValue = new String(byteArray);
        return fromJSON(new JSONObject(stringValue));
    }
}
