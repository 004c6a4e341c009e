/*
 * Holds a database snapshot as maps and journals, and converts it to and from one JSONObject.
 * toJSON writes each field under a one-letter key constant. fromJSON walks the keys it finds and
 * fills a fresh instance, so key order in the input does not matter and unknown keys are skipped.
 * The six concurrent maps and the outcast ID list are created empty and are never null. The
 * journal fields and three of the maps start null and are set only when their key appears; toJSON
 * mirrors this by writing them only when non-null. equals and hashCode cover every field.
 */
package io.miviVia.vortex.agents;

import io.miviVia.cli.Field;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.DeletedConversationsJournal;
import io.miviVia.conversation.MessageReferenceJournal;
import io.miviVia.conversation.OutcastConversationJournal;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.FederationJournal;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarkerJournal;
import io.miviVia.message.MessageID;
import io.miviVia.tag.DotTagJournals;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DatabaseState {
    /**
     * Each constant is both the JSON key used by toJSON and fromJSON and the key of the matching
     * Field annotation, so changing a letter changes the stored format.
     */
    private static final String FEDERATION_STATE = "a";
    private static final String CONVERSATION_STATE = "b";
    private static final String MESSAGE_STATE = "c";
    private static final String MESSAGE_REFERENCE_JOURNAL = "d";
    private static final String SUBSCRIPTION_MAP = "e";
    private static final String DELETED_CONVERSATION_JOURNAL = "f";
    private static final String DATABASE_VERSION = "g";
    private static final String OUTCAST_MESSAGE_IDS = "i";
    private static final String INVITATION_MAP = "j";
    private static final String FEDERATION_JOURNAL = "k";
    private static final String OUTCAST_FORUM_JOURNAL = "m";
    private static final String MESSAGE_VOTE_JOURNAL = "n";
    private static final String CONVERSATION_VOTE_JOURNAL = "o";
    private static final String MARKER_STATES = "p";
    private static final String MEDIA_MARKER_JOURNAL = "q";
    private static final String DOT_TAG_JOURNALS = "r";
    private static final String TRUSTED_TAGS_JOURNAL = "s";
    /**
     * toJSON writes this on every call, and fromJSON leaves it at 0 when the key is absent.
     */
    @Field(key = DATABASE_VERSION, description = "Database version", example = "123")
    long databaseVersion;
    /**
     * Maps each federation to a list of endpoint containers. Iterators of CopyOnWriteArrayList
     * work on a snapshot, so toJSON can walk a list while another thread adds to it without a
     * ConcurrentModificationException.
     */
    @Field(key = FEDERATION_STATE, description = "Federation state map")
    final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointStateContainer>> federationStateMap = new ConcurrentHashMap<>();
    @Field(key = CONVERSATION_STATE, description = "Conversation state map")
    final ConcurrentMap<ConversationID, Long> conversationStateMap = new ConcurrentHashMap<>();
    @Field(key = MESSAGE_STATE, description = "Message state map")
    final ConcurrentMap<MessageID, Long> messageStateMap = new ConcurrentHashMap<>();
    @Field(key = MESSAGE_REFERENCE_JOURNAL, description = "Message reference journal map")
    final ConcurrentMap<ConversationID, MessageReferenceJournal> messageReferenceJournalMap = new ConcurrentHashMap<>();
    @Field(key = SUBSCRIPTION_MAP, description = "Subscription map")
    final ConcurrentMap<ConversationID, Long> subscriptionMap = new ConcurrentHashMap<>();
    @Field(key = DELETED_CONVERSATION_JOURNAL, description = "Deleted conversations journal")
    DeletedConversationsJournal deletedConversationsJournal;
    @Field(key = FEDERATION_JOURNAL, description = "Federation journal")
    FederationJournal federationJournal;
    /**
     * toJSON leaves this list out entirely when it is empty, and fromJSON then leaves it empty, so
     * an empty list and a missing key read back the same.
     */
    @Field(key = OUTCAST_MESSAGE_IDS, description = "Outcast message ids")
    final ArrayList<MessageID> outcastMessageIDs = new ArrayList<>();
    /**
     * Keyed by a whole Conversation. JSON object keys must be strings, so toJSON stores each key
     * as the Conversation's JSON text and fromJSON parses that text back.
     */
    @Field(key = INVITATION_MAP, description = "Invitation map")
    final ConcurrentMap<Conversation, Long> invitationMap = new ConcurrentHashMap<>();
    @Field(key = OUTCAST_FORUM_JOURNAL, description = "Outcast conversation journal")
    OutcastConversationJournal outcastConversationJournal;
    /**
     * This map and the next two stay null until fromJSON sees their key or other code assigns
     * them. Null and empty differ here: toJSON writes an empty object for an empty map but nothing
     * at all for null.
     */
    @Field(key = MESSAGE_VOTE_JOURNAL, description = "Message vote journal")
    ConcurrentMap<MessageID, VoteStateMachine> messageVoteJournal;
    @Field(key = CONVERSATION_VOTE_JOURNAL, description = "Conversation vote journal")
    ConcurrentMap<ConversationID, VoteStateMachine> conversationVoteJournal;
    @Field(key = MARKER_STATES, description = "Marker states")
    ConcurrentMap<ConversationID, MarkerStateContainer> markerStates;
    @Field(key = MEDIA_MARKER_JOURNAL, description = "Media marker journal")
    MediaMarkerJournal mediaMarkerJournal;
    @Field(key = DOT_TAG_JOURNALS, description = "Dot tag journals")
    DotTagJournals dotTagJournals;
    @Field(key = TRUSTED_TAGS_JOURNAL, description = "Trusted tags journal")
    TrustedTagsJournal trustedTagsJournal;

    /**
     * Builds a new JSONObject on every call. The six map sections and the version are always
     * written, even when empty. Each nullable field is written only when set, and the outcast ID
     * list only when it has entries.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        {
            // Each federation ID's toString becomes a key whose value is an array of its endpoint
            // containers' JSON, kept in list order.
            JSONObject json = new JSONObject();
            federationStateMap.forEach((federationID, list) -> {
                JSONArray array = new JSONArray();
                list.forEach(container -> array.put(container.toJSON()));
                json.put(federationID.toString(), array);
            });
            result.put(FEDERATION_STATE, json);
        }
        {
            JSONObject json = new JSONObject();
            conversationStateMap.forEach((conversationID, lastChanged) -> json.put(conversationID.toString(), lastChanged));
            result.put(CONVERSATION_STATE, json);
        }
        {
            JSONObject json = new JSONObject();
            messageStateMap.forEach((messageID, lastChanged) -> json.put(messageID.toString(), lastChanged));
            result.put(MESSAGE_STATE, json);
        }
        {
            JSONObject json = new JSONObject();
            messageReferenceJournalMap.forEach((conversationID, journal) -> json.put(conversationID.toString(), journal.toJSON()));
            result.put(MESSAGE_REFERENCE_JOURNAL, json);
        }
        {
            JSONObject json = new JSONObject();
            subscriptionMap.forEach((cid, time) -> json.put(cid.toJSON().toString(0), time));
            result.put(SUBSCRIPTION_MAP, json);
        }
        {
            JSONObject json = new JSONObject();
            // The key is the Conversation's JSON rendered with toString(0), which the
            // INVITATION_MAP branch of fromJSON turns back into a JSONObject.
            invitationMap.forEach((conversation, time) -> json.put(conversation.toJSON().toString(0), time));
            result.put(INVITATION_MAP, json);
        }
        if (deletedConversationsJournal != null) {
            result.put(DELETED_CONVERSATION_JOURNAL, deletedConversationsJournal.toJSON());
        }
        // Written unconditionally, so even a default instance produces this key with value 0.
        result.put(DATABASE_VERSION, databaseVersion);
        if (federationJournal != null) {
            result.put(FEDERATION_JOURNAL, federationJournal.toJSON());
        }
        // An empty list is left out rather than written as an empty array.
        if (!outcastMessageIDs.isEmpty()) {
            JSONArray array = new JSONArray();
            outcastMessageIDs.forEach(messageID -> array.put(messageID.toJSON()));
            result.put(OUTCAST_MESSAGE_IDS, array);
        }
        if (outcastConversationJournal != null) {
            result.put(OUTCAST_FORUM_JOURNAL, outcastConversationJournal.toJSON());
        }
        // A non-null but empty vote map is still written, as an empty object, so fromJSON
        // recreates an empty map instead of leaving the field null.
        if (messageVoteJournal != null) {
            JSONObject map = new JSONObject();
            messageVoteJournal.forEach((mid, sm) -> map.put(mid.toString(), sm.toJSON()));
            result.put(MESSAGE_VOTE_JOURNAL, map);
        }
        if (conversationVoteJournal != null) {
            JSONObject map = new JSONObject();
            conversationVoteJournal.forEach((cid, sm) -> map.put(cid.toString(), sm.toJSON()));
            result.put(CONVERSATION_VOTE_JOURNAL, map);
        }
        if (markerStates != null) {
            JSONObject map = new JSONObject();
            markerStates.forEach((cid, ms) -> map.put(cid.toString(), ms.toJSON()));
            result.put(MARKER_STATES, map);
        }
        if (mediaMarkerJournal != null) {
            result.put(MEDIA_MARKER_JOURNAL, mediaMarkerJournal.toJSON());
        }
        if (dotTagJournals != null) {
            result.put(DOT_TAG_JOURNALS, dotTagJournals.toJSON());
        }
        if (trustedTagsJournal != null) {
            result.put(TRUSTED_TAGS_JOURNAL, trustedTagsJournal.toJSON());
        }
        return result;
    }



    /**
     * Starts from a default instance and handles each key on its own, so input keys may come in
     * any order. A missing key leaves its field at the default: an empty map or list, null, or 0.
     */
    public static DatabaseState fromJSON(JSONObject json) {
        DatabaseState result = new DatabaseState();
        json.keySet().forEach(key -> {
            switch (key) {
                case DELETED_CONVERSATION_JOURNAL -> {
                    JSONArray array = json.getJSONArray(key);
                    result.deletedConversationsJournal = DeletedConversationsJournal.fromJSON(array);
                }
                case OUTCAST_MESSAGE_IDS -> {
                    JSONArray array = json.getJSONArray(key);
                    // Appends in array order to the fresh, empty list, and any duplicate IDs in
                    // the array are kept.
                    for (int i = 0; i < array.length(); i++) {
                        result.outcastMessageIDs.add(MessageID.fromJSON(array.getJSONObject(i)));
                    }
                }
                case INVITATION_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(conversationString -> {
                        // Each key is JSON text and is parsed into a JSONObject before
                        // Conversation.fromJSON. If two keys decode to equal Conversations, only
                        // the time read last remains.
                        result.invitationMap.put(Conversation.fromJSON(new JSONObject(conversationString)), map.getLong(conversationString));
                    });
                }
                case FEDERATION_JOURNAL -> result.federationJournal = FederationJournal.fromJSON(json.getJSONObject(key));
                case FEDERATION_STATE -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(federationIDString -> {
                        JSONArray array = map.getJSONArray(federationIDString);
                        // Collected into an ArrayList first and copied once, because every add on
                        // a CopyOnWriteArrayList copies its whole backing array.
                        ArrayList<EndpointStateContainer> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            list.add(EndpointStateContainer.fromJSON(array.getJSONObject(i)));
                        }
                        result.federationStateMap.put(FederationID.fromString(federationIDString), new CopyOnWriteArrayList<>(list));
                    });
                }
                case CONVERSATION_STATE -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(conversationIDString -> {
                        result.conversationStateMap.put(ConversationID.fromJSON(new JSONObject(conversationIDString)), map.getLong(conversationIDString));
                    });
                }
                case MESSAGE_STATE -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(messageIDString -> {
                        result.messageStateMap.put(MessageID.fromJSON(new JSONObject(messageIDString)), map.getLong(messageIDString));
                    });
                }
                case MESSAGE_REFERENCE_JOURNAL -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(conversationIDString -> {
                        result.messageReferenceJournalMap.put(ConversationID.fromJSON(new JSONObject(conversationIDString)), MessageReferenceJournal.fromJSON(map.getJSONObject(conversationIDString)));
                    });
                }
                case SUBSCRIPTION_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(cidString -> {
                        result.subscriptionMap.put(ConversationID.fromString(cidString), map.getLong(cidString));
                    });
                }
                // Replaces the default 0 with the stored version.
                case DATABASE_VERSION -> result.databaseVersion = json.getLong(key);
                case OUTCAST_FORUM_JOURNAL -> {
                    result.outcastConversationJournal = OutcastConversationJournal.fromJSON(json.getJSONObject(key));
                }
                case MESSAGE_VOTE_JOURNAL -> {
                    JSONObject map = json.getJSONObject(key);
                    // The map is created here, so the field becomes non-null even when the stored
                    // object is empty. This matches toJSON, which omits only a null map.
                    result.messageVoteJournal = new ConcurrentHashMap<>();
                    map.keySet().forEach(midString -> {
                        result.messageVoteJournal.put(MessageID.fromString(midString), VoteStateMachine.fromJSON(map.getJSONObject(midString)));
                    });
                }
                case CONVERSATION_VOTE_JOURNAL -> {
                    JSONObject map = json.getJSONObject(key);
                    result.conversationVoteJournal = new ConcurrentHashMap<>();
                    map.keySet().forEach(cidString -> {
                        result.conversationVoteJournal.put(ConversationID.fromString(cidString), VoteStateMachine.fromJSON(map.getJSONObject(cidString)));
                    });
                }
                case MARKER_STATES -> {
                    JSONObject map = json.getJSONObject(key);
                    result.markerStates = new ConcurrentHashMap<>();
                    map.keySet().forEach(cidString -> {
                        result.markerStates.put(ConversationID.fromString(cidString), MarkerStateContainer.fromJSON(map.getJSONObject(cidString)));
                    });
                }
                case MEDIA_MARKER_JOURNAL -> {
                    result.mediaMarkerJournal = MediaMarkerJournal.fromJSON(json.getJSONObject(key));
                }
                case DOT_TAG_JOURNALS -> {
                    result.dotTagJournals = DotTagJournals.fromJSON(json.getJSONObject(key));
                }
                case TRUSTED_TAGS_JOURNAL -> {
                    result.trustedTagsJournal = TrustedTagsJournal.fromJSON(json.getJSONObject(key));
                }

                // Unrecognised keys are skipped without error.
                default -> {}
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // Built from each field's own toString, so unset journals print as null. The result is a
        // readable dump, not the stored JSON form.
        return "DatabaseState {" +
                "databaseVersion=" + databaseVersion +
                ", federationStateMap= " + federationStateMap +
                ", conversationStateMap= " + conversationStateMap +
                ", messageStateMap= " + messageStateMap +
                ", messageReferenceJournalMap= " + messageReferenceJournalMap +
                ", subscriptionMap= " + subscriptionMap +
                ", deletedConversationsJournal= " + deletedConversationsJournal +
                ", federationJournal= " + federationJournal +
                ", outcastMessageIDs= " + outcastMessageIDs +
                ", invitationMap= " + invitationMap +
                ", outcastForumJournal= " + outcastConversationJournal +
                ", messageVoteJournal= " + messageVoteJournal +
                ", conversationVoteJournal= " + conversationVoteJournal +
                ", markerStats= " + markerStates +
                ", mediaMarkerJournal= " + mediaMarkerJournal +
                ", dotTagJournals= " + dotTagJournals +
                ", trustedTagsJournal= " + trustedTagsJournal +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // The class is final, so comparing getClass accepts the same objects that instanceof
        // would.
        if (o == null || getClass() != o.getClass())
            return false;

        DatabaseState that = (DatabaseState) o;
        // Compares every field by content. The maps compare by Map.equals and the lists element by
        // element in order. EndpointStateContainer compares only endpoint IDs, so two federation
        // lists with the same endpoints but different times count as equal.
        return databaseVersion == that.databaseVersion && Objects.equals(federationStateMap, that.federationStateMap) && Objects.equals(conversationStateMap, that.conversationStateMap) && Objects.equals(messageStateMap, that.messageStateMap) && Objects.equals(messageReferenceJournalMap, that.messageReferenceJournalMap) && Objects.equals(subscriptionMap, that.subscriptionMap) && Objects.equals(deletedConversationsJournal, that.deletedConversationsJournal) && Objects.equals(federationJournal, that.federationJournal) && Objects.equals(outcastMessageIDs, that.outcastMessageIDs) && Objects.equals(invitationMap, that.invitationMap) && Objects.equals(outcastConversationJournal, that.outcastConversationJournal) && Objects.equals(messageVoteJournal, that.messageVoteJournal) && Objects.equals(conversationVoteJournal, that.conversationVoteJournal) && Objects.equals(markerStates, that.markerStates) && Objects.equals(mediaMarkerJournal, that.mediaMarkerJournal) && Objects.equals(dotTagJournals, that.dotTagJournals) && Objects.equals(trustedTagsJournal, that.trustedTagsJournal);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the equals and hashCode
        // contract. Changing any map changes the hash, so an instance used as a map key or set
        // element must not be changed afterwards.
        return Objects.hash(databaseVersion, federationStateMap, conversationStateMap, messageStateMap, messageReferenceJournalMap, subscriptionMap, deletedConversationsJournal, federationJournal, outcastMessageIDs, invitationMap, outcastConversationJournal, messageVoteJournal, conversationVoteJournal, markerStates, mediaMarkerJournal, dotTagJournals, trustedTagsJournal);
    }
}
