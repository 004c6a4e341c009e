/*
 * A single background thread runs sweep every SWEEP_PERIOD. Each sweep loads the saved watch state
 * once, then rebuilds the conversation and message watch maps from what ConversationFactory
 * currently holds. It deletes the items whose death has passed, swaps the new maps in and writes
 * them to the secure file. sweep and save are synchronized on the instance, so the shutdown save
 * and a running sweep never write the maps at the same time.
 */
package io.miviVia.policy;

import io.miviVia.MiviVia;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.utils.MiviViaThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the life cycle policies: every few minutes it looks at the conversations and their
 * messages, works out when each mortal one dies and deletes those whose time has come. A relative
 * death counts from the item's last change; any other death counts from when the item was first
 * seen with that policy, so those start times are kept in the secure file lifeCycleState.
 */
public final class LifeCycleManager {
    private static final Logger LOG = Logger.getLogger(LifeCycleManager.class.getSimpleName());
    /**
     * This is 300000 ms, used both as the first delay and as the gap after each sweep ends. A
     * death is therefore acted on up to about five minutes late, plus the time the sweep itself
     * takes.
     */
    private static final long SWEEP_PERIOD = TimeUnit.MINUTES.toMillis(5);

    /**
     * CONVERSATIONS and ITEM share the value "a" without clashing: the first is a top-level key of
     * the state file, the second a key inside each entry.
     */
    private static final String CONVERSATIONS = "a";
    private static final String MESSAGES = "b";
    private static final String ITEM = "a";
    private static final String DEATH = "b";

    /**
     * The policy an item was watched with and the time it dies.
     */
    private record Watch(LifeCyclePolicy lifeCyclePolicy, long death) {}

    /**
     * Each sweep replaces these maps wholesale. An item not visited in a sweep, or that has turned
     * persistent, loses its watch and starts a fresh countdown if seen again.
     */
    private Map<DelayedConversationID, Watch> conversations = new HashMap<>();
    private Map<DelayedMessageID, Watch> messages = new HashMap<>();
    /**
     * save does nothing until restore has run, so a shutdown before the first sweep does not
     * overwrite the stored state with empty maps.
     */
    private boolean restored = false;
    /**
     * With a single thread, a sweep never overlaps the next one.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new MiviViaThreadFactory("LifeCycleManager"));

    /**
     * The holder class is loaded on the first getInstance call, so the instance, and with it the
     * sweep schedule, is created once and only then.
     */
    private static class SingletonHelper {
        private static final LifeCycleManager INSTANCE = new LifeCycleManager();
    }

