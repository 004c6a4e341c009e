package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The reply tree of a conversation. Each active message has the time it was added and, unless it
 * is a root message, its parent. Deleted messages are kept with their deletion time, so an older
 * add arriving later (from another node) does not bring them back. As in TagJournal, a tie
 * between an add and a delete favours whichever is applied second.
 */
public final class MessageReferenceJournal {
    private static final String ACTIVE_MESSAGE_REFERENCES = "a";
    private static final String PARENTS = "b";
    private static final String DELETED_MESSAGE_REFERENCES = "c";

    private static final int MAXIMUM_DELETED_MESSAGES = 1000;

    @Field(key = ACTIVE_MESSAGE_REFERENCES, description = "Active message references and when they were added")
    final ConcurrentMap<MessageID, Long> activeMessageReferences = new ConcurrentHashMap<>();

    @Field(key = PARENTS, description = "Parent of each active reply")
    final ConcurrentMap<MessageID, MessageID> parents = new ConcurrentHashMap<>();

    @Field(key = DELETED_MESSAGE_REFERENCES, description = "Deleted message references and when they were deleted")
    final ConcurrentMap<MessageID, Long> deletedMessageReferences = new ConcurrentHashMap<>();

    /**
     * Writers and toJSON hold this so the three maps change together. The queries read the maps
     * without it.
     */
    private final ReentrantLock journalLock = new ReentrantLock();

    public MessageReferenceJournal() {
    }

    public MessageReferenceJournal(MessageReferenceJournal journal) {
        try {
            // Locks the source journal so the copy sees its three maps from one moment.
            journal.journalLock.lock();
            activeMessageReferences.putAll(journal.activeMessageReferences);
            parents.putAll(journal.parents);
            deletedMessageReferences.putAll(journal.deletedMessageReferences);
        } finally {
            journal.journalLock.unlock();
        }
    }

    public boolean isEmpty() {
        // Deletions alone keep a journal non-empty, since they still refuse older adds.
        return activeMessageReferences.isEmpty() && deletedMessageReferences.isEmpty();
    }

    public JSONObject toJSON() {
        try {
            journalLock.lock();
            JSONObject active = new JSONObject();
            // Keys are written with MessageID.toString and read back with MessageID.fromString.
            activeMessageReferences.forEach((messageID, time) -> active.put(messageID.toString(), time));
            JSONObject parentMap = new JSONObject();
            parents.forEach((messageID, parentID) -> parentMap.put(messageID.toString(), parentID.toString()));
            JSONObject deleted = new JSONObject();
            deletedMessageReferences.forEach((messageID, time) -> deleted.put(messageID.toString(), time));
            return new JSONObject()
                    .put(ACTIVE_MESSAGE_REFERENCES, active)
                    .put(PARENTS, parentMap)
                    .put(DELETED_MESSAGE_REFERENCES, deleted);
        } finally {
            journalLock.unlock();
        }
    }

    public static MessageReferenceJournal fromJSON(JSONObject json) {
        MessageReferenceJournal result = new MessageReferenceJournal();
        json.keySet().forEach(key -> {
            JSONObject map = json.getJSONObject(key);
            switch (key) {
                case ACTIVE_MESSAGE_REFERENCES -> map.keySet().forEach(id -> result.activeMessageReferences.put(MessageID.fromString(id), map.getLong(id)));
                case PARENTS -> map.keySet().forEach(id -> result.parents.put(MessageID.fromString(id), MessageID.fromString(map.getString(id))));
                case DELETED_MESSAGE_REFERENCES -> map.keySet().forEach(id -> result.deletedMessageReferences.put(MessageID.fromString(id), map.getLong(id)));
            }
        });
        return result;
    }

    //===================
    // changes

