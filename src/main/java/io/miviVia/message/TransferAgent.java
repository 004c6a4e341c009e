package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ExecuteOnConnectionHelper;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves as an InputStream only for the randomAccess target: read, skip and seek move the head
 * position, and each read pulls bytes from the one chunk that covers head. The listener interfaces
 * feed arriving chunk messages into the processing queue and abort the transfer when its
 * conversation, owner federation or root message goes away.
 */
public final class TransferAgent extends InputStream implements MessageChangeListener, ConversationChangeListener, EndpointChangeListener {

    private static final Logger LOG = Logger.getLogger(TransferAgent.class.getSimpleName());

    private static final String CONVERSATION_ID = "a";

    private static final String MESSAGE_ID = "b";
    private static final String TRANSFER_TARGET = "d";
    private static final String FILE_NAME = "e";

    private static final String TOTAL_BYTES_TRANSFERRED = "f";
    private static final String ROOT_CHUNK = "g";
    private static final String WHEN_CREATED = "h";
    private static final String WHEN_LAST_TRANSFERRED = "i";
    private static final String SEND_TRANSFER_UPDATES = "j";
    private static final String FROM_POST = "k";
    private static final String CHUNKS_TO_FETCH = "l";
    private static final String CHUNKS_COMPLETE = "m";
    private static final String SUSPENDED = "n";
    private static final String TRANSFER_STATUS = "o";
    private static final String BASE_DIRECTORY = "p";
    private static final String ROLL_BACK_TOTAL_FILES_TRANSFERRED = "q";
    private static final String ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET = "r";
    private static final String ROLL_BACK_STAR_BUNDLE_ENTRY = "s";
    private static final String ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET = "t";
    private static final String TRANSFER_AGENT_ID = "u";

    /**
     * Evaluated once when the class loads. When true, failedToGetChunk neither releases the
     * pipeline slot nor retries or aborts; it only raises the failure event.
     */
    private static final boolean I_AM_AN_MCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();

    @Field(key = TRANSFER_AGENT_ID, description = "Transfer agent ID", example = "9c2f4c67-0d3a-4f41-a2d4-2a9e9ac2d2a1")
    private UUID transferAgentID;

    @Field(key = CONVERSATION_ID, description = "Conversation ID")
    public ConversationID conversationID;

    @Field(key = MESSAGE_ID, description = "Root message ID")
    public MessageID rootMessageID;

    @Field(key = ROOT_CHUNK, description = "Root chunk")
    public RootChunk rootChunk;

    /**
     * Chunks not yet written, in the order they are requested; closeChunk removes each one as it
     * completes. fromJSON may move the chunk at the rollback offset to the front so it is
     * requested first.
     */
    @Field(key = CHUNKS_TO_FETCH, description = "Chunks to fetch")
    public final CopyOnWriteArrayList<ChunkContainer> chunksToFetch = new CopyOnWriteArrayList<>();

    /**
     * Chunks already processed. Its size is the chunk count reported in progress events, and
     * getByteArray rebuilds the content from these entries.
     */
    @Field(key = CHUNKS_COMPLETE, description = "Chunks complete")
    public final Set<ChunkContainer> chunksComplete = ConcurrentHashMap.newKeySet();

    /**
     * Chunks requested but not yet closed, capped at six by isCanAddToPipeline. A parked
     * out-of-order chunk stays here until closeChunk runs, so it keeps its slot and is not
     * requested again.
     */
    public final Set<ChunkContainer> pipeline = ConcurrentHashMap.newKeySet();

    @Field(key = TRANSFER_TARGET, description = "Transfer target", example = "byteArray")
    public TransferTarget transferTarget;

    @Field(key = BASE_DIRECTORY, description = "Base directory")
    public String baseDirectory;

    @Field(key = FILE_NAME, description = "File name")
    public String fileName;

    @Field(key = TOTAL_BYTES_TRANSFERRED, description = "Total bytes transferred")
    public long totalBytesTransferred;

    /**
     * Set when getChunk returns null, meaning the chunk must arrive later through messageChanged.
     */
    public long whenLastRequested = 0;
    public boolean destroyed = false;

    @Field(key = WHEN_CREATED, description = "When created Milliseconds since epoch time.", example = "1700000000000")
    private long whenCreated;

    /**
     * Clock value of the first chunk request, set once in doResume and used by finalizeTransfer to
     * time the transfer; it stays 0 if no chunk was ever requested.
     */
    private long firstTransferRequest = 0;

    @Field(key = WHEN_LAST_TRANSFERRED, description = "When last transferred Milliseconds since epoch time.", example = "1700000000000")
    private long whenLastTransferred; //Milliseconds SINCE epoch time

    /**
     * Read position of the random-access stream, moved by read, skip and seek.
     */
    private long head = 0;
    /**
     * Starts with no permits, so a random-access reader blocks in acquire until the processor
     * thread releases it for the requested chunk, or until destroy releases it.
     */
    private final Semaphore semaphore = new Semaphore(0);
    private MessageID randomAccessMessageID;
    /**
     * Cache of the last chunk read in random access. Reads that stay within the same chunk message
     * skip the network request and the semaphore wait.
     */
    private Chunk lastChunk;
    private MessageID lastChunkMessageID;

    @Field(key = SEND_TRANSFER_UPDATES, description = "Send transfer updates", example = "true")
    public boolean sendTransferUpdates = true;

    @Field(key = FROM_POST, description = "From post", example = "true")
    public boolean fromPost = false;

    /**
     * Bounded to 1024 entries. addLast throws IllegalStateException when it is full, and takeFirst
     * blocks the processor thread while it is empty.
     */
    final LinkedBlockingDeque<MessageContainer> messageContainerQueue = new LinkedBlockingDeque<>(1024);
    /**
     * Chunk messages that arrived ahead of their turn, keyed by chunk offset. The processor
     * removes the entry whose key equals nextExpectedChunkOffset before it waits on the queue
     * again.
     */
    final ConcurrentMap<Long, MessageContainer> outOfOrderMessageContainers = new ConcurrentHashMap<>();

    private boolean keepRunning = true;
    private boolean toMe = false;

    long timeSinceLastTransfer;
    /**
     * transferLock serializes resume, abort, destroy, failure handling and message queueing;
     * transferStatusLock guards only status changes. Both are reentrant, so abortTransfer can call
     * destroy while still holding transferLock.
     */
    private final ReentrantLock transferLock = new ReentrantLock();
    private final ReentrantLock transferStatusLock = new ReentrantLock();
    private ExecuteOnConnectionHelper executeOnConnectionHelper;

    @Field(key = TRANSFER_STATUS, description = "Transfer status", example = "queued")
    public TransferStatus transferStatus = TransferStatus.queued;
    public int payloadPriority = 1;

    /**
     * starBundle is set in init from the root chunk's file type. outputFile is the file being
     * written: the single output file, or the file of the current bundle entry.
     */
    public boolean starBundle = false;
    public File outputFile = null;
    /**
     * Bytes already written into the current bundle entry. An entry's content can span several
     * chunks, so this carries over from one chunk to the next until the entry closes.
     */
    public long starBundleEntryOffset = 0;

    /**
     * The rollBack fields hold the values from just before the chunk now being processed was
     * opened. Only these are persisted, so a restored agent reprocesses that chunk from a
     * consistent state.
     */
    @Field(key = ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET, description = "Roll back star bundle entry offset", example = "123")
    public long rollBackStarBundleEntryOffset = 0;

    public StarBundleEntry starBundleEntry = null;

    @Field(key = ROLL_BACK_STAR_BUNDLE_ENTRY, description = "Roll back star bundle entry")
    public StarBundleEntry rollBackStarBundleEntry = null;

    /**
     * Offset of the next chunk to write, advanced by openChunk by the length of each chunk
     * written. A chunk whose container offset differs from this value is parked.
     */
    public long nextExpectedChunkOffset = 0;

    @Field(key = ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET, description = "Roll back next expected chunk offset", example = "123")
    public long rollBackNextExpectedChunkOffset = 0;

    public String starBundleFileName = null;
    public long totalFilesTransferred = 0;

    @Field(key = ROLL_BACK_TOTAL_FILES_TRANSFERRED, description = "Roll back total files transferred", example = "123")
    public long rollBackTotalFilesTransferred = 0;

    /**
     * Wraps a queued chunk message; a null message is the shutdown sentinel that ends the
     * processor loop.
     */
    record MessageContainer(Message message) {

        public boolean isShutdown() {
            return message == null;
        }

        public static MessageContainer shutdown() {
            return new MessageContainer(null);
        }
    }

    /**
     * Marker for the most recent step the agent took. It is set at each stage but never steers
     * control flow in this class.
     */
    public enum Hint {
        none,
        close,
        noMoreChunkContainers,
        failedToGetChunk,
        processChunk,
        resumeTransfer,
        throttle,
        suspended,
        unSuspended,
        init,
        abort
    }
    /**
     * Starts as none; init sets it to init, and later steps overwrite it.
     */
    public Hint hint = Hint.none;

