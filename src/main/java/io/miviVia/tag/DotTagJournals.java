/*
 * Holds tag journals in five thread-safe maps: one keyed by federation ID, three by conversation
 * ID and one by message ID. It converts the whole set to and from one JSON object. toJSON writes
 * each non-empty map as a nested object under its short key, mapping each ID's string form to that
 * journal's own JSON. fromJSON reverses this by dispatching on those keys and rebuilding each ID
 * through its type's fromString. The maps are final and created with the instance, so a map
 * missing from the JSON comes back empty, never null.
 */
package io.miviVia.tag;

import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DotTagJournals {

    private static final String FEDERATION_DOT_TAGS = "a";
    private static final String CONVERSATION_DOT_TAGS = "b";
    private static final String CONVERSATION_SUBSCRIBERS_DOT_TAGS = "c";
    private static final String CONVERSATION_MESSAGES_DOT_TAGS = "d";
    private static final String MESSAGE_DOT_TAGS = "e";

    @Field(
            key = FEDERATION_DOT_TAGS,
            description = "Federation dot tags"
    )
    public final ConcurrentMap<FederationID, TagJournal> federationDotTags = new ConcurrentHashMap<>();

    @Field(
            key = CONVERSATION_DOT_TAGS,
            description = "Conversation dot tags"
    )
    public final ConcurrentMap<ConversationID, TagJournal> conversationDotTags = new ConcurrentHashMap<>();

    /**
     * This map and its two neighbours share the ConversationID key type, so one conversation can
     * have a separate journal in each; only the JSON key keeps them apart when serialized.
     */
    @Field(
            key = CONVERSATION_SUBSCRIBERS_DOT_TAGS,
            description = "Conversation subscribers dot tags"
    )
    public final ConcurrentMap<ConversationID, TagJournal> conversationSubscribersDotTags = new ConcurrentHashMap<>();

    @Field(
            key = CONVERSATION_MESSAGES_DOT_TAGS,
            description = "Conversation messages dot tags"
    )
    public final ConcurrentMap<ConversationID, TagJournal> conversationMessagesDotTags = new ConcurrentHashMap<>();

    @Field(
            key = MESSAGE_DOT_TAGS,
            description = "Message dot tags"
    )
    public final ConcurrentMap<MessageID, TagJournal> messageDotTags = new ConcurrentHashMap<>();

    /**
     * Builds a new JSONObject on each call. ConcurrentHashMap iteration is weakly consistent, so
     * entries another thread changes during the call may or may not appear, but no exception
     * results.
     */
    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        // Empty maps are skipped, so an instance with no journals serializes to an empty object.
        if (!federationDotTags.isEmpty()) {
            final JSONObject map = new JSONObject();
            // JSON object keys are strings, so each ID is written in its string form, which
            // fromJSON parses back with the matching fromString.
            federationDotTags.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
            result.put(FEDERATION_DOT_TAGS, map);
        }
        if (!conversationDotTags.isEmpty()) {
            final JSONObject map = new JSONObject();
            conversationDotTags.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
            result.put(CONVERSATION_DOT_TAGS, map);
        }
        if (!conversationSubscribersDotTags.isEmpty()) {
            final JSONObject map = new JSONObject();
            conversationSubscribersDotTags.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
            result.put(CONVERSATION_SUBSCRIBERS_DOT_TAGS, map);
        }
        if (!conversationMessagesDotTags.isEmpty()) {
            final JSONObject map = new JSONObject();
            conversationMessagesDotTags.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
            result.put(CONVERSATION_MESSAGES_DOT_TAGS, map);
        }
        if (!messageDotTags.isEmpty()) {
            final JSONObject map = new JSONObject();
            messageDotTags.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
            result.put(MESSAGE_DOT_TAGS, map);
        }
        return result;
    }

    /**
     * Starts from an empty instance and fills only the maps whose key is present. A top-level key
     * matching no case is ignored, so extra fields in stored data do not fail the read.
     */
    public static DotTagJournals fromJSON(JSONObject json) {
        final DotTagJournals result = new DotTagJournals();
        json.keySet().forEach(
                key -> {
                    switch(key) {
                        case FEDERATION_DOT_TAGS:
                            // The nested object is held in a local so the lambda can capture it.
                            // Each key is parsed by the ID type's fromString and each value by
                            // TagJournal.fromJSON; an exception from either propagates out of
                            // forEach and ends the whole read.
                            final JSONObject map1 = json.getJSONObject(key);
                            map1.keySet().forEach(
                                    federationIDKey -> result.federationDotTags.put(
                                            FederationID.fromString(federationIDKey),
                                            TagJournal.fromJSON(map1.getJSONObject(federationIDKey))
                                    )
                            );
                            break;
                        case CONVERSATION_DOT_TAGS:
                            final JSONObject map2 = json.getJSONObject(key);
                            map2.keySet().forEach(
                                    conversationIDKey -> result.conversationDotTags.put(
                                            ConversationID.fromString(conversationIDKey),
                                            TagJournal.fromJSON(map2.getJSONObject(conversationIDKey))
                                    )
                            );
                            break;
                        case CONVERSATION_SUBSCRIBERS_DOT_TAGS:
                            final JSONObject map3 = json.getJSONObject(key);
                            map3.keySet().forEach(
                                    conversationIDKey -> result.conversationSubscribersDotTags.put(
                                            ConversationID.fromString(conversationIDKey),
                                            TagJournal.fromJSON(map3.getJSONObject(conversationIDKey))
                                    )
                            );
                            break;
                        case CONVERSATION_MESSAGES_DOT_TAGS:
                            final JSONObject map4 = json.getJSONObject(key);
                            map4.keySet().forEach(
                                    conversationIDKey -> result.conversationMessagesDotTags.put(
                                            ConversationID.fromString(conversationIDKey),
                                            TagJournal.fromJSON(map4.getJSONObject(conversationIDKey))
                                    )
                            );
                            break;
                        case MESSAGE_DOT_TAGS:
                            final JSONObject map5 = json.getJSONObject(key);
                            map5.keySet().forEach(
                                    messageIDKey -> result.messageDotTags.put(
                                            MessageID.fromString(messageIDKey),
                                            TagJournal.fromJSON(map5.getJSONObject(messageIDKey))
                                    )
                            );
                            break;
                    }
                }
        );
        return result;
    }

    /**
     * The text form is the serialized JSON, so only non-empty maps show up in it.
     */
    public String toString() {
        return toJSON().toString(0);
    }
}
