/*
 * Records, per conversation ID, the time it was last outcast or last restored, in two concurrent
 * maps guarded by one lock. outcastConversation and restoreOutcastConversation both go through
 * move, which ignores a change older than the entry it would replace and otherwise shifts the ID
 * from one map to the other. toJSON and fromJSON write and read both maps under short keys, with
 * each conversation ID's compact JSON text as the map key. Readers query the outcast map directly
 * or take copies of either map.
 */
package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Conversations this federation has outcast (hidden and refused), each with the time of the last
 * change. Restored conversations are kept with their restore time, so an older outcast arriving
 * later from another node does not outcast them again. A tie favours the change applied second.
 */
public final class OutcastConversationJournal {
    private static final String OUTCAST_CONVERSATIONS = "a";
    private static final String RESTORED_CONVERSATIONS = "b";

    @Field(key = OUTCAST_CONVERSATIONS, description = "Outcast conversations")
    final ConcurrentMap<ConversationID, Long> outcastConversations = new ConcurrentHashMap<>();

    @Field(key = RESTORED_CONVERSATIONS, description = "Restored conversations")
    final ConcurrentMap<ConversationID, Long> restoredConversations = new ConcurrentHashMap<>();

    /**
     * Held across each read-modify-write in move and across serialisation, so toJSON never writes
     * a move that is half done.
     */
    private final ReentrantLock journalLock = new ReentrantLock();

    public JSONObject toJSON() {
        try {
            journalLock.lock();
            return new JSONObject()
                    .put(OUTCAST_CONVERSATIONS, toJSON(outcastConversations))
                    .put(RESTORED_CONVERSATIONS, toJSON(restoredConversations));
        } finally {
            journalLock.unlock();
        }
    }

    private static JSONObject toJSON(ConcurrentMap<ConversationID, Long> map) {
        JSONObject result = new JSONObject();
        // The key is the ID's JSON written with indent 0; fromJSON parses it back with
        // ConversationID.fromJSON.
        map.forEach((conversationID, time) -> result.put(conversationID.toJSON().toString(0), time));
        return result;
    }

    public static OutcastConversationJournal fromJSON(JSONObject json) {
        OutcastConversationJournal result = new OutcastConversationJournal();
        json.keySet().forEach(key -> {
            JSONObject map = json.getJSONObject(key);
            ConcurrentMap<ConversationID, Long> target = switch (key) {
                case OUTCAST_CONVERSATIONS -> result.outcastConversations;
                case RESTORED_CONVERSATIONS -> result.restoredConversations;
                // Unknown keys give no target and are skipped instead of failing the load.
                default -> null;
            };
            if (target != null)
                map.keySet().forEach(id -> target.put(ConversationID.fromJSON(new JSONObject(id)), map.getLong(id)));
        });
        return result;
    }

    /**
     * @return true if the conversation became outcast or its outcast time got newer
     */
    public boolean outcastConversation(ConversationID conversationID, long time) {
        return move(conversationID, time, restoredConversations, outcastConversations);
    }

    /**
     * @return true if the conversation was restored or its restore time got newer
     */
    public boolean restoreOutcastConversation(ConversationID conversationID, long time) {
        return move(conversationID, time, outcastConversations, restoredConversations);
    }

    private boolean move(ConversationID conversationID, long time, ConcurrentMap<ConversationID, Long> from, ConcurrentMap<ConversationID, Long> to) {
        try {
            journalLock.lock();
            Long fromTime = from.get(conversationID);
            if (fromTime != null) {
                // A strictly older change loses, but an equal time passes, so of two changes with
                // the same time the one applied second wins. Example: outcast at 100, then restore
                // at 90 returns false; restore at 100 moves it to restored.
                if (time < fromTime)
                    return false;
                from.remove(conversationID);
            }
            Long toTime = to.get(conversationID);
            // Repeating the same move needs a strictly newer time: outcast at 100 twice returns
            // false the second time, while outcast at 120 updates the time and returns true.
            if (toTime != null && time <= toTime)
                return false;
            to.put(conversationID, time);
            return true;
        } finally {
            journalLock.unlock();
        }
    }

    public boolean isOutcast(ConversationID conversationID) {
        return outcastConversations.containsKey(conversationID);
    }

    public List<ConversationID> getOutcastConversationIDs() {
        return new ArrayList<>(outcastConversations.keySet());
    }

    public long getTotalOutcastConversations() {
        return outcastConversations.size();
    }

    public Map<ConversationID, Long> getOutcastConversations() {
        return Map.copyOf(outcastConversations);
    }

    public Map<ConversationID, Long> getRestoredConversations() {
        return Map.copyOf(restoredConversations);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OutcastConversationJournal other
                && outcastConversations.equals(other.outcastConversations)
                && restoredConversations.equals(other.restoredConversations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(outcastConversations, restoredConversations);
    }
}
