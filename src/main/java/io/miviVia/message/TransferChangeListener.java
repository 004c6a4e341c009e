/*
 * Callbacks for the progress, completion, abort and failure of file transfers, each naming the
 * conversation, message and root chunk. The last three methods have empty defaults, so an
 * implementer overrides only the ones it needs.
 */
package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

/**
 * Progress of file transfers run by TransferAgents, delivered by the MessageFactory dispatcher.
 */
public interface TransferChangeListener {
    void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID,
                        long totalTransferred, long totalBytesTransferred, long totalFilesTransferred);

    /**
     * byteArray is set only for the byteArray target, toFileName only for the file target.
     */
    void transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget,
                          byte[] byteArray, String toFileName, long totalFilesTransferred);

    /**
     * Implementers must handle both abort forms; the overload below also names a federation.
     */
    void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk);

    void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID);

    default void failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID) {
    }

    default void transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferStatus transferStatus) {
    }

    default void notEnoughDiskSpace(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, long spaceNeeded, long spaceAvailable) {
    }
}
