package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes messages and chunks on background threads.
 *
 * <p>Messages or collections of chunk IDs are queued here and purged through MessageFactory.
 * The queue is written back through MessageFactory whenever it changes and may be reloaded
 * with {@link #fromJSON(JSONArray)}, so pending deletions survive a restart.</p>
 */

public final class MessageGarbageCollector {
    private static final Logger LOG = Logger.getLogger(MessageGarbageCollector.class.getSimpleName());

    /**
     * One unit of queued work: a batch of IDs, all of which are either messages or chunks.
     */
    static class Container {

        private static final String MESSAGE_IDS = "a";
        private static final String MESSAGES_ARE_CHUNKS = "b";

        @Field(key = MESSAGE_IDS, description = "Message identifiers queued for collection")
        Collection<MessageID> messageIDs;

        /**
         * When true, every ID in messageIDs is a chunk ID. The container is purged as chunks, in
         * one call.
         */
        @Field(key = MESSAGES_ARE_CHUNKS, description = "Whether the queued identifiers are chunk IDs", example = "true")
        boolean messagesAreChunks = false;

        private Container() {}

        Container(Collection<MessageID> messageIDs, boolean messagesAreChunks) {
            this.messageIDs = messageIDs;
            this.messagesAreChunks = messagesAreChunks;
        }

        JSONObject toJSON() {
            JSONObject result = new JSONObject();
            JSONArray array = new JSONArray();
            messageIDs.forEach(messageID -> array.put(messageID.toJSON()));
            result.put(MESSAGE_IDS, array);
            result.put(MESSAGES_ARE_CHUNKS, messagesAreChunks);
            return result;
        }

        /**
         * Keys it does not know are skipped, and a missing key leaves the default. The ID list is
         * never null, even when the key is absent.
         */
        static Container fromJSON(JSONObject json) {
            Container result  = new Container();
            result.messageIDs = new ArrayList<>();

            json.keySet().forEach(key -> {
               switch (key) {
                   case MESSAGE_IDS -> {
                       JSONArray array = json.getJSONArray(key);
                       for (int i=0; i<array.length(); i++) {
                           result.messageIDs.add(MessageID.fromJSON(array.getJSONObject(i)));
                       }
                   }
                   case MESSAGES_ARE_CHUNKS -> result.messagesAreChunks = json.getBoolean(key);
               }
            });

            return result;
        }

    }

    /**
     * Queue of message IDs and/or collections of chunk IDs to delete
     */
    private final LinkedBlockingQueue<Container> containersToCollect = new LinkedBlockingQueue<>();

    /**
     * Garbage collector is operating normally when true.
     * Setting to false shuts down the MessageGarbageCollector
     */
    private boolean keepRunning = true;

    /**
     * Fixed by init. Shutdown puts this many dummy containers on the queue, one to wake each
     * thread.
     */
    private long totalThreads;

    /**
     * Setting to true holds the collector threads before they purge
     * a container taken from the queue.
     */
    private boolean collectorPaused = false;

    public MessageGarbageCollector() {
        init();
    }

    private void init() {
        // Uses a quarter of the processors, with a floor of two. For example, 16 processors give 4
        // threads and 4 processors give 2.
        totalThreads = Math.max(2, Runtime.getRuntime().availableProcessors()/4);
        LOG.log(Level.INFO, "Starting {0} message garbage collector threads", totalThreads);

        for (int i=0; i<totalThreads; i++) {
            final int threadNumber = i;
            Thread.ofVirtual().name("Message Garbage Collector " + threadNumber).start(() -> {
                // Give the system time to wake up
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ex) {
                    // Interruption only shortens the start-up delay
                }

                // A thread leaves only once keepRunning is false and take() returns. This is why
                // shutdown enqueues the dummy containers.
                while (keepRunning) {
                    try {
                        Container container = containersToCollect.take();
                        // Holds a container that has already been taken while
                        // cancelCollectMessages edits the queued lists.
                        while (collectorPaused && keepRunning) {
                            TimeUnit.MILLISECONDS.sleep(100);
                        }
                        // After shutdown, taken containers, including the dummy ones, are dropped
                        // without being purged.
                        if (keepRunning) {
                            if (container.messagesAreChunks) {
                                LOG.log(Level.FINER, "Thread [{0}]: {1} chunks to be deleted", new Object[]{threadNumber, container.messageIDs.size()});
                            } else {
                                LOG.log(Level.FINER, "Thread [{0}]: {1} messages to be deleted", new Object[]{threadNumber, container.messageIDs.size()});
                            }
                            purgeMessages(container, threadNumber);
                        }
                    } catch (Exception ex) {
                        if (keepRunning) {  // Suppress log errors on shutdown
                            LOG.log(Level.WARNING, "Fault in garbage collector", ex);
                        }
                    }
                }

                LOG.log(Level.INFO, "Exiting message garbage collector thread {0}", threadNumber);
            });
        }
    }

    /**
     * Deletes first, then drops the IDs from MESSAGE_REQUESTS, then persists the queue. A failure
     * is logged and swallowed, so the thread keeps running.
     */
    private void purgeMessages(Container container, int threadNumber) {
        try {
            long startTime = System.nanoTime();

            MessageFactory.purgeMessages(container.messageIDs, container.messagesAreChunks);
            MessageFactory.MESSAGE_REQUESTS.removeAll(container.messageIDs);
            MessageFactory.writeBackMessageGarbageCollector();

            long deltaTime = System.nanoTime() - startTime;

            if (container.messagesAreChunks) {
                LOG.log(Level.FINER,"Thread [{0}] purged {1} chunks in {2} ns", new Object[]{threadNumber, container.messageIDs.size(), deltaTime});
            } else {
                LOG.log(Level.FINER,"Thread [{0}] purged {1} messages in {2} ns", new Object[]{threadNumber, container.messageIDs.size(), deltaTime});
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Thread [" + threadNumber + "] Failed to purge message", ex);
        }
    }

    public JSONArray toJSON() {
        JSONArray result = new JSONArray();
        containersToCollect.forEach(container -> result.put(container.toJSON()));
        return result;
    }

    /**
     * Each restored ID is put back on MESSAGE_REQUESTS, just as the collect methods do, before its
     * container is queued.
     */
    public static MessageGarbageCollector fromJSON(JSONArray json) {
        MessageGarbageCollector result = new MessageGarbageCollector();

        for (int i=0; i<json.length(); i++) {
            Container container = Container.fromJSON(json.getJSONObject(i));
            MessageFactory.MESSAGE_REQUESTS.addAll(container.messageIDs);
            result.containersToCollect.add(container);
        }

        return result;
    }

    /**
     * The immediate purpose is to prevent purge file delete from blocking
     * other operations
     *
     * @param messageID Identifier of the complete message file
     */
    public void collectMessage(MessageID messageID) {
        // The message is marked as requested before it is queued, so it stays tracked until the
        // purge removes it.
        MessageFactory.MESSAGE_REQUESTS.add(messageID);
        ArrayList<MessageID> messageIDs = new ArrayList<>();

        messageIDs.add(messageID);
        Container container = new Container(messageIDs, false);
        // The queue has no bound, so offer does not fail in practice. If it ever did, the purge
        // would run at once on the calling thread, with thread number -1.
        if (containersToCollect.offer(container))  {
            MessageFactory.writeBackMessageGarbageCollector();
        } else {
            purgeMessages(container, -1);
        }
    }

    /**
     * Chunk IDs are queued as owner-based collections.
     *
     * @param chunkIDs Chunk IDs to delete
     */
    public void collectChunks(Collection<MessageID> chunkIDs) {
        // Put chunks on the message request queue while they wait for collection
        MessageFactory.MESSAGE_REQUESTS.addAll(chunkIDs);

        // Use sub-collections based on chunk owner ID
        Map<FederationID, Collection<MessageID>> map = new HashMap<>();
        // Groups the chunk IDs by owner. Each owner becomes one queued container of chunks.
        chunkIDs.forEach(chunkID -> map.computeIfAbsent(chunkID.getOwner(), k -> new ArrayList<>()).add(chunkID));

        // Queue based on owner IDs
        map.forEach((ownerID, collectionOfChunkIDs) -> {
            LOG.log(Level.FINE, "collectMessages: queue {0} chunks owned by {1}", new Object[]{collectionOfChunkIDs.size(), ownerID});
            Container container = new Container(collectionOfChunkIDs, true);
            if (!containersToCollect.offer(container)) {
                purgeMessages(container, -1);
            }
        });

        // Written back once for the whole batch, not once for each container.
        MessageFactory.writeBackMessageGarbageCollector();
    }

    /**
     * The messages remain available but are no longer marked for immediate deletion.
     *
     * @param conversationID Optional conversation identifier. When passed, MessageFactory relinks
     *                       each restored message to the conversation.
     * @param messageIDs A collection of message identifiers. Not designated as chunks or files
     */
    public synchronized void cancelCollectMessages(ConversationID conversationID, Collection<MessageID> messageIDs) {
        AtomicBoolean changed = new AtomicBoolean(false);
        boolean wasPaused = collectorPaused;

        try {
            // Pauses the collector threads so that containers already taken are not purged while
            // IDs are being removed.
            collectorPaused = true;

            for (MessageID messageID : messageIDs) {
                containersToCollect.forEach(collection -> {
                    // This removes the ID from every queued container that holds it, because
                    // MessageID equality ignores the owner.
                    if (collection.messageIDs.remove(messageID)) {
                        MessageFactory.MESSAGE_REQUESTS.remove(messageID);
                        if (conversationID != null) {
                            MessageFactory.linkConversation(messageID, conversationID);
                        }
                        changed.set(true);
                        Message message = MessageFactory.getMessage(messageID, false);
                        if (message != null) {
                            HyperContent hyperContent = message.getHyperContent();
                            if (hyperContent != null) {
                                List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType("13");
                                if (!bodyParts.isEmpty()) {
                                    ArrayList<MessageID> chunks = new ArrayList<>();
                                    bodyParts.forEach(bodyPart -> {
                                        bodyPart.getRootChunk().chunkContainers.forEach(chunkContainer -> {
                                            chunks.add(chunkContainer.messageID);
                                        });
                                    });

                                    if (!chunks.isEmpty()) {
                                        // Un-queues the chunks of this message's body parts of
                                        // MIME type "13" as well, through a recursive call with no
                                        // conversation. That inner call restores the pause flag it
                                        // found, so the threads stay held until this outer loop
                                        // has finished.
                                        cancelCollectMessages(null, chunks);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } finally {
            collectorPaused = wasPaused;
            if (changed.get()) {
                MessageFactory.writeBackMessageGarbageCollector();
            }
        }
    }

    public long getTotalMessagesToCollect() {
        // Counts containers, not IDs. A single chunk batch can hold many IDs.
        return containersToCollect.size();
    }

    /**
     * Drops all queued messages and chunks from the collection queue without deleting them.
     */
    public void clearMessagesToCollect() {
        // Releases the queued IDs from MESSAGE_REQUESTS so that nothing stays marked. No files are
        // deleted.
        containersToCollect.forEach(container -> MessageFactory.MESSAGE_REQUESTS.removeAll(container.messageIDs));
        containersToCollect.clear();
    }

    /**
     * Not intended for routine use.
     */
    public void shutdown() {
        if (keepRunning) {
            // Populate the containerToCollect queue with dummy containers to kill the threads
            keepRunning = false;
            // Pending work is discarded. The queue that MessageFactory persisted is not rewritten
            // here.
            containersToCollect.clear();
            // The dummy container has null messageIDs, but threads never purge it because
            // keepRunning is already false.
            Container dummyContainer = new Container();
            for (int i=0; i<totalThreads; i++) {
                containersToCollect.offer(dummyContainer);       // One per thread to wake it up
            }
        }
    }
}
