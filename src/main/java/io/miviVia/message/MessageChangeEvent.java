/*
 * Packages one change notification from the message layer as a single object that can hold any of
 * the event kinds listed in EventType. Each static factory creates a blank instance through the
 * private constructor, sets eventType and fills in only the fields that kind of event uses. Every
 * other field stays null, or 0 for the two primitive longs. A consumer should branch on eventType
 * before reading fields, because a field belonging to another kind is simply unset. toString
 * prints eventType followed only by the listed fields that are non-null.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

/**
 * Instances are created only by the static factories, and each field is assigned once there. The
 * fields have package access, so code in this package reads them directly rather than through
 * getters.
 */
final class MessageChangeEvent {
    /**
     * The four notify* constants are the only event kinds whose factories set
     * chunkCreationListener. The factory for notifyChunkCreationComplete is named
     * notifyChunkCreationCompleted.
     */
    enum EventType {
        /**
         * A message was changed or created
         */
        changed,

        /**
         * A message was deleted
         */
        deleted,

        /**
         * MessageFactory is shutting down.
         */
        shutdown,

        /**
         * Data was copied or cut to the paste buffer
         */
        pasteBufferChanged,

        /**
         * Data transfer status
         */
        transferUpdate,

        /**
         * Data transfer aborted for a federation
         */
        transferAbortFederation,

        /**
         * Data transfer aborted for a file
         */
        transferAbortFile,

        /**
         * Transfer of a file has completed
         */
        transferComplete,

        /**
         * Failed to download a media chunk
         */
        failedToGetChunk,

        /**
         * Media marker has changed
         */
        mediaMarkerChanged,

        /**
         * An automatic transfer has started or stopped
         */
        transferStatusChanged,

        /**
         * Message has been added/removed from write back queue
         */
        writeBackQueueUpdate,

        /**
         * A transfer is exceeding available disk space
         */
        notEnoughDiskSpace,

        /* Notifications below are passed to a single client */

        /**
         * Failed to create chunks for a file
         */
        notifyChunkFailed,

        /**
         * Not enough space to create chunks for a file
         */
        notifyNotEnoughDiskSpace,

        /**
         * Chunks have been created
         */
        notifyChunkCreated,

        /**
         * Chunk creation is complete
         */
        notifyChunkCreationComplete
    }

    /**
     * Every factory sets this field, so it is never null on an instance the class hands out.
     */
    EventType eventType;
    Message message;
    /**
     * changed copies this from message.getMessageID(). failedToGetChunk and transferStatusChanged
     * store the root message identifier here.
     */
    MessageID messageID;
    ChangeType changeType;
    ChangeTarget changeTarget;
    /**
     * A null value means the event does not concern the paste buffer, because only
     * pasteBufferChanged sets this field.
     */
    Boolean bufferReady;                // true if paste buffer has data, false if empty
    /**
     * Numeric fields are boxed Longs so that null can mean "not part of this event", which the
     * null checks in toString rely on.
     */
    Long bufferCount;
    ConversationID conversationID;
    RootChunk rootChunk;
    FederationID federationID;
    /**
     * totalTransferred, totalBytesTransferred and federationID are all set together by
     * transferUpdate.
     */
    Long totalTransferred;
    TransferTarget transferTarget;
    /**
     * transferComplete stores the caller's array reference without copying it, and toString
     * reports only its length.
     */
    byte[] byteArray;
    String toFileName;
    Long totalBytesTransferred;
    /**
     * This field is set only by failedToGetChunk and identifies the single chunk that failed. The
     * root message identifier for that event goes in messageID.
     */
    MessageID chunkID;
    RootChunkID rootChunkID;
    Long marker;
    TransferStatus transferStatus;
    Long queueDepth;
    /**
     * Set by transferUpdate and by transferComplete.
     */
    Long totalFilesTransferred;
    /**
     * spaceNeeded and spaceAvailable are filled by both notEnoughDiskSpace and
     * notifyNotEnoughDiskSpace.
     */
    Long spaceNeeded;
    Long spaceAvailable;
    Long offset;
    /**
     * read and totalChunks are primitives, so an event that does not use them reports 0 rather
     * than null. Only notifyChunkCreated sets read. totalChunks is also set by
     * notifyChunkCreationCompleted.
     */
    long read;
    long totalChunks;
    ChunkCreationListener chunkCreationListener;
    String fileName;

