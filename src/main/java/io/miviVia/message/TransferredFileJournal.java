package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.content.RootChunkID;
import io.miviVia.json.JSONObject;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Where each transferred file (by its root chunk) was written. It is kept in the secure file
 * SecureFileSystem.TRANSFERRED_FILE_JOURNAL_FILE_NAME.
 */
public final class TransferredFileJournal {
    /**
     * This one-letter string is the JSON key. When no object is stored under it, fromJSON returns
     * an empty journal.
     */
    private static final String TRANSFERRED_FILES = "a";

    @Field(key = TRANSFERRED_FILES, description = "Path of each transferred file by root chunk ID")
    final ConcurrentMap<RootChunkID, String> transferredFiles = new ConcurrentHashMap<>();

    public JSONObject toJSON() {
        JSONObject map = new JSONObject();
        // Keys are written with RootChunkID.toString and read back with RootChunkID.fromString, so
        // the two must round-trip.
        transferredFiles.forEach((rootChunkID, path) -> map.put(rootChunkID.toString(), path));
        return new JSONObject().put(TRANSFERRED_FILES, map);
    }

    public static TransferredFileJournal fromJSON(JSONObject json) {
        TransferredFileJournal result = new TransferredFileJournal();
        JSONObject map = json.optJSONObject(TRANSFERRED_FILES);
        if (map != null)
            map.keySet().forEach(id -> result.transferredFiles.put(RootChunkID.fromString(id), map.getString(id)));
        return result;
    }

    public void recordTransferredFile(RootChunkID rootChunkID, String path) {
        // A second record for the same root chunk replaces the earlier path.
        transferredFiles.put(rootChunkID, path);
    }

    /**
     * @return the path the file was written to, or null if it was not transferred
     */
    public String getTransferredFilePath(RootChunkID rootChunkID) {
        return transferredFiles.get(rootChunkID);
    }

    /**
     * @return true if the file was transferred and is still where it was written
     */
    public boolean isFileTransferred(RootChunkID rootChunkID) {
        String path = transferredFiles.get(rootChunkID);
        // A recorded path whose file has since gone reads as not transferred, while
        // getTransferredFilePath still returns that path.
        return path != null && new File(path).exists();
    }
}