    /**
     * Adds a message as a reply to the parent, or as a root message when the parent is null.
     *
     * @return true if the message was added or its reference got newer
     */
    public boolean addMessageReference(MessageID parentMessageID, MessageID messageID, long time) {
        try {
            journalLock.lock();
            Long deletedTime = deletedMessageReferences.get(messageID);
            if (deletedTime != null) {
                // Ties go to the add: if a message was deleted at 100, an add at 100 revives it,
                // while one at 99 is refused.
                if (time < deletedTime)
                    return false;
                deletedMessageReferences.remove(messageID);
            }
            // A reply to a parent deleted at or after it was made has nowhere to hang. A parent
            // that is not known yet is accepted, since references may arrive out of order.
            if (parentMessageID != null) {
                Long parentDeletedTime = deletedMessageReferences.get(parentMessageID);
                if (parentDeletedTime != null && time <= parentDeletedTime)
                    return false;
            }
            Long activeTime = activeMessageReferences.get(messageID);
            // A repeat or older add is refused. A newer one refreshes the time and may move the
            // message under another parent.
            if (activeTime != null && time <= activeTime)
                return false;
            activeMessageReferences.put(messageID, time);
            // A null parent turns the message into a root, dropping any parent it had.
            if (parentMessageID != null)
                parents.put(messageID, parentMessageID);
            else
                parents.remove(messageID);
            return true;
        } finally {
            journalLock.unlock();
        }
    }

    public boolean addMessageReferences(MessageID parentMessageID, List<MessageID> messageIDs, long time) {
        boolean changed = false;
        // Uses |= so every message is tried, even after one has changed.
        for (MessageID messageID : messageIDs)
            changed |= addMessageReference(parentMessageID, messageID, time);
        return changed;
    }

    /**
     * Deletes a message and all its replies below it, each only if it was added no later than
     * time. A message not known yet is remembered as deleted.
     *
     * @return the messages that were active and are now deleted
     */
    public List<MessageID> deleteMessageReference(MessageID messageID, long time) {
        try {
            journalLock.lock();
            List<MessageID> result = new ArrayList<>();
            Long activeTime = activeMessageReferences.get(messageID);
            // A delete older than the add leaves the message alone and is not recorded. At equal
            // times the delete wins.
            if (activeTime != null && time < activeTime)
                return result;
            List<MessageID> candidates = new ArrayList<>();
            candidates.add(messageID);
            // The subtree is gathered before anything is removed, because removing parent links
            // would cut it off.
            candidates.addAll(getDescendantsOf(messageID));
            for (MessageID candidate : candidates) {
                Long added = activeMessageReferences.get(candidate);
                // A reply added after the delete time stays active.
                if (added != null && time < added)
                    continue;
                if (added != null) {
                    activeMessageReferences.remove(candidate);
                    parents.remove(candidate);
                    result.add(candidate);
                }
                // This is recorded even for unknown IDs, so a late older add is refused. max keeps
                // the later of two deletion times.
                deletedMessageReferences.merge(candidate, time, Math::max);
            }
            // Trimmed once after the loop rather than once per candidate.
            trimDeletedMessageReferences();
            return result;
        } finally {
            journalLock.unlock();
        }
    }

    public List<MessageID> deleteMessageReferences(List<MessageID> messageIDs, long time) {
        List<MessageID> result = new ArrayList<>();
        messageIDs.forEach(messageID -> result.addAll(deleteMessageReference(messageID, time)));
        return result;
    }

    /**
     * Drops the oldest deletions over the limit; an older add of such a message is accepted again.
     */
    private void trimDeletedMessageReferences() {
        // A loop is needed because one delete can record a whole subtree. Each pass scans the map
        // for the oldest time.
        while (deletedMessageReferences.size() > MAXIMUM_DELETED_MESSAGES) {
            deletedMessageReferences.entrySet().stream().min(Map.Entry.comparingByValue())
                    .ifPresent(oldest -> deletedMessageReferences.remove(oldest.getKey()));
        }
    }

    //===================
    // queries; lists are in the order the messages were added (by time; ties by ID, alike on every endpoint)

