package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Remembers deleted conversations with their deletion time, so a copy of a deleted conversation
 * that is older than the deletion is not accepted again when nodes synchronize. Its JSON form is an
 * array of entries.
 */
public final class DeletedConversationsJournal {
    private static final String CONVERSATION_ID = "a";
    private static final String WHEN_DELETED = "b";

    /**
     * This caps the remembered deletions. Past it, the one with the oldest time is dropped.
     */
    private static final int MAXIMUM_DELETED_CONVERSATIONS = 1000;

    @Field(key = CONVERSATION_ID, description = "Deleted conversations and when they were deleted")
    final ConcurrentMap<ConversationID, Long> deletedConversations = new ConcurrentHashMap<>();

    public JSONArray toJSON() {
        JSONArray result = new JSONArray();
        deletedConversations.forEach((conversationID, time) -> result.put(new JSONObject()
                .put(CONVERSATION_ID, conversationID.toJSON())
                .put(WHEN_DELETED, time)));
        return result;
    }

    public static DeletedConversationsJournal fromJSON(JSONArray array) {
        DeletedConversationsJournal result = new DeletedConversationsJournal();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // IDs are equal by UUID only, so two entries for one UUID collapse and the later time
            // wins.
            result.deletedConversations.put(ConversationID.fromJSON(entry.getJSONObject(CONVERSATION_ID)), entry.getLong(WHEN_DELETED));
        }
        return result;
    }

    /**
     * Records a deletion; the oldest deletion is forgotten when there are too many.
     *
     * @return true if the deletion is new or newer than the one recorded
     */
    public synchronized boolean addDeletedConversation(ConversationID conversationID, long time) {
        Long deleted = deletedConversations.get(conversationID);
        // An equal time counts as already recorded, so replaying a deletion returns false.
        if (deleted != null && time <= deleted)
            return false;
        deletedConversations.put(conversationID, time);
        // One removal is enough, since each call adds at most one entry.
        if (deletedConversations.size() > MAXIMUM_DELETED_CONVERSATIONS)
            deletedConversations.entrySet().stream().min(Map.Entry.comparingByValue())
                    .ifPresent(oldest -> deletedConversations.remove(oldest.getKey()));
        return true;
    }

    /**
     * @return true if the conversation was deleted at or after the given time of a change to it
     */
    public boolean isDeleted(ConversationID conversationID, long time) {
        Long deleted = deletedConversations.get(conversationID);
        // A change stamped exactly at the deletion time is still treated as deleted.
        return deleted != null && time <= deleted;
    }

    public Map<ConversationID, Long> getDeletedConversations() {
        // This is a snapshot, so later deletions do not show in it.
        return Map.copyOf(deletedConversations);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeletedConversationsJournal other && deletedConversations.equals(other.deletedConversations);
    }

    @Override
    public int hashCode() {
        return deletedConversations.hashCode();
    }
}
