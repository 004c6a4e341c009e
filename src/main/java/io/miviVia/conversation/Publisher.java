/*
 * Sends a conversation's root chunks to another endpoint one at a time, with one TransferAgent per
 * chunk, and reacts to MessageFactory transfer callbacks. The constructor gathers the root chunks
 * from the conversation's hypercontent into a to-transfer list. resumePublication calls init,
 * which checks the origin's connection state in SubscriptionManager, registers this listener and
 * starts the first agent. transferComplete moves the current chunk to the completed list, and
 * checkEndCondition then either starts the next chunk or, once nothing is left, stores the
 * conversation and purges this publisher through ConversationFactory. abortPublication tears
 * everything down and reports a stopped status to the origin.
 */
package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Publisher implements TransferChangeListener {
    private final static Logger LOG = Logger.getLogger(Publisher.class.getSimpleName());

    private static final String CONVERSATION = "a";
    private static final String SOURCE_ID = "b";
    private static final String ROOT_CHUNKS_TO_TRANSFER = "c";
    private static final String ORIGIN_ID = "d";
    private static final String ROOT_CHUNKS_COMPLETED = "e";

    @Field(key= CONVERSATION, description = "Conversation")
    public Conversation conversation;

    @Field(key= SOURCE_ID, description="Source ID")
    EndpointID sourceID;

    /**
     * Chunks still to send, in order; startNextTransfer always takes the head, and a chunk leaves
     * this list only in transferComplete, so a retried or reloaded publication picks the same
     * chunk again.
     */
    @Field(key= ROOT_CHUNKS_TO_TRANSFER, description="Root chunks to transfer")
    public final CopyOnWriteArrayList<RootChunk> rootChunksToTransfer = new CopyOnWriteArrayList<>();

    /**
     * Chunks already sent; they add to the progress counts and their local messages are deleted by
     * abortPublication.
     */
    @Field(key= ROOT_CHUNKS_COMPLETED, description="Root chunks completed")
    public final CopyOnWriteArrayList<RootChunk> rootChunksCompleted = new CopyOnWriteArrayList<>();

    /**
     * The chunk and agent of the transfer in progress; startNextTransfer sets both, and
     * transferComplete, resumePublication and abortPublication clear both, while transferAbort
     * clears only the agent so the chunk's retry keeps the fault count.
     */
    RootChunk currentRootChunk;
    TransferAgent currentTransferAgent;

    boolean transferring = false; // true if waiting for an agent to finish

    @Field(key= ORIGIN_ID, description="Origin ID")
    EndpointID originID;

    /**
     * Last connection state seen for the origin; updateConnectionStatus acts only when a fresh
     * reading differs from it.
     */
    boolean connected = false;

    /**
     * Aborts of the current chunk counted while the origin was connected; compared against
     * MAXIMUM_FAULTS in transferAbort.
     */
    int faults = 0;
    static final int MAXIMUM_FAULTS = 2;

    /**
     * Once destroyed set to true so we know to wrap up
     */
    boolean destroyed = false;
    boolean active = false;


    /**
     * Used only by fromJSON, which fills fields from the keys present; the current chunk, agent
     * and flags start at their defaults.
     */
    private Publisher() {

    }

    /**
     * Only gathers state: no listener is registered and no agent is created until
     * resumePublication is called.
     */
    public Publisher(Conversation conversation, EndpointID sourceID, EndpointID originID)  {
        this.conversation = conversation;
        this.sourceID = sourceID;
        HyperContent hyperContent = conversation.getHyperContent();

        {
            // add to the rootChunkToTransfer list all the root chunks we need to transfer
            if (hyperContent != null) {
                // One root chunk per body part matching this MIME type string, kept in the order
                // the hypercontent returns them.
                hyperContent.getBodyPartsByMIMEType("13").forEach(bodyPart -> {
                    rootChunksToTransfer.add(bodyPart.getRootChunk());
                });
            }
            LOG.log(Level.FINER, "Extracted {0} root chunks", rootChunksToTransfer.size());
        }

        this.originID = originID;
        LOG.log(Level.FINEST, "Origin of chunks is {0}", originID);

        {
            // Only the first chunk is checked, and a mismatch is just logged, so publication still
            // goes ahead with the given origin.
            if (!rootChunksToTransfer.isEmpty()) {
                // just check the first root chunk to see if the originID is valid
                RootChunk rootChunk = rootChunksToTransfer.get(0);

                if (!rootChunk.originID.equals(originID)) {
                    LOG.log(Level.WARNING, "rootChunk.originID {0} not equal to originID {1}", new Object[]{rootChunk.originID, originID});
                }
            }
        }

    }

    /**
     * The current chunk, agent and flags are not saved; since the chunk in progress is still in
     * the to-transfer list, a reloaded publisher restarts it from the beginning.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION, conversation.toJSON());
        result.put(SOURCE_ID, sourceID.toString());
        {
            JSONArray array = new JSONArray();
            rootChunksToTransfer.forEach(rootChunk -> {
                array.put(rootChunk.toJSON());
            });
            result.put(ROOT_CHUNKS_TO_TRANSFER, array);
        }

        // A null origin is left out, and fromJSON then leaves originID null.
        if (originID != null) {
            result.put(ORIGIN_ID, originID.toString());
        }

        {
            JSONArray array = new JSONArray();
            rootChunksCompleted.forEach(rootChunk -> {
                array.put(rootChunk.toJSON());
            });
            result.put(ROOT_CHUNKS_COMPLETED, array);
        }

        return result;
    }

    public static Publisher fromJSON(JSONObject json) {
        Publisher result = new Publisher();

        // Keys the switch does not know are ignored, and missing keys leave their field null or
        // the list empty.
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION -> result.conversation = Conversation.fromJSON(json.getJSONObject(key));
                case SOURCE_ID -> result.sourceID = EndpointID.fromString(json.getString(key));
                case ROOT_CHUNKS_TO_TRANSFER -> {
                    JSONArray jsonArray = json.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        result.rootChunksToTransfer.add(RootChunk.fromJSON(jsonArray.getJSONObject(i)));
                    }
                }
                case ORIGIN_ID -> result.originID = EndpointID.fromString(json.getString(key));

                case ROOT_CHUNKS_COMPLETED -> {
                    JSONArray jsonArray = json.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        result.rootChunksCompleted.add(RootChunk.fromJSON(jsonArray.getJSONObject(i)));
                    }
                }
            }
        });

        return result;
    }

    /**
     * Checks whether there has been a change in the connection status
     * and suspends or resumes the transfer accordingly
     */
    void updateConnectionStatus() {
        // For example, going from disconnected to connected with no agent means nothing is in
        // progress, so startNextTransfer is called; it does nothing if the list is empty or the
        // publisher is destroyed.
        boolean value = getConnectionStatus();
        if (value != connected) {
            connected = value;

            if (connected) {
                LOG.log(Level.FINE, "Origin {0} connected, resuming publication", originID);
                if (currentTransferAgent != null) {
                    MessageFactory.resumeTransferAgent(currentTransferAgent);
                } else {
                    startNextTransfer();
                }
            } else {
                LOG.log(Level.FINE, "Origin {0} disconnected, suspending publication", originID);
                // suspend any existing transfer agent
                if (currentTransferAgent != null) {
                    MessageFactory.suspendTransferAgent(currentTransferAgent);
                }
            }
        }
    }


    /**
     * Counts whole chunks in both lists, e.g. 2 completed and 3 left gives 5.
     */
    public long getTotalNumberOfFiles() {
        return rootChunksCompleted.size() + rootChunksToTransfer.size();
    }


    public long getNumberOfFilesToTransfer() {
        return rootChunksToTransfer.size();
    }


    public long getNumberOfFilesTransferred() {
        return rootChunksCompleted.size();
    }


    /**
     * Sums fileSize over both lists; with chunks of 100 and 300 bytes this is 400 whatever their
     * state.
     */
    public long getTotalBytesToTransfer() {
        long result = 0L;

        for (RootChunk rootChunk: rootChunksToTransfer) {
            result += rootChunk.fileSize;
        }

        for (RootChunk rootChunk: rootChunksCompleted) {
            result += rootChunk.fileSize;
        }

        return result;
    }


    /**
     * Only completed chunks count, so progress moves in whole-chunk steps: with the 100-byte chunk
     * done and the 300-byte one in progress, this returns 100.
     */
    public long getNumberOfBytesTransferred() {
        long result = 0L;

        for (RootChunk rootChunk: rootChunksCompleted) {
            result += rootChunk.fileSize;
        }

        return result;
    }

    public long getNumberOfBytesToTransfer() {
        long result = 0L;

        for (RootChunk rootChunk: rootChunksToTransfer) {
            result += rootChunk.fileSize;
        }

        return result;
    }



    public EndpointID getOriginID() {
        return originID;
    }

    public boolean isConnected() {
        return connected;
    }


    /**
     * Get rid of this publisher
     * remove us as TransferChangeListener
     */
    public void destroy() {
        // The listener removal noted above happens inside abortPublication.
        abortPublication();
    }

    /**
     * Starts the publication over, discarding any transfer in progress
     */
    public void resumePublication() {
        {
            // Dropping the old agent and deleting the current chunk's local messages makes init
            // send that chunk again from scratch, since it is still at the head of
            // rootChunksToTransfer.
            if (currentTransferAgent != null) {
                currentTransferAgent.destroy();
                currentTransferAgent = null;
            }
        }

        {
            if (currentRootChunk != null) {
                purgeRootChunk(currentRootChunk);
                currentRootChunk = null;
            }
        }

        active = true;
        transferring = false;

        // destroyed is not reset here, so after an abort init only refreshes connected and then
        // returns.
        init();
    }

    public TransferAgent getCurrentTransferAgent() {
        return currentTransferAgent;
    }

    /**
     * Stops the publication, deletes local chunks and tells the origin the transfer has stopped
     */
    public synchronized void abortPublication() {
        // Set first so that startNextTransfer and checkEndCondition return early if they are
        // reached during or after teardown.
        destroyed = true;
        transferring = true;

        // delete the messages we have locally

        // don't listen for events anymore
        MessageFactory.removeTransferChangeListener(this);

        if (currentTransferAgent != null) {
            currentTransferAgent.destroy();
            currentTransferAgent = null;
        }

        if (currentRootChunk != null) {
            purgeRootChunk(currentRootChunk);
            currentRootChunk = null;
        }

        // Chunks not yet started are not purged here; the current one was handled just above.
        rootChunksCompleted.forEach(this::purgeRootChunk);

        ConversationFactory.purgePublisher(this);

        // send a message to the origin saying the file transfer has stopped

        Transporter transporter = Transporter.getInstance();

        FederationID myFederationID = EndpointFactory.getMyFederationID();

        HyperContent hyperContent = conversation.getHyperContent();
        ConversationID conversationID = conversation.getConversationID();

        // One status payload goes to originID for every matching body part, completed ones
        // included, built with fixed values for the numeric and flag arguments.
        if (hyperContent != null) {
            hyperContent.getBodyPartsByMIMEType("13").forEach(bodyPart -> {
                RootChunk rootChunk = bodyPart.getRootChunk();

                Payload payload = Payload.updateTransferStatus(rootChunk.originID, myFederationID, conversationID, null, rootChunk.rootChunkID,
                        -1L,
                        -1L,
                        1L,
                        false);

                transporter.send(originID, payload);
            });
        }

    }

    /**
     * Delete all the chunks for a rootChunk
     */
    private void purgeRootChunk(RootChunk rootChunk) {
        // Each chunk container names one local message, and that message is deleted.
        rootChunk.chunkContainers.forEach(chunkContainer -> {
            MessageFactory.handleDeleteMessage(chunkContainer.messageID);
        });

    }

    private void init() {
        // called when starting/resuming a publication
        // get the connection status, then start the next transfer

        {
            // Read before the destroyed check because getConnectionStatus itself destroys the
            // publication when the origin is unknown, which sets destroyed and stops init below.
            connected = getConnectionStatus();
        }

        if (destroyed)
            return;

        // With nothing to send, no listener is registered and checkEndCondition finishes at once:
        // the conversation is stored and the publisher purged.
        if (rootChunksToTransfer.isEmpty()) {
            checkEndCondition();
        } else {
            // Registered before the first agent is created so that agent's callbacks can reach
            // this publisher.
            MessageFactory.addTransferChangeListener(this);
            LOG.log(Level.FINEST, "Added transfer change listener");

            startNextTransfer();
        }

    }


    private boolean getConnectionStatus() {
        // get the connection status from the SubscriptionManager

        EndpointInformation endpointInformation =
                SubscriptionManager.getInstance().getEndpointInformation(originID);

        // An origin the SubscriptionManager doesn't know ends the whole publication, and the
        // status is reported as disconnected.
        if (endpointInformation != null) {
            return endpointInformation.isConnected();
        } else {
            LOG.log(Level.WARNING, "Destroying publishers, endpoint is unknown");
            destroy();
            return false;
        }
    }


    /**
     * Starts the transfer of the next root chunk, if any
     */
    private void startNextTransfer() {
        if (destroyed) {
            return;
        }

        // if something left to transfer then create the next agent
        if (!rootChunksToTransfer.isEmpty()) {
            // The head is read, not removed, so an abort followed by a retry targets the same
            // chunk.
            currentRootChunk = rootChunksToTransfer.get(0);

            // create the transfer agent for the next root chunk
            currentTransferAgent = MessageFactory.createTransferAgent(conversation.getConversationID(), null,
                    currentRootChunk, TransferTarget.miviVia, null, currentRootChunk.fileName, true, true);
            LOG.log(Level.FINE, "Created transfer agent for root chunk {0}", currentRootChunk);

            // The agent is always created; when the origin is down it is held suspended until
            // updateConnectionStatus resumes it.
            if (!connected) {
                // suspend the transfer agent
                MessageFactory.suspendTransferAgent(currentTransferAgent);
            } else {
                MessageFactory.resumeTransferAgent(currentTransferAgent);
            }

            transferring = true;

            // Publisher state is written back after each new agent starts.
            ConversationFactory.writeBackPublisher(this);
        }
    }


    /**
     * Called to see if there is another file to transfer out
     */
    private void checkEndCondition() {
        LOG.log(Level.FINER, "checkEndCondition");
        if (destroyed) {
            return;
        }

        {
            // reset faults once the current chunk has completed
            if (currentRootChunk == null) {
                faults = 0;
            }
        }

        {
            // Stopping the listener before handing the conversation to ConversationFactory means
            // no further callbacks reach this finished publisher.
            if (rootChunksToTransfer.isEmpty()) {
                // we're all done with this publisher

                // stop listening for messages
                MessageFactory.removeTransferChangeListener(this);

                ConversationFactory.handlePutConversation(conversation, sourceID);
                LOG.log(Level.FINEST, "Called handlePutConversation {0}, confirming conversation published {1}", new Object[]{conversation.getConversationID(), ConversationFactory.isConversation(conversation.getConversationID())});


                transferring = false;

                ConversationFactory.purgePublisher(this);
            } else {
                // The transferring flag keeps a second agent from being started while one is still
                // running.
                if (!transferring) {
                    LOG.log(Level.FINEST, "Publish not done, persisting state");
                    startNextTransfer();
                } else {
                    LOG.log(Level.FINEST, "checkEndCondition -- still transferring");
                }
            }
        }
    }

    // Callbacks about a transfer via TransferAgent
    // Note for Publisher we ignore many messages

    @Override
    public void transferUpdate(ConversationID conversationID,
                               MessageID messageID,
                               RootChunk rootChunk,
                               FederationID federationID,
                               long totalTransferred,
                               long totalBytesTransferred,
                               long totalFilesTransferred) {
    }

    /**
     * The listener sees transfers for every conversation, so only callbacks for this conversation
     * and the current chunk are acted on; Objects.equals also ignores late callbacks after
     * currentRootChunk has been cleared.
     */
    @Override
    public void transferComplete(ConversationID conversationID,
                                 MessageID messageID,
                                 RootChunk rootChunk,
                                 TransferTarget transferTarget,
                                 byte[] byteArray,
                                 String toFileName,
                                 long totalFilesTransferred) {

        if (this.conversation.getConversationID().equals(conversationID)) {
            if (Objects.equals(currentRootChunk, rootChunk)) {
                LOG.log(Level.FINER, "Got transfer complete for root chunk {0}", rootChunk.rootChunkID);

                // The chunk moves from one list to the other, so the completed list keeps the
                // order in which chunks finished.
                rootChunksToTransfer.remove(currentRootChunk);
                rootChunksCompleted.add(currentRootChunk);

                currentRootChunk = null;

                if (currentTransferAgent != null)
                    currentTransferAgent.destroy();
                currentTransferAgent = null;

                transferring = false;

                checkEndCondition();
            }
        }

    }

    /**
     * Same filtering as transferComplete: other conversations and other chunks are ignored.
     */
    @Override
    public void transferAbort(ConversationID conversationID,
                              MessageID rootMessageID,
                              RootChunk rootChunk) {
        if (this.conversation.getConversationID().equals(conversationID)) {

            if (Objects.equals(currentRootChunk, rootChunk)) {

                LOG.log(Level.FINER, "Got transfer abort for root chunk {0}", currentRootChunk.rootChunkID);

                // delete the chunks of the aborted transfer
                purgeRootChunk(currentRootChunk);

                // Aborts while the origin is disconnected are not counted, so they lead to a retry
                // without moving toward the limit.
                if (connected) {
                    faults++;
                }

                // With a maximum of 2, the third counted abort ends the publication; the count
                // resets to zero only once a chunk completes.
                if (faults > MAXIMUM_FAULTS) {
                    LOG.log(Level.WARNING, "Aborting publication of conversation {0} from {1} because of to many faults", new Object[]{conversationID, originID});
                    destroy();
                } else {
                    // Retry path: with transferring false and the chunk still at the head,
                    // checkEndCondition calls startNextTransfer, which creates a fresh agent for
                    // the same chunk.
                    if (currentTransferAgent != null)
                        currentTransferAgent.destroy();
                    currentTransferAgent = null;
                    transferring = false;
                    checkEndCondition();
                }

            }
        }

    }


    /**
     * This variant, which carries a federation ID, is ignored by the publisher.
     */
    @Override
    public void transferAbort(ConversationID conversationID,
                              MessageID messageID,
                              RootChunk rootChunk,
                              FederationID federationID) {

    }

    /**
     * A missing chunk is only logged; the agent keeps running and its outcome arrives through
     * transferComplete or transferAbort.
     */
    @Override
    public void failedToGetChunk(ConversationID conversationID,
                                 MessageID rootMessageID,
                                 RootChunk rootChunk,
                                 MessageID chunkID) {

        if (this.conversation.getConversationID().equals(conversationID)) {
            if (Objects.equals(currentRootChunk, rootChunk)) {
                LOG.log(Level.INFO, "TransferAgent for rootChunk {0} failed to get chunk {1}", new Object[]{rootChunk.rootChunkID, chunkID});
            }
        }

    }

    @Override
    public String toString() {
        // Renders the same data as toJSON.
        return toJSON().toString(0);
    }

    /**
     * Identity rests only on conversation, source and origin, so the lists and transfer state are
     * ignored and a reloaded copy equals the live publisher.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Publisher publisher = (Publisher) o;
        return conversation.equals(publisher.conversation)
                && sourceID.equals(publisher.sourceID)
                && originID.equals(publisher.originID);
    }

    /**
     * Uses the same three fields as equals, so equal publishers hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(conversation, sourceID, originID);
    }
}
