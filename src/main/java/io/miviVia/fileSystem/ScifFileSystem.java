package io.miviVia.fileSystem;

import io.miviVia.MiviVia;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.content.BodyPart;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.VaultNode;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.utils.MiviViaThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static SCIF-backed file system for MiviVia.
 *
 * <p>Each file is stored as a SCIF conversation message in a hash-prefix bucket SCIF.
 * A write-back map buffers recently modified files in memory and persists them asynchronously,
 * preventing duplicate SCIF versions under rapid writes.</p>
 *
 * <p>Storage layout:</p>
 * <pre>
 * rootVaultNode "__SCIF_FS__"
 *   bucket SCIF "__SCIF_FS___XX"    (XX = 2-hex-digit prefix, up to 256 total)
 *     root msg:  rc=root chunk
 *     chunk msgs: c=raw data chunk
 *   ...
 * </pre>
 */
public final class ScifFileSystem {

    private static final Logger LOG = Logger.getLogger(ScifFileSystem.class.getSimpleName());

    /** Root vault node title for the SCIF FS directory. */
    static final String ROOT_DIR_NAME = "__SCIF_FS__";

    /** SCIF title prefix for bucket conversations: {@value BUCKET_SCIF_TITLE_PREFIX}&lt;hex&gt; */
    private static final String BUCKET_SCIF_TITLE_PREFIX = ROOT_DIR_NAME + "_";

    private static final long WRITE_BACK_DELAY_MS = 150L;
    private static final long MAX_POSTPONEMENTS   = 5_000L;

    // ---------------------------------------------------------------------------
    // Shared executor and write-back
    // ---------------------------------------------------------------------------
    private static final ScheduledExecutorService executor = Executors
            .newScheduledThreadPool(Runtime.getRuntime().availableProcessors() / 4 + 2,
                    new MiviViaThreadFactory("ScifFileSystem"));

    private static final WriteBackCollection<ScifFile> writeBack = new WriteBackCollection<>(executor,
            MAX_POSTPONEMENTS, WRITE_BACK_DELAY_MS, TimeUnit.MILLISECONDS,
            ScifFileSystem::persistScifFileNow);

    // ---------------------------------------------------------------------------
    // Caches
    // ---------------------------------------------------------------------------

    /** Cached root vault node (lazily initialized, volatile for double-checked locking). */
    private static volatile VaultNode scifFsRoot = null;
    private static final Object ROOT_LOCK = new Object();

    /** Prefix (2 hex chars) → bucket ConversationID. */
    private static final ConcurrentHashMap<String, ConversationID> BUCKET_TO_SCIF_ID = new ConcurrentHashMap<>();

    /** Prefix → (fileName → rootMessageID) in-memory index for fast lookup. */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, MessageID>> BUCKET_INDEX
            = new ConcurrentHashMap<>();

    /** Federations to share all bucket SCIFs with; value = isModerator. */
    private static final ConcurrentHashMap<FederationID, Boolean> shareWith = new ConcurrentHashMap<>();

    private ScifFileSystem() {}

    // ---------------------------------------------------------------------------
    // Public API — file lifecycle
    // ---------------------------------------------------------------------------

    /**
     * Returns a handle to the SCIF file with the given name.
     *
     * <p>If a file with this name already exists in the SCIF file system the returned
     * handle is bound to the existing data.</p>
     *
     * @param name file name used as primary key (should be unique within the file system)
     * @return a handle to the SCIF file; never null
     */
    public static ScifFile getScifFile(String name) {
        String prefix = hashPrefix(name);
        MessageID msgID = resolveMessageID(prefix, name);
        // A new handle is returned on every call. It is bound only to persisted content; data
        // still queued for write-back is not attached to it.
        ScifFile result = new ScifFile(name);
        if (msgID != null) {
            result.setRootMessageID(msgID);
        }
        return result;
    }

    /**
     * Creates (or truncates) a SCIF file with the given name.
     *
     * <p>Any existing content for the name is deleted; the file begins empty.</p>
     *
     * @param name file name used as primary key
     * @return a fresh handle for the (new) SCIF file
     */
    public static ScifFile createScifFile(String name) {
        // Deleting first ensures that no stored or queued content survives under this name.
        deleteScifFile(name);
        return new ScifFile(name);
    }

