/*
 * Keeps the messages of conversations. It creates messages and splits attached files into
 * fixed-size chunk messages listed by a root chunk. It finds a message in a write-back map, then a
 * size-bounded cache, then the secure file system, and can ask the owning endpoint for a missing
 * one. Each change is saved through WriteBack tasks on one executor and queued as an event that a
 * single daemon thread delivers in order; changes made here are also sent to the other subscribers
 * of the message's conversations and to my federation. Per-message metadata records which
 * conversations refer to a message, and the message is deleted once the last one lets go. Transfer
 * agents wait in a queue and are started only while fewer than MAXIMUM_ACTIVE_TRANSFERS are
 * active.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.Vote;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.common.WriteBack;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.content.MIMEType;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTS;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagTarget;
import io.miviVia.tag.TagType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static manager of messages. A message is kept in the secure file system under
 * messages/owner/uuid, in a byte-bounded cache while in use, and belongs to conversations through
 * ConversationFactory; its metadata (views, my vote, conversation references) is one secure file.
 * Changes reach the conversations' other subscribers and my other devices through Transporter, and
 * every change is announced to listeners by one dispatcher thread, in order.
 */
public final class MessageFactory {

    /**
     * Logger named after the simple class name.
     */
    private static final Logger LOG = Logger.getLogger(MessageFactory.class.getSimpleName());
    /**
     * Name of the one secure file holding every message's metadata as a JSON object keyed by the
     * message ID string; startup reads it and metaDataWriteBack rewrites it whole.
     */
    private static final String META_DATA_FILE_NAME = "messageMetaData";
    /**
     * Size in bytes of each file chunk: 512 × 1024 = 524,288. A 1,300,000-byte file becomes chunks
     * of 524,288, 524,288 and 251,424 bytes.
     */
    private static final int CHUNK_SIZE = 512 * 1024;
    /**
     * Bound used by scheduleTransferAgents: queued agents are started only while fewer than this
     * many are active.
     */
    private static final int MAXIMUM_ACTIVE_TRANSFERS = 3;
    /**
     * 30 seconds in milliseconds (30,000). It serves both as the Transporter request timeout and
     * as the limit processMessage waits for a lazily loaded message.
     */
    private static final long REQUEST_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    /**
     * IDs queued in the garbage collector. Such a message counts as gone: getMessage returns null.
     */
    public static final Set<MessageID> MESSAGE_REQUESTS = ConcurrentHashMap.newKeySet();
    /**
     * IDs asked of another endpoint and not yet answered. requestMessage adds an ID only if it is
     * absent, so a message is asked for once at a time; handlePutMessage, ack, nak or a failed
     * send remove it.
     */
    private static final Set<MessageID> OUTSTANDING_REQUESTS = ConcurrentHashMap.newKeySet();

    /**
     * Each message weighs the length of its toString form. The bound is an eighth of the maximum
     * heap, but never below 16 MiB (16 << 20 = 16,777,216). With a 512 MiB heap the bound is 64
     * MiB; with a 64 MiB heap the eighth is 8 MiB, below the floor, so 16 MiB is used.
     */
    private static final MessageCache<MessageID, Message> CACHE = new MessageCache<>(
            Math.max(16L << 20, Runtime.getRuntime().maxMemory() / 8), message -> message.toString().length());
    /**
     * Messages saved but not yet written to disk, keyed by ID. Each entry is the newest object for
     * its message, so getMessage looks here before the cache, which may have evicted it.
     */
    private static final ConcurrentMap<MessageID, Message> PENDING_WRITE_BACK = new ConcurrentHashMap<>();
    /**
     * Metadata of every known message, loaded in startup and written whole by metaDataWriteBack;
     * an entry's conversation references decide when its message is deleted.
     */
    private static final ConcurrentMap<MessageID, MessageMetaData> META_DATA = new ConcurrentHashMap<>();
    /**
     * Messages refused from now on: getMessage, attachMessage and handlePutMessage ignore them.
     * saveOutcasts persists the set as a JSON array.
     */
    private static final Set<MessageID> OUTCASTS = ConcurrentHashMap.newKeySet();
    /**
     * IDs marked for pasting, in insertion order without duplicates; this order sets the order of
     * the pasted messages.
     */
    private static final CopyOnWriteArrayList<MessageID> PASTE_BUFFER = new CopyOnWriteArrayList<>();
    /**
     * Replaced in startup by the stored journal when its file is not empty.
     */
    private static MediaMarkerJournal mediaMarkerJournal = new MediaMarkerJournal();
    /**
     * Replaced in startup by the stored journal when its file is not empty.
     */
    private static TransferredFileJournal transferredFileJournal = new TransferredFileJournal();
    /**
     * Null until startup creates or restores it. While it is null, deletions purge files at once
     * instead of handing them to it.
     */
    private static MessageGarbageCollector messageGarbageCollector;

    private static final ConcurrentMap<RootChunkID, SendStatus> SEND_STATUSES = new ConcurrentHashMap<>();
    /**
     * Every registered transfer agent in any state; a completed agent stays here until purged.
     */
    private static final CopyOnWriteArrayList<TransferAgent> TRANSFER_AGENTS = new CopyOnWriteArrayList<>();
    /**
     * Agents waiting for a slot, in arrival order; scheduleTransferAgents takes them from the
     * head.
     */
    private static final LinkedBlockingDeque<TransferAgent> PENDING_TRANSFER_AGENTS = new LinkedBlockingDeque<>();
    /**
     * Agents holding a slot; scheduleTransferAgents compares its size with
     * MAXIMUM_ACTIVE_TRANSFERS.
     */
    private static final Set<TransferAgent> ACTIVE_TRANSFER_AGENTS = ConcurrentHashMap.newKeySet();
    /**
     * Serialises scheduleTransferAgents and the queueing step of queueTransferAgent, so two
     * schedulers can't both see the same free slot.
     */
    private static final Object TRANSFER_LOCK = new Object();

    /**
     * Listeners told about every message.
     */
    private static final CopyOnWriteArraySet<MessageChangeListener> CHANGE_LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Listeners for single messages, one set per ID; removeChangeListener drops an ID's set once
     * it is empty.
     */
    private static final ConcurrentMap<MessageID, CopyOnWriteArraySet<MessageChangeListener>> MESSAGE_LISTENERS = new ConcurrentHashMap<>();
    /**
     * Transfer listeners; every transfer event kind in dispatch goes to all of them.
     */
    private static final CopyOnWriteArrayList<TransferChangeListener> TRANSFER_LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<MediaMarkerChangeListener> MEDIA_MARKER_LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<PasteBufferListener> PASTE_BUFFER_LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<MessageWriteBackListener> WRITE_BACK_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Unbounded queue feeding the dispatcher thread. Every event raised here passes through it, so
     * listeners see one order and never run on the caller's thread.
     */
    private static final BlockingQueue<MessageChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
    /**
     * Loop condition of the dispatcher and guard of shutdown and scheduleTransferAgents; only
     * shutdown sets it to false.
     */
    private static boolean keepRunning = true;