    /**
     * Filled by init from chunksToFetch only. A message for a chunk that was already complete when
     * init ran therefore finds no container and takes the unknown-message branch of the processor.
     */
    private final HashMap<MessageID, ChunkContainer> messageIDToChunkContainer = new HashMap<>();

    /**
     * Used by fromJSON, which fills the fields from JSON and then calls init itself.
     */
    private TransferAgent() {
    }

    /**
     * Builds a new transfer of every chunk in rootChunk and gives it a fresh random
     * transferAgentID. Through init it registers listeners, writes itself back and starts the
     * processor thread.
     */
    public TransferAgent(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk,
            TransferTarget transferTarget, String baseDirectory, String fileName,
            boolean sendTransferUpdates, boolean fromPost) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunk = rootChunk;
        this.transferTarget = transferTarget;
        // Random-access transfers do not write to a file, so they take no file name and leave the
        // root chunk's name as it is.
        if (!TransferTarget.randomAccess.equals(transferTarget)) {
            this.fileName = fileName;
            this.rootChunk.fileName = fileName;
        }
        this.sendTransferUpdates = sendTransferUpdates;
        this.fromPost = fromPost;
        this.baseDirectory = baseDirectory;
        // The chunks are queued in the order rootChunk lists them, and doResume requests them in
        // that order.
        chunksToFetch.addAll(rootChunk.chunkContainers);//all chunks to be fetched
        whenCreated = MiviVia.getSystemCurrentTimeMillis();
        whenLastTransferred = 0L; //Milliseconds SINCE epoch time
        transferAgentID = UUID.randomUUID();
        init();
    }

    /**
     * Shared by the constructor and fromJSON, so it must run only after rootChunk, transferTarget
     * and chunksToFetch are set. It registers listeners for the root message and for each chunk
     * still to fetch, sets priority and status for the target, and starts the chunk processor.
     */
    private void init() {
        starBundle = FileType.starBundle.equals(rootChunk.fileType);
        starBundleFileName = rootChunk.fileName;
        toMe = EndpointFactory.getMyEndpointID().equals(rootChunk.originID);
        ConversationFactory.addChangeListener(this);
        EndpointFactory.addEndpointChangeListener(this);
        if (rootMessageID != null) {
            MessageFactory.addChangeListener(this, rootMessageID);//add TransferAgent as listener to MessageFactory for rootMessageID
        }

        // The map entry lets the processor match an arriving message to its chunk, and the
        // listener delivers the message through messageChanged.
        chunksToFetch.forEach((chunkContainer) -> {
            messageIDToChunkContainer.put(chunkContainer.messageID, chunkContainer);
            MessageFactory.addChangeListener(this, chunkContainer.messageID);//add TransferAgent as listener to chunkContainer message IDs to manage outstanding transfers
        });

        LOG.log(Level.FINE, "Initialized {0} transfer", rootChunk.rootChunkID);
        hint = Hint.init;

        // randomAccess runs at once with payload priority 0 and is never written back. The file
        // and miviVia targets first check disk space, and other targets are written back directly.
        switch (transferTarget) {
            case randomAccess -> {
                payloadPriority = 0;
                transferStatus = TransferStatus.running;
            }
            case file, miviVia -> {
                // Check disk space before setting up inbound transfer
                long spaceNeeded = rootChunk.fileSize * 4L;
                long spaceAvailable = MiviVia.getFreeDiskSpace();
                // The check requires four times the file size to be free: for example, a
                // 1,000,000-byte file needs 4,000,000 free bytes.
                if (spaceNeeded > spaceAvailable) {
                    // The notice and the abort run on their own virtual thread. init then returns
                    // early, so no chunk processor is started and nothing is written back for this
                    // agent.
                    Thread.ofVirtual().start(() -> {
                        notifyListeners(spaceNeeded, spaceAvailable);
                        abortTransfer();
                    });
                    return;
                }
                MessageFactory.writeBackTransferAgent(this);
            }
            default -> MessageFactory.writeBackTransferAgent(this);
        }

        // Started last, after listeners are registered and state is written back.
        startChunkProcessor();
    }

    /**
     * Resolves outputFileName against baseDirectory when one is set. For a new file under the keep
     * strategy, an existing file is not reused; FileUtils picks a unique name.
     */
    private void computeOutputFile(String outputFileName, boolean newFile) {
        outputFile = baseDirectory != null && !baseDirectory.isEmpty()
                ? new File(baseDirectory, outputFileName)
                : new File(outputFileName);
        // requireNonNull is evaluated only when newFile is true, so a null export strategy throws
        // NullPointerException only for new files.
        if (newFile && Objects.requireNonNull(rootChunk.fileExportStrategy) == FileExportStrategy.keep && outputFile.exists()) {//don't over-write files
            outputFile = FileUtils.getUniqueFile(baseDirectory, outputFileName);
        }
    }

    /**
     * Tells whether a bundle entry path, once resolved, stays inside the base directory, or inside
     * the working directory when no base is set. A null or empty path counts as inside.
     */
    private boolean isWithinBaseDirectory(String pathName) {
        if (pathName == null || pathName.isEmpty()) {
            return true;
        }
        boolean hasBaseDirectory = baseDirectory != null && !baseDirectory.isEmpty();
        try {
            // Canonical forms resolve ".." and symbolic links, so a prefix test on the paths is
            // meaningful.
            File base = (hasBaseDirectory ? new File(baseDirectory) : new File("")).getCanonicalFile();
            File target = (hasBaseDirectory ? new File(baseDirectory, pathName) : new File(pathName)).getCanonicalFile();
            // Path.startsWith compares whole name elements. For example, base /data/in with entry
            // ../etc/x resolves to /data/etc/x, which is outside, so the result is false.
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            // If canonical resolution fails, the path is treated as outside the base directory.
            return false;
        }
    }

    /**
     * Picks and prepares the file that the next chunks are written to. newFile true starts the
     * file over; false keeps existing content, as when a restored agent continues a partly written
     * file.
     */
    private void prepareOutputFileForTransfer(String outputFileName, boolean newFile) {
        if (outputFileName != null && !outputFileName.isEmpty()) {
            computeOutputFile(outputFileName, newFile);
            LOG.log(Level.FINE, "Open output file {0}/{1}", new Object[]{outputFileName, outputFile});
            // fileName and rootChunk.fileName take the resolved path, which is what abort deletes
            // and completion reports. For bundles, the processor later restores the bundle's own
            // name.
            fileName = outputFile.toString();
            rootChunk.fileName = fileName;
            // When computeOutputFile chose a unique name, the file does not exist yet, so nothing
            // is deleted.
            if (newFile && outputFile.exists() && outputFile.delete()) {
                LOG.log(Level.FINER, "Deleted output file {0} at start of file transfer", outputFileName);
            }
            try {
                File parent = outputFile.getParentFile();
                // mkdirs returns false when the directories already exist; that case is silent and
                // is not an error.
                if (parent != null && parent.mkdirs()) {
                    LOG.log(Level.FINER, "Created path [{0}]", parent.toString());
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Unable to make destination path", ex);
            }
            LOG.log(Level.FINER, "Output file is open");
        } else {
            LOG.log(Level.WARNING, "Transfer{0}: Output file name is null", rootChunk.rootChunkID);
            // Without a name there is nowhere to write, so the transfer is aborted.
            abortTransfer();
        }
    }

    /**
     * Applies the source file's permissions and times to outputFile. Write access is only ever
     * removed and execute only ever added, and a time of 0 or less leaves that attribute as it is.
     */
    private void setFileProperties(boolean writePermission, boolean executePermission,
            long creationTime, long lastAccessTime, long lastModifiedTime) {
        // setWritable(false) takes effect only when the source was read-only; a writable source
        // leaves the local permission as the file system created it.
        if (!writePermission && !outputFile.setWritable(false)) {
            LOG.log(Level.WARNING, "Unable to disable write permission for file [" + outputFile + "]");
        }
        if (executePermission && !outputFile.setExecutable(true)) {
            LOG.log(Level.WARNING, "Unable to set execute permission for file [" + outputFile + "]");
        }
        try {
            if (creationTime > 0) {
                Files.setAttribute(outputFile.toPath(), "basic:creationTime", FileTime.fromMillis(creationTime), LinkOption.NOFOLLOW_LINKS);
            }
            if (lastAccessTime > 0) {
                Files.setAttribute(outputFile.toPath(), "basic:lastAccessTime", FileTime.fromMillis(lastAccessTime), LinkOption.NOFOLLOW_LINKS);
            }
            if (lastModifiedTime > 0) {
                Files.setAttribute(outputFile.toPath(), "basic:lastModifiedTime", FileTime.fromMillis(lastModifiedTime), LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to set attributes for file {0} : {1}", new Object[]{outputFile, e});
        }
    }

    /**
     * Charges the subscription for one file and, when bytesTransferred is above 0, for its byte
     * count. This happens only when the origin endpoint is known locally and isThing is true.
     */
    private void consumeTransferTokens(long bytesTransferred) {
        Endpoint endpoint = EndpointFactory.getEndpoint(rootChunk.originID);
        if (endpoint != null && endpoint.isThing()) {
            Map<TokenType, Double> tokens = new HashMap<>();
            tokens.put(TokenType.filesTransferred, 1.0);
            if (bytesTransferred > 0) {
                tokens.put(TokenType.bytesTransferred, (double) bytesTransferred);
            }
            SubscriptionManager.getInstance().consumeTokens(tokens);
        }
    }

    /**
     * The export counts as complete when the agent has stopped or been destroyed, or when nothing
     * is left to request, parked, in flight or queued. Processing branches call it after
     * closeChunk, so the current chunk is no longer counted.
     */
    private boolean isExportComplete() {
        if (!keepRunning) {
            return true;
        }
        if (destroyed) {
            return true;
        }
        if (isMoreChunksToFetch()) {
            return false;
        }
        if (!outOfOrderMessageContainers.isEmpty()) {
            return false;
        }
        if (!pipeline.isEmpty()) {
            return false;
        }
        return messageContainerQueue.isEmpty();
    }

    /**
     * Finishes the current bundle entry: it counts the file, applies the entry's permissions and
     * times to outputFile, charges tokens for the entry's length, reports progress and clears the
     * entry so the next header is read. With no entry open it does nothing.
     */
    private void closeStarBundleEntry() {
        if (starBundleEntry != null) {
            LOG.log(Level.FINE, "Closing starBundle");
            totalFilesTransferred++;
            setFileProperties(
                    starBundleEntry.canWrite, starBundleEntry.canExecute,
                    starBundleEntry.creationTime, starBundleEntry.lastAccessedTime, starBundleEntry.lastModifiedTime
            );
            consumeTransferTokens(starBundleEntry.length);
            notifyListeners();
            starBundleEntryOffset = 0;
            starBundleEntry = null;
            // Written back after each closed entry, so the saved file count matches the files
            // written so far.
            MessageFactory.writeBackTransferAgent(this);
            LOG.log(Level.FINER, "StarBundle Closed");
        }
    }

    /**
     * Raises a local transfer-progress event with the counts of chunks, bytes and files, then
     * sends the same progress to the owner and to the other members of this federation.
     */
    private void notifyListeners() {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        MessageFactory.queueEvent(
                MessageChangeEvent.transferUpdate(
                        conversationID, rootMessageID,
                        rootChunk, myFederationID,
                        chunksComplete.size(), totalBytesTransferred, totalFilesTransferred
                )
        );
        sendTransferUpdate(myFederationID);
    }

    /**
     * Raises the not-enough-disk-space event with both figures. It is called from init's
     * early-abort path, before any chunk is requested.
     */
    private void notifyListeners(long spaceNeeded, long spaceAvailable) {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        MessageFactory.queueEvent(
                MessageChangeEvent.notEnoughDiskSpace(
                        conversationID, rootMessageID,
                        rootChunk, spaceNeeded, spaceAvailable
                )
        );
        sendTransferUpdate(myFederationID);
    }

    /**
     * Reports whether a chunk can still be requested, meaning one is neither in flight nor parked.
     */
    private boolean isMoreChunksToFetch() {
        if (TransferTarget.randomAccess == transferTarget) {
            // For random access, chunks are fetched on demand, never from the queue
            return false;
        }
        return getNextChunkContainerToFetch() != null;
    }

    /**
     * Returns the first chunk in chunksToFetch that is neither in the pipeline nor parked at its
     * offset, or null when every remaining chunk is already accounted for.
     */
    private ChunkContainer getNextChunkContainerToFetch() {
        for (ChunkContainer chunkContainer : chunksToFetch) {
            if (!pipeline.contains(chunkContainer)
                    && !outOfOrderMessageContainers.containsKey(chunkContainer.offset)) {
                return chunkContainer;
            }
        }
        return null;
    }

    public long getNumberOfChunksTransferred() {
        return chunksComplete.size();
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }

    /**
     * Negative if more bytes were counted than fileSize.
     */
    public long getRemainingBytesToTransfer() {
        return rootChunk.fileSize - totalBytesTransferred;
    }

    public long getWhenCreated() {
        return whenCreated;
    }

    public long getWhenLastTransferred() {
        return whenLastTransferred;
    }

    public long getWhenLastRequested() {
        return whenLastRequested;
    }
    //////////////////////////////////////////////////////////////////////////
    //Random Access

    private ChunkContainer findChunkContainerSpanningOffset(long offset) {
        // Scans rootChunk.chunkContainers from the end and returns the last one whose offset is at
        // or below offset, or null when offset lies before every chunk. With containers in
        // ascending offset order this is the chunk that spans offset.
        int i = rootChunk.chunkContainers.size();

        while (i-- > 0) {
            ChunkContainer chunkContainer = rootChunk.chunkContainers.get(i);
            if (chunkContainer.offset <= offset) {
                return chunkContainer;
            }
        }
        return null;
    }

    /**
     * Copies bytes from the chunk that spans head into the caller's buffer and returns how many,
     * or -1 when no chunk covers head, the wait is interrupted, or head is at or past the end of
     * that chunk. A chunk change requests the chunk and blocks the calling thread until it
     * arrives.
     */
    public long transferDataAt(long head, byte[] bufferToReadInto, int offsetIntoBufferToPlaceDataRead, int requestedReadLength) {
        ChunkContainer chunkContainer = findChunkContainerSpanningOffset(head);
        if (chunkContainer != null) {
            randomAccessMessageID = chunkContainer.messageID;
            // A read inside the chunk that was read last reuses lastChunk with no new request.
            if (!randomAccessMessageID.equals(lastChunkMessageID)) {

                // Adding the chunk to the pipeline makes messageChanged queue the chunk message
                // when it arrives later.
                pipeline.add(chunkContainer);
                Message message = MessageFactory.getChunk(rootChunk.originID, conversationID, randomAccessMessageID, this, fromPost);
                if (message != null) {
                    queueMessageContainer(message);
                }
                try {
                    // The processor thread releases this only when it sees the message whose ID
                    // equals randomAccessMessageID; destroy also releases it so a blocked reader
                    // can return.
                    semaphore.acquire();
                    if (!destroyed) {
                        // After the wait, the message is read back from MessageFactory instead of
                        // the queued copy. If it is missing or the agent was destroyed, lastChunk
                        // keeps the previous chunk.
                        message = MessageFactory.getMessage(chunkContainer.messageID, false);
                        if (message != null) {
                            HyperContent hyperContent = message.getHyperContent();
                            if (hyperContent != null) {
                                lastChunk = hyperContent.getChunk();
                                lastChunkMessageID = randomAccessMessageID;
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    return -1;
                }
            }

            if (lastChunk != null) {
                // For example, head 1500 in a chunk at offset 1024 of length 1024 gives
                // startPosition 476 and 548 bytes left, so a request for 1000 bytes copies 548.
                long startPosition = head - chunkContainer.offset;
                long byteRemainingInChunk = lastChunk.byteArray.length - startPosition;
                long actualBytesRead = Math.min(requestedReadLength, byteRemainingInChunk);

                // Zero or fewer bytes left means head is past this chunk's data, which is reported
                // as end of stream.
                if (actualBytesRead < 1) {
                    return -1;
                }
                System.arraycopy(
                        lastChunk.byteArray,
                        (int) startPosition,
                        bufferToReadInto,
                        offsetIntoBufferToPlaceDataRead,
                        (int) actualBytesRead
                );
                return actualBytesRead;
            }
        }
        return -1;
    }

    @Override
    public int read() throws IOException {
        byte[] byteArray = new byte[1];
        if (read(byteArray, 0, 1) == 1) {
            // The mask turns the signed byte into the 0 to 255 range that InputStream.read
            // returns, so -1 keeps its end-of-stream meaning.
            return byteArray[0] & 0xFF;
        }
        return -1;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        // Skipping is clamped to the bytes left before fileSize: for example, with fileSize 100
        // and head 90, skip(50) moves head to 100 and returns 10.
        long remaining = rootChunk.fileSize - head;
        long toBeSkipped = Math.min(n, remaining);
        head += toBeSkipped;
        return toBeSkipped;
    }

    /**
     * The new position must be in the range 0 to fileSize minus 1; nothing is fetched until the
     * next read.
     */
    public void seek(long head) throws IndexOutOfBoundsException {
        if (head < 0 || head >= rootChunk.fileSize) {
            throw new IndexOutOfBoundsException();
        }
        this.head = head;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // These checks follow the InputStream.read contract; a zero-length read returns 0 without
        // fetching any chunk.
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        long bytesRead = transferDataAt(head, b, off, len);
        if (bytesRead > -1) {
            head += bytesRead;
            return (int) bytesRead;
        }
        return -1;
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Closing the stream destroys the whole agent, which stops its processor thread and
     * unregisters its listeners.
     */
    @Override
    public void close() {
        LOG.log(Level.FINE, "Closing random access stream");
        hint = Hint.close;
        destroy();
    }

    //Random Access
    //////////////////////////////////////////////////////////////////////////
    public void setTransferStatus(TransferStatus transferStatus) {
        // The change is ignored when the agent is destroyed or the status is unchanged. A
        // running-to-queued change prints a stack trace and is still applied. Suspending cancels
        // any pending connection retry, and every change is written back except for random access.
        try {
            transferStatusLock.lock();
            if (!destroyed && !this.transferStatus.equals(transferStatus)) {
                if (this.transferStatus.equals(TransferStatus.running)
                        && transferStatus.equals(TransferStatus.queued)) {
                    new MiviViaException("RUNNING -> QUEUED").printStackTrace();
                }

                this.transferStatus = transferStatus;
                LOG.log(Level.FINE, "TransferAgent {0} set status to {1}", new Object[]{rootChunk.rootChunkID, transferStatus});
                if (isSuspended()) {
                    //throttle back, halt any outstanding transfers
                    if (executeOnConnectionHelper != null) {
                        executeOnConnectionHelper.cancel();
                        executeOnConnectionHelper = null;
                    }
                    hint = Hint.suspended;
                }
                if (TransferTarget.randomAccess != transferTarget) {
                    MessageFactory.writeBackTransferAgent(this);
                }
            }
        } finally {
            transferStatusLock.unlock();
        }
    }

    /**
     * Another chunk may be requested only while fewer than six are in the pipeline and
     * chunksToFetch still holds more than the pipeline does; for example, 3 to fetch with 3 in
     * flight gives false.
     */
    private boolean isCanAddToPipeline() {
        if (pipeline.size() == 6) {
            return false;
        }
        return chunksToFetch.size() - pipeline.size() > 0;
    }

    public boolean isSuspended() {
        return TransferStatus.suspended.equals(transferStatus);
    }

    public boolean isRunning() {
        return TransferStatus.running.equals(transferStatus);
    }

    public boolean isQueued() {
        return TransferStatus.queued.equals(transferStatus);
    }

    public boolean isQueuedOrWaiting() {
        return isQueued() || isWaitingForConnection();
    }

    public boolean isCompleted() {
        return TransferStatus.completed.equals(transferStatus);
    }

    public boolean isWaitingForConnection() {
        return TransferStatus.waitingForConnection.equals(transferStatus);
    }

    /**
     * Hands a resume request to MessageFactory, which decides when doResume runs; a suspended
     * agent is left alone.
     */
    void resumeTransfer() {
        try {
            transferLock.lock();

            if (isSuspended()) {
                LOG.log(Level.FINE, "Transfer is suspended");
                return;
            }
            //ask for more chunks
            MessageFactory.resumeTransferRequest(this, false);
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Fills the pipeline with chunk requests while the agent is running. A suspended or destroyed
     * agent is purged from MessageFactory instead, and a zero-length file is created directly
     * because there are no chunks to fetch.
     */
    void doResume() {
        try {
            transferLock.lock();
            if (isSuspended() || destroyed) {
                LOG.log(Level.FINE, "Transfer agent {0} is suspended or destroyed at doResume, purge again", rootChunk.rootChunkID);
                MessageFactory.purgeTransferAgent(this);
                return;
            }

            // A zero-length transfer has no chunks to fetch. Only the file target does anything
            // here: it creates the empty file on a virtual thread and finalizes when creation
            // succeeds.
            if (rootChunk.fileSize == 0) {
                if (TransferTarget.file.equals(transferTarget)) {
                    Thread.ofVirtual().start(() -> {
                        File outputFile = new File(fileName);
                        try {
                            if (outputFile.createNewFile()) {
                                LOG.log(Level.FINE, "Created empty file {0}", outputFile);
                                finalizeTransfer();
                                sendTransferUpdate(EndpointFactory.getMyFederationID());
                            } else {
                                LOG.log(Level.WARNING, "Failed to create empty file {0}", outputFile);
                            }
                        } catch (IOException e) {
                            LOG.log(Level.WARNING, "Failed to create empty file {0} : {1}", new Object[]{outputFile, e});
                        }
                    });
                }
                return;
            }
            int chunksAddedToPipeline = 0;
            // isRunning is rechecked on each pass, so a status change made on another thread stops
            // further requests. Random-access agents never fill the pipeline here.
            while (isCanAddToPipeline() && !TransferTarget.randomAccess.equals(transferTarget) && isRunning()) {
                //just keep adding chunks to the pipeline
                hint = Hint.resumeTransfer;
                ChunkContainer chunkContainer = getNextChunkContainerToFetch();
                if (chunkContainer != null) {
                    pipeline.add(chunkContainer);
                    MessageID messageID = chunkContainer.messageID;
                    if (firstTransferRequest == 0) {
                        firstTransferRequest = MiviVia.getSystemCurrentTimeMillis();
                    }
                    // A non-null result means the chunk is already available locally and goes
                    // straight onto the queue; otherwise it arrives later through messageChanged.
                    Message message = MessageFactory.getChunk(rootChunk.originID, conversationID, messageID, this, fromPost);
                    if (message != null) {
                        queueMessageContainer(message);//if null, waiting to receive message payload.
                    } else {
                        whenLastRequested = MiviVia.getSystemCurrentTimeMillis();
                        LOG.log(Level.FINER, "Requesting chunk {0} of rootChunk {1}, pipeline depth {2}", new Object[]{messageID, rootChunk.rootChunkID, pipeline.size()});
                    }
                    chunksAddedToPipeline++;
                } else {
                    LOG.log(Level.FINE, "No more chunks to request");
                }
            }
            // Nothing left to request and nothing in flight means this agent has no more chunks to
            // transfer.
            if (!isMoreChunksToFetch() && pipeline.isEmpty()) {
                LOG.log(Level.FINER, "No more chunkContainers to transfer");
                hint = Hint.noMoreChunkContainers;
            } else if (chunksAddedToPipeline > 0) {
                LOG.log(Level.FINER, "Added {0} chunks to pipeline", chunksAddedToPipeline);
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Only the file target leaves a partial file on disk. For a bundle, only an open entry's file
     * counts, because fileName then points to that entry and finished entries stay in place.
     */
    private boolean shouldRemovePartiallyTransferredFile() {
        if (!TransferTarget.file.equals(transferTarget)) {
            return false;
        }
        if (starBundle && starBundleEntry == null) {
            return false;
        }
        return !isCompleted();
    }

    /**
     * Deletes any partial output, raises the abort event and destroys the agent. It runs once;
     * after destroy, the destroyed flag makes later calls return without doing anything.
     */
    void abortTransfer() {
        try {
            transferLock.lock();
            if (!destroyed) {
                LOG.log(Level.FINE, "Abort {0} transfer", rootChunk.rootChunkID);
                if (shouldRemovePartiallyTransferredFile()) {
                    LOG.log(Level.FINEST, "Attempting to remove partially transferred file {0}", fileName);
                    try {
                        File file = new File(fileName);
                        if (file.delete()) {
                            LOG.log(Level.FINE, "Removed partially transferred file {0}", fileName);
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Failed to remove partially transferred file :" + fileName, ex);
                    }
                }
                MessageFactory.queueEvent(
                        MessageChangeEvent.transferAbortFile(
                                conversationID, rootMessageID, rootChunk
                        )
                );
                hint = Hint.abort;
                // destroy takes transferLock again, which the reentrant lock allows on the same
                // thread.
                destroy();
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Stops the processor and unregisters every listener this agent added.
     */
    void removeListeners() {
        messageContainerQueue.clear();
        // Clearing the queue and then placing the sentinel first means the processor's next
        // takeFirst returns it at once, even if it is blocked waiting.
        messageContainerQueue.addFirst(MessageContainer.shutdown());
        ConversationFactory.removeChangeListener(this);
        EndpointFactory.removeEndpointChangeListener(this);
        if (rootMessageID != null) {
            MessageFactory.removeChangeListener(this, rootMessageID);
        }
        // Iterates over every chunk in the root chunk, not just those still to fetch, so listeners
        // for chunks still parked or in flight are removed too.
        rootChunk.chunkContainers.forEach((chunkContainer) -> {
            MessageFactory.removeChangeListener(this, chunkContainer.messageID);
        });
    }

    /**
     * Marks the agent destroyed, drops in-flight and parked chunks, cancels a pending connection
     * retry and stops the processor. The finally block runs on every call, so a repeated call
     * still leaves the conversation and purges the agent.
     */
    public void destroy() {
        try {
            transferLock.lock();
            if (!destroyed) {
                destroyed = true;
                keepRunning = false;
                pipeline.clear();
                outOfOrderMessageContainers.clear();
                LOG.log(Level.FINE, "Destroy {0} transfer", rootChunk.rootChunkID);
                if (executeOnConnectionHelper != null) {
                    executeOnConnectionHelper.cancel();
                    executeOnConnectionHelper = null;
                }
                removeListeners();
                // Wakes a random-access reader blocked in transferDataAt; it sees destroyed and
                // returns.
                semaphore.release();
            }
        } finally {
            // An agent without a root message leaves its conversation when it ends, unless it
            // serves random access.
            if (rootMessageID == null && conversationID != null && !TransferTarget.randomAccess.equals(transferTarget)) {
                ConversationFactory.leaveConversation(conversationID, MiviVia.getSystemCurrentTimeMillis(), true);
            }
            MessageFactory.purgeTransferAgent(this);
            transferLock.unlock();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TransferAgent that = (TransferAgent) o;
        // Identity is the transferAgentID alone, which is random for each new agent and restored
        // by fromJSON, so a restored agent equals the one that was saved.
        return Objects.equals(transferAgentID, that.transferAgentID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transferAgentID);
    }

    private boolean isPipelineContains(MessageID messageID) {
        for (ChunkContainer chunkContainer : pipeline) {
            if (chunkContainer.messageID.equals(messageID)) {
                return true;
            }
        }
        return false;
    }

    private ChunkContainer getChunkContainer(MessageID messageID) {
        return messageIDToChunkContainer.get(messageID);
    }

    /**
     * Callback of the connection helper, passed as both of its actions. A running agent refills
     * its pipeline directly; any other status except completed asks MessageFactory to resume. The
     * helper reference is cleared afterwards.
     */
    void tryToGetChunk() {
        if (isRunning()) {
            doResume();
        } else if (!isCompleted()) {
            MessageFactory.resumeTransferRequest(this, true);
        }
        executeOnConnectionHelper = null;
    }

    /**
     * Handles a chunk request that failed. It releases the chunk's pipeline slot, raises a failure
     * event and then aborts or waits for the origin to be reachable again, depending on the
     * origin's network statistics and relationship.
     */
    void failedToGetChunk(MessageID messageID) {
        try {
            transferLock.lock();
            // Removing the chunk from the pipeline lets getNextChunkContainerToFetch offer it
            // again on the next resume.
            if (!I_AM_AN_MCP) {
                ChunkContainer chunkContainer = getChunkContainer(messageID);
                if (chunkContainer != null) {
                    if (pipeline.remove(chunkContainer)) {
                        LOG.log(Level.WARNING, "failedToGetChunk: Transfer agent {0} Chunk {1}, releasing token", new Object[]{rootChunk.rootChunkID, messageID});
                    } else {
                        LOG.log(Level.WARNING, "failedToGetChunk: message was not in pipeline {0}", messageID);
                    }
                } else {
                    LOG.log(Level.WARNING, "failedToGetChunk: no chunkContainer associated with {0}", messageID);
                }
            }
            hint = Hint.failedToGetChunk;
            LOG.log(Level.WARNING, "Transfer {0} failed to get chunk {1}", new Object[]{rootChunk.rootChunkID, messageID});
            MessageFactory.queueEvent(
                    MessageChangeEvent.failedToGetChunk(conversationID, rootMessageID,
                            rootChunk, messageID)
            );
            // Suspended, destroyed and MCP agents stop after the event and make no recovery
            // attempt.
            if (isSuspended() || destroyed || I_AM_AN_MCP) {
                return;
            }
            NetworkStatistics networkStatistics = Transporter.getInstance().getNetworkStatistics(rootChunk.originID);
            if (networkStatistics != null) {
                // An uptime above 5 means the origin looks connected, so the failure is treated as
                // permanent and the transfer aborts.
                if (networkStatistics.getUpTime() > 5) {
                    LOG.log(Level.WARNING, "failedToGetChunk: Unable to recover from failure to get chunk {0}, aborting transfer", messageID);
                    abortTransfer();
                } else {
                    // A retry is scheduled only once no other chunk is in flight; while requests
                    // are still outstanding, the agent waits for them.
                    if (pipeline.isEmpty()) {
                        //no outstanding chunks, retry once the origin is reachable again
                        MessageFactory.setTransferAgentWaitingForConnection(this);
                        if (executeOnConnectionHelper != null) {
                            LOG.log(Level.WARNING, "failedToGetChunk: Cancel existing executeOnConnectionHelper");
                            executeOnConnectionHelper.cancel();
                        }
                        LOG.log(Level.WARNING, "failedToGetChunk: scheduling connection helper");
                        // The helper calls tryToGetChunk when the origin connects, and calls it
                        // again once its 12-hour window ends.
                        executeOnConnectionHelper = new ExecuteOnConnectionHelper(
                                rootChunk.originID,
                                TimeUnit.HOURS.toMillis(12L),
                                this::tryToGetChunk,
                                this::tryToGetChunk
                        );
                    }
                }
            } else {
                // With no statistics for the origin, the transfer aborts only when there is no
                // longer a relationship with the origin; otherwise it just logs and waits.
                if (!EndpointFactory.doIHaveARelationshipWith(rootChunk.originID)) {
                    LOG.log(Level.WARNING, "failedToGetChunk: No longer associated with the owner of this starDrop {0}, aborting transfer", rootChunk.rootChunkID);
                    abortTransfer();
                } else {
                    LOG.log(Level.WARNING, "failedToGetChunk: can not get network statistics for endpoint {0}", rootChunk.originID);
                }
            }
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Messages are dropped once the agent has stopped running, so nothing is queued behind the
     * shutdown sentinel.
     */
    public void queueMessageContainer(Message message) {
        if (keepRunning) {
            messageContainerQueue.addLast(new MessageContainer(message));
            LOG.log(Level.FINER, "Queued messageContainer.  Queue depth {0}, pipeline depth {1}", new Object[]{messageContainerQueue.size(), pipeline.size()});
        }
    }

    /**
     * Starts the one consumer thread that writes chunks in offset order. Each pass takes the
     * parked chunk at nextExpectedChunkOffset, or else the next queued message, and then writes,
     * parks or hands over that chunk depending on the target. The loop ends when keepRunning
     * becomes false.
     */
    private void startChunkProcessor() {
        Thread.ofVirtual().name("Chunk processor: " + rootChunk.rootChunkID).start(() -> {
            // A single file is opened before any chunk arrives, and truncated only when no chunk
            // has been completed yet. A bundle opens one output file for each entry as entries
            // are parsed.
            if (TransferTarget.file.equals(transferTarget)
                    && !starBundle) {
                prepareOutputFileForTransfer(fileName, chunksComplete.isEmpty());
            }
            while (keepRunning) {
                // The parked chunk is checked first, so a chunk that arrived early is written as
                // soon as its predecessor is done, without waiting for new traffic.
                MessageContainer messageContainer = outOfOrderMessageContainers.remove(nextExpectedChunkOffset);
                if (messageContainer == null) {
                    try {
                        messageContainer = messageContainerQueue.takeFirst();
                        // The sentinel, or a stop flag set while waiting, ends the loop.
                        if (messageContainer.isShutdown() || !keepRunning || destroyed) {
                            keepRunning = false;
                            continue;
                        } else {
                            LOG.log(Level.FINER, "Got next message from messageContainerQueue");
                        }
                    } catch (InterruptedException ex) {
                        keepRunning = false;
                        continue;
                    }
                } else {
                    LOG.log(Level.FINER, "For rootChunk {0}, re-ordered chunk with messageID {1}, offset {2}", new Object[]{rootChunk.rootChunkID, messageContainer.message.getMessageID(), nextExpectedChunkOffset});
                }
                Message message = messageContainer.message;
                // Only the sentinel carries a null message, and it is handled above, so reaching
                // here with null aborts the transfer.
                if (message == null) {
                    LOG.log(Level.WARNING, "Missing message from messageContainer");
                    abortTransfer();
                    continue;
                }
                hint = Hint.processChunk;
                MessageID messageID = message.getMessageID();
                ChunkContainer currentChunkContainer = getChunkContainer(messageID);
                // A message with no matching container is ignored. The transfer is nudged to keep
                // requesting chunks.
                if (currentChunkContainer == null) {
                    LOG.log(Level.WARNING, "Can not find chunkContainer associated with message {0}", messageID);
                    if (isMoreChunksToFetch() && keepRunning && !destroyed) {
                        resumeTransfer();
                    }
                    continue;
                }
                whenLastTransferred = MiviVia.getSystemCurrentTimeMillis();
                LOG.log(Level.FINER, "Transfer {0}, got chunk {1}", new Object[]{rootChunk.rootChunkID, messageID});
                // In random access the processor only signals the waiting reader; the reader then
                // fetches the chunk data itself. Messages for any other chunk are logged and
                // dropped.
                if (TransferTarget.randomAccess.equals(transferTarget)) {
                    if (randomAccessMessageID != null
                            && randomAccessMessageID.equals(messageID)) {
                        LOG.log(Level.FINE, "Got random access chunk {0}", randomAccessMessageID);
                        semaphore.release();
                    } else {
                        LOG.log(Level.WARNING, "Got unexpected message {0}, was expecting {1}", new Object[]{messageID, randomAccessMessageID});
                    }
                    continue;
                }
                // For example, with nextExpectedChunkOffset 4096, a chunk at 8192 is parked under
                // key 8192. It is written once the chunk at 4096 has advanced the expected offset
                // to 8192.
                if (currentChunkContainer.offset != nextExpectedChunkOffset) {
                    LOG.log(Level.FINE, "For rootChunkID {0}, caching chunk {1} for re-order.  Was expecting {2}, but chunk offset is {3}", new Object[]{rootChunk.rootChunkID, messageID, nextExpectedChunkOffset, currentChunkContainer.offset});
                    outOfOrderMessageContainers.put(currentChunkContainer.offset, messageContainer);
                    if (isMoreChunksToFetch() && keepRunning && !destroyed) {
                        LOG.log(Level.FINE, "Resume transfer");
                        resumeTransfer();
                    } else {
                        if (!isMoreChunksToFetch()) {
                            LOG.log(Level.FINER, "Received out of order chunk and there are no more chunks to fetch?");
                        } else {
                            LOG.log(Level.WARNING, "Must be destroyed");
                        }
                    }
                    continue;
                }
                LOG.log(Level.FINER, "Chunk is at correct offset {0}", currentChunkContainer.offset);
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent == null) {
                    LOG.log(Level.WARNING, "HyperContent was null for chunk {0}, abort transfer", message.getMessageID());
                    abortTransfer();
                    continue;
                }
                LOG.log(Level.FINER, "Chunk hyperContent is OK");
                Chunk currentChunk = hyperContent.getChunk();
                if (currentChunk == null) {
                    LOG.log(Level.WARNING, "Message {0} is missing chunk data", messageID);
                    abortTransfer();
                    continue;
                }
                LOG.log(Level.FINER, "Chunk is OK, need to open chunk");
                // Saves the rollback state and advances nextExpectedChunkOffset before anything is
                // written, so a write-back after this chunk records where to restart.
                openChunk(currentChunkContainer, currentChunk);
                if (TransferTarget.file.equals(transferTarget)) {
                    // Tracks the highest end offset written: a 1024-byte chunk at offset 2048
                    // raises the total to at least 3072.
                    totalBytesTransferred = Math.max(currentChunk.byteArray.length + currentChunkContainer.offset, totalBytesTransferred);
                    if (starBundle) {
                        // A bundle chunk is a stream of entry headers, each followed by that
                        // entry's content. An entry's content may continue into the next chunk
                        // through starBundleEntryOffset.
                        ByteBuffer bb = ByteBuffer.wrap(currentChunk.byteArray);
                        while (bb.hasRemaining() && keepRunning && !destroyed) {
                            // A header is read only when no entry is open, so the first bytes
                            // after a closed entry are taken as the next header.
                            if (starBundleEntry == null) {
                                //don't do anything quite yet, need to know whether
                                //this is a directory or an actual file
                                starBundleEntry = StarBundleEntry.readStarBundleEntry(bb);
                                if (starBundleEntry == null) {
                                    LOG.log(Level.WARNING, "Transfer {0}: could not extract starBundleEntry", rootChunk.rootChunkID);
                                    abortTransfer();
                                    return;
                                }
                                if (!isWithinBaseDirectory(starBundleEntry.toPathName)) {
                                    LOG.log(Level.WARNING, "Transfer {0}: starBundleEntry path {1} is outside of the base directory", new Object[]{rootChunk.rootChunkID, starBundleEntry.toPathName});
                                    starBundleEntry = null;
                                    abortTransfer();
                                    return;
                                }
                                prepareOutputFileForTransfer(starBundleEntry.toPathName, true);
                            }
                            // Writes no more than what the chunk holds or what the entry still
                            // needs: with 1000 bytes left in the buffer and an entry of length
                            // 5000 at offset 4500, 500 bytes are written and the other 500 belong
                            // to the next entry.
                            int numberOfBytesToTransfer = (int) Math.min(bb.remaining(), starBundleEntry.length - starBundleEntryOffset);
                            // Directories and empty files consume no content bytes, so the buffer
                            // position stays at the next header.
                            if (starBundleEntry.directory) {
                                try {
                                    if (outputFile.mkdirs()) {
                                        LOG.log(Level.FINE, "Created empty directory {0}", outputFile);
                                    }
                                } catch (Exception ex) {
                                    LOG.log(Level.WARNING, "Unable to make empty directory {0}: {1}", new Object[]{outputFile, ex});
                                }
                                closeStarBundleEntry();
                            } else if (starBundleEntry.length == 0) {
                                try {
                                    if (outputFile.createNewFile()) {
                                        LOG.log(Level.FINE, "Created empty file {0}", outputFile);
                                    }
                                } catch (IOException e) {
                                    LOG.log(Level.WARNING, "Unable to create empty file {0}: {1}", new Object[]{outputFile, e});
                                }
                                closeStarBundleEntry();
                            } else {
                                try (RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw")) {
                                    LOG.log(Level.FINER, "Saving content for file [{0}], offset = {1}, length = {2}, position = {3}", new Object[]{outputFile, starBundleEntryOffset, numberOfBytesToTransfer, bb.position()});
                                    // Seeking to the entry offset lets each later chunk append to
                                    // the same entry file.
                                    randomAccessFile.seek(starBundleEntryOffset);
                                    randomAccessFile.write(currentChunk.byteArray, bb.position(), numberOfBytesToTransfer);
                                    starBundleEntryOffset += numberOfBytesToTransfer;
                                    bb.position(bb.position() + numberOfBytesToTransfer);
                                    // The entry is closed once its full length is written;
                                    // otherwise only progress is reported.
                                    if (starBundleEntry.length == starBundleEntryOffset) {
                                        closeStarBundleEntry();
                                    } else {
                                        notifyListeners();
                                    }
                                } catch (Exception e) {
                                    LOG.log(Level.WARNING, "IOException while attempt to export file {0}", starBundleEntry.toPathName);
                                    abortTransfer();
                                }
                            }
                        }
                        // The chunk message is evicted once its bytes are on disk.
                        closeChunk(currentChunkContainer, true);
                        if (isExportComplete()) {
                            LOG.log(Level.FINE, "exporting is complete");
                            // Closes an entry that is still open, then restores the bundle's own
                            // name, which prepareOutputFileForTransfer had replaced with the last
                            // entry's path.
                            closeStarBundleEntry();
                            rootChunk.fileName = starBundleFileName;
                            finalizeTransfer();
                        }
                    } else {
                        try (RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw")) {
                            LOG.log(Level.FINER, "Saving chunk for file [{0}], offset = {1}, length = {2}", new Object[]{outputFile, currentChunkContainer.offset, currentChunk.byteArray.length});
                            // Single files are written at the container offset. A write failure
                            // aborts the transfer.
                            randomAccessFile.seek(currentChunkContainer.offset);
                            randomAccessFile.write(currentChunk.byteArray);
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Exception while saving file segment for file [" + outputFile + "]", ex);
                            abortTransfer();
                            continue;
                        }
                        closeChunk(currentChunkContainer, true);
                        // Completion counts the single file and charges tokens for the whole
                        // fileSize; properties are applied after the last write so the final times
                        // stick.
                        if (isExportComplete()) {
                            totalFilesTransferred = 1;
                            consumeTransferTokens(rootChunk.fileSize);
                            setFileProperties(rootChunk.writePermission, rootChunk.executePermission,
                                    rootChunk.creationTime, rootChunk.lastAccessTime, rootChunk.lastModifiedTime);
                            finalizeTransfer();
                        } else {
                            notifyListeners();
                        }
                    }
                } else if (TransferTarget.miviVia.equals(transferTarget)
                        || TransferTarget.byteArray.equals(transferTarget)) {
                    // For the miviVia and byteArray targets, the chunk messages are not evicted,
                    // because closeChunk is passed false, so they stay stored. This branch closes
                    // the chunk before checking completion, so chunks in flight, parked or queued
                    // are still counted.
                    closeChunk(currentChunkContainer, false);
                    if (isExportComplete()) {
                        finalizeTransfer();
                    } else {
                        notifyListeners();
                    }
                } else {
                    LOG.log(Level.WARNING, "Unknown transfer target");
                    abortTransfer();
                    continue;
                }
                // Written back after every chunk, so a restored agent loses at most the chunk
                // whose rollback was saved.
                if (TransferTarget.randomAccess != transferTarget) {
                    MessageFactory.writeBackTransferAgent(this);
                }
                // Each processed chunk frees a pipeline slot, so another request is triggered
                // here.
                if (isMoreChunksToFetch() && keepRunning && !destroyed) {
                    resumeTransfer();
                }
            }
        });

    }

    /**
     * Keeps the state as it stood before this chunk, then moves the expected offset past it.
     * Because only in-order chunks reach here, the saved offset equals this chunk's offset: for
     * example, a 1024-byte chunk at 4096 gives rollback 4096 and next 5120.
     */
    private void openChunk(ChunkContainer currentChunkContainer, Chunk currentChunk) {
        LOG.log(Level.FINE, "Open chunk with offset {0}", currentChunkContainer.offset);
        rollBackNextExpectedChunkOffset = nextExpectedChunkOffset;
        rollBackStarBundleEntry = starBundleEntry;
        rollBackStarBundleEntryOffset = starBundleEntryOffset;
        rollBackTotalFilesTransferred = totalFilesTransferred;
        nextExpectedChunkOffset = currentChunkContainer.offset + currentChunk.byteArray.length;
        LOG.log(Level.FINER, "RollbackInfo: rollBackNextExpectedChunkOffset {0}, rollBackStarBundleEntryOffset {1}, rollBackTotalFilesTransferred {2}, nextExpectedOffset {3}",
                new Object[]{rollBackNextExpectedChunkOffset, rollBackStarBundleEntryOffset, rollBackTotalFilesTransferred, nextExpectedChunkOffset});
        LOG.log(Level.FINER, "Chunk with offset {0} opened", currentChunkContainer.offset);
    }

    /**
     * Retires a chunk: it frees its pipeline slot, drops it from the fetch list and the parked
     * map, marks it complete and stops listening for its message. evictChunk false keeps the
     * message stored for targets that read it back later.
     */
    private void closeChunk(ChunkContainer currentChunkContainer, boolean evictChunk) {
        LOG.log(Level.FINE, "Closing chunk with offset {0}", currentChunkContainer.offset);
        if (pipeline.remove(currentChunkContainer)) {
            LOG.log(Level.FINE, "Removed chunk with offset {0} from pipeline", currentChunkContainer.offset);
        } else {
            LOG.log(Level.FINE, "Chunk with offset {0} was not in the pipeline", currentChunkContainer.offset);
        }
        // Removed from chunksToFetch before the completion check, so isExportComplete does not
        // count this chunk as still pending.
        chunksToFetch.remove(currentChunkContainer);

        outOfOrderMessageContainers.remove(currentChunkContainer.offset);

        chunksComplete.add(currentChunkContainer);

        if (evictChunk) {
            MessageFactory.evictMessage(currentChunkContainer.messageID);
        }
        MessageFactory.removeChangeListener(this, currentChunkContainer.messageID);
        LOG.log(Level.FINER, "Completed processing chunk with offset {0}", currentChunkContainer.offset);
    }

    /**
     * True when this federation owns neither the conversation nor the root message, in which case
     * progress is sent to the origin too.
     */
    private boolean isOtherFederation(FederationID myFederationID) {
        if (conversationID != null && !conversationID.isOwner(myFederationID)) {
            return true;
        }
        return rootMessageID != null && !rootMessageID.isOwner(myFederationID);
    }

    //let the primary endpoint (owner) know file transfer updates
    private void sendTransferUpdate(FederationID myFederationID) {
        // Does nothing when updates are off. Otherwise it sends the progress payload to the origin
        // when another federation owns the transfer, and to each other member of this federation.
        if (sendTransferUpdates) {
            Transporter transporter = Transporter.getInstance();
            if (isOtherFederation(myFederationID)) {
                Payload payload = Payload.updateTransferStatus(
                        rootChunk.originID,
                        myFederationID,
                        conversationID,
                        rootMessageID,
                        rootChunk.rootChunkID,
                        chunksComplete.size(),
                        totalBytesTransferred,
                        totalFilesTransferred,
                        isCompleted()
                );
                transporter.send(rootChunk.originID, payload);
            }
            // Every other member of this federation receives the same progress payload.
            EndpointFactory.getMyOtherFederationMemberIDs().forEach((endpointID) -> {
                Payload payload = Payload.updateTransferStatus(
                        endpointID,
                        myFederationID,
                        conversationID,
                        rootMessageID,
                        rootChunk.rootChunkID,
                        chunksComplete.size(),
                        totalBytesTransferred,
                        totalFilesTransferred,
                        isCompleted()
                );
                transporter.send(endpointID, payload);
            });
        }
    }

    /**
     * Reports the finished transfer for its target: it tells MessageFactory, raises the completion
     * event and, for file and byteArray, records the transferred file. The rate is fileSize times
     * 10000 over the elapsed milliseconds: 1,000,000 bytes in 2000 ms gives 5,000,000.
     */
    private void finalizeTransfer() {
        LOG.log(Level.FINE, "Finalizing transfer");
        hint = Hint.noMoreChunkContainers;
        long transferTime = MiviVia.getSystemCurrentTimeMillis() - firstTransferRequest;
        // A zero elapsed time yields 0 instead of dividing by zero. If no chunk was ever
        // requested, firstTransferRequest is 0 and the elapsed time is the whole clock value.
        long bps = (transferTime != 0) ? ((rootChunk.fileSize * 10000L) / transferTime) : 0;
        switch (transferTarget) {
            case file -> {
                MessageFactory.completeTransferAgent(this);
                MessageFactory.queueEvent(
                        MessageChangeEvent.transferComplete(conversationID, rootMessageID, rootChunk,
                                transferTarget, null, fileName, totalFilesTransferred)
                );
                sendTransferUpdate(MiviVia.getInstance().getMyFederationID());
                MessageFactory.recordTransferredFile(rootChunk.rootChunkID, fileName);
                LOG.log(Level.FINE, "Completed transfer {0} to file {1} in {2} ms at {3} bps",
                        new Object[]{rootChunk.rootChunkID, outputFile, transferTime, bps});
            }
            case miviVia -> {
                MessageFactory.completeTransferAgent(this);
                MessageFactory.queueEvent(
                        MessageChangeEvent.transferComplete(conversationID, rootMessageID, rootChunk,
                                transferTarget, null, null, totalFilesTransferred)
                );
                sendTransferUpdate(MiviVia.getInstance().getMyFederationID());
                LOG.log(Level.FINE, "Completed transfer {0} to MiviVia in {1} ms at {2} bps",
                        new Object[]{rootChunk.rootChunkID, transferTime, bps});
            }
            case byteArray -> {
                // The status is set to completed first, because getByteArray returns null until
                // the transfer is completed.
                setTransferStatus(TransferStatus.completed);
                MessageFactory.completeTransferAgent(this);
                byte[] byteArray = getByteArray();
                MessageFactory.queueEvent(
                        MessageChangeEvent.transferComplete(
                                conversationID, rootMessageID, rootChunk,
                                transferTarget, byteArray, null, 1L
                        )
                );
                MessageFactory.recordTransferredFile(rootChunk.rootChunkID, fileName);
                LOG.log(Level.FINE, "Completed transfer {0} of byte array in {1} ms at {2} bps",
                        new Object[]{rootChunk.rootChunkID, transferTime, bps});
            }
            default -> {
            }
        }
        LOG.log(Level.FINER, "Transfer finalized");
    }

    /**
     * Rebuilds the content by copying each completed chunk's stored bytes to its offset in an
     * array of fileSize bytes. The chunk messages stay stored for this target because closeChunk
     * did not evict them; a missing message leaves zeros in its range.
     */
    public byte[] getByteArray() {
        if (isCompleted()) {
            // The cast limits this to content that fits in an int-sized array.
            byte[] byteArray = new byte[(int) rootChunk.fileSize];
            chunksComplete.forEach((chunkContainer) -> {
                Message message = MessageFactory.getMessage(chunkContainer.messageID, false);
                if (message != null) {
                    HyperContent hyperContent = message.getHyperContent();
                    if (hyperContent != null) {
                        Chunk chunk = hyperContent.getChunk();
                        System.arraycopy(chunk.byteArray, 0, byteArray, (int) chunkContainer.offset, chunk.byteArray.length);
                    }
                }
            });
            return byteArray;
        }
        return null;
    }

    /**
     * Persists the agent. In-flight and parked chunks are not saved, nor are the live offset and
     * entry fields; only their rollback copies are, and each of those is written only when it is
     * non-zero or non-null.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, conversationID.toJSON());
        if (rootMessageID != null) {
            result.put(MESSAGE_ID, rootMessageID.toJSON());
        }
        result.put(TRANSFER_TARGET, transferTarget.name());
        if (fileName != null) {
            result.put(FILE_NAME, fileName);
        }
        result.put(TOTAL_BYTES_TRANSFERRED, totalBytesTransferred);

        result.put(ROOT_CHUNK, rootChunk.toJSON());
        result.put(WHEN_CREATED, whenCreated);
        result.put(WHEN_LAST_TRANSFERRED, whenLastTransferred);
        result.put(SEND_TRANSFER_UPDATES, sendTransferUpdates);
        result.put(FROM_POST, fromPost);
        JSONArray fetchArray = new JSONArray();
        chunksToFetch.forEach((chunkContainer) -> {
            fetchArray.put(chunkContainer.toJSON());
        });
        result.put(CHUNKS_TO_FETCH, fetchArray);
        JSONArray completeArray = new JSONArray();
        chunksComplete.forEach((chunkContainer) -> {
            completeArray.put(chunkContainer.toJSON());
        });
        result.put(CHUNKS_COMPLETE, completeArray);
        result.put(TRANSFER_STATUS, transferStatus.name());
        if (baseDirectory != null) {
            result.put(BASE_DIRECTORY, baseDirectory);
        }

        // Zero values are omitted here; fromJSON then leaves the defaults of 0 and null.
        if (rollBackTotalFilesTransferred != 0) {
            result.put(ROLL_BACK_TOTAL_FILES_TRANSFERRED, rollBackTotalFilesTransferred);
        }
        if (rollBackNextExpectedChunkOffset > 0) {
            result.put(ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET, rollBackNextExpectedChunkOffset);
        }
        if (rollBackStarBundleEntry != null) {
            result.put(ROLL_BACK_STAR_BUNDLE_ENTRY, rollBackStarBundleEntry.toByteArray());
        }
        if (rollBackStarBundleEntryOffset > 0) {
            result.put(ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET, rollBackStarBundleEntryOffset);
        }
        result.put(TRANSFER_AGENT_ID, transferAgentID.toString());
        return result;
    }

    /**
     * Restores a saved agent. It fills fields from each key, makes sure the chunk at the rollback
     * offset is fetched again, reopens a saved bundle entry's file without truncating it, and then
     * runs init as a new agent does.
     */
    public static TransferAgent fromJSON(JSONObject json) {
        TransferAgent result = new TransferAgent();
        // Keys are handled in keySet order, so no case may depend on another field being set
        // first, except for the checks after the loop.
        json.keySet().forEach((key) -> {
            switch (key) {
                case TRANSFER_AGENT_ID -> result.transferAgentID = UUID.fromString(json.getString(key));
                case CONVERSATION_ID -> {
                    result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                }
                case MESSAGE_ID -> {
                    result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key));
                }
                case TRANSFER_TARGET -> {
                    try {
                        result.transferTarget = TransferTarget.valueOf(json.getString(key));
                    } catch (Exception e) {
                        // unknown transfer target is left unset
                    }
                }
                case FILE_NAME -> {
                    result.fileName = json.getString(key);
                }
                case TOTAL_BYTES_TRANSFERRED -> {
                    result.totalBytesTransferred = json.getLong(key);
                }
                case ROOT_CHUNK -> {
                    result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
                    result.toMe = EndpointFactory.getMyEndpointID().equals(result.rootChunk.originID);
                }
                case WHEN_CREATED -> {
                    result.whenCreated = json.getLong(key);
                }
                case WHEN_LAST_TRANSFERRED -> {
                    result.whenLastTransferred = json.getLong(key);
                }
                case SEND_TRANSFER_UPDATES -> {
                    result.sendTransferUpdates = json.getBoolean(key);
                }
                case FROM_POST -> {
                    result.fromPost = json.getBoolean(key);
                }
                case CHUNKS_COMPLETE -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.chunksComplete.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
                    }
                }
                case CHUNKS_TO_FETCH -> {
                    JSONArray array = json.getJSONArray(key);

                    ArrayList<ChunkContainer> chunkContainers = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        chunkContainers.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
                    }
                    result.chunksToFetch.addAll(chunkContainers);
                }
                // An older boolean form of the status. When both this key and TRANSFER_STATUS
                // appear, whichever is visited later wins.
                case SUSPENDED -> {
                    if (json.getBoolean(key)) {
                        result.transferStatus = TransferStatus.suspended;
                    }//Ignore otherwise.
                }
                case TRANSFER_STATUS ->
                    result.transferStatus = TransferStatus.valueOf(json.getString(key));
                case BASE_DIRECTORY ->
                    result.baseDirectory = json.getString(key);
                case ROLL_BACK_TOTAL_FILES_TRANSFERRED -> {
                    result.rollBackTotalFilesTransferred = json.getLong(key);
                    // The rollback values become the live values, so processing restarts from the
                    // state saved before the last opened chunk.
                    result.totalFilesTransferred = result.rollBackTotalFilesTransferred;
                }
                case ROLL_BACK_NEXT_EXPECTED_CHUNK_OFFSET -> {
                    result.rollBackNextExpectedChunkOffset = json.getLong(key);
                    result.nextExpectedChunkOffset = result.rollBackNextExpectedChunkOffset;
                }
                case ROLL_BACK_STAR_BUNDLE_ENTRY -> {
                    result.starBundleEntry = StarBundleEntry.fromByteArray(json.getByteArray(key));
                    result.rollBackStarBundleEntry = result.starBundleEntry;
                }
                case ROLL_BACK_STAR_BUNDLE_ENTRY_OFFSET -> {
                    result.starBundleEntryOffset = json.getLong(key);
                    result.rollBackStarBundleEntryOffset = result.starBundleEntryOffset;
                }
                default -> {
                }
            }
        });
        // Finds the chunk that was being processed at the last write-back. It is moved to the
        // front of chunksToFetch if missing and dropped from chunksComplete, so it is fetched and
        // written again.
        for (ChunkContainer chunkContainer : result.rootChunk.chunkContainers) {
            if (chunkContainer.offset == result.rollBackNextExpectedChunkOffset) {
                if (!result.chunksToFetch.contains(chunkContainer)) {
                    //corner case.... this chunk is missing.
                    ArrayList<ChunkContainer> list = new ArrayList<>();
                    list.add(chunkContainer);//re-request this chunk first
                    list.addAll(result.chunksToFetch);
                    result.chunksToFetch.clear();
                    result.chunksToFetch.addAll(list);
                }
                result.chunksComplete.remove(chunkContainer);
                break;
            }
        }
        if (result.rollBackStarBundleEntry != null) {
            if (result.isWithinBaseDirectory(result.rollBackStarBundleEntry.toPathName)) {
                // newFile false keeps the partly written entry file and continues it at the
                // restored starBundleEntryOffset.
                result.prepareOutputFileForTransfer(result.rollBackStarBundleEntry.toPathName, false);
            } else {
                LOG.log(Level.WARNING, "Transfer {0}: starBundleEntry path {1} is outside of the base directory", new Object[]{result.rootChunk.rootChunkID, result.rollBackStarBundleEntry.toPathName});
                result.starBundleEntry = null;
                // init runs before the abort so that listeners and the processor exist for destroy
                // to remove and stop.
                result.init();
                result.abortTransfer();
                return result;
            }
        }
        result.init();
        return result;
    }

    /**
     * Conversation changes do not affect a transfer; only deletion and outcasting do.
     */
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
    }

    /**
     * Matches on the deleted conversation's ID and only for conversation-level deletions.
     */
    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        //if my conversation gets dropped, stop transferring files
        if (ChangeTarget.conversation.equals(changeTarget)) {
            if (conversation.getConversationID().equals(this.conversationID)) {
                LOG.log(Level.FINE, "Conversation {0} deleted", conversationID);
                abortTransfer();
            }
        }
    }

    /**
     * An outcast from this transfer's conversation aborts the transfer the same way a deletion
     * does.
     */
    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        if (ChangeTarget.conversation.equals(changeTarget)) {
            if (conversationID.equals(this.conversationID)) {
                LOG.log(Level.FINE, "Conversation {0} outcast", conversationID);
                abortTransfer();
            }
        }
    }

    /**
     * Endpoint changes are ignored; only deletions are acted on.
     */
    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
    }

    //the source or destination endpoint may go away.... in which case the transfer should abort.
    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // Only federation-level deletions are checked, and only one whose federation owns this
        // transfer's conversation triggers the abort.
        if (ChangeTarget.federation.equals(changeTarget)) {
            //if my relationship is deleted with the owner of this message, abort the transfer, no need to continue
            //as we don't have any way to talk to the endpoint to negotiate moving this message
            if (conversationID.isOwner(endpoint.getFederationID())) {
                LOG.log(Level.FINE, "Abort {0} transfer, owner federation was deleted", rootChunk.rootChunkID);
                abortTransfer();
            }
        }
    }

    /**
     * Queues an added chunk message only while that chunk is in the pipeline, which covers
     * doResume requests and random-access requests. Taking transferLock keeps the destroyed check
     * and the enqueue together, so nothing is queued after destroy.
     */
    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        if (isPipelineContains(message.getMessageID())
                && ChangeType.add.equals(changeType)) {
            try {
                transferLock.lock();
                if (!destroyed) {
                    queueMessageContainer(message);
                }
            } finally {
                transferLock.unlock();
            }
        }
    }

    /**
     * Only deletion of the root message aborts the transfer. The ID is taken from the message when
     * one is given, and from messageID otherwise.
     */
    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        if (ChangeTarget.message.equals(changeTarget)) {
            if (message != null) {
                if (message.getMessageID().equals(rootMessageID)) {
                    LOG.log(Level.FINE, "Abort {0} transfer, root message was deleted", rootChunk.rootChunkID);
                    abortTransfer();
                }
            } else if (messageID != null) {
                if (messageID.equals(rootMessageID)) {
                    LOG.log(Level.FINE, "Abort {0} transfer, root message was deleted", rootChunk.rootChunkID);
                    abortTransfer();
                }
            }
        }
    }
}