    /**
     * Returns true if a SCIF file with the given name exists (including pending in-memory data).
     *
     * @param name file name
     * @return true if the file exists
     */
    public static boolean isScifFileExists(String name) {
        // A file that is only queued for write-back has no index entry yet, so the write-back set
        // is checked before the stored index.
        if (writeBack.contains(name, (key, set) -> {
            for (ScifFile sf : set) {
                if (name.equals(sf.getFileName())) return true;
            }
            return false;
        })) return true;

        String prefix = hashPrefix(name);
        return resolveMessageID(prefix, name) != null;
    }

    /**
     * Flushes all pending writes to SCIF.
     */
    public static void flushScifFiles() {
        writeBack.flush();
    }

    /**
     * Shares all existing and future bucket SCIFs with the given federation (read access).
     *
     * @param fedID federation to share with
     */
    public static void shareWithFederation(FederationID fedID) {
        shareWithFederation(fedID, false);
    }

    /**
     * Shares all existing and future bucket SCIFs with the given federation.
     *
     * @param fedID       federation to share with
     * @param moderation  if true grants moderation rights in addition to read access
     */
    public static void shareWithFederation(FederationID fedID, boolean moderation) {
        // Both flags are read before the merge so the method can tell what this call adds. The
        // merge ORs the values, so a later read-only call never removes moderation rights.
        boolean alreadyShared = shareWith.containsKey(fedID);
        boolean wasAlreadyModerator = Boolean.TRUE.equals(shareWith.get(fedID));
        shareWith.merge(fedID, moderation, (existing, update) -> existing || update);
        // Only apply changes when this call actually adds something new
        boolean needInvite = !alreadyShared;
        boolean needModeration = moderation && !wasAlreadyModerator;
        if (needInvite || needModeration) {
            // Only buckets that already exist are covered here. Buckets created later receive the
            // same shares in getOrCreateBucket.
            BUCKET_TO_SCIF_ID.forEach((prefix, scifID) -> {
                if (needInvite) {
                    ConversationFactory.inviteSubscribersToConversation(scifID,
                            java.util.List.of(fedID), MiviVia.getSystemCurrentTimeMillis());
                }
                if (needModeration) {
                    ConversationFactory.setModerationRights(scifID, fedID, true);
                }
            });
        }
    }

