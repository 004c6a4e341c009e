/*
 * Keeps a persistent directory that maps separator-delimited virtual paths to randomly named files
 * under the user home, and stores JSON-backed secure files through it. Each new virtual path gets
 * a relative physical name made of a random spreading code and a random UUID. Every prefix of the
 * path is also indexed as a virtual directory in three further concurrent maps, so whole
 * directories can be listed, sized or deleted. Any change to the mappings schedules a delayed
 * write-back that saves the whole map, wrapped in a PayloadVault under the current security alias,
 * to one fixed file; the map is loaded from that file once the key vault is unlocked, and nothing
 * is saved until it has been. Secure files wait in a second write-back collection, are read back
 * from it while pending, and are written under the secureFiles virtual directory; all state is
 * static and both write-backs share one scheduled executor that shutdown stops.
 */
package io.miviVia.fileSystem;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.WriteBack;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadVault;
import io.miviVia.security.SecurityManager;
import io.miviVia.utils.Utils;
import io.miviVia.utils.MiviViaThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class manages the secure file system.
 * A random name is associated with a virtual path (the desired path to save the information).
 * <p>
 * Example:<br>
 * users/profile -> 476fd34c-4b49-11ea-b77f-2e728ce88125
 */
public final class SecureFileSystem {
    private static final Logger    LOG                                         = Logger.getLogger(SecureFileSystem.class.getSimpleName());
    /**
     * Key under which a stored directory may hold its mappings as one nested JSON object instead
     * of as top-level entries; restore takes that branch only when the value is an object, so a
     * virtual path literally named like this key still loads as a plain entry.
     */
    private static final String    RETIRED_VIRTUAL_PATH_TO_PHYSICAL_PATH       = "a";
    /**
     * File.separator is quoted because on Windows it is a backslash, which split would otherwise
     * read as a regex escape.
     */
    private static final Pattern   pathSeparatorRegex                           = Pattern.compile(Pattern.quote(File.separator));
    /**
     * Virtual directory prefix for every secure file; getSecureFiles, relativizeSecureFile and
     * SECURE_FILE_INDEX depend on it.
     */
    private static final String    SECURE_FILES_VIRTUAL_DIRECTORY              = "secureFiles";
    /**
     * Fixed location of the saved directory, relative to the user home, with the same two-level
     * code and UUID shape as generated physical names; it is not itself entered in the map.
     */
    private static final String    DIRECTORY_FILE_NAME                         = "77" + File.separator + "1be21992-8bbb-478f-b1bc-42cf172691cb";
    // folders
    public static final String     ENDPOINT_VIRTUAL_DIRECTORY_NAME             = "endpoints";
    public static final String     CONVERSATION_VIRTUAL_DIRECTORY_NAME         = "conversations";
    public static final String     PUBLISHER_VIRTUAL_DIRECTORY_NAME            = "publisher";
    public static final String     PENDING_PUBLICATION_VIRTUAL_DIRECTORY_NAME  = "pendingPublication";
    public static final String     MESSAGE_VIRTUAL_DIRECTORY_NAME              = "messages";
    public static final String     TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME       = "transfer";
    public static final String     SEND_STATUS_VIRTUAL_DIRECTORY_NAME          = "sendStatus";
    public static final String     TAG_VIRTUAL_DIRECTORY_NAME                  = "tags";
    public static final String     QUEUE_VIRTUAL_DIRECTORY_NAME                = "queue";
    public static final String     REPLICATOR_VIRTUAL_DIRECTORY_NAME           = "replicatorQueue";
    public static final String     FEDERATION_INFORMATION_VIRTUAL_DIRECTORY_NAME  = "federationInformation";
    public static final String     ENDPOINT_INFORMATION_VIRTUAL_DIRECTORY_NAME  = "endpointInformation";
    // general
    public static final String     FEDERATION_JOURNAL_FILE_NAME                = "federationJournal";
    public static final String     ZEROIZER_TRIGGER_MODEL_FILE_NAME            = "zeroizerTriggerModel";
    public static final String     ACCOUNT_STATISTICS_FILE_NAME                = "accountStatistics";
    public static final String     OUTCAST_MESSAGES_FILE_NAME                  = "outcastMessages";
    public static final String     OUTCAST_CONVERSATIONS_FILE_NAME             = "outcastConversations";
    public static final String     MESSAGE_GARBAGE_COLLECTOR_FILE_NAME         = "messageGarbageCollector";
    public static final String     USED_PASSWORDS                              = "miscInfo";
    public  final static String    INVITATION_CACHE_FILE_NAME                  = "invitationCache";
    public  final static String    ENDPOINT_META_DATA_FILE_NAME                = "endpointMetaData";
    public  final static String    PENDING_CONVERSATIONS_FILE_NAME             = "pendingConversations";
    public  final static String    DELETED_CONVERSATIONS_JOURNAL_FILE_NAME     = "deletedConversations";
    public  final static String    DATABASE_VERSIONS_FILE_NAME                 = "databaseVersions";
    public  final static String    FEDERATION_STATE_FILE_NAME                  = "federationState";
    public  final static String    CONVERSATION_VOTE_JOURNAL_FILE_NAME         = "conversationVoteJournal";
    public  final static String    BANNED_EMAIL_ADDRESS_FILE_NAME              = "bannedEmailAddresses";
    public  final static String    MEDIA_MARKER_JOURNAL_FILE_NAME              = "mediaMarkers";
    public  final static String    TRANSFERRED_FILE_JOURNAL_FILE_NAME          = "transferredFiles";
    public  final static String    WORD_USAGE                                  = "wordUsage";
    public  final static String    REAL_TIME_SESSIONS                          = "rts";
    public  final static String    TRUSTED_FEDERATIONS_FILE_NAME               = "trustedFederations";
    public  final static String    CORE_TAGS_FILE_NAME                         = "coreTags";
    public  final static String    LIFE_CYCLE_STATE_FILE_NAME                  = "lifeCycleState";
    public  final static String    FEDERATION_CORE_SENSORS_FILE_NAME           = "federationCoreSensors";
    public  final static String    TLS_HANDSHAKE_CALIBRATION_FILE_NAME         = "tlsHandshakeCalibration";
    public  final static String    HYBRID_PROVIDER_CALIBRATION_FILE_NAME       = "hybridProviderCalibration";