    public static LifeCycleManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private LifeCycleManager() {
        LOG.log(Level.FINE, "Startup");
        // The first sweep waits a period, so the factories it reads have started by then.
        executor.scheduleWithFixedDelay(this::sweep, SWEEP_PERIOD, SWEEP_PERIOD, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        LOG.log(Level.FINE, "Shutdown");
        // shutdownNow does not wait, but save is synchronized, so it blocks until any running
        // sweep releases the lock before writing.
        executor.shutdownNow();
        save();
    }

    private synchronized void sweep() {
        try {
            restore();
            long now = MiviVia.getSystemCurrentTimeMillis();
            Map<DelayedConversationID, Watch> nextConversations = new HashMap<>();
            Map<DelayedMessageID, Watch> nextMessages = new HashMap<>();
            for (Conversation conversation : ConversationFactory.getAllConversations()) {
                ConversationID conversationID = conversation.getConversationID();
                DelayedConversationID delayedConversationID = new DelayedConversationID(conversationID, conversation.getLifeCyclePolicy(), conversation.getLastChanged(), 0);
                // The continue skips the conversation's messages, so none of them are put into
                // nextMessages and their watches are dropped with the conversation.
                if (isDead(delayedConversationID, delayedConversationID.lifeCyclePolicy, delayedConversationID.getDelay(), conversations, nextConversations, now)) {
                    LOG.log(Level.FINE, "Conversation {0} reached the end of its life", conversationID);
                    ConversationFactory.deleteConversation(conversationID, now);
                    continue;
                }
                // Dead messages are collected first and then deleted in one call per conversation,
                // so the message list is not changed while it is being iterated.
                List<MessageID> dead = new ArrayList<>();
                for (Message message : conversation.getAllActiveMessages()) {
                    DelayedMessageID delayedMessageID = new DelayedMessageID(conversationID, message.getMessageID(), message.getLifeCyclePolicy(), message.getLastChanged());
                    if (isDead(delayedMessageID, delayedMessageID.lifeCyclePolicy, delayedMessageID.getDelay(), messages, nextMessages, now))
                        dead.add(message.getMessageID());
                }
                if (!dead.isEmpty()) {
                    LOG.log(Level.FINE, "{0} messages of conversation {1} reached the end of their life", new Object[]{dead.size(), conversationID});
                    ConversationFactory.deleteMessagesFromConversation(conversationID, dead, now);
                }
            }
            // isDead records an item in the next map before reporting it dead, so a deleted item
            // keeps its watch until the next sweep no longer finds it.
            conversations = nextConversations;
            messages = nextMessages;
            save();
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Life cycle sweep failed", ex);
        }
    }

    /**
     * Records in next when the item dies and tells whether that time has come. Persistent items
     * are not recorded.
     */
    private static <K> boolean isDead(K item, LifeCyclePolicy lifeCyclePolicy, long delay, Map<K, Watch> previous, Map<K, Watch> next, long now) {
        // A persistent item returns before next.put, so it is never watched and never deleted
        // here.
        if (lifeCyclePolicy.isPersistent())
            return false;
        Watch watch = previous.get(item);
        // A new death is set when the item is first seen, when the policy counts from the last
        // change (so it is recalculated every sweep), or when the policy has changed. Otherwise
        // the earlier death stands. For example, a non-relative delay of 3600000 first seen at now
        // 1000000 dies at 4600000, and the first sweep with now at or past that deletes it.
        if (watch == null || lifeCyclePolicy.isEnableRelativeDeath() || !lifeCyclePolicy.equals(watch.lifeCyclePolicy()))
            watch = new Watch(lifeCyclePolicy, now + delay);
        next.put(item, watch);
        return now >= watch.death();
    }

    private void restore() {
        if (restored)
            return;
        // The flag is set before the file is read, so a read that throws is not retried on later
        // sweeps.
        restored = true;
        SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.LIFE_CYCLE_STATE_FILE_NAME);
        // An empty file, as on a first run, leaves both maps empty, and every item starts its
        // countdown at its first sweep.
        if (!secureFile.isEmpty()) {
            JSONObject json = secureFile.getJSONObject();
            // A restored watch takes its policy from the stored item and keeps the stored death,
            // so a non-relative countdown carries on across a restart instead of starting over.
            conversations = fromJSON(json.optJSONArray(CONVERSATIONS), DelayedConversationID::fromJSON, item -> item.lifeCyclePolicy);
            messages = fromJSON(json.optJSONArray(MESSAGES), DelayedMessageID::fromJSON, item -> item.lifeCyclePolicy);
        }
    }

    private synchronized void save() {
        if (!restored)
            return;
        JSONArray conversationArray = new JSONArray();
        conversations.forEach((item, watch) -> conversationArray.put(new JSONObject().put(ITEM, item.toJSON()).put(DEATH, watch.death())));
        JSONArray messageArray = new JSONArray();
        messages.forEach((item, watch) -> messageArray.put(new JSONObject().put(ITEM, item.toJSON()).put(DEATH, watch.death())));
        SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.LIFE_CYCLE_STATE_FILE_NAME);
        // The whole state is written each time, replacing what the file held before.
        secureFile.putJSON(new JSONObject().put(CONVERSATIONS, conversationArray).put(MESSAGES, messageArray));
        secureFile.save();
    }

    /**
     * This is shared by conversations and messages: reader rebuilds the key from its ITEM object,
     * and policy pulls the LifeCyclePolicy out of that key for the Watch.
     */
    private static <K> Map<K, Watch> fromJSON(JSONArray array, Function<JSONObject, K> reader, Function<K, LifeCyclePolicy> policy) {
        Map<K, Watch> result = new HashMap<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                K item = reader.apply(entry.getJSONObject(ITEM));
                result.put(item, new Watch(policy.apply(item), entry.getLong(DEATH)));
            }
        }
        return result;
    }
}