    private List<MessageID> sorted(List<MessageID> messageIDs) {
        // Sorts the list in place and returns it. An ID with no active time sorts as 0.
        messageIDs.sort(Comparator.comparing((MessageID messageID) -> activeMessageReferences.getOrDefault(messageID, 0L))
                .thenComparing(MessageID::getUuid));
        return messageIDs;
    }

    public boolean referencesMessage(MessageID messageID) {
        return activeMessageReferences.containsKey(messageID);
    }

    public long getTotalActiveMessages() {
        return activeMessageReferences.size();
    }

    public List<MessageID> getAllMessageReferences() {
        return sorted(new ArrayList<>(activeMessageReferences.keySet()));
    }

    public List<MessageID> getRootMessageReferences() {
        List<MessageID> result = new ArrayList<>();
        activeMessageReferences.keySet().forEach(messageID -> {
            // A root is an active message with no parent link.
            if (!parents.containsKey(messageID))
                result.add(messageID);
        });
        return sorted(result);
    }

    public List<MessageID> getMessagesOwnedBy(FederationID federationID) {
        List<MessageID> result = new ArrayList<>();
        activeMessageReferences.keySet().forEach(messageID -> {
            if (messageID.isOwner(federationID))
                result.add(messageID);
        });
        return sorted(result);
    }

    public MessageID getParentOf(MessageID messageID) {
        return parents.get(messageID);
    }

    public List<MessageID> getChildrenOf(MessageID parentMessageID) {
        List<MessageID> result = new ArrayList<>();
        parents.forEach((messageID, parentID) -> {
            // Only children that are still active are listed.
            if (parentID.equals(parentMessageID) && activeMessageReferences.containsKey(messageID))
                result.add(messageID);
        });
        return sorted(result);
    }

    public long getTotalChildrenOf(MessageID parentMessageID) {
        return getChildrenOf(parentMessageID).size();
    }

    public boolean hasChildren(MessageID parentMessageID) {
        // Looks at parent links only. Adds and deletes keep those links to active messages.
        return parents.containsValue(parentMessageID);
    }

    /**
     * All replies below the message, depth first: each child is followed by its own replies.
     */
    public List<MessageID> getDescendantsOf(MessageID parentMessageID) {
        List<MessageID> result = new ArrayList<>();
        // Starts with the children in added order, so the first one is popped first.
        Deque<MessageID> stack = new ArrayDeque<>(getChildrenOf(parentMessageID));
        while (!stack.isEmpty()) {
            MessageID messageID = stack.pop();
            if (result.contains(messageID))
                continue;   // a cycle from bad data
            result.add(messageID);
            // Pushed in reverse so the earliest child comes off the stack next. With children A
            // then B, B is pushed first and A is visited first.
            getChildrenOf(messageID).reversed().forEach(stack::push);
        }
        return result;
    }

    /**
     * @return 0 for a root message, 1 for a reply to it, and so on
     */
    public long getDepth(MessageID messageID) {
        long depth = 0;
        MessageID parentID = parents.get(messageID);
        // Bounded by the number of links so that a cycle in bad data still ends.
        while (parentID != null && depth <= parents.size()) {
            depth++;
            parentID = parents.get(parentID);
        }
        return depth;
    }

    public List<Message> getAllActiveMessages() {
        return toMessages(getAllMessageReferences());
    }

    public List<Message> getRootMessages() {
        return toMessages(getRootMessageReferences());
    }

    private static List<Message> toMessages(List<MessageID> messageIDs) {
        List<Message> result = new ArrayList<>();
        messageIDs.forEach(messageID -> {
            Message message = MessageFactory.getMessage(messageID);
            // IDs that MessageFactory cannot return are skipped, so the list may be shorter than
            // the references.
            if (message != null)
                result.add(message);
        });
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The lock takes no part in equality.
        return o instanceof MessageReferenceJournal other
                && activeMessageReferences.equals(other.activeMessageReferences)
                && parents.equals(other.parents)
                && deletedMessageReferences.equals(other.deletedMessageReferences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(activeMessageReferences, parents, deletedMessageReferences);
    }
}