    /**
     * Cleared once by shutdown; afterwards saveSecureDirectory drops every request.
     */
    private static boolean         keepRunning                                 = true;
    /**
     * Serializes restore with the directory save task, so a save never copies maps that a restore
     * is still clearing and refilling.
     */
    private static final Object    directoryLock                               = new Object();
    /**
     * Stays false until a restore has loaded the stored file or found it empty, and while false
     * the directory save task writes nothing.
     */
    private static boolean         secureDirectoryRestored                     = false;
    /**
     * Main map: virtual path to physical path relative to the user home. The three maps below are
     * indexes built from it by bindVirtualPathToRelativePhysicalPath and are not saved themselves.
     */
    private static final ConcurrentMap<String, String> virtualPathToRelativePhysicalPath = new ConcurrentHashMap<>();
    /**
     * For each virtual directory prefix, the relative physical paths of all files below it at any
     * depth.
     */
    private final static ConcurrentMap<String, Set<String>> virtualDirectoryToRelativePhysicalPaths = new ConcurrentHashMap<>();
    /**
     * For each virtual directory prefix, the virtual paths of all files below it at any depth.
     */
    private final static ConcurrentMap<String, Set<String>> virtualDirectoryToVirtualPaths = new ConcurrentHashMap<>();
    /**
     * Reverse index: for each virtual path, every directory prefix it was registered under, used
     * when deleting.
     */
    private final static ConcurrentMap<String, Set<String>> virtualPathToVirtualDirectories = new ConcurrentHashMap<>();
    private static final Random random                                         = new SecureRandom();

    /**
     * Spreading codes range from 0 to 4095, so physical files are spread over at most 4096
     * subdirectories of the user home.
     */
    public static final int MAX_SPREADING_CODE = 4096;

    private static final ScheduledExecutorService executorService;           // also used by WriteBackCollection