    /**
     * Executor for the write-back tasks and for the transfer agents' doResume calls.
     */
    private static final ScheduledExecutorService executorService = new SelectorScheduler("MessageFactory", true);
    /**
     * Writes PENDING_WRITE_BACK to disk; saveMessage requests it after each change.
     */
    private static final WriteBack messageWriteBack = new WriteBack(executorService, 50, 100, TimeUnit.MILLISECONDS, MessageFactory::writePendingMessages);
    /**
     * Rebuilds and saves the whole metadata file from META_DATA on each run, so a caller only has
     * to request it after changing an entry.
     */
    private static final WriteBack metaDataWriteBack = new WriteBack(executorService, 50, 2, TimeUnit.SECONDS, () -> {
        JSONObject map = new JSONObject();
        META_DATA.forEach((messageID, metaData) -> map.put(messageID.toString(), metaData.toJSON()));
        saveSecureFile(META_DATA_FILE_NAME, map);
    });
    /**
     * Saves the collector's state; before startup has created the collector there is nothing to
     * save.
     */
    private static final WriteBack garbageCollectorWriteBack = new WriteBack(executorService, 50, 1, TimeUnit.SECONDS, () -> {
        if (messageGarbageCollector != null) {
            SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.MESSAGE_GARBAGE_COLLECTOR_FILE_NAME);
            secureFile.putJSON(messageGarbageCollector.toJSON());
            secureFile.save();
        }
    });
    /**
     * Saves one agent to its virtual file. Destroyed and completed agents are skipped, since
     * completeTransferAgent and purgeTransferAgent delete their files.
     */
    private static final WriteBackCollection<TransferAgent> transferAgentWriteBack = new WriteBackCollection<>(executorService, 50, 500, TimeUnit.MILLISECONDS, agent -> {
        if (!agent.destroyed && !agent.isCompleted()) {
            SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(agent.toJSON()), getVirtualPath(agent));
        }
    });

    /**
     * Removing a message from a conversation (or the conversation itself) releases it; once no
     * conversation refers to it, it is deleted along with its chunks.
     */
    private static final ConversationChangeListener CONVERSATION_LISTENER = new ConversationChangeListener() {
        // Other conversation changes need nothing here; only removals release messages.
        @Override
        public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        }

        @Override
        public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
            // A deletion without message IDs releases nothing.
            if (messageIDs != null) {
                messageIDs.forEach(messageID -> unlinkConversation(messageID, conversation.getConversationID()));
            }
        }

        @Override
        public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
            // Same release as conversationDeleted, keyed by the conversation ID because no
            // conversation object is passed.
            if (messageIDs != null) {
                messageIDs.forEach(messageID -> unlinkConversation(messageID, conversationID));
            }
        }
    };

    static {
        // One dispatcher thread delivers every event in order; listener faults are logged and skipped.
        Thread.ofPlatform().name("Message Event Dispatcher").daemon(true).start(() -> {
            // take blocks until an event arrives. shutdown clears keepRunning and then offers a
            // shutdown event, so this blocked take returns and the loop ends.
            while (keepRunning) {
                try {
                    dispatch(EVENT_QUEUE.take());
                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, "Can not dispatch event", ex);
                }
            }
            LOG.log(Level.INFO, "Exited Message Event Dispatch Thread");
        });
    }

    /**
     * Never instantiated; every member is static.
     */
    private MessageFactory() {
    }

    // ----- Lifecycle / cache --------------------------------------------------------------------------

    public static void startup() {
        // startup is the only place stored state is read into memory.
        LOG.log(Level.FINE, "Startup");
        // Each stored file is read only when it is not empty; an empty one leaves the defaults in
        // place.
        SecureFile secureFile = SecureFileSystem.getSecureFile(META_DATA_FILE_NAME);
        if (!secureFile.isEmpty()) {
            JSONObject map = secureFile.getJSONObject();
            map.keySet().forEach(key -> {
                MessageMetaData metaData = MessageMetaData.fromJSON(map.getJSONObject(key));
                // The map key, not the JSON body, supplies each entry's message ID.
                metaData.messageID = MessageID.fromString(key);
                META_DATA.put(metaData.messageID, metaData);
            });
        }
        secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.OUTCAST_MESSAGES_FILE_NAME);
        if (!secureFile.isEmpty()) {
            JSONArray array = secureFile.getJSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Each array element is one outcast ID in its JSON form, as saveOutcasts writes
                // it.
                OUTCASTS.add(MessageID.fromJSON(array.getJSONObject(i)));
            }
        }
        secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.MEDIA_MARKER_JOURNAL_FILE_NAME);
        if (!secureFile.isEmpty()) {
            mediaMarkerJournal = MediaMarkerJournal.fromJSON(secureFile.getJSONObject());
        }
        secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.TRANSFERRED_FILE_JOURNAL_FILE_NAME);
        if (!secureFile.isEmpty()) {
            transferredFileJournal = TransferredFileJournal.fromJSON(secureFile.getJSONObject());
        }
        secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.MESSAGE_GARBAGE_COLLECTOR_FILE_NAME);
        // A collector is created here either way, from the stored array or new, so deletions after
        // startup go through it.
        messageGarbageCollector = secureFile.isEmpty() ? new MessageGarbageCollector() : MessageGarbageCollector.fromJSON(secureFile.getJSONArray());
        // Send statuses come back keyed by root chunk ID; virtual files without a JSON object are
        // skipped.
        SecureFileSystem.getVirtualFiles(SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME).forEach(virtualPath -> {
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            if (payload != null && payload.getJSONObject() != null) {
                SendStatus sendStatus = SendStatus.fromJSON(payload.getJSONObject());
                SEND_STATUSES.put(sendStatus.rootChunk.rootChunkID, sendStatus);
            }
        });
        // Restored agents register themselves through writeBackTransferAgent; unfinished ones queue again.
        SecureFileSystem.getVirtualFiles(SecureFileSystem.TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME).forEach(virtualPath -> {
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            if (payload != null && payload.getJSONObject() != null) {
                TransferAgent agent = TransferAgent.fromJSON(payload.getJSONObject());
                // Destroyed, suspended and completed agents are not queued again.
                if (!agent.destroyed && !agent.isSuspended() && !agent.isCompleted()) {
                    queueTransferAgent(agent);
                }
            }
        });
        // Registered last, after META_DATA is filled. unlinkConversation does nothing for a
        // message without metadata, so a conversation deletion handled earlier would not release
        // its messages.
        ConversationFactory.addChangeListener(CONVERSATION_LISTENER);
    }

    public static void shutdown() {
        // Only the first call does work; later calls find keepRunning false.
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
            ConversationFactory.removeChangeListener(CONVERSATION_LISTENER);
            // Every write-back is flushed before any is shut down, so changes still pending reach
            // disk.
            messageWriteBack.flush();
            metaDataWriteBack.flush();
            garbageCollectorWriteBack.flush();
            transferAgentWriteBack.flush();
            messageWriteBack.shutdown();
            metaDataWriteBack.shutdown();
            garbageCollectorWriteBack.shutdown();
            transferAgentWriteBack.shutdown();
            // The collector exists only after startup, so it is checked for null.
            if (messageGarbageCollector != null) {
                messageGarbageCollector.shutdown();
            }
            // Events not yet delivered are dropped. The shutdown event then wakes the dispatcher,
            // which exits because keepRunning is already false.
            EVENT_QUEUE.clear();
            EVENT_QUEUE.offer(MessageChangeEvent.shutdown());
        }
    }

    /**
     * Forgets everything held in memory; the files themselves go with SecureFileSystem.zeroize.
     */
    public static void zeroize() {
        LOG.log(Level.INFO, "Zeroize");
        // Only in-memory state is cleared; keepRunning and the registered listeners stay as they
        // are.
        PENDING_WRITE_BACK.clear();
        CACHE.clear();
        META_DATA.clear();
        OUTCASTS.clear();
        PASTE_BUFFER.clear();
        SEND_STATUSES.clear();
        // Each registered agent is destroyed.
        TRANSFER_AGENTS.forEach(TransferAgent::destroy);
        if (messageGarbageCollector != null) {
            // The collector forgets the messages it was to collect, but stays in place.
            messageGarbageCollector.clearMessagesToCollect();
        }
    }

    /**
     * Both the cache and the pending write-back map are searched by getMessage, so clearing the
     * cache alone loses no unsaved change.
     */
    public static void clearCache() { CACHE.clear(); }
    public static int getCacheSize() { return CACHE.size(); }
    public static long getMaximumCacheSize() { return CACHE.getMaximumBytes(); }
    public static long getTotalBytesInMessageCache() { return CACHE.getTotalBytes(); }
    public static int getMetaDataCacheSize() { return META_DATA.size(); }
    /**
     * Drops the message from the cache only; a pending write-back copy remains, so getMessage
     * still finds it.
     */
    public static void evictMessage(MessageID messageID) { CACHE.remove(messageID); }

    /**
     * Counts how many of the given messages still wait to be written; null counts all of them.
     */
    public static int getTotalMessagesPendingWriteBack(Set<MessageID> messageIDs) {
        // Example: with A and B pending and the set {A, C}, the result is 1; with null it is 2.
        if (messageIDs == null) {
            return PENDING_WRITE_BACK.size();
        }
        return (int) messageIDs.stream().filter(PENDING_WRITE_BACK::containsKey).count();
    }

    /**
     * Deletes every message owned by a federation that this endpoint no longer knows.
     */
    public static void purgeFederation(FederationID federationID) {
        List<MessageID> messageIDs = new ArrayList<>();
        // Each virtual file under messages/<federation>/ holds one message, and its MessageID is
        // rebuilt from the path.
        SecureFileSystem.getVirtualFiles(MESSAGE_VIRTUAL_DIRECTORY + federationID.getFileName())
                .forEach(virtualPath -> messageIDs.add(new MessageID(new File(virtualPath))));
        // Purged as ordinary messages, so the chunks of files those messages hold, where still
        // readable, are purged too.
        purgeMessages(messageIDs, false);
        // Metadata owned by the federation is dropped even for messages without a file; the
        // metadata file is rewritten only when something was removed.
        if (META_DATA.keySet().removeIf(messageID -> messageID.isOwner(federationID))) {
            metaDataWriteBack.writeBack();
        }
    }

    // ----- Persistence ----------------------------------------------------------------------------------

    private static final String MESSAGE_VIRTUAL_DIRECTORY = SecureFileSystem.MESSAGE_VIRTUAL_DIRECTORY_NAME + File.separator;

    private static String getVirtualPath(MessageID messageID) {
        // Layout messages/<owner file name>/<message file name>: one directory per owning
        // federation, which purgeFederation lists.
        return MESSAGE_VIRTUAL_DIRECTORY + messageID.getOwner().getFileName() + File.separator + messageID.getFileName();
    }

    private static String getVirtualPath(TransferAgent agent) {
        // One file per root chunk and transfer target, named "<rootChunkID>-<target>"; two agents
        // for the same file and target share it.
        return SecureFileSystem.TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME + File.separator + agent.rootChunk.rootChunkID + "-" + agent.transferTarget;
    }

    /**
     * Written at once, not through a write-back.
     */
    private static void saveSecureFile(String fileName, JSONObject json) {
        SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
        secureFile.putJSON(json);
        secureFile.save();
    }

    /**
     * Rewrites the whole outcast set on each call.
     */
    private static void saveOutcasts() {
        JSONArray array = new JSONArray();
        OUTCASTS.forEach(messageID -> array.put(messageID.toJSON()));
        SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.OUTCAST_MESSAGES_FILE_NAME);
        secureFile.putJSON(array);
        secureFile.save();
    }

    /**
     * Keeps the message in memory at once and writes it back shortly after, coalescing bursts.
     */
    private static void saveMessage(Message message) {
        MessageID messageID = message.getMessageID();
        // Cached first, so the message can be read at once, before any disk write.
        CACHE.put(messageID, message);
        // put returns the previous entry. A message saved again before it is written replaces the
        // queued object without a second add event; the event carries the queue depth after the
        // add.
        if (PENDING_WRITE_BACK.put(messageID, message) == null) {
            queueEvent(MessageChangeEvent.writeBackQueueUpdate(messageID, ChangeType.add, PENDING_WRITE_BACK.size()));
        }
        // Requests a run of writePendingMessages; all messages pending by then are written
        // together.
        messageWriteBack.writeBack();
    }

    /**
     * The entry is removed before it is written, so a change made meanwhile queues it again.
     */
    private static void writePendingMessages() {
        PENDING_WRITE_BACK.forEach((messageID, message) -> {
            // remove(key, value) succeeds only while the entry still holds this exact object. If
            // saveMessage replaced it meanwhile, the newer object stays queued for the next run.
            if (PENDING_WRITE_BACK.remove(messageID, message)) {
                // The entry is already removed, so after a failed save the message is written
                // again only when it is next saved.
                if (!SecureFileSystem.savePayloadToVirtualFile(Payload.putMessage(message), getVirtualPath(messageID))) {
                    LOG.log(Level.WARNING, "Failed to save message {0}", messageID);
                }
                // Write-back listeners get the queue depth after the removal.
                queueEvent(MessageChangeEvent.writeBackQueueUpdate(messageID, ChangeType.delete, PENDING_WRITE_BACK.size()));
            }
        });
    }

    private static Message readMessage(MessageID messageID) {
        Payload payload = SecureFileSystem.getPayloadFromVirtualFile(getVirtualPath(messageID));
        // Null when no payload could be read from the message's virtual file.
        return payload != null ? payload.getMessage() : null;
    }

    // ----- Messages -------------------------------------------------------------------------------------

    /**
     * Creates a message of mine, stores it and adds it to the conversation under parentMessageID
     * (null for a root message). Returns null when the conversation is unknown.
     */
    public static Message createMessage(ConversationID conversationID, HyperContent hyperContent, MessageType messageType, boolean trackViews, MessageID parentMessageID) {
        // Without the conversation there is nothing to attach to, so no message is created.
        Conversation conversation = ConversationFactory.getConversation(conversationID);
        if (conversation == null) {
            LOG.log(Level.WARNING, "createMessage: unknown conversation {0}", conversationID);
            return null;
        }
        // Owned by my endpoint; type and view tracking come from the caller.
        Message message = new Message(conversation, EndpointFactory.getMyEndpoint(), hyperContent, messageType, trackViews);
        // Stored, linked in metadata and sent before the conversation's reference to it is added.
        attachMessage(conversationID, message);
        // Placed under parentMessageID, at the message's creation time.
        ConversationFactory.addMessageToConversation(conversationID, parentMessageID, message, message.getCreated());
        return message;
    }

    /**
     * Like createMessage, plus one file (a root chunk body part) for each content descriptor.
     * Returns null when a file could not be split into chunks.
     */
    public static Message createMessage(ConversationID conversationID, MessageID parentMessageID, HyperContent hyperContent,
                                        List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
        Conversation conversation = ConversationFactory.getConversation(conversationID);
        if (conversation == null) {
            LOG.log(Level.WARNING, "createMessage: unknown conversation {0}", conversationID);
            return null;
        }
        // Null content becomes empty content, so file parts can be added to it.
        HyperContent content = hyperContent != null ? hyperContent : new HyperContent();
        // These messages are always of type normal and track views.
        Message message = new Message(conversation, EndpointFactory.getMyEndpoint(), content, MessageType.normal, true);
        if (contentDescriptors != null) {
            for (ContentDescriptor contentDescriptor : contentDescriptors) {
                // The chunks point at this message's ID, which exists as soon as the message
                // object does, before the message is stored.
                RootChunk rootChunk = createRootChunk(conversation, message.getMessageID(), contentDescriptor, listener);
                if (rootChunk == null) {
                    // The first file that can't be split ends the call with null; the message is
                    // then neither attached nor added to the conversation.
                    return null;
                }
                content.add(new BodyPart(rootChunk));
            }
        }
        attachMessage(conversationID, message);
        ConversationFactory.addMessageToConversation(conversationID, parentMessageID, message, message.getCreated());
        // Send statuses are created only after the message is in the conversation.
        createSendStatuses(conversation, message);
        return message;
    }

    /**
     * A file message: its content is one root chunk whose chunks are stored as chunk messages.
     */
    public static Message createMessageContainingFile(ConversationID conversationID, String fileName, byte[] fileContent, boolean trackViews) {
        Conversation conversation = ConversationFactory.getConversation(conversationID);
        if (conversation == null) {
            LOG.log(Level.WARNING, "createMessageContainingFile: unknown conversation {0}", conversationID);
            return null;
        }
        // Created with no content and type file; the content is set once the root chunk exists.
        Message message = new Message(conversation, EndpointFactory.getMyEndpoint(), null, MessageType.file, trackViews);
        // URLConnection guesses the MIME type from the name's extension and returns null for names
        // it doesn't know.
        ContentDescriptor contentDescriptor = new ContentDescriptor(fileName,
                MIMEType.toFileType(URLConnection.guessContentTypeFromName(fileName)), fileContent);
        RootChunk rootChunk = createRootChunk(conversation, message.getMessageID(), contentDescriptor, null);
        if (rootChunk == null) {
            return null;
        }
        // The content gets the creation time as its change time.
        message.setHyperContent(new HyperContent(new BodyPart(rootChunk)), message.getCreated());
        attachMessage(conversationID, message);
        // Always added as a root message, without a parent.
        ConversationFactory.addMessageToConversation(conversationID, null, message, message.getCreated());
        createSendStatuses(conversation, message);
        return message;
    }

    /**
     * Splits the descriptor's content into chunk messages of mine (stored, not referenced by the
     * conversation) and returns the root chunk that lists them, or null.
     */
    private static RootChunk createRootChunk(Conversation conversation, MessageID rootMessageID, ContentDescriptor contentDescriptor, ChunkCreationListener listener) {
        ConversationID conversationID = conversation.getConversationID();
        RootChunkID rootChunkID = contentDescriptor.rootChunkID;
        RootChunk rootChunk = new RootChunk(rootChunkID);
        // The file attributes are copied from the descriptor unchanged.
        rootChunk.fileName = contentDescriptor.toFileName;
        rootChunk.fileType = contentDescriptor.fileType;
        rootChunk.fileContentRating = contentDescriptor.fileContentRating;
        rootChunk.whenCreated = contentDescriptor.whenCreated;
        rootChunk.lastChanged = contentDescriptor.lastChanged;
        // My endpoint is the origin, which getChunk on a receiving endpoint asks for missing
        // chunks.
        rootChunk.originID = EndpointFactory.getMyEndpointID();
        rootChunk.transferToMyFederation = contentDescriptor.transferToMyFederation;
        rootChunk.writePermission = contentDescriptor.writePermission;
        rootChunk.executePermission = contentDescriptor.executePermission;
        rootChunk.creationTime = contentDescriptor.creationTime;
        rootChunk.lastModifiedTime = contentDescriptor.lastModifiedTime;
        rootChunk.lastAccessTime = contentDescriptor.lastAccessTime;
        rootChunk.fileExportStrategy = contentDescriptor.fileExportStrategy;
        if (contentDescriptor.content != null) {
            // Only byte-array content is checked, and twice its length must be free: a
            // 10,000,000-byte file needs 20,000,000 free bytes. Stream content passes without a
            // check.
            long spaceNeeded = contentDescriptor.content.length * 2L;
            long spaceAvailable = MiviVia.getFreeDiskSpace();
            if (spaceNeeded > spaceAvailable) {
                LOG.log(Level.WARNING, "Not enough disk space to store {0}", rootChunk.fileName);
                if (listener != null) {
                    // The event is raised only when a listener was given.
                    queueEvent(MessageChangeEvent.notifyNotEnoughDiskSpace(rootChunkID, spaceNeeded, spaceAvailable, listener));
                }
                return null;
            }
        }
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        // The stream, whether the descriptor's or one wrapping the bytes, is closed on leaving.
        // Null content without a stream reads as empty, giving no chunks and a fileSize of 0.
        try (InputStream inputStream = contentDescriptor.isInputStream() ? contentDescriptor.inputStream
                : new ByteArrayInputStream(contentDescriptor.content != null ? contentDescriptor.content : new byte[0])) {
            byte[] data;
            // readNBytes reads a full 524,288 bytes unless the stream ends, so every chunk but the
            // last is full size, and the empty read at the end stops the loop.
            while ((data = inputStream.readNBytes(CHUNK_SIZE)).length > 0) {
                // Each chunk is a message of its own, of type chunk and without view tracking,
                // carrying the conversation, root message and root chunk IDs.
                Message chunkMessage = new Message(conversation, myEndpoint,
                        new HyperContent().add(new Chunk(conversationID, rootMessageID, rootChunkID, data)), MessageType.chunk, false);
                // Stored through saveMessage only: it is neither linked to the conversation in
                // metadata nor distributed.
                saveMessage(chunkMessage);
                // The container's offset is fileSize before this chunk is added: 0, 524,288 and
                // 1,048,576 for the three chunks of a 1,300,000-byte file.
                rootChunk.chunkContainers.add(new ChunkContainer(chunkMessage.getMessageID(), rootChunk.fileSize));
                if (listener != null) {
                    // Reports the number of chunks so far, the offset where this chunk starts and
                    // its length.
                    queueEvent(MessageChangeEvent.notifyChunkCreated(rootChunk.fileName, rootChunkID,
                            rootChunk.chunkContainers.size(), rootChunk.fileSize, data.length, listener));
                }
                // After the loop fileSize is the total number of bytes read.
                rootChunk.fileSize += data.length;
            }
        } catch (Exception ex) {
            // Any failure while reading or storing chunks makes the whole call return null.
            LOG.log(Level.WARNING, "Failed to create chunks for " + rootChunk.fileName, ex);
            if (listener != null) {
                queueEvent(MessageChangeEvent.notifyChunkFailed(rootChunkID, listener));
            }
            return null;
        }
        if (listener != null) {
            // Completion is reported only after every chunk has been stored.
            queueEvent(MessageChangeEvent.notifyChunkCreationCompleted(rootChunk, listener));
        }
        return rootChunk;
    }

    /**
     * One send status per file, when someone else is in the conversation to receive it.
     */
    private static void createSendStatuses(Conversation conversation, Message message) {
        // Without other subscribers nobody receives the file, so no status is kept.
        if (!conversation.getOtherSubscriberReferences().isEmpty()) {
            getRootChunks(message).forEach(rootChunk -> {
                SendStatus sendStatus = new SendStatus(conversation.getConversationID(), message.getMessageID(), rootChunk);
                // Kept in memory and as a virtual file named by the root chunk ID, so startup
                // restores it and purgeSendStatusAgent deletes it.
                SEND_STATUSES.put(rootChunk.rootChunkID, sendStatus);
                SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(sendStatus.toJSON()),
                        SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME + File.separator + rootChunk.rootChunkID);
            });
        }
    }

    /**
     * Stores a message in this factory as part of a conversation and, when it is mine, sends it to
     * the conversation's other subscribers and my other devices. Does not touch the conversation's
     * message references: that is ConversationFactory.addMessageToConversation.
     */
    public static void attachMessage(ConversationID conversationID, Message message) {
        // An outcast is silently ignored: it is not linked, stored or sent.
        if (OUTCASTS.contains(message.getMessageID())) {
            return;
        }
        // The conversation reference is recorded first; unlinkConversation counts these references
        // later.
        linkConversation(message.getMessageID(), conversationID);
        // Checked before saveMessage makes the message findable, which decides between an add
        // event and an update event.
        boolean isNew = getMessage(message.getMessageID(), false) == null;
        saveMessage(message);
        queueEvent(MessageChangeEvent.changed(message, isNew ? ChangeType.add : ChangeType.update, ChangeTarget.message));
        // Only messages owned by my federation go out, whole, to this conversation's other
        // subscribers and my federation.
        if (message.isOwner(EndpointFactory.getMyFederationID())) {
            distribute(Collections.singletonList(conversationID), Payload.putMessage(message));
        }
    }

    /**
     * A message received from another endpoint (a pushed message or a reply to a request). An
     * older copy than the one held is ignored; nothing is sent on.
     */
    public static void handlePutMessage(Message message) {
        MessageID messageID = message.getMessageID();
        // Cleared first, even for an outcast, so the ID can be requested again later.
        OUTSTANDING_REQUESTS.remove(messageID);
        if (OUTCASTS.contains(messageID)) {
            return;
        }
        Message existing = getMessage(messageID, false);
        // Equal times overwrite. With 1000 held, a copy stamped 1000 replaces it as an update and
        // one stamped 999 is dropped.
        if (existing == null || message.getLastChanged() >= existing.getLastChanged()) {
            saveMessage(message);
            queueEvent(MessageChangeEvent.changed(message, existing == null ? ChangeType.add : ChangeType.update, ChangeTarget.message));
        }
    }

    public static Message getMessage(MessageID messageID) {
        return getMessage(messageID, false);
    }

    /**
     * Looks in memory, then on disk. With distributedLazyLoad a missing message is requested from
     * its owner; it arrives later as a changed event, and null is returned now.
     */
    public static Message getMessage(MessageID messageID, boolean distributedLazyLoad) {
        // A null ID, an ID in MESSAGE_REQUESTS and an outcast all read as absent.
        if (messageID == null || MESSAGE_REQUESTS.contains(messageID) || OUTCASTS.contains(messageID)) {
            return null;
        }
        // The pending copy comes first: it is the newest object and may already be gone from the
        // cache.
        Message message = PENDING_WRITE_BACK.get(messageID);
        if (message == null) {
            message = CACHE.get(messageID);
        }
        if (message == null) {
            message = readMessage(messageID);
            if (message != null) {
                // A disk hit is cached for the next lookup.
                CACHE.put(messageID, message);
            } else if (distributedLazyLoad) {
                Endpoint owner = EndpointFactory.getActiveEndpoint(messageID.getOwner());
                // Only an active owner other than my own endpoint is asked; its reply arrives
                // through handlePutMessage.
                if (owner != null && !owner.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
                    requestMessage(owner.getEndpointID(), messageID, null);
                }
            }
        }
        return message;
    }

    /**
     * Asks an endpoint for a message once at a time; the reply is stored like a pushed message. A
     * failure is reported to the transfer agent that needed it, if any.
     */
    private static void requestMessage(EndpointID endpointID, MessageID messageID, TransferAgent agent) {
        // add is false when a request for this ID is already out. The second caller returns
        // without asking again, and its agent is not told anything here.
        if (!OUTSTANDING_REQUESTS.add(messageID)) {
            return;
        }
        boolean sent = Transporter.getInstance().sendRequest(endpointID, Payload.getMessage(endpointID, messageID), REQUEST_TIMEOUT, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                // Freed before the reply is handled, so handlePutMessage finds nothing left to
                // clear.
                OUTSTANDING_REQUESTS.remove(messageID);
                Message message = payload.getMessage();
                if (message != null) {
                    handlePutMessage(message);
                } else if (agent != null) {
                    agent.failedToGetChunk(messageID);
                }
            }

            @Override
            public void nak() {
                // A refusal or a timeout frees the ID and tells the agent.
                OUTSTANDING_REQUESTS.remove(messageID);
                if (agent != null) {
                    agent.failedToGetChunk(messageID);
                }
            }
        });
        // When the request could not be sent, the ID is freed and the failure reaches the agent on
        // a virtual thread, not on the caller's thread.
        if (!sent) {
            OUTSTANDING_REQUESTS.remove(messageID);
            if (agent != null) {
                Thread.ofVirtual().start(() -> agent.failedToGetChunk(messageID));
            }
        }
    }

    /**
     * The chunk if held here; otherwise it is requested from the origin for the transfer agent,
     * which gets it through its changed listener, and null is returned.
     */
    public static Message getChunk(EndpointID originID, ConversationID conversationID, MessageID chunkID, TransferAgent transferAgent, boolean fromPost) {
        Message message = getMessage(chunkID, false);
        // The origin is asked unless it is unknown or my own endpoint.
        if (message == null && originID != null && !originID.equals(EndpointFactory.getMyEndpointID())) {
            requestMessage(originID, chunkID, transferAgent);
        } else if (message == null) {
            // There is nobody to ask, so the failure reaches the agent on a virtual thread;
            // transferAgent must not be null on this path.
            Thread.ofVirtual().start(() -> transferAgent.failedToGetChunk(chunkID));
        }
        return message;
    }

    /**
     * Completes with the message (after running the processor on it), with null when it is not
     * held and not lazily loaded, or exceptionally when a requested message does not arrive in time.
     */
    public static Future<Message> processMessage(MessageID messageID, boolean distributedLazyLoad, MessageProcessor messageProcessor) {
        CompletableFuture<Message> future = new CompletableFuture<>();
        // Completes on the first changed event for this message, whatever changed; deletions do
        // not complete it.
        MessageChangeListener waiter = new MessageChangeListener() {
            @Override
            public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
                future.complete(message);
            }

            @Override
            public void messageDeleted(Message message, MessageID deletedID, ChangeTarget changeTarget) {
            }
        };
        // Registered before the lookup, so a reply arriving between the lookup and the wait is
        // still seen.
        addChangeListener(waiter, messageID);
        Message message = getMessage(messageID, distributedLazyLoad);
        // Completed at once unless a lazy request was made: with the held message, or with null
        // when lazy loading is off.
        if (message != null || !distributedLazyLoad) {
            future.complete(message);
        }
        // orTimeout fails the future with a TimeoutException after 30,000 ms, and whenComplete
        // removes the listener in every outcome. The processor runs only for a non-null message,
        // on the completing thread, which may be the dispatcher thread.
        return future.orTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .whenComplete((result, ex) -> removeChangeListener(waiter, messageID))
                .thenApply(result -> {
                    if (result != null && messageProcessor != null) {
                        messageProcessor.process(result);
                    }
                    return result;
                });
    }

    public static HyperContent getHyperContent(MessageID messageID) {
        Message message = getMessage(messageID, false);
        return message != null ? message.getHyperContent() : null;
    }

    public static BodyPart getBodyPart(MessageID messageID, BodyPartID bodyPartID) {
        HyperContent hyperContent = getHyperContent(messageID);
        // Null when the message or its content is missing.
        return hyperContent != null ? hyperContent.getBodyPartByBodyPartID(bodyPartID) : null;
    }

    /**
     * Only the owner modifies a message. The new content (or the current one when null) loses the
     * files listed in chunksToRemove, whose chunks are collected, and gains one file per descriptor.
     */
    public static void modifyMessage(ConversationID conversationID, MessageID messageID, HyperContent modifiedHyperContent, List<RootChunkID> chunksToRemove,
                                     List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener, Long when) {
        Message message = getMessage(messageID, false);
        Conversation conversation = ConversationFactory.getConversation(conversationID);
        // An unknown conversation also stops the change, since new files need it for their chunks.
        if (message == null || conversation == null || !message.isOwner(EndpointFactory.getMyFederationID())) {
            LOG.log(Level.WARNING, "modifyMessage: message {0} is unknown or not mine", messageID);
            return;
        }
        // The base is the caller's content, otherwise a copy of the current content, otherwise
        // empty content.
        HyperContent base = modifiedHyperContent != null ? modifiedHyperContent
                : message.getHyperContent() != null ? message.getHyperContent().createCopy() : new HyperContent();
        // A fresh content is built, so kept parts keep their order and new files follow them.
        HyperContent content = new HyperContent();
        List<MessageID> chunkIDs = new ArrayList<>();
        base.getBodyParts().forEach(bodyPart -> {
            // A file part is dropped when its root chunk ID is listed, and its chunk message IDs
            // are gathered for collection.
            if (bodyPart.isRootChunk() && chunksToRemove != null && chunksToRemove.contains(bodyPart.getRootChunk().rootChunkID)) {
                bodyPart.getRootChunk().chunkContainers.forEach(chunkContainer -> chunkIDs.add(chunkContainer.messageID));
            } else {
                content.add(bodyPart);
            }
        });
        if (contentDescriptors != null) {
            for (ContentDescriptor contentDescriptor : contentDescriptors) {
                RootChunk rootChunk = createRootChunk(conversation, messageID, contentDescriptor, listener);
                // A file that fails to split is left out and the rest still apply, unlike
                // createMessage, which returns null.
                if (rootChunk != null) {
                    content.add(new BodyPart(rootChunk));
                }
            }
        }
        if (!chunkIDs.isEmpty()) {
            // Removed chunks are collected before the new content is applied.
            collectChunks(chunkIDs);
        }
        // Applied as my change, so it is distributed if it differs from the held content.
        handlePutHyperContent(messageID, content, when, true);
    }

    /**
     * Applies new content if it differs; changes made here are sent on, received ones are not.
     */
    public static void handlePutHyperContent(MessageID messageID, HyperContent hyperContent, Long when, boolean iChangedThis) {
        Message message = getMessage(messageID, false);
        // setHyperContent reports whether the content changed; unchanged content is not saved,
        // announced or sent.
        if (message != null && message.setHyperContent(hyperContent, when)) {
            saveMessage(message);
            queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.content));
            if (iChangedThis) {
                // Sent as a content-only payload to every conversation linked in the metadata.
                distribute(getConversationIDs(messageID), Payload.putMessageHyperContent(messageID, hyperContent, when));
            }
        }
    }

    public static void replaceBodyPart(MessageID messageID, String uri, BodyPart bodyPart, Long when) {
        Message message = getMessage(messageID, false);
        if (message != null && message.getHyperContent() != null) {
            // Replaces the body part with this URI in the held message's content.
            message.replaceByURI(uri, bodyPart, when);
            // contentChanged takes a long, so when must not be null here.
            contentChanged(message, when);
        }
    }

    /**
     * Unlike handlePutHyperContent, always saves, announces and sends, without checking for a
     * difference.
     */
    private static void contentChanged(Message message, long when) {
        saveMessage(message);
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.content));
        distribute(getConversationIDs(message.getMessageID()), Payload.putMessageHyperContent(message.getMessageID(), message.getHyperContent(), when));
    }

    /**
     * RTS data is sent straight on and not written to disk; it changes on every frame.
     */
    public static void updateRTSData(RTS rts, byte[] data, Long when) {
        // The data message may not be held here; the data is sent on either way.
        Message message = getMessage(rts.dataMessageID, false);
        HyperContent hyperContent = new HyperContent(new BodyPart(data));
        if (message != null) {
            message.setHyperContent(hyperContent, when);
            // Put in the cache only, not PENDING_WRITE_BACK, so nothing reaches disk.
            CACHE.put(message.getMessageID(), message);
            queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.content));
        }
        // Sent to the RTS conversation's other subscribers and my federation, with the
        // conversation ID in the payload.
        distribute(Collections.singletonList(rts.rtsConversationID),
                Payload.putMessageHyperContent(rts.dataMessageID, hyperContent, rts.rtsConversationID, when));
    }

    /**
     * Deletes a message held here, with its file's chunks; the files go through the garbage collector.
     */
    public static void handleDeleteMessage(MessageID messageID) {
        Message message = getMessage(messageID, false);
        if (message == null) {
            // An unknown message produces nothing, not even an event.
            return;
        }
        List<MessageID> chunkIDs = new ArrayList<>();
        // The chunk IDs are read from the message object, before forget drops the message from
        // memory.
        getRootChunks(message).forEach(rootChunk -> rootChunk.chunkContainers.forEach(chunkContainer -> chunkIDs.add(chunkContainer.messageID)));
        forget(messageID);
        if (messageGarbageCollector != null) {
            // With a collector, the message and then its chunks are handed to it for removal.
            messageGarbageCollector.collectMessage(messageID);
            if (!chunkIDs.isEmpty()) {
                messageGarbageCollector.collectChunks(chunkIDs);
            }
        } else {
            // Without a collector the files are purged at once.
            purgeMessages(Collections.singletonList(messageID), false);
        }
        // The event carries the message object even though it is no longer held here.
        queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.message));
    }

    private static void collectChunks(List<MessageID> chunkIDs) {
        // Each chunk leaves memory first, then goes to the collector or is purged at once.
        chunkIDs.forEach(MessageFactory::forget);
        if (messageGarbageCollector != null) {
            messageGarbageCollector.collectChunks(chunkIDs);
        } else {
            purgeMessages(chunkIDs, true);
        }
    }

    private static void forget(MessageID messageID) {
        // Removed from every in-memory store; the files on disk are not touched here.
        PENDING_WRITE_BACK.remove(messageID);
        CACHE.remove(messageID);
        // The metadata file is rewritten only when an entry was actually removed.
        if (META_DATA.remove(messageID) != null) {
            metaDataWriteBack.writeBack();
        }
    }

    /**
     * Removes the stored files, with the chunks of the files the messages hold. Chunks of one
     * owner go in one related-files delete.
     */
    public static void purgeMessages(Collection<MessageID> messageIDs, boolean messagesAreChunks) {
        // An empty collection returns here, before messageIDs.iterator().next() below.
        if (messageIDs.isEmpty()) {
            return;
        }
        if (!messagesAreChunks) {
            // Chunk IDs are gathered while the messages are still readable, since forget runs
            // afterwards.
            List<MessageID> chunkIDs = new ArrayList<>();
            messageIDs.stream().map(messageID -> getMessage(messageID, false)).filter(Objects::nonNull).forEach(message ->
                    getRootChunks(message).forEach(rootChunk -> rootChunk.chunkContainers.forEach(chunkContainer -> chunkIDs.add(chunkContainer.messageID))));
            // Purged in one recursive call as chunks; an empty chunk list returns at once.
            purgeMessages(chunkIDs, true);
        }
        messageIDs.forEach(MessageFactory::forget);
        if (messagesAreChunks) {
            List<String> virtualPaths = messageIDs.stream().map(MessageFactory::getVirtualPath).toList();
            // One related-files delete with the owner of the first ID, so every chunk ID passed in
            // must share that owner.
            SecureFileSystem.deleteRelatedVirtualFiles(virtualPaths, messageIDs.iterator().next().getOwner());
        } else {
            // Ordinary messages are deleted one file at a time.
            messageIDs.forEach(messageID -> SecureFileSystem.deleteVirtualFile(getVirtualPath(messageID)));
        }
    }

    /**
     * Once the last conversation lets go of a message, the message is deleted.
     */
    private static void unlinkConversation(MessageID messageID, ConversationID conversationID) {
        MessageMetaData metaData = META_DATA.get(messageID);
        // remove is false when there is no metadata or the conversation was not linked; then
        // nothing is written or deleted.
        if (metaData != null && metaData.conversationReferences.remove(conversationID)) {
            metaDataWriteBack.writeBack();
            // Example: a message in conversations A and B survives the deletion of A and is
            // deleted when B goes.
            if (metaData.conversationReferences.isEmpty()) {
                handleDeleteMessage(messageID);
            }
        }
    }

    public static void linkConversation(MessageID messageID, ConversationID conversationID) {
        // getMetaData creates the entry if it is missing; addIfAbsent refuses a duplicate, and
        // then nothing is written.
        if (getMetaData(messageID).conversationReferences.addIfAbsent(conversationID)) {
            metaDataWriteBack.writeBack();
        }
    }

    private static List<ConversationID> getConversationIDs(MessageID messageID) {
        // A copy, so callers iterate a snapshot. An unknown ID gets an empty metadata entry
        // created on the way.
        return new ArrayList<>(getMetaData(messageID).conversationReferences);
    }

    /**
     * Sends to the other subscribers of the conversations and to my other devices.
     */
    private static void distribute(Collection<ConversationID> conversationIDs, Payload payload) {
        // LinkedHashSet puts my federation first and keeps each federation once, even one that
        // subscribes to several of the conversations.
        Set<FederationID> federationIDs = new LinkedHashSet<>();
        federationIDs.add(EndpointFactory.getMyFederationID());
        conversationIDs.forEach(conversationID -> {
            Conversation conversation = ConversationFactory.getConversation(conversationID);
            // An unknown conversation adds nobody; with an empty list only my federation receives
            // the payload.
            if (conversation != null) {
                federationIDs.addAll(conversation.getOtherSubscriberReferences());
            }
        });
        Transporter.getInstance().sendToFederation(new ArrayList<>(federationIDs), payload);
    }

    /**
     * A message of mine changed in a way every holder should see: store, announce, send on.
     */
    private static void messageChanged(Message message, ChangeTarget changeTarget) {
        // Sends the whole message, and only when my federation owns it; a change to someone else's
        // message stays here.
        saveMessage(message);
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, changeTarget));
        if (message.isOwner(EndpointFactory.getMyFederationID())) {
            distribute(getConversationIDs(message.getMessageID()), Payload.putMessage(message));
        }
    }

    // ----- Metadata, views, votes, policies ---------------------------------------------------------------

    public static MessageMetaData getMetaData(MessageID messageID) {
        // computeIfAbsent creates the entry atomically, so concurrent callers get the same object.
        return META_DATA.computeIfAbsent(messageID, key -> {
            MessageMetaData metaData = new MessageMetaData();
            metaData.messageID = key;
            return metaData;
        });
    }

    /**
     * Views older than the change are dropped, so the message counts as unread again.
     */
    public static void updateMetaDataLastChanged(Message message, MessageID messageID) {
        // The event depends on setLastChanged's result, while the metadata write is requested in
        // every case.
        if (getMetaData(messageID).setLastChanged(message.getLastChanged())) {
            queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.metaData));
        }
        metaDataWriteBack.writeBack();
    }

    public static void addViewedByMe(MessageID messageID) {
        // The view is stamped with the current time and sent only when the viewers changed.
        long now = MiviVia.getSystemCurrentTimeMillis();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        if (handleMessageViewer(messageID, myFederationID, now, true)) {
            distribute(getConversationIDs(messageID), Payload.addMessageViewer(EndpointFactory.getMyEndpointID(), messageID, myFederationID, now));
        }
    }

    public static void deleteViewedByMe(MessageID messageID) {
        long now = MiviVia.getSystemCurrentTimeMillis();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        if (handleMessageViewer(messageID, myFederationID, now, false)) {
            distribute(getConversationIDs(messageID), Payload.deleteMessageViewer(messageID, myFederationID, now));
        }
    }

    /**
     * A federation's view (add) or its withdrawal, for a message that tracks views.
     *
     * @return whether the message's viewers changed
     */
    public static boolean handleMessageViewer(MessageID messageID, FederationID federationID, long when, boolean add) {
        Message message = getMessage(messageID, false);
        // Adding needs view tracking, and the short-circuit skips addViewedBy when it is off.
        // Withdrawing is accepted whether views are tracked or not.
        if (message != null && (add ? message.isTrackViews() && getMetaData(messageID).addViewedBy(federationID, when)
                : getMetaData(messageID).deleteViewedBy(federationID, when))) {
            metaDataWriteBack.writeBack();
            queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.metaData));
            return true;
        }
        return false;
    }

    public static List<FederationID> getViewedByList(MessageID messageID) { return getMetaData(messageID).getViewedByList(); }

    public static boolean isTrackViews(MessageID messageID) {
        Message message = getMessage(messageID, false);
        return message != null && message.isTrackViews();
    }

    public static void setTrackViews(MessageID messageID, boolean trackViews) {
        Message message = getMessage(messageID, false);
        // setTrackViews returns whether the flag changed; only a change is saved and sent.
        if (message != null && message.setTrackViews(trackViews)) {
            messageChanged(message, ChangeTarget.message);
        }
    }

    /**
     * My vote is kept in the metadata. A vote I cast (propagate) changes the score by the
     * difference to my previous vote and goes to my other endpoints; that difference also goes to
     * the owner when it is another federation. My vote received from my federation or a sync
     * changes only my vote here, as the score comes with the owner's message; an older vote
     * changes nothing.
     */
    public static void castMyVote(ConversationID conversationID, MessageID messageID, Vote vote, Long when, boolean propagate) {
        // A null delta means the vote is no newer than the one held, so nothing changes.
        Long delta = getMetaData(messageID).castMyVote(vote, when);
        if (delta == null) {
            return;
        }
        metaDataWriteBack.writeBack();
        Message message = getMessage(messageID, false);
        if (message != null && propagate && delta != 0) {
            message.updateVote(delta);
            messageChanged(message, ChangeTarget.message);
        } else if (message != null) {
            queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.metaData));
        }
        if (propagate) {
            FederationID myFederationID = EndpointFactory.getMyFederationID();
            // My vote itself goes to my own federation, so my other endpoints hold it too.
            Transporter.getInstance().sendToFederation(myFederationID, Payload.castMyVote(conversationID, messageID, vote, when));
            // For someone else's message, the score change goes to its owner, whose
            // handleVotePayload applies it.
            if (delta != 0 && !messageID.isOwner(myFederationID)) {
                Transporter.getInstance().sendToFederation(messageID.getOwner(), Payload.putVoteChange(conversationID, messageID, delta));
            }
        }
    }

    /**
     * A received message vote: my vote cast on another endpoint of my federation, or, when I own
     * the message, a voter's change to its score (carried in longValue).
     */
    public static void handleVotePayload(EndpointID sourceID, Payload payload) {
        MessageID messageID = payload.getMessageID();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        // Fetched before the command is checked, but used only by the score branch.
        Message message = getMessage(messageID, false);
        if (Payload.Command.castMyVote.equals(payload.getCommand())) {
            // My vote is accepted only from an endpoint of my federation and is applied with
            // propagate false, so it isn't sent out again.
            if (myFederationID.equals(EndpointFactory.getFederationID(sourceID))) {
                castMyVote(payload.getConversationID(), messageID, payload.getVote(), payload.getLongValue(), false);
            }
        } else if (message != null && message.isOwner(myFederationID)) {
            message.updateVote(payload.getLongValue());
            messageChanged(message, ChangeTarget.message);
        }
    }

    /**
     * My votes with the time each last changed, for the state I share with my federation.
     */
    public static ConcurrentMap<MessageID, VoteStateMachine> getMyVotes() {
        ConcurrentMap<MessageID, VoteStateMachine> result = new ConcurrentHashMap<>();
        META_DATA.forEach((messageID, metaData) -> {
            VoteStateMachine myVote = metaData.getVoteStateMachine();
            // A lastChanged of 0 marks a vote never cast, and such votes are left out.
            if (myVote.lastChanged > 0) {
                result.put(messageID, myVote);
            }
        });
        return result;
    }

    public static Vote getMyVote(MessageID messageID) { return getMetaData(messageID).getMyVote(); }

    public static DistributionPolicy getDistributionPolicy(MessageID messageID) {
        Message message = getMessage(messageID, false);
        return message != null ? message.getDistributionPolicy() : null;
    }

    public static void setDistributionPolicy(MessageID messageID, DistributionPolicy distributionPolicy) {
        Message message = getMessage(messageID, false);
        // The setter returns whether the policy changed; only a change is saved and sent.
        if (message != null && message.setDistributionPolicy(distributionPolicy)) {
            messageChanged(message, ChangeTarget.message);
        }
    }

    public static LifeCyclePolicy getLifeCyclePolicy(MessageID messageID) {
        Message message = getMessage(messageID, false);
        return message != null ? message.getLifeCyclePolicy() : null;
    }

    public static void setLifeCyclePolicy(MessageID messageID, LifeCyclePolicy lifeCyclePolicy) {
        Message message = getMessage(messageID, false);
        // Same rule as setDistributionPolicy: only a change is saved and sent.
        if (message != null && message.setLifeCyclePolicy(lifeCyclePolicy)) {
            messageChanged(message, ChangeTarget.message);
        }
    }

    /**
     * The owner may always export; anyone else needs the export right of the distribution policy.
     */
    public static boolean isRightToExport(MessageID messageID) {
        Message message = getMessage(messageID, false);
        return message != null && (message.isOwner(EndpointFactory.getMyFederationID()) || message.getDistributionPolicy().isRightToExport());
    }

    public static ContentRating getOverallContentRating(MessageID messageID) {
        HyperContent hyperContent = getHyperContent(messageID);
        // Without content the rating is U.
        return hyperContent != null ? hyperContent.getOverallContentRating() : ContentRating.U;
    }

    public static String getPublicName(MessageID messageID) {
        Message message = getMessage(messageID, false);
        return message != null ? message.getPublicName() : null;
    }

    public static long getPublicIcon(MessageID messageID) {
        Message message = getMessage(messageID, false);
        // -1 stands for an unknown message.
        return message != null ? message.getPublicIcon() : -1;
    }

    // ----- Files ----------------------------------------------------------------------------------------

    private static List<RootChunk> getRootChunks(Message message) {
        List<RootChunk> result = new ArrayList<>();
        if (message.getHyperContent() != null) {
            // Only body parts of the ROOT_CHUNK MIME type that carry a root chunk are counted.
            message.getHyperContent().getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart -> {
                if (bodyPart.getRootChunk() != null) {
                    result.add(bodyPart.getRootChunk());
                }
            });
        }
        return result;
    }

    private static RootChunk getRootChunk(MessageID messageID) {
        Message message = getMessage(messageID, false);
        if (message == null) {
            return null;
        }
        List<RootChunk> rootChunks = getRootChunks(message);
        // Only the first file is used; the file message from createMessageContainingFile holds
        // exactly one.
        return rootChunks.isEmpty() ? null : rootChunks.getFirst();
    }

    /**
     * Assembles the file from the chunks held here. When some are missing, the file is read
     * through a random access transfer agent that fetches them from the origin.
     */
    public static byte[] getFileContentFromMessage(MessageID messageID) {
        RootChunk rootChunk = getRootChunk(messageID);
        if (rootChunk == null) {
            return null;
        }
        // The buffer length is fileSize cast to int. Each chunk is copied at its offset; chunk two
        // of a 1,300,000-byte file lands at 524,288.
        byte[] result = new byte[(int) rootChunk.fileSize];
        for (ChunkContainer chunkContainer : rootChunk.chunkContainers) {
            Message chunkMessage = getMessage(chunkContainer.messageID, false);
            Chunk chunk = chunkMessage != null && chunkMessage.getHyperContent() != null ? chunkMessage.getHyperContent().getChunk() : null;
            if (chunk == null) {
                // One missing chunk abandons the partial copy, and the whole file is read through
                // an agent instead.
                return readFileThroughTransferAgent(messageID, rootChunk);
            }
            System.arraycopy(chunk.byteArray, 0, result, (int) chunkContainer.offset, chunk.byteArray.length);
        }
        return result;
    }

    private static byte[] readFileThroughTransferAgent(MessageID messageID, RootChunk rootChunk) {
        List<ConversationID> conversationIDs = getConversationIDs(messageID);
        // The agent needs a conversation, so a message linked to none yields null.
        if (conversationIDs.isEmpty()) {
            return null;
        }
        // The agent gets a separate RootChunk built from the JSON. It is random access, so it is
        // not queued, and it is closed on leaving.
        try (TransferAgent agent = createTransferAgent(conversationIDs.getFirst(), messageID, RootChunk.fromJSON(rootChunk.toJSON()),
                TransferTarget.randomAccess, null, null, false, false)) {
            byte[] result = agent.readAllBytes();
            // A read shorter or longer than fileSize counts as failure.
            return result.length == rootChunk.fileSize ? result : null;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to read file of message " + messageID, ex);
            return null;
        }
    }

    public static String getFileNameFromMessage(MessageID messageID) {
        RootChunk rootChunk = getRootChunk(messageID);
        return rootChunk != null ? rootChunk.fileName : null;
    }

    public static void renameFileInMessage(MessageID messageID, String fileName) {
        RootChunk rootChunk = getRootChunk(messageID);
        // Objects.equals also compares null names; an unchanged name does nothing.
        if (rootChunk != null && !Objects.equals(rootChunk.fileName, fileName)) {
            Message message = getMessage(messageID, false);
            long now = MiviVia.getSystemCurrentTimeMillis();
            rootChunk.fileName = fileName;
            rootChunk.lastChanged = now;
            // The root chunk and the message get the same timestamp; contentChanged then saves,
            // announces and sends the content.
            message.setLastChanged(now);
            contentChanged(message, now);
        }
    }

    // ----- Outcasts and tags ----------------------------------------------------------------------------

    /**
     * An outcast message is deleted here and refused from then on; my own decision is shared with
     * my other devices.
     */
    public static void outcastMessage(MessageID messageID, boolean iOutcastThis) {
        // A message already outcast is left alone.
        if (!OUTCASTS.contains(messageID)) {
            // Deleted before it is outcast, since getMessage refuses an outcast message.
            handleDeleteMessage(messageID);
            OUTCASTS.add(messageID);
            // The whole set is rewritten to disk.
            saveOutcasts();
            if (iOutcastThis) {
                // Shared only when decided here; an outcast received from another device is not
                // sent again.
                Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.outcastMessage(messageID));
            }
        }
    }

    public static List<MessageID> getOutcasts() { return new ArrayList<>(OUTCASTS); }

    public static void clearOutcasts() {
        // Messages refused before can be stored again, and the emptied set is saved.
        OUTCASTS.clear();
        saveOutcasts();
    }

    public static boolean isStarTagValid(Tag tag, MessageID messageID) {
        // The signing data is built from the message ID, so a tag checks out only against the
        // message it was made for.
        return io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(messageID));
    }

    /**
     * Dot tags are private to my federation; other tags are public on the message and go to the
     * holders of its conversations. Tags received from others are applied and not sent on.
     */
    public static void handleAddTag(Tag tag, MessageID messageID, Long when, boolean iAddedThis, boolean fromCore) {
        Message message = getMessage(messageID, false);
        // Dot tags are kept by DotTagFactory, not in the message, so they can be added even to a
        // message not held here.
        if (TagType.dot.equals(tag.tagType)) {
            if (DotTagFactory.addDotTag(messageID, tag, when)) {
                // An event is raised only when the message is held.
                if (message != null) {
                    queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
                }
                if (iAddedThis) {
                    // Sent only to my own federation.
                    Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.addTag(messageID, tag, when));
                }
            }
        } else if (message != null && message.addPublicTag(tag, when)) {
            saveMessage(message);
            queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
            if (iAddedThis || fromCore) {
                distribute(getConversationIDs(messageID), Payload.addTag(messageID, tag, when));
            }
        }
    }

    /**
     * Same routing as handleAddTag. removeFromConversations also deletes the tag from the
     * conversations holding the message.
     */
    public static void handleDeleteTag(Tag tag, MessageID messageID, Long when, boolean iDeletedThis, boolean removeFromConversations, boolean fromCore) {
        Message message = getMessage(messageID, false);
        if (TagType.dot.equals(tag.tagType)) {
            // DotTagFactory reports whether the tag was there to delete.
            if (DotTagFactory.deleteDotTag(messageID, tag, when)) {
                if (message != null) {
                    queueEvent(MessageChangeEvent.changed(message, ChangeType.delete, ChangeTarget.tag));
                }
                // Sent only to my own federation.
                if (iDeletedThis) {
                    Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.deleteTag(messageID, tag, when));
                }
            }
        } else if (message != null && message.deletePublicTag(tag, when)) {
            saveMessage(message);
            queueEvent(MessageChangeEvent.changed(message, ChangeType.delete, ChangeTarget.tag));
            if (iDeletedThis || fromCore) {
                distribute(getConversationIDs(messageID), Payload.deleteTag(messageID, tag, when));
            }
        }
        // Runs whether or not the tag was found on the message.
        if (removeFromConversations) {
            getConversationIDs(messageID).forEach(conversationID ->
                    ConversationFactory.handleDeleteTag(tag, conversationID, when, TagTarget.messages, iDeletedThis, false, fromCore));
        }
    }

    // ----- Paste buffer ---------------------------------------------------------------------------------

    public static void addToPasteBuffer(List<MessageID> messageIDs) {
        // addAllAbsent skips IDs already present, so each keeps its first position.
        PASTE_BUFFER.addAllAbsent(messageIDs);
        queueEvent(MessageChangeEvent.pasteBufferChanged(!PASTE_BUFFER.isEmpty(), PASTE_BUFFER.size()));
    }

    public static void clearPasteBuffer() {
        PASTE_BUFFER.clear();
        // Listeners learn the buffer is empty.
        queueEvent(MessageChangeEvent.pasteBufferChanged(false, 0));
    }

    public static boolean isPasteBufferReady() { return !PASTE_BUFFER.isEmpty(); }
    public static long getPasteBufferCount() { return PASTE_BUFFER.size(); }

    /**
     * Pastes as root messages of the target. copy makes new messages (new IDs); otherwise the
     * messages move: the target gains them and the conversations they came from lose them. Each
     * pasted message's time is a millisecond after the one before it, keeping the paste buffer's order.
     */
    public static void copyFromPasteBuffer(ConversationID targetConversationID, boolean copy, boolean clear) {
        long start = MiviVia.getSystemCurrentTimeMillis();
        int pasted = 0;
        for (MessageID messageID : PASTE_BUFFER) {
            // Example: a start of 5000 with three buffered IDs gives 5000, 5001 and 5002. A
            // missing message still uses up its millisecond, since pasted advances before the null
            // check.
            long now = start + pasted++;
            Message message = getMessage(messageID, false);
            if (message == null) {
                continue;
            }
            if (copy) {
                // The copy has a new ID and is stored, linked and sent through attachMessage.
                Message messageCopy = message.createCopy();
                attachMessage(targetConversationID, messageCopy);
                ConversationFactory.addMessageToConversation(targetConversationID, null, messageCopy, now);
            } else {
                // The sources are read before the target is linked.
                List<ConversationID> sources = getConversationIDs(messageID);
                // The target is linked before the sources let go. If a source's removal unlinks
                // the message, it still holds the target reference, so unlinkConversation does not
                // delete it.
                linkConversation(messageID, targetConversationID);
                ConversationFactory.addMessageToConversation(targetConversationID, null, message, now);
                // The target is never among the sources removed.
                sources.stream().filter(source -> !source.equals(targetConversationID)).forEach(source ->
                        ConversationFactory.deleteMessagesFromConversation(source, Collections.singletonList(messageID), now));
            }
        }
        if (clear) {
            clearPasteBuffer();
        }
    }

    // ----- Media markers and transferred files ----------------------------------------------------------

    public static long getMediaMarker(RootChunkID rootChunkID) { return mediaMarkerJournal.getMediaMarker(rootChunkID); }

    public static void setMediaMarker(RootChunkID rootChunkID, long marker, Long when, boolean iChangedThis) {
        MediaMarker mediaMarker = new MediaMarker(marker, when);
        // The journal decides whether the marker changes; only a change is saved, announced and
        // sent.
        if (mediaMarkerJournal.setMediaMarker(rootChunkID, mediaMarker)) {
            // Saved at once, not through a write-back.
            saveSecureFile(SecureFileSystem.MEDIA_MARKER_JOURNAL_FILE_NAME, mediaMarkerJournal.toJSON());
            queueEvent(MessageChangeEvent.mediaMarkerChanged(rootChunkID, marker));
            if (iChangedThis) {
                // Sent only to my own federation.
                Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.setMediaMarker(rootChunkID, mediaMarker));
            }
        }
    }

    public static void recordTransferredFile(RootChunkID rootChunkID, String path) {
        // A null path is recorded as an empty string.
        transferredFileJournal.recordTransferredFile(rootChunkID, path != null ? path : "");
        // The whole journal is saved after each record.
        saveSecureFile(SecureFileSystem.TRANSFERRED_FILE_JOURNAL_FILE_NAME, transferredFileJournal.toJSON());
    }

    public static boolean isFileTransferred(RootChunkID rootChunkID) { return transferredFileJournal.isFileTransferred(rootChunkID); }
    public static String getTransferredFilePath(RootChunkID rootChunkID) { return transferredFileJournal.getTransferredFilePath(rootChunkID); }
    public static TransferredFileJournal getTransferredFileJournal() { return transferredFileJournal; }

    // ----- Send status ----------------------------------------------------------------------------------

    public static SendStatus getSendStatus(RootChunkID rootChunkID) { return SEND_STATUSES.get(rootChunkID); }

    public static ArrayList<SendStatus> getSendStatus(ConversationID conversationID) {
        ArrayList<SendStatus> result = new ArrayList<>();
        // Linear scan over all statuses; Objects.equals also matches a null conversation ID.
        SEND_STATUSES.values().stream().filter(sendStatus -> Objects.equals(conversationID, sendStatus.conversationID)).forEach(result::add);
        return result;
    }

    public static ArrayList<SendStatus> getAllSendStatuses() { return new ArrayList<>(SEND_STATUSES.values()); }

    public static void purgeSendStatusAgent(SendStatus sendStatus) {
        // remove(key, value) succeeds only while the map still holds this exact status, so a newer
        // status for the same root chunk stays.
        if (sendStatus.rootChunk != null && SEND_STATUSES.remove(sendStatus.rootChunk.rootChunkID, sendStatus)) {
            SecureFileSystem.deleteVirtualFile(SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME + File.separator + sendStatus.rootChunk.rootChunkID);
        }
    }

    /**
     * A federation's progress on a file I sent, reported by its TransferAgent; totals of -1 are
     * the abort its Publisher reports.
     */
    public static void handleUpdateTransferStatus(FederationID federationID, RootChunkID rootChunkID, long totalChunks, long totalBytes, long totalFiles) {
        SendStatus sendStatus = SEND_STATUSES.get(rootChunkID);
        if (sendStatus != null && federationID != null) {
            // The latest totals per federation replace earlier ones; totalFiles is not stored and
            // only goes into the event.
            sendStatus.federationIDTotalChunks.put(federationID, totalChunks);
            sendStatus.federationIDTotalBytes.put(federationID, totalBytes);
            SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(sendStatus.toJSON()),
                    SecureFileSystem.SEND_STATUS_VIRTUAL_DIRECTORY_NAME + File.separator + rootChunkID);
            // A totalBytes of -1 selects the abort event instead of an update.
            queueEvent(totalBytes == -1 ? MessageChangeEvent.transferAbortFederation(sendStatus.conversationID, sendStatus.rootMessageID, sendStatus.rootChunk, federationID)
                    : MessageChangeEvent.transferUpdate(sendStatus.conversationID, sendStatus.rootMessageID, sendStatus.rootChunk, federationID, totalChunks, totalBytes, totalFiles));
        }
    }

    // ----- Transfer agents ------------------------------------------------------------------------------

    /**
     * A random access agent runs on demand; any other one joins the transfer queue at once.
     */
    public static TransferAgent createTransferAgent(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferTarget transferTarget,
                                                    String baseDirectory, String fileName, boolean sendTransferUpdates, boolean fromPost) {
        TransferAgent agent = new TransferAgent(conversationID, rootMessageID, rootChunk, transferTarget, baseDirectory, fileName, sendTransferUpdates, fromPost);
        // A destroyed agent is returned, but not registered or queued.
        if (!agent.destroyed) {
            TRANSFER_AGENTS.addIfAbsent(agent);
            // Random access agents are only registered; any other target goes straight into the
            // queue.
            if (!TransferTarget.randomAccess.equals(transferTarget)) {
                queueTransferAgent(agent);
            }
        }
        return agent;
    }

    public static ArrayList<TransferAgent> getTransferAgents() { return new ArrayList<>(TRANSFER_AGENTS); }

    public static TransferAgent getTransferAgent(RootChunkID rootChunkID, TransferTarget transferTarget) {
        // First matching agent, or null.
        return TRANSFER_AGENTS.stream().filter(agent -> agent.rootChunk.rootChunkID.equals(rootChunkID)
                && agent.transferTarget == transferTarget).findFirst().orElse(null);
    }

    public static boolean isTransferAgentActive(TransferAgent agent) { return ACTIVE_TRANSFER_AGENTS.contains(agent); }
    public static boolean isTransferAgentPending(TransferAgent agent) { return PENDING_TRANSFER_AGENTS.contains(agent); }

    private static void setTransferStatus(TransferAgent agent, TransferStatus transferStatus) {
        // Event only when the status really changes.
        if (!transferStatus.equals(agent.transferStatus)) {
            agent.setTransferStatus(transferStatus);
            queueEvent(MessageChangeEvent.transferStatusChanged(agent.conversationID, agent.rootMessageID, agent.rootChunk, transferStatus));
        }
    }

    /**
     * Starts queued agents while fewer than MAXIMUM_ACTIVE_TRANSFERS run.
     */
    private static void scheduleTransferAgents() {
        synchronized (TRANSFER_LOCK) {
            TransferAgent agent;
            // Example: with 2 active and 3 pending, one agent starts and the loop stops at 3
            // active. Polled agents that are destroyed, suspended or completed leave the queue
            // without starting.
            while (keepRunning && ACTIVE_TRANSFER_AGENTS.size() < MAXIMUM_ACTIVE_TRANSFERS && (agent = PENDING_TRANSFER_AGENTS.poll()) != null) {
                if (!agent.destroyed && !agent.isSuspended() && !agent.isCompleted()) {
                    ACTIVE_TRANSFER_AGENTS.add(agent);
                    setTransferStatus(agent, TransferStatus.running);
                    // doResume runs on the executor, so the lock is held only while agents are
                    // picked.
                    executorService.execute(agent::doResume);
                }
            }
        }
    }

    public static void queueTransferAgent(TransferAgent agent) {
        // Destroyed and completed agents never enter the queue.
        if (agent.destroyed || agent.isCompleted()) {
            return;
        }
        synchronized (TRANSFER_LOCK) {
            // A running agent is put back among the active ones and resumed without the slot count
            // being checked.
            if (agent.isRunning()) {
                // Restored while running: it keeps its slot.
                ACTIVE_TRANSFER_AGENTS.add(agent);
                executorService.execute(agent::doResume);
                return;
            }
            setTransferStatus(agent, TransferStatus.queued);
            // An agent already waiting keeps its place and is not added twice.
            if (!PENDING_TRANSFER_AGENTS.contains(agent)) {
                PENDING_TRANSFER_AGENTS.addLast(agent);
            }
        }
        // Called after the lock is released; scheduleTransferAgents takes it again.
        scheduleTransferAgents();
    }

    public static void suspendTransferAgent(TransferAgent agent) {
        // Taking the agent out frees its slot, so the next queued agent can start.
        PENDING_TRANSFER_AGENTS.remove(agent);
        ACTIVE_TRANSFER_AGENTS.remove(agent);
        setTransferStatus(agent, TransferStatus.suspended);
        scheduleTransferAgents();
    }

    public static void resumeTransferAgent(TransferAgent agent) {
        // Only suspended or waiting agents queue again; any other agent is left as it is.
        if (agent.isSuspended() || agent.isWaitingForConnection()) {
            queueTransferAgent(agent);
        }
    }

    /**
     * The agent asks for more chunks: a running one is resumed, a waiting one queues again.
     */
    public static void resumeTransferRequest(TransferAgent agent, boolean fromConnectionHelper) {
        if (agent.destroyed || agent.isSuspended() || agent.isCompleted()) {
            return;
        }
        // A running agent that holds a slot resumes directly, without queueing.
        if (agent.isRunning() && ACTIVE_TRANSFER_AGENTS.contains(agent)) {
            executorService.execute(agent::doResume);
        } else {
            // Otherwise it gives up any slot and joins the back of the queue.
            ACTIVE_TRANSFER_AGENTS.remove(agent);
            queueTransferAgent(agent);
        }
    }

    public static void setTransferAgentWaitingForConnection(TransferAgent agent) {
        // The slot is freed while the agent waits, and the next queued agent may start.
        ACTIVE_TRANSFER_AGENTS.remove(agent);
        setTransferStatus(agent, TransferStatus.waitingForConnection);
        scheduleTransferAgents();
    }

    /**
     * A completed agent stays listed until destroyed, but is no longer kept on disk.
     */
    public static void completeTransferAgent(TransferAgent agent) {
        PENDING_TRANSFER_AGENTS.remove(agent);
        ACTIVE_TRANSFER_AGENTS.remove(agent);
        setTransferStatus(agent, TransferStatus.completed);
        // Any pending save is cancelled and the agent's file deleted.
        transferAgentWriteBack.cancelWriteBackOf(agent);
        SecureFileSystem.deleteVirtualFile(getVirtualPath(agent));
        scheduleTransferAgents();
    }

    public static void purgeTransferAgent(TransferAgent agent) {
        TRANSFER_AGENTS.remove(agent);
        PENDING_TRANSFER_AGENTS.remove(agent);
        ACTIVE_TRANSFER_AGENTS.remove(agent);
        transferAgentWriteBack.cancelWriteBackOf(agent);
        // Random access agents are never saved by writeBackTransferAgent, so they have no file.
        if (!TransferTarget.randomAccess.equals(agent.transferTarget)) {
            SecureFileSystem.deleteVirtualFile(getVirtualPath(agent));
        }
        scheduleTransferAgents();
    }

    public static void writeBackTransferAgent(TransferAgent agent) {
        if (!agent.destroyed) {
            // Registers an agent not yet listed, such as one restored in startup.
            TRANSFER_AGENTS.addIfAbsent(agent);
            // Random access and completed agents are not saved.
            if (!TransferTarget.randomAccess.equals(agent.transferTarget) && !agent.isCompleted()) {
                transferAgentWriteBack.writeBack(agent);
            }
        }
    }

    public static void writeBackMessageGarbageCollector() { garbageCollectorWriteBack.writeBack(); }

    // ----- Events ---------------------------------------------------------------------------------------

    /**
     * A null messageID listens to every message.
     */
    public static void addChangeListener(MessageChangeListener listener, MessageID messageID) {
        if (messageID == null) {
            CHANGE_LISTENERS.add(listener);
        } else {
            // The per-message set is created on demand, and a listener added twice is held once.
            MESSAGE_LISTENERS.computeIfAbsent(messageID, key -> new CopyOnWriteArraySet<>()).add(listener);
        }
    }

    public static void removeChangeListener(MessageChangeListener listener, MessageID messageID) {
        if (messageID == null) {
            CHANGE_LISTENERS.remove(listener);
        } else {
            MESSAGE_LISTENERS.computeIfPresent(messageID, (key, set) -> {
                set.remove(listener);
                // Returning null removes the map entry, so IDs without listeners do not pile up.
                return set.isEmpty() ? null : set;
            });
        }
    }

    public static void addTransferChangeListener(TransferChangeListener listener) { TRANSFER_LISTENERS.addIfAbsent(listener); }
    public static void removeTransferChangeListener(TransferChangeListener listener) { TRANSFER_LISTENERS.remove(listener); }
    public static void addMediaMarkerChangeListener(MediaMarkerChangeListener listener) { MEDIA_MARKER_LISTENERS.addIfAbsent(listener); }
    public static void removeMediaMarkerChangeListener(MediaMarkerChangeListener listener) { MEDIA_MARKER_LISTENERS.remove(listener); }
    public static void addPasteBufferListener(PasteBufferListener listener) { PASTE_BUFFER_LISTENERS.addIfAbsent(listener); }
    public static void removePasteBufferListener(PasteBufferListener listener) { PASTE_BUFFER_LISTENERS.remove(listener); }
    public static void addWriteBackListener(MessageWriteBackListener listener) { WRITE_BACK_LISTENERS.addIfAbsent(listener); }
    public static void removeWriteBackListener(MessageWriteBackListener listener) { WRITE_BACK_LISTENERS.remove(listener); }

    public static void queueEvent(MessageChangeEvent event) {
        // The queue is unbounded, so offer fails only when Integer.MAX_VALUE events are waiting.
        if (!EVENT_QUEUE.offer(event)) {
            LOG.log(Level.WARNING, "Event queue is full");
        }
    }

    private static <T> void notify(Collection<T> listeners, MessageChangeEvent event, Consumer<T> call) {
        listeners.forEach(listener -> {
            try {
                // A listener's exception is logged, and the remaining listeners are still called.
                call.accept(listener);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing " + event, ex);
            }
        });
    }

    private static Collection<MessageChangeListener> getChangeListeners(MessageID messageID) {
        // Global listeners first, then the message's own. The set keeps a listener registered both
        // ways once, so it is called once.
        Set<MessageChangeListener> result = new LinkedHashSet<>(CHANGE_LISTENERS);
        Collection<MessageChangeListener> listeners = messageID == null ? null : MESSAGE_LISTENERS.get(messageID);
        if (listeners != null) {
            result.addAll(listeners);
        }
        return result;
    }

    private static void dispatch(MessageChangeEvent e) {
        switch (e.eventType) {
            // Changed and deleted events go to the global listeners and those of the event's
            // message.
            case changed -> notify(getChangeListeners(e.messageID), e, l -> l.messageChanged(e.message, e.changeType, e.changeTarget));
            case deleted -> notify(getChangeListeners(e.messageID), e, l -> l.messageDeleted(e.message, e.messageID, e.changeTarget));
            // Only logs; the loop ends because shutdown cleared keepRunning.
            case shutdown -> LOG.log(Level.FINE, "Event dispatcher shut down");
            case pasteBufferChanged -> notify(PASTE_BUFFER_LISTENERS, e, l -> l.pasteBufferChanged(e.bufferReady, e.bufferCount));
            // Transfer events of every kind go to all transfer listeners.
            case transferUpdate -> notify(TRANSFER_LISTENERS, e, l -> l.transferUpdate(e.conversationID, e.messageID, e.rootChunk, e.federationID,
                    e.totalTransferred, e.totalBytesTransferred, e.totalFilesTransferred));
            case transferAbortFederation -> notify(TRANSFER_LISTENERS, e, l -> l.transferAbort(e.conversationID, e.messageID, e.rootChunk, e.federationID));
            case transferAbortFile -> notify(TRANSFER_LISTENERS, e, l -> l.transferAbort(e.conversationID, e.messageID, e.rootChunk));
            case transferComplete -> notify(TRANSFER_LISTENERS, e, l -> l.transferComplete(e.conversationID, e.messageID, e.rootChunk, e.transferTarget,
                    e.byteArray, e.toFileName, e.totalFilesTransferred));
            case failedToGetChunk -> notify(TRANSFER_LISTENERS, e, l -> l.failedToGetChunk(e.conversationID, e.messageID, e.rootChunk, e.chunkID));
            case transferStatusChanged -> notify(TRANSFER_LISTENERS, e, l -> l.transferStatusChanged(e.conversationID, e.messageID, e.rootChunk, e.transferStatus));
            case notEnoughDiskSpace -> notify(TRANSFER_LISTENERS, e, l -> l.notEnoughDiskSpace(e.conversationID, e.messageID, e.rootChunk, e.spaceNeeded, e.spaceAvailable));
            case mediaMarkerChanged -> notify(MEDIA_MARKER_LISTENERS, e, l -> l.mediaMarkerChanged(e.rootChunkID, e.marker));
            case writeBackQueueUpdate -> notify(WRITE_BACK_LISTENERS, e, l -> l.writeBackQueueUpdate(e.messageID, e.changeType, e.queueDepth));
            // Chunk creation events go only to the listener carried in the event.
            case notifyChunkFailed -> notify(List.of(e.chunkCreationListener), e, l -> l.chunkFailed(e.rootChunkID));
            case notifyNotEnoughDiskSpace -> notify(List.of(e.chunkCreationListener), e, l -> l.notEnoughDiskSpace(e.rootChunkID, e.spaceNeeded, e.spaceAvailable));
            case notifyChunkCreated -> notify(List.of(e.chunkCreationListener), e, l -> l.chunkCreated(e.fileName, e.rootChunkID, e.totalChunks, e.offset, e.read));
            case notifyChunkCreationComplete -> notify(List.of(e.chunkCreationListener), e, l -> l.chunkCreationCompleted(e.rootChunkID, e.totalChunks));
        }
    }
}