    /**
     * Shuts down the write-back and stops the executor.
     * After this call the SCIF file system cannot be used again.
     */
    public static void shutdown() {
        // The write-back is stopped before the executor it schedules on. Both are static and
        // final, so neither can be restarted.
        writeBack.shutdown();
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------------------
    // Package-private — used by ScifFile
    // ---------------------------------------------------------------------------

    static void queueScifFileToSave(ScifFile scifFile) {
        writeBack.writeBack(scifFile);
    }

    static boolean deleteScifFile(ScifFile scifFile) {
        return deleteScifFile(scifFile.getFileName());
    }

    /**
     * Deletes all SCIF content for the named file (write-back, index, and SCIF messages).
     *
     * @param name file name to delete
     * @return true if a message was found and deleted; false if not found
     */
    public static boolean deleteScifFile(String name) {
        // Cancel any pending write-back
        writeBack.cancelWriteBackOf(new ScifFile(name));

        String prefix = hashPrefix(name);
        MessageID msgID = resolveMessageID(prefix, name);
        if (msgID == null) return false;

        // Remove from in-memory index
        ConcurrentHashMap<String, MessageID> index = BUCKET_INDEX.get(prefix);
        if (index != null) index.remove(name);

        // Delete SCIF content
        ConversationID bucketScifID = BUCKET_TO_SCIF_ID.get(prefix);
        // resolveMessageID normally leaves the bucket ID cached. If it is absent here, only the
        // index entry is dropped and true is still returned.
        if (bucketScifID != null) {
            java.util.List<MessageID> toDelete = new java.util.ArrayList<>();
            toDelete.add(msgID);
            HyperContent hc = MessageFactory.getHyperContent(msgID);
            if (hc != null) {
                BodyPart rootChunkPart = hc.getBodyPartByURI("rc");
                if (rootChunkPart != null && rootChunkPart.isRootChunk()) {
                    // The chunk messages are listed in the root's containers and are deleted
                    // together with the root, so no orphaned chunks remain.
                    for (ChunkContainer cc : rootChunkPart.getRootChunk().chunkContainers) {
                        toDelete.add(cc.messageID);
                    }
                }
            }
            ConversationFactory.deleteMessagesFromConversation(bucketScifID, toDelete,
                    MiviVia.getSystemCurrentTimeMillis());
        }

        return true;
    }

    /** Drops the cached bucket SCIF and index of the bucket holding the given file. */
    public static void invalidateFileCache(String fileName) {
        String prefix = hashPrefix(fileName);
        // The next access rebuilds the bucket ID and index from the vault and the stored root
        // messages.
        BUCKET_TO_SCIF_ID.remove(prefix);
        BUCKET_INDEX.remove(prefix);
    }

    /** Drops the cached bucket SCIF and index for one bucket. */
    static void invalidateBucketCache(String prefix) {
        BUCKET_TO_SCIF_ID.remove(prefix);
        BUCKET_INDEX.remove(prefix);
    }

    /** Flushes all pending writes and clears all in-memory caches (for testing). */
    static void resetForTesting() {
        // Queued saves are written before the caches are cleared, so none of them runs against the
        // reset state.
        writeBack.flush();
        scifFsRoot = null;
        BUCKET_TO_SCIF_ID.clear();
        BUCKET_INDEX.clear();
        shareWith.clear();
    }

    /**
     * Computes the 2-hex-digit lowercase prefix for a file name using SHA-256.
     *
     * @param name file name
     * @return two hex characters (00–ff) as a string
     */
    static String hashPrefix(String name) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(name.getBytes(StandardCharsets.UTF_8));
            // Only the first digest byte is used, giving 256 buckets. A first byte of 0x0a yields
            // "0a".
            return String.format("%02x", digest[0] & 0xFF);
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 must be present on every Java SE platform, so this branch is not expected to
            // run. If it did run, names would land in different buckets than the SHA-256 prefix
            // puts them in.
            return String.format("%02x", name.hashCode() & 0xFF);
        }
    }

    // ---------------------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------------------

    /**
     * Resolves the SCIF message ID for a file, checking the cached bucket index first
     * and reloading the bucket index if the file is not found there.
     */
    private static MessageID resolveMessageID(String prefix, String name) {
        ConcurrentHashMap<String, MessageID> filesInBucket = BUCKET_INDEX.get(prefix);
        if (filesInBucket != null) {
            MessageID msgID = filesInBucket.get(name);
            if (msgID != null) return msgID;
            // Cached index may be stale: drop it so it is reloaded
            BUCKET_INDEX.remove(prefix);
        }
        // Ensure bucket index is loaded, then retry
        return getBucketIndex(prefix).get(name);
    }

    /** Returns (or creates) the file system root vault node. */
    private static VaultNode getOrCreateRootDirectory() {
        if (scifFsRoot != null) return scifFsRoot;
        // This is double-checked locking on a volatile field, so the vault lookup and any creation
        // happen at most once per cache reset.
        synchronized (ROOT_LOCK) {
            if (scifFsRoot != null) return scifFsRoot;
            VaultNode rootVaultNode = ConversationFactory.getRootVaultNode();
            VaultNode node = rootVaultNode.getFirstChildNamed(ROOT_DIR_NAME);
            if (node == null) {
                node = ConversationFactory.createVaultNode(rootVaultNode, ROOT_DIR_NAME, null);
                LOG.log(Level.INFO, "Created ScifFileSystem root directory");
            }
            scifFsRoot = node;
        }
        return scifFsRoot;
    }

    /** Returns (or creates) the bucket SCIF for a given 2-hex-digit prefix. */
    private static ConversationID getOrCreateBucket(String prefix) {
        return BUCKET_TO_SCIF_ID.computeIfAbsent(prefix, p -> {
            String bucketTitle = BUCKET_SCIF_TITLE_PREFIX + p;

            // Check if a peer already has this bucket SCIF in the root vault node
            VaultNode peerVaultNode = ConversationFactory.getRootVaultNode()
                    .getFirstChildNamed(bucketTitle);
            if (peerVaultNode != null && peerVaultNode.isScif()) {
                LOG.log(Level.FINE, "Using peer''s bucket SCIF for prefix {0}", p);
                return peerVaultNode.getConversationID();
            }

            // Restore our own bucket SCIF if it exists
            VaultNode fsRoot = getOrCreateRootDirectory();
            VaultNode myVaultNode = fsRoot.getFirstChildNamed(bucketTitle);
            if (myVaultNode != null && myVaultNode.isScif()) {
                LOG.log(Level.FINE, "Restored owned bucket SCIF for prefix {0}", p);
                return myVaultNode.getConversationID();
            }

            // Create a new bucket SCIF
            Conversation bucket = ConversationFactory.createConversation(
                    bucketTitle,
                    null,
                    null,
                    ConversationType.scif,
                    fsRoot,
                    bucketTitle,
                    null,
                    null,
                    new ArrayList<>());
            ConversationID bucketID = bucket.getConversationID();
            LOG.log(Level.FINE, "Created new bucket SCIF for prefix {0}", p);

            // Share with federations registered before this bucket was created
            if (!shareWith.isEmpty()) {
                // Every registered federation is invited, and the ones whose value is true also
                // get moderation rights, matching what shareWithFederation applies to existing
                // buckets.
                ConversationFactory.inviteSubscribersToConversation(bucketID,
                        new java.util.ArrayList<>(shareWith.keySet()),
                        MiviVia.getSystemCurrentTimeMillis());
                shareWith.forEach((fedID, moderation) -> {
                    if (moderation) {
                        ConversationFactory.setModerationRights(bucketID, fedID, true);
                    }
                });
            }
            return bucketID;
        });
    }

    /** Returns the in-memory index for a bucket, loading it from SCIF if needed. */
    private static ConcurrentHashMap<String, MessageID> getBucketIndex(String prefix) {
        // loadIndex runs inside this computeIfAbsent and calls getOrCreateBucket. That path may
        // use BUCKET_TO_SCIF_ID but must never touch BUCKET_INDEX, because ConcurrentHashMap
        // forbids updating the same map from inside a mapping function.
        return BUCKET_INDEX.computeIfAbsent(prefix, ScifFileSystem::loadIndex);
    }

    /**
     * Loads the in-memory index for a bucket by reading all SCIF root messages.
     */
    private static ConcurrentHashMap<String, MessageID> loadIndex(String prefix) {
        ConcurrentHashMap<String, MessageID> result = new ConcurrentHashMap<>();
        // Loading the index creates the bucket SCIF if it does not exist. Even a lookup or
        // existence check for a name that was never written can therefore create a conversation.
        ConversationID bucketID = getOrCreateBucket(prefix);
        java.util.List<MessageID> rootMsgIDs = ConversationFactory.getRootMessageReferences(bucketID);
        for (MessageID msgID : rootMsgIDs) {
            HyperContent hc = MessageFactory.getHyperContent(msgID);
            if (hc == null) continue;
            BodyPart bp = hc.getBodyPartByURI("rc");
            // Chunk messages carry no "rc" part and are skipped here. If two root messages share a
            // file name, the one iterated last wins.
            if (bp == null || !bp.isRootChunk()) continue;
            String fileName = bp.getRootChunk().fileName;
            // Root chunks without a file name cannot be looked up and are left out of the index.
            if (fileName != null && !fileName.isEmpty()) {
                result.put(fileName, msgID);
            }
        }
        LOG.log(Level.FINE, "Loaded index for bucket {0}: {1} entries",
                new Object[]{prefix, result.size()});
        return result;
    }

    // ---------------------------------------------------------------------------
    // Write-back drain — called by the write-back collection
    // ---------------------------------------------------------------------------

    private static void persistScifFileNow(ScifFile scifFile) {
        String name = scifFile.getFileName();

        // Nothing is pending, so the stored content is left as it is.
        if (!scifFile.hasPendingData()) return;

        String prefix = hashPrefix(name);
        ConversationID bucketID = getOrCreateBucket(prefix);
        ConcurrentHashMap<String, MessageID> index = getBucketIndex(prefix);

        // Delete previous content for this file
        MessageID oldMsgID = index.get(name);
        // The old content is deleted before the new root exists. Between this point and the index
        // update at the end, the file cannot be found by name.
        if (oldMsgID != null) {
            java.util.List<MessageID> toDelete = new java.util.ArrayList<>();
            toDelete.add(oldMsgID);
            HyperContent oldHC = MessageFactory.getHyperContent(oldMsgID);
            if (oldHC != null) {
                BodyPart bp = oldHC.getBodyPartByURI("rc");
                if (bp != null && bp.isRootChunk()) {
                    for (ChunkContainer cc : bp.getRootChunk().chunkContainers) {
                        toDelete.add(cc.messageID);
                    }
                }
            }
            ConversationFactory.deleteMessagesFromConversation(bucketID, toDelete,
                    MiviVia.getSystemCurrentTimeMillis());
            index.remove(name);
        }

        // Create fresh root message
        RootChunk rootChunk = new RootChunk(new RootChunkID());
        rootChunk.originID     = EndpointFactory.getMyEndpointID();
        rootChunk.fileType     = FileType.octet;
        rootChunk.creationTime = MiviVia.getSystemCurrentTimeMillis();
        rootChunk.fileName     = name;

        // The root message is created first because every chunk refers to its message ID. It is
        // written again at the end, once the containers and size are known.
        Message rootMsg = MessageFactory.createMessage(bucketID,
                new HyperContent(new BodyPart(rootChunk)),
                MessageType.normal, false, null);
        if (rootMsg == null) {
            LOG.log(Level.WARNING, "Failed to create root message for SCIF file {0}", name);
            return;
        }
        MessageID rootMsgID = rootMsg.getMessageID();

        // Stream pending data in chunks
        byte[] tmpBuf = new byte[1000000];
        boolean hasData = false;
        try (InputStream is = scifFile.openForPersist()) {
            int read;
            while ((read = is.read(tmpBuf)) != -1) {
                // The buffer is reused for each read and a read may fill only part of it, so each
                // chunk gets its own copy of exactly read bytes.
                byte[] chunkData = Arrays.copyOf(tmpBuf, read);
                Chunk chunk = new Chunk(bucketID, rootMsgID, rootChunk.rootChunkID, chunkData);
                HyperContent chunkHC = new HyperContent();
                chunkHC.add(chunk);
                Message chunkMsg = MessageFactory.createMessage(bucketID, chunkHC,
                        MessageType.normal, false, null);
                if (chunkMsg != null) {
                    rootChunk.chunkContainers.add(
                            new ChunkContainer(chunkMsg.getMessageID(), rootChunk.fileSize));
                    rootChunk.fileSize += read;
                    hasData = true;
                }
            }
        } catch (IOException ex) {
            // Chunks stored before the error are kept, and the file is published with the bytes
            // read up to that point.
            LOG.log(Level.WARNING, "Error reading pending data for SCIF file " + name, ex);
        }

        // If no data (empty file), add an empty chunk container
        if (!hasData) {
            Chunk emptyChunk = new Chunk(bucketID, rootMsgID, rootChunk.rootChunkID, new byte[0]);
            HyperContent chunkHC = new HyperContent();
            chunkHC.add(emptyChunk);
            Message chunkMsg = MessageFactory.createMessage(bucketID, chunkHC,
                    MessageType.normal, false, null);
            if (chunkMsg != null) {
                rootChunk.chunkContainers.add(new ChunkContainer(chunkMsg.getMessageID(), 0L));
            }
        }

        // Update root message with final RootChunk
        MessageFactory.replaceBodyPart(rootMsgID, "rc", new BodyPart(rootChunk),
                MiviVia.getSystemCurrentTimeMillis());

        // Propagate lifecycle policy from ScifFile to the persisted root message
        LifeCyclePolicy lcp = scifFile.getLifeCyclePolicy();
        if (lcp != null) {
            MessageFactory.setLifeCyclePolicy(rootMsgID, lcp);
        }

        // Update in-memory index
        index.put(name, rootMsgID);
        scifFile.setRootMessageID(rootMsgID);

        LOG.log(Level.FINE, "Persisted SCIF file {0} ({1} bytes, {2} chunk(s))",
                new Object[]{name, rootChunk.fileSize, rootChunk.chunkContainers.size()});
    }

    // ---------------------------------------------------------------------------
    // Streaming I/O
    // ---------------------------------------------------------------------------

    /**
     * Opens an InputStream for the given SCIF file handle.
     *
     * <p>If the file has pending (unsaved) data, reads from the in-memory buffer.
     * Otherwise reads lazily from the SCIF store chunk by chunk.</p>
     *
     * @param scifFile SCIF file handle
     * @return InputStream; never null
     */
    static InputStream openInputStream(ScifFile scifFile) {
        // Data that is pending in memory takes precedence over stored content, so a reader sees
        // unsaved writes.
        if (scifFile.pendingData != null) {
            return new ByteArrayInputStream(scifFile.pendingData);
        }
        if (scifFile.rootMessageID != null) {
            return new ScifInputStream(scifFile.rootMessageID);
        }
        // A handle that was never persisted reads as an empty file.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Opens an OutputStream for the given SCIF file handle.
     *
     * <p>Cancels any pending write-back for this file, deletes any existing SCIF content
     * for the file, creates a new root message, and streams written data as chunk messages.
     * On close, updates the root message and index.</p>
     *
     * @param scifFile SCIF file handle
     * @return OutputStream that must be closed to persist the data
     */
    static OutputStream openOutputStream(ScifFile scifFile) {
        String name = scifFile.getFileName();

        // Cancel any pending write-back; we are taking over this file
        writeBack.cancelWriteBackOf(scifFile);
        scifFile.clearPendingForStream();

        String prefix = hashPrefix(name);
        ConversationID bucketID = getOrCreateBucket(prefix);
        // The handle's pending data was already cleared above, so from here on the stream is the
        // only source of new content.
        ConcurrentHashMap<String, MessageID> index = getBucketIndex(prefix);

        // Delete previous SCIF content for this file
        MessageID oldMsgID = index.get(name);
        if (oldMsgID != null) {
            java.util.List<MessageID> toDelete = new java.util.ArrayList<>();
            toDelete.add(oldMsgID);
            HyperContent oldHC = MessageFactory.getHyperContent(oldMsgID);
            if (oldHC != null) {
                BodyPart bp = oldHC.getBodyPartByURI("rc");
                if (bp != null && bp.isRootChunk()) {
                    for (ChunkContainer cc : bp.getRootChunk().chunkContainers) {
                        toDelete.add(cc.messageID);
                    }
                }
            }
            ConversationFactory.deleteMessagesFromConversation(bucketID, toDelete,
                    MiviVia.getSystemCurrentTimeMillis());
            index.remove(name);
        }

        // Create root message
        RootChunk rootChunk = new RootChunk(new RootChunkID());
        rootChunk.originID     = EndpointFactory.getMyEndpointID();
        rootChunk.fileType     = FileType.octet;
        rootChunk.creationTime = MiviVia.getSystemCurrentTimeMillis();
        rootChunk.fileName     = name;

        Message rootMsg = MessageFactory.createMessage(bucketID,
                new HyperContent(new BodyPart(rootChunk)),
                MessageType.normal, false, null);
        if (rootMsg == null) {
            LOG.log(Level.WARNING, "openScifOutputStream: failed to create root message for {0}", name);
            // The caller receives a stream that silently discards everything written to it, and no
            // error is raised.
            return OutputStream.nullOutputStream();
        }
        MessageID rootMsgID = rootMsg.getMessageID();

        // Pre-create the first empty chunk message
        HyperContent firstChunkHC = new HyperContent();
        // The first chunk is created empty and the root is written again so that it already lists
        // that chunk. Written data later replaces the chunk's "c" part in place.
        firstChunkHC.add(new Chunk(bucketID, rootMsgID, rootChunk.rootChunkID, new byte[0]));
        Message firstChunkMsg = MessageFactory.createMessage(bucketID, firstChunkHC,
                MessageType.normal, false, null);
        if (firstChunkMsg == null) {
            LOG.log(Level.WARNING, "openScifOutputStream: failed to create first chunk for {0}", name);
            return OutputStream.nullOutputStream();
        }
        rootChunk.chunkContainers.add(new ChunkContainer(firstChunkMsg.getMessageID(), 0L));
        MessageFactory.replaceBodyPart(rootMsgID, "rc", new BodyPart(rootChunk),
                MiviVia.getSystemCurrentTimeMillis());

        return new ScifOutputStream(bucketID, rootMsgID, firstChunkMsg.getMessageID(),
                rootChunk, index, name, scifFile);
    }

    /**
     * Loads all chunk data for a file message as a single byte array.
     */
    static byte[] loadFileDataFromMessage(MessageID rootMsgID) {
        HyperContent hc = MessageFactory.getHyperContent(rootMsgID);
        // Returns null when the root message or its root chunk is missing, but an empty array when
        // the file exists with no data.
        if (hc == null) return null;
        BodyPart bp = hc.getBodyPartByURI("rc");
        if (bp == null || !bp.isRootChunk()) return null;
        RootChunk rootChunk = bp.getRootChunk();

        // The initial capacity comes from the stored size, and negative values are clamped to 0.
        ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.max(rootChunk.fileSize, 0));
        for (ChunkContainer cc : rootChunk.chunkContainers) {
            Message chunkMsg = MessageFactory.getMessage(cc.messageID);
            // Chunks that are missing or unreadable are skipped, so the result can be shorter than
            // fileSize.
            if (chunkMsg == null) continue;
            HyperContent chunkHC = chunkMsg.getHyperContent();
            if (chunkHC == null) continue;
            BodyPart chunkBP = chunkHC.getBodyPartByURI("c");
            if (chunkBP == null || !chunkBP.isChunk()) continue;
            Chunk chunk = chunkBP.getChunk();
            if (chunk == null || chunk.byteArray == null) continue;
            try {
                buf.write(chunk.byteArray);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Failed to read chunk for file message " + rootMsgID, ex);
            }
        }
        return buf.toByteArray();
    }

    /**
     * Returns the file size from a message's RootChunk, or 0 if not available.
     */
    static long getFileSize(MessageID rootMsgID) {
        HyperContent hc = MessageFactory.getHyperContent(rootMsgID);
        // A missing message or root chunk is reported as size 0, the same as an empty file.
        if (hc == null) return 0L;
        BodyPart bp = hc.getBodyPartByURI("rc");
        if (bp == null || !bp.isRootChunk()) return 0L;
        return bp.getRootChunk().fileSize;
    }

    // ---------------------------------------------------------------------------
    // OutputStream implementation
    // ---------------------------------------------------------------------------

    private static final class ScifOutputStream extends OutputStream {

        private final ConversationID bucketID;
        private final MessageID rootMsgID;
        private MessageID currentChunkMsgID;
        private final RootChunk rootChunk;
        private final ConcurrentHashMap<String, MessageID> index;
        private final String fileName;
        private final ScifFile scifFile;

        private final byte[] buf = new byte[1000000];
        private int pos = 0;
        private boolean closed = false;

        ScifOutputStream(ConversationID bucketID, MessageID rootMsgID,
                         MessageID firstChunkMsgID, RootChunk rootChunk,
                         ConcurrentHashMap<String, MessageID> index, String fileName,
                         ScifFile scifFile) {
            this.bucketID          = bucketID;
            this.rootMsgID         = rootMsgID;
            this.currentChunkMsgID = firstChunkMsgID;
            this.rootChunk         = rootChunk;
            this.index             = index;
            this.fileName          = fileName;
            this.scifFile          = scifFile;
        }

        @Override
        public void write(int b) throws IOException {
            if (closed) throw new IOException("Stream closed");
            buf[pos++] = (byte) b;
            if (pos == buf.length) flushChunk();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("Stream closed");
            int remaining = len;
            int srcOff = off;
            while (remaining > 0) {
                int space = buf.length - pos;
                int toCopy = Math.min(space, remaining);
                System.arraycopy(b, srcOff, buf, pos, toCopy);
                pos += toCopy;
                srcOff += toCopy;
                remaining -= toCopy;
                if (pos == buf.length) flushChunk();
            }
        }

        private void flushChunk() {
            MessageFactory.replaceBodyPart(currentChunkMsgID, "c",
                    new BodyPart(new Chunk(bucketID, rootMsgID, rootChunk.rootChunkID,
                            buf.clone())), MiviVia.getSystemCurrentTimeMillis());
            // Only a full buffer reaches this method, so the size grows by exactly 1,000,000. The
            // next container's offset is the new size: after the first flush it is 1,000,000,
            // after the second 2,000,000.
            rootChunk.fileSize += buf.length;
            pos = 0;

            HyperContent nextChunkHC = new HyperContent();
            nextChunkHC.add(new Chunk(bucketID, rootMsgID, rootChunk.rootChunkID, new byte[0]));
            Message nextChunkMsg = MessageFactory.createMessage(bucketID, nextChunkHC,
                    MessageType.normal, false, null);
            if (nextChunkMsg != null) {
                currentChunkMsgID = nextChunkMsg.getMessageID();
                rootChunk.chunkContainers.add(
                        new ChunkContainer(currentChunkMsgID, rootChunk.fileSize));
            }
            // The root is rewritten after every flush, so the stored size and chunk list keep pace
            // with the data written so far.
            MessageFactory.replaceBodyPart(rootMsgID, "rc", new BodyPart(rootChunk),
                    MiviVia.getSystemCurrentTimeMillis());
        }

        @Override
        public void close() {
            // A second close does nothing, and after close every write throws.
            if (closed) return;
            closed = true;

            // Writing exactly 1,000,000 bytes flushes the first chunk and pre-creates a second
            // one. Close then stores zero bytes in that second chunk, so the file ends with two
            // containers and a size of 1,000,000.
            byte[] finalData = Arrays.copyOf(buf, pos);
            MessageFactory.replaceBodyPart(currentChunkMsgID, "c",
                    new BodyPart(new Chunk(bucketID, rootMsgID, rootChunk.rootChunkID, finalData)),
                    MiviVia.getSystemCurrentTimeMillis());
            rootChunk.fileSize += pos;
            MessageFactory.replaceBodyPart(rootMsgID, "rc", new BodyPart(rootChunk),
                    MiviVia.getSystemCurrentTimeMillis());

            LifeCyclePolicy lcp = scifFile.getLifeCyclePolicy();
            if (lcp != null) {
                MessageFactory.setLifeCyclePolicy(rootMsgID, lcp);
            }

            // The index entry for this name was removed when the stream was opened and is only
            // restored here. Until close, lookups by name miss the file, and a stream that is
            // never closed leaves it unindexed in memory.
            index.put(fileName, rootMsgID);
            scifFile.setRootMessageID(rootMsgID);

            LOG.log(Level.FINE, "ScifOutputStream closed for {0} ({1} bytes, {2} chunk(s))",
                    new Object[]{fileName, rootChunk.fileSize, rootChunk.chunkContainers.size()});
        }
    }

    // ---------------------------------------------------------------------------
    // InputStream implementation
    // ---------------------------------------------------------------------------

    private static final class ScifInputStream extends InputStream {

        private final java.util.List<ChunkContainer> containers;
        private int chunkIndex = 0;
        private ByteArrayInputStream current;

        ScifInputStream(MessageID rootMsgID) {
            HyperContent hc = MessageFactory.getHyperContent(rootMsgID);
            if (hc != null) {
                BodyPart bp = hc.getBodyPartByURI("rc");
                if (bp != null && bp.isRootChunk()) {
                    containers = bp.getRootChunk().chunkContainers;
                    return;
                }
            }
            containers = java.util.List.of();
        }

        @Override
        public int read() {
            ensureChunk();
            if (current == null) return -1;
            return current.read();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            ensureChunk();
            if (current == null) return -1;
            int n = current.read(b, off, len);
            // The first chunk can end up exhausted but still held as current when every later
            // container was missing or empty, because ensureChunk then leaves it in place. Its -1
            // is not trusted as end of file: current is dropped and one more lookup confirms that
            // no chunk remains.
            if (n <= 0) {
                current = null;
                ensureChunk();
                if (current == null) return -1;
                n = current.read(b, off, len);
            }
            return n;
        }

        @Override
        public int available() {
            // Only the bytes left in the current chunk are counted, not those in later chunks.
            return current != null ? current.available() : 0;
        }

        private void ensureChunk() {
            // Missing, unreadable and zero-length chunks are skipped until one with data is found
            // or the containers run out.
            while ((current == null || current.available() == 0) && chunkIndex < containers.size()) {
                ChunkContainer cc = containers.get(chunkIndex++);
                Message chunkMsg = MessageFactory.getMessage(cc.messageID);
                if (chunkMsg == null) continue;
                HyperContent chunkHC = chunkMsg.getHyperContent();
                if (chunkHC == null) continue;
                BodyPart chunkBP = chunkHC.getBodyPartByURI("c");
                if (chunkBP == null || !chunkBP.isChunk()) continue;
                Chunk chunk = chunkBP.getChunk();
                if (chunk != null && chunk.byteArray != null && chunk.byteArray.length > 0) {
                    current = new ByteArrayInputStream(chunk.byteArray);
                }
            }
        }
    }
}