    static {
        int cores = Runtime.getRuntime().availableProcessors();
        // One thread per four cores plus two: 8 cores give 4 threads, and 1 to 3 cores give 2.
        int threads = (cores / 4) + 2;
        executorService = Executors.newScheduledThreadPool(threads, new MiviViaThreadFactory("SecureFileSystem"));
    }

    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 5000;
    private static final long WRITE_BACK_DELAY_TIME = TimeUnit.MILLISECONDS.toMillis(150);
    /**
     * Saves the whole directory; requests go through WriteBack with the 150 ms delay and 5000
     * postponement limit above, and the task runs on the shared executor.
     */
    private static final WriteBack secureDirectoryWriteBack = new WriteBack(executorService, MAX_WRITE_BACK_POSTPONEMENTS, WRITE_BACK_DELAY_TIME, TimeUnit.MILLISECONDS, () -> {
        long startTime = System.nanoTime();
        JSONObject virtualPathMap = new JSONObject();

        synchronized (directoryLock) {
            // A directory that was not loaded is not saved, so its file is kept for a later restore.
            if (!secureDirectoryRestored)
                return;
            // Only the copy is taken under the lock; serializing and writing the file happen after
            // the lock is released.
            virtualPathToRelativePhysicalPath.forEach(virtualPathMap::put);
        }

        // JSONObject is maintained inside SecureFile
        SecureFile secureFile = new SecureFile(DIRECTORY_FILE_NAME);
        secureFile.putJSON(virtualPathMap);

        long serializerTime = System.nanoTime() - startTime;

        try {
            // The alias from SecurityManager is stored in the vault next to the serialized
            // directory.
            Long alias = SecurityManager.getInstance().getAlias();

            File file = getSecureDirectoryFile();
            if (LOG.isLoggable(Level.FINER))
                LOG.log(Level.FINER, "Saving secure directory -> {0}, alias {1}, entries {2}", new Object [] {file.getAbsolutePath(), alias, virtualPathMap.keySet().size()});

            PayloadVault vault = new PayloadVault().setPayload(alias, Payload.secureFile(secureFile).toString());
            // A failed save is only logged; the in-memory maps stay as they are and the next
            // mapping change schedules another save.
            if (Utils.savePayloadVault(file.toPath(), vault, LOG)) {
                long totalTime = System.nanoTime() - startTime;
                LOG.log(Level.FINE, "Saved secure file -> {0}, serialized in {1} ns, total time {2}", new Object[]{secureFile.getFileName(), serializerTime, totalTime});
            } else {
                LOG.log(Level.WARNING, "Failed to save secure file -> {0}", secureFile.getFileName());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to save secureFile", ex);
        }
    });

    /**
     * Saves one queued secure file to secureFiles plus its name, creating its physical name on
     * first save, which in turn schedules a directory save.
     */
    private static final WriteBackCollection<SecureFile> secureFileWriteBack = new WriteBackCollection<>(executorService, MAX_WRITE_BACK_POSTPONEMENTS, WRITE_BACK_DELAY_TIME, TimeUnit.MILLISECONDS, (secureFile) -> {
        long startTime = System.nanoTime();
        
        try {
            File file = getPhysicalFile(SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + secureFile.getFileName(), true);
            if (file != null) {
                PayloadVault vault = new PayloadVault().setPayload(SecurityManager.getInstance().getAlias(), Payload.secureFile(secureFile).toString());
                if (Utils.savePayloadVault(file.toPath(), vault, LOG)) {
                    LOG.log(Level.FINEST, "Saved secure file -> {0} in {1} ns", new Object[]{secureFile.getFileName(), System.nanoTime() - startTime});
                }
            }
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Failed to save secureFile", ex);
        }
    });

    public static ConcurrentMap<String, String> getVirtualDirectory() {
        // Returns a copy, so callers cannot change the live mapping and do not see later changes.
        return new ConcurrentHashMap<> ( virtualPathToRelativePhysicalPath );
    }

    /**
     * Returns the total size in bytes of all files connected to this virtual directory
     * @param virtualDirectory the desired directory
     * @return the number of bytes on disk consumed by the virtual directory
     */
    public static long getVirtualDirectorySize(String virtualDirectory) {
        long total = 0;
        // Paths at any depth below the directory are summed; a path whose physical file does not
        // exist adds 0, since File.length returns 0 for it.
        for (String virtualPath : getVirtualFiles(virtualDirectory)) {
            File file = getPhysicalFile(virtualPath, false);
            if (file != null)
                total += file.length();
        }
        return total;
    }

    /**
     * Retrieves a file that corresponds to the virtualPathName.
     * If no mapping exists and createIfAbsent is set, a new physical path is generated lazily.
     * @param virtualPathName The desired file name
     * @return A file that corresponds to the virtualPathName, or null if none exists
     */
    public static File getPhysicalFile(String virtualPathName, boolean createIfAbsent) {
        // Set inside the lambda, which cannot assign a local variable, to mark that a new entry
        // was made.
        AtomicBoolean updateDirectory = new AtomicBoolean(false);
        // With createIfAbsent false the mapping function returns null, so computeIfAbsent stores
        // nothing and null is returned; with true the new name is generated and indexed inside the
        // atomic compute, so concurrent callers for one path get the same name.
        String relativePhysicalPathName = virtualPathToRelativePhysicalPath.computeIfAbsent(virtualPathName, (vpn) -> {
            if (createIfAbsent) {
                updateDirectory.set(true);
                return generatePhysicalRelativePathName(virtualPathName);
            } else {
                return null;
            }
        });

        // The directory save is scheduled only for a newly created mapping, and only after
        // computeIfAbsent has returned.
        if (updateDirectory.compareAndSet(true, false))
            saveSecureDirectory();

        return relativePhysicalPathName != null ? new File(getAbsolutePhysicalPathName(relativePhysicalPathName)) : null;
    }

    /**
     * Retrieves the physical files that back the virtual files in a virtual directory.
     * @param virtualDirectory The desired virtual directory
     * @return The physical files associated with the virtual directory
     */
    public static List<File> getPhysicalFiles(String virtualDirectory) {
        // Includes files at any depth below the directory, even ones whose physical file was never
        // written; an unknown directory gives an empty list.
        ArrayList<File> result = new ArrayList<>();
        Set<String> set = virtualDirectoryToRelativePhysicalPaths.get(virtualDirectory);
        if (set != null) {
            set.forEach((relativePhysicalPathName) -> {
                result.add(new File(getAbsolutePhysicalPathName(relativePhysicalPathName)));
            });
        }
        return result;
    }

    /**
     * Returns a copy of the virtual paths below the directory at any depth, empty for an unknown
     * directory, so callers may delete while iterating it.
     */
    public static List<String> getVirtualFiles(String virtualDirectory) {
        ArrayList<String> result = new ArrayList<>();
        Set<String> set = virtualDirectoryToVirtualPaths.get(virtualDirectory);
        if (set != null)
            result.addAll(set);
        return result;
    }

    /**
     * Length of the secureFiles prefix plus one separator, which is 12 characters.
     */
    private static final int SECURE_FILE_INDEX = (SECURE_FILES_VIRTUAL_DIRECTORY + File.separator).length();
    static {
        // This block runs after the maps, executor and write-backs above, since static
        // initializers run in textual order and restore can call secureDirectoryWriteBack; while
        // the key vault is locked it only defers.
        restoreSecureDirectoryIfNeeded();
    }

    private static String relativizeSecureFile(String secureFileName) {
        // Strips the secureFiles prefix: secureFiles/chats/42 becomes chats/42, with the separator
        // shown as a slash.
        return secureFileName.substring(SECURE_FILE_INDEX);
    }

    /**
     * Retrieves the names of the secure files stored under a virtual directory.
     * @param virtualDirectory The virtual directory below the secure files directory
     * @return secureFileNames that are associated with the virtualDirectory
     */
    public static List<String> getSecureFiles(String virtualDirectory) {
        ArrayList<String> result = new ArrayList<>();
        // The argument is relative to secureFiles, and the names returned are relative to it too,
        // so they can be passed straight to getSecureFile.
        Set<String> set = virtualDirectoryToVirtualPaths.get(SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + virtualDirectory);
        if (set != null)
            set.forEach((absoluteSecureFileName) -> {
                result.add(relativizeSecureFile(absoluteSecureFileName));
            });
        return result;
    }

    /**
     * This method allows the deletion of a collection of related VirtualFiles.
     * @param virtualPaths a collection of related VirtualFiles pending deletion
     * @param ownerID the account that owns the set of files
     */
    public static void deleteRelatedVirtualFiles(Collection<String> virtualPaths, FederationID ownerID) {
        // Empty input returns after a warning without changing anything.
        if (virtualPaths.isEmpty()) {
            LOG.log(Level.WARNING, "deleteRelatedVirtualFiles: no virtualPaths specified");
            return;
        }
        long startTime = System.nanoTime();
        Map<String, String> relativePhysicalPathNames = new HashMap<>();
        virtualPaths.forEach((virtualPath) -> {
             // Mappings are removed first; paths without one are skipped and only logged.
             String relativePhysicalPathName = virtualPathToRelativePhysicalPath.remove(virtualPath);
             if (relativePhysicalPathName != null) {
                 relativePhysicalPathNames.put(virtualPath, relativePhysicalPathName);
                 LOG.log(Level.FINEST, "deleteRelatedVirtualFiles: virtualPath {0} -> relative physical path {1}", new Object [] {virtualPath, relativePhysicalPathName});
             } else {
                 LOG.log(Level.WARNING, "deleteRelatedVirtualFiles: VirtualPath {0} has no relative physical path name", virtualPath);
             }
        });
        if (relativePhysicalPathNames.isEmpty()) {
            LOG.log(Level.WARNING, "deleteRelatedVirtualFiles: No relative physical path names found for virtualPaths {0}", virtualPaths);
            return;
        }

        String firstVirtualPath = virtualPaths.iterator().next();
        // related paths share their directories, so the first one is used to obtain them
        Set<String> directories = virtualPathToVirtualDirectories.remove(firstVirtualPath);
        if (directories == null || directories.isEmpty()) {
            LOG.log(Level.WARNING, "deleteRelatedVirtualFiles: No directories associated with virtualPaths {0}", virtualPaths);
            return;
        }

        long timeMarker1 = System.nanoTime() - startTime;

        // Each directory set loses all removed names in one removeAll, and computeIfPresent
        // returning null drops a directory whose set becomes empty, so empty directories do not
        // linger in the indexes.
        directories.forEach((directory) -> {
            virtualDirectoryToRelativePhysicalPaths.computeIfPresent(directory, (path, set) -> {
                set.removeAll(relativePhysicalPathNames.values());
                return set.isEmpty() ? null : set;
            });
            virtualDirectoryToVirtualPaths.computeIfPresent(directory, (path, set) -> {
                set.removeAll(virtualPaths);
                return set.isEmpty() ? null : set;
            });
        });

        long timeMarker2 = (System.nanoTime() - startTime) - timeMarker1;

        // Physical files are deleted only after the indexes are updated; a failed delete is logged
        // and does not bring the mapping back.
        relativePhysicalPathNames.forEach((virtualPath, relativePhysicalPathName) -> {
            if (new File(getAbsolutePhysicalPathName(relativePhysicalPathName)).delete())
                LOG.log(Level.FINER, "deleteRelatedVirtualFiles: Deleted physical file backing virtual file {0}", virtualPath);
            else
                LOG.log(Level.WARNING, "Unable to delete file: no physical file found for {0} -> {1}", new Object [] {virtualPath, relativePhysicalPathName});
        });

        long now = System.nanoTime();

        // Markers are the time to remove mappings, the time to update indexes, the time to delete
        // files, and the total: steps ending at 100, 250 and 400 ns give 100/150/150/400.
        long timeMarker3 = (now - startTime) - timeMarker1 - timeMarker2;
        long timeMarker4 = now - startTime;

        LOG.log(Level.FINEST, "deleteRelatedVirtualFiles: {0}/{1}/{2}/{3}", new Object [] {timeMarker1, timeMarker2, timeMarker3, timeMarker4});

        // One directory save covers the whole batch.
        saveSecureDirectory();
    }

    /**
     * Deletes a virtualFile (and all its mappings).The real backing file is also deleted.
     *
     * @param virtualPath The virtualFile that will be deleted
     * @return True if the deletion was successful, false otherwise.
     */
    public static boolean deleteVirtualFile(String virtualPath) {
        // The path mapping must exist. If it is missing, false is returned and nothing on disk is
        // touched. True is returned even if the physical
        // file could not be deleted.
        final String relativePhysicalPathName = virtualPathToRelativePhysicalPath.remove(virtualPath);
        // Both removals happen before the check, so the reverse-index entry is dropped even for a
        // path that had no mapping.
        final Set<String> directories = virtualPathToVirtualDirectories.remove(virtualPath);
        if (relativePhysicalPathName != null) {
            if (directories != null)
            directories.forEach((directory) -> {
                // As in deleteRelatedVirtualFiles, a directory whose set becomes empty is removed
                // from the index.
                virtualDirectoryToRelativePhysicalPaths.computeIfPresent(directory, (path, set) -> {
                    set.remove(relativePhysicalPathName);
                    return set.isEmpty() ? null : set;
                });
                virtualDirectoryToVirtualPaths.computeIfPresent(directory, (path, set) -> {
                    set.remove(virtualPath);
                    return set.isEmpty() ? null : set;
                });
            });
            // A failed delete, for example of a file never written, is not logged and does not
            // change the result.
            if (new File(getAbsolutePhysicalPathName(relativePhysicalPathName)).delete())
                LOG.log(Level.FINE, "Deleted virtual file {0}", virtualPath);
            saveSecureDirectory();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes all files in a virtual directory
     * @param virtualDirectory - the virtual directory
     * @return the number of deleted files
     */
    public static long deleteVirtualDirectory(String virtualDirectory) {
        // getVirtualFiles returns a copy, so deleting during iteration leaves the list intact;
        // paths below nested directories are included.
        List<String> virtualPaths = getVirtualFiles(virtualDirectory);
        virtualPaths.forEach(SecureFileSystem::deleteVirtualFile);
        // The count is the number of paths listed, even where deleteVirtualFile returned false.
        return virtualPaths.size();
    }

    public static Payload getPayloadFromVirtualFile(String virtualPath) {
        try {
            // Never creates a mapping; returns null when the path is unmapped, its file is
            // missing, or reading fails for any reason, which is logged.
            File file = getPhysicalFile(virtualPath, false);
            if (file != null && file.exists()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    // The vault is parsed from the first line of the file only.
                    PayloadVault vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                    return vault.getPayload();
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault reading payload from virtualFile [" + virtualPath + "]", ex);
            return null;
        }
    }

    public static boolean savePayloadToVirtualFile(Payload payload, String virtualPath) {
        return savePayloadStringToVirtualFile(payload.toString(), virtualPath);
    }

    /**
     * The payload string is stored as given, with no further serialization.
     */
    public static boolean savePayloadStringToVirtualFile(String payloadString, String virtualPath) {
        try {
            // Creates the mapping if needed, so the first save of a path also schedules a
            // directory save.
            File file = getPhysicalFile(virtualPath, true);
            if (file != null) {
                // The string is stored with the alias current at save time.
                PayloadVault vault = new PayloadVault().
                        setPayload(SecurityManager.getInstance().getAlias(),
                                payloadString);
                // Returns the result of Utils.savePayloadVault; any exception yields false after
                // logging.
                return Utils.savePayloadVault(file.toPath(), vault, LOG);
            } else {
                return false;
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault saving payload into virtualFile [" + virtualPath + "]", ex);
            return false;
        }
    }

    private static String generateSpreadingCode() {
        // The nextInt bound is exclusive, giving values 0 to 4095.
        return String.valueOf(random.nextInt(MAX_SPREADING_CODE));
    }

    public static String getAbsolutePhysicalPathName(String relativePathName) {
        // Resolved on every call, so all mapped files follow whatever MiviVia.getUserHome returns
        // at that moment.
        return MiviVia.getUserHome() + File.separator + relativePathName;
    }

    private static String generatePhysicalRelativePathName(final String virtualPathName) {
        // With spreading code 1234 the result is 1234, a separator, then a random UUID; nothing
        // here checks for an existing file with that name.
        String relativePhysicalPathName = generateSpreadingCode() + File.separator + UUID.randomUUID();
        // Indexes the path before the main map holds it, since this runs inside computeIfAbsent
        // for the main map.
        bindVirtualPathToRelativePhysicalPath(virtualPathName, relativePhysicalPathName);
        return relativePhysicalPathName;
    }

    private static void bindVirtualPathToRelativePhysicalPath(String virtualPathName, String relativePhysicalPathName) {
        // Limit 0 drops trailing empty segments.
        String [] directories = pathSeparatorRegex.split(virtualPathName, 0);
        // Every proper prefix becomes a directory, the last segment being the file name: a/b/c
        // registers a and a/b, and a path without a separator registers none.
        for (int i = 0; i < directories.length - 1 ; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j <= i ; j++) {
                if (j > 0)
                    sb.append(File.separator);

                sb.append(directories[j]);
            }

            String virtualDirectory = sb.toString();

            // Concurrent key sets let several threads add and remove names without extra locking.
            virtualDirectoryToRelativePhysicalPaths.computeIfAbsent(virtualDirectory, (directory) -> {
                return ConcurrentHashMap.newKeySet();
            }).add(relativePhysicalPathName);

            virtualDirectoryToVirtualPaths.computeIfAbsent(virtualDirectory, (directory) -> {
                return ConcurrentHashMap.newKeySet();  // is a ConcurrentMapSet
            }).add(virtualPathName);

            virtualPathToVirtualDirectories.computeIfAbsent(virtualPathName, (virtualPath) -> {
                return ConcurrentHashMap.newKeySet();  // is a ConcurrentMapSet
            }).add(virtualDirectory);
        }
    }

    /**
     * Called after each mapping change; the request is handed to secureDirectoryWriteBack, which
     * schedules the save.
     */
    private static void saveSecureDirectory() {
        if (keepRunning)
            secureDirectoryWriteBack.writeBack();
        else
            LOG.log(Level.FINEST, "Ignoring secure directory writeBack request");
    }

    /**
     * Forces a reload from disk even if a restore already succeeded, replacing all in-memory
     * mappings.
     */
    public static void restoreSecureDirectory() {
        restoreSecureDirectory(true);
    }

    /**
     * Loads only if no restore has succeeded yet; used by the static initializer and by startup.
     */
    private static void restoreSecureDirectoryIfNeeded() {
        restoreSecureDirectory(false);
    }

    private static void restoreSecureDirectory(boolean force) {
        synchronized (directoryLock) {
            if (secureDirectoryRestored && !force) {
                LOG.log(Level.FINER, "Secure directory already restored");
                return;
            }

            File file = getSecureDirectoryFile();
            String absolutePhysicalPathName = file.getAbsolutePath();
            
            // A missing file also has length 0, so a fresh installation takes the else branch and
            // starts with empty maps.
            if (file.length() > 0) {
                // Returning without setting secureDirectoryRestored keeps saves disabled and lets
                // a later call retry.
                if (!SecurityManager.getInstance().isKeyVaultUnlocked()) {
                    LOG.log(Level.FINE, "Deferring secure directory restore until KeyVault is unlocked -> {0}", absolutePhysicalPathName);
                    return;
                }

                // reset maps to avoid conflict with existing entries
                clearVirtualDirectory();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    // The directory is one JSON line holding a PayloadVault whose payload carries
                    // a SecureFile.
                    PayloadVault vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                    if (LOG.isLoggable(Level.FINER))
                        LOG.log(Level.FINER, "Restoring secure directory -> {0}, alias {1}, size {2}", new Object [] {absolutePhysicalPathName, vault.getAlias(), file.length()});
                    Payload payload = vault.getPayload();
                    SecureFile secureFile = payload.getSecureFile().setFileName(DIRECTORY_FILE_NAME);
                    if (!secureFile.isEmpty()) {
                        JSONObject map = secureFile.getJSONObject();
                        map.keySet().forEach((key) -> {
                            // The nested form is flattened into the main map and a save is
                            // scheduled, which writes the flat form back.
                            if (key.equals(RETIRED_VIRTUAL_PATH_TO_PHYSICAL_PATH) && map.optJSONObject(key) != null) {
                                JSONObject m = map.getJSONObject(key);
                                m.keySet().forEach((virtualPathName) -> {
                                    String relativePhysicalPathName = m.getString(virtualPathName);
                                    virtualPathToRelativePhysicalPath.put(virtualPathName, relativePhysicalPathName);
                                    bindVirtualPathToRelativePhysicalPath(virtualPathName, relativePhysicalPathName);
                                });
                                secureDirectoryWriteBack.writeBack();
                            } else {
                                // Every other key is a virtual path whose value is read as its
                                // relative physical path.
                                String relativePhysicalPathName = map.getString(key);
                                virtualPathToRelativePhysicalPath.put(key, relativePhysicalPathName);
                                bindVirtualPathToRelativePhysicalPath(key, relativePhysicalPathName);
                            }
                        });
                    }
                } catch (IOException ex) {
                    // Only IOException is caught here; the maps were already cleared, and the flag
                    // stays false so no save replaces the file with a partial directory.
                    LOG.log(Level.WARNING, "Unable to read secure directory " + absolutePhysicalPathName, ex);
                    secureDirectoryRestored = false;
                    return;
                }
            } else {
                clearVirtualDirectory();
            }

            // Reached after a full load or an empty start; from here on saves are allowed.
            secureDirectoryRestored = true;
        }
    }

    private static void clearVirtualDirectory() {
        // All four maps are cleared together, so the indexes never describe paths missing from the
        // main map.
        virtualDirectoryToRelativePhysicalPaths.clear();
        virtualDirectoryToVirtualPaths.clear();
        virtualPathToRelativePhysicalPath.clear();
        virtualPathToVirtualDirectories.clear();
    }

    private static File getSecureDirectoryFile() {
        return new File(MiviVia.getUserHome(), DIRECTORY_FILE_NAME);
    }

    public static void startup() {
        LOG.log(Level.FINE, "Startup");
        // Loads the directory if no earlier restore succeeded, such as one deferred while the key
        // vault was locked.
        restoreSecureDirectoryIfNeeded();
    }


    /**
     * Guarded by keepRunning, so calling it twice is harmless. The write-backs are shut down
     * before the executor they run on; the queued secure files go first, as writing one may add a
     * directory entry that the directory write-back must still save.
     */
    public static synchronized void shutdown() {
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            secureFileWriteBack.shutdown();
            keepRunning = false;
            secureDirectoryWriteBack.shutdown();
            // shutdownNow interrupts running tasks and discards tasks still waiting in the queue.
            executorService.shutdownNow();
        }
    }

    public static SecureFile createSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
        // Removes any existing mapping and physical file first, so the returned SecureFile starts
        // a new file; nothing is written until it is queued.
        deleteVirtualFile(virtualPath);
        LOG.log(Level.FINEST, "Created secure file -> {0}", fileName);
        return new SecureFile(fileName);
    }

    public static boolean isSecureFileExists(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
        // A mapping alone counts, even if its physical file was never written.
        if (virtualPathToRelativePhysicalPath.containsKey(virtualPath))
            return true;
        else
            return secureFileWriteBack.contains(fileName, (key, set) -> {
                for (SecureFile secureFile : set)
                    if (Objects.equals(secureFile.getFileName(), fileName))
                        return true;
                return false;
            });
    }

    public static void flushSecureFiles () {
        secureFileWriteBack.flush();
    }

    public static SecureFile getSecureFile(String fileName) {
        // A pending instance in the save queue is returned first, so callers share the object
        // whose changes are not yet saved.
        return secureFileWriteBack.getElement(fileName, (key, set) -> {
            for (SecureFile secureFile : set)
                if (Objects.equals(fileName, secureFile.getFileName()))
                    return secureFile;

            String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
            // createIfAbsent true makes a mapping for an unknown name; when the file is empty or
            // missing, createSecureFile below removes that mapping again and a new one is made on
            // the first save.
            File file = getPhysicalFile(virtualPath, true);
            if (file != null && file.length() > 0) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    PayloadVault vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                    Payload payload = vault.getPayload();
                    LOG.log(Level.FINEST, "Read secure file -> {0}", fileName);
                    return payload.getSecureFile().setFileName(fileName);
                } catch (Exception ex) {
                    // A read failure is wrapped in MiviViaException instead of returning a fresh
                    // file, so the stored data is not replaced.
                    throw new MiviViaException("Unable to read existing secure file: " + fileName, ex);
                }
            } else {
                return createSecureFile(fileName);
            }
        });

    }

    public static boolean deleteSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;

        try {
            // getSecureFile may load or create the instance only so that its queued save can be
            // cancelled.
            SecureFile secureFile = getSecureFile(fileName);
            secureFileWriteBack.cancelWriteBackOf (secureFile);
        } catch (MiviViaException ex) {
            // An unreadable file has no queued copy, so there is no save to cancel.
            LOG.log(Level.WARNING, "Deleting unreadable secure file -> {0}", fileName);
        }
        // The result reflects only whether a mapping existed.
        return deleteVirtualFile(virtualPath);
    }

    public static boolean deleteSecureFile(SecureFile secureFile) {
        return deleteSecureFile(secureFile.getFileName());
    }

    public static void queueSecureFileToSave (SecureFile secureFile) {
        // Queues the file for a delayed save; getSecureFile and isSecureFileExists see it while it
        // waits.
        secureFileWriteBack.writeBack(secureFile);
    }

    public static void zeroize() {
        // Hands the whole user home tree to Utils.deleteDirectory, which covers the directory file
        // and every physical file.
        Utils.deleteDirectory(MiviVia.getUserHome());
    }
}