    /**
     * Blank instance that only the factories below fill in.
     */
    private MessageChangeEvent() {}

    /**
     * The class itself has package access, so the public modifier on this factory and the next
     * three does not expose them outside the package.
     */
    public static MessageChangeEvent notifyChunkFailed(RootChunkID rootChunkID, ChunkCreationListener chunkCreationListener) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.notifyChunkFailed;
        result.rootChunkID = rootChunkID;
        result.chunkCreationListener = chunkCreationListener;
        return result;
    }

    /**
     * Unlike notEnoughDiskSpace, this form identifies the file by rootChunkID alone and carries
     * the listener that should receive it.
     */
    public static MessageChangeEvent notifyNotEnoughDiskSpace(RootChunkID rootChunkID, long spaceNeeded, long spaceAvailable, ChunkCreationListener chunkCreationListener) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.notifyNotEnoughDiskSpace;
        result.rootChunkID = rootChunkID;
        result.chunkCreationListener = chunkCreationListener;
        result.spaceAvailable = spaceAvailable;
        result.spaceNeeded = spaceNeeded;
        return result;
    }

    /**
     * offset is autoboxed to Long, while read and totalChunks stay primitive.
     */
    public static MessageChangeEvent notifyChunkCreated(String fileName, RootChunkID rootChunkID, long totalChunks, long offset, long read, ChunkCreationListener chunkCreationListener) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.notifyChunkCreated;
        result.fileName = fileName;
        result.rootChunkID = rootChunkID;
        result.totalChunks = totalChunks;
        result.offset = offset;
        result.read = read;
        result.chunkCreationListener = chunkCreationListener;
        return result;
    }

    /**
     * Derives both values from rootChunk, which must not be null, and does not store the RootChunk
     * itself, so the rootChunk field stays null. For example, a root chunk with 12 chunkContainers
     * yields totalChunks = 12.
     */
    public static MessageChangeEvent notifyChunkCreationCompleted(RootChunk rootChunk, ChunkCreationListener chunkCreationListener) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.notifyChunkCreationComplete;
        result.rootChunkID = rootChunk.rootChunkID;
        result.totalChunks = rootChunk.chunkContainers.size();
        result.chunkCreationListener = chunkCreationListener;
        return result;
    }

    /**
     * changeType tells whether the message was added to or removed from the write-back queue, and
     * queueDepth is autoboxed.
     */
    static MessageChangeEvent writeBackQueueUpdate(MessageID messageID, ChangeType changeType, long queueDepth) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.writeBackQueueUpdate;
        result.messageID = messageID;
        result.changeType = changeType;
        result.queueDepth = queueDepth;
        return result;
    }

    /**
     * The event carries only the root chunk identifier and the new marker value.
     */
    static MessageChangeEvent mediaMarkerChanged(RootChunkID rootChunkID, long marker) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.mediaMarkerChanged;
        result.rootChunkID = rootChunkID;
        result.marker = marker;
        return result;
    }

    /**
     * For example, pasteBufferChanged(true, 3) prints as
     * MessageChangeEvent{eventType=pasteBufferChanged, bufferReady=true, bufferCount=3}.
     */
    static MessageChangeEvent pasteBufferChanged(boolean bufferReady, long bufferCount) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.pasteBufferChanged;
        result.bufferReady = bufferReady;
        result.bufferCount = bufferCount;
        return result;
    }

    /**
     * Carries nothing but eventType.
     */
    static MessageChangeEvent shutdown() {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.shutdown;
        return result;
    }

    /**
     * message must not be null, because its identifier is read here.
     */
    static MessageChangeEvent changed(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.changed;
        result.message = message;
        result.messageID = message.getMessageID();
        result.changeType = changeType;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * The messageID is taken from the caller rather than from message, so the two are not
     * cross-checked.
     */
    static MessageChangeEvent deleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.deleted;
        result.message = message;
        result.messageID = messageID;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * This overload leaves message null, so a handler for deleted events must cope with a missing
     * Message.
     */
    static MessageChangeEvent deleted(MessageID messageID, ChangeTarget changeTarget) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.deleted;
        result.messageID = messageID;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * All three counters are autoboxed from primitives, so none of them is null for this event
     * kind.
     */
    static MessageChangeEvent transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID,
                                             long totalTransferred, long totalBytesTransferred, long totalFilesTransferred) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferUpdate;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.federationID = federationID;
        result.totalTransferred = totalTransferred;
        result.totalBytesTransferred = totalBytesTransferred;
        result.totalFilesTransferred = totalFilesTransferred;
        return result;
    }

    /**
     * This is the broadcast counterpart of notifyNotEnoughDiskSpace. It names the conversation,
     * message and RootChunk and has no listener.
     */
    static MessageChangeEvent notEnoughDiskSpace(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, long spaceNeeded, long spaceAvailable) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.notEnoughDiskSpace;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.spaceNeeded = spaceNeeded;
        result.spaceAvailable = spaceAvailable;
        return result;
    }

    /**
     * This form records which federation's transfer was aborted. transferAbortFile leaves
     * federationID null.
     */
    static MessageChangeEvent transferAbortFederation(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferAbortFederation;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.federationID = federationID;
        return result;
    }

    /**
     * Marks the whole file's transfer as aborted, with no federation attached.
     */
    static MessageChangeEvent transferAbortFile(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferAbortFile;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        return result;
    }

    /**
     * Either byteArray or toFileName may be supplied. toString shows each one only when it is
     * non-null.
     */
    static MessageChangeEvent transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget,
                                               byte[] byteArray, String toFileName, long totalFilesTransferred) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferComplete;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.transferTarget = transferTarget;
        result.byteArray = byteArray;
        result.toFileName = toFileName;
        result.totalFilesTransferred = totalFilesTransferred;
        return result;
    }

    /**
     * rootMessageID goes into the shared messageID field, and chunkID names the chunk that could
     * not be fetched.
     */
    static MessageChangeEvent failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.failedToGetChunk;
        result.conversationID = conversationID;
        result.messageID = rootMessageID;
        result.rootChunk = rootChunk;
        result.chunkID = chunkID;
        return result;
    }

    /**
     * As with failedToGetChunk, the root message identifier is stored in messageID.
     */
    static MessageChangeEvent transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferStatus transferStatus) {
        MessageChangeEvent result = new MessageChangeEvent();
        result.eventType = EventType.transferStatusChanged;
        result.conversationID = conversationID;
        result.messageID = rootMessageID;
        result.rootChunk = rootChunk;
        result.transferStatus = transferStatus;
        return result;
    }

    @Override
    public String toString() {
        // Fields not named here, such as messageID, rootChunkID, marker, the disk-space values,
        // offset and fileName, never appear in the output. For example, mediaMarkerChanged prints
        // only MessageChangeEvent{eventType=mediaMarkerChanged}.
        return "MessageChangeEvent{" +
                "eventType=" + eventType +
                (message != null            ? ", message=" + message : "") +
                (changeType != null         ? ", changeType=" + changeType : "") +
                (changeTarget != null       ? ", changeTarget=" + changeTarget : "") +
                (bufferReady != null        ? ", bufferReady=" + bufferReady : "") +
                (bufferCount != null        ? ", bufferCount=" + bufferCount : "") +
                (conversationID != null     ? ", conversationID=" + conversationID : "") +
                (rootChunk != null  ? ", rootChunk=" + rootChunk : "") +
                (federationID != null       ? ", federationID=" + federationID : "") +
                (totalTransferred != null   ? ", totalTransferred=" + totalTransferred : "") +
                (totalBytesTransferred != null ? ", totalBytesTransferred=" + totalBytesTransferred : "") +
                (transferTarget != null     ? ", transferTarget=" + transferTarget : "") +
                (byteArray != null          ? ", byteArray Size=" + byteArray.length : "") +
                (toFileName != null         ? ", toFileName=" + toFileName : "") +
                (transferStatus != null     ? ", transferStatus=" + transferStatus : "") +
                (queueDepth != null         ? ", queueDepth=" + queueDepth : "") +
                (totalFilesTransferred != null ? ", totalFilesTransferred=" + totalFilesTransferred : "") +
                '}';
    }
}
