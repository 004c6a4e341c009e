/*
 * Holds the metadata of one stored file together with its ordered list of chunk containers, and
 * converts it to and from a compact JSON object keyed by single letters. toJSON always writes the
 * required values and writes optional ones only when they differ from the defaults set in the
 * field declarations. fromJSON starts from a new instance with those same defaults and overwrites
 * only the keys present, so omitted keys round-trip to their defaults. toString and toByteArray
 * both render through toJSON, and equals and hashCode depend on the root chunk ID alone.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.FileExportStrategy;

import java.util.ArrayList;

public final class RootChunk {

    private static final String FILE_NAME = "a";
    private static final String FILE_CONTENT_RATING = "b";
    private static final String FILE_TYPE = "c";
    private static final String WHEN_CREATED = "d";
    private static final String LAST_CHANGED = "e";
    private static final String THUMBNAIL_URI = "f";
    private static final String FILE_SIZE = "g";
    private static final String CHUNKS = "h";
    private static final String ROOT_CHUNK_ID = "i";
    private static final String ORIGIN_ID = "j";
    private static final String TO_MY_FEDERATION = "k";
    private static final String WRITE_PERMISSION = "l";
    private static final String EXECUTE_PERMISSION = "m";
    private static final String CREATION_TIME = "n";
    private static final String LAST_MODIFIED_TIME = "o";
    private static final String LAST_ACCESS_TIME = "p";
    private static final String FILE_EXPORT_STRATEGY = "q";

    @Field(key = "a", description = "File name")
    public String fileName = "";
    @Field(key = "b", description = "File content rating", example = "U")
    public ContentRating fileContentRating = ContentRating.U;
    @Field(key = "c", description = "File type", example = "animatedGif")
    public FileType fileType;
    @Field(key = "g", description = "File size")
    public long fileSize = 0L;
    @Field(key = "d", description = "When created Milliseconds since epoch time.", example = "1700000000000")
    public long whenCreated = 0L;
    @Field(key = "e", description = "Last changed")
    public long lastChanged = 0L;
    @Field(key = "f", description = "Thumbnail URI")
    public String thumbnailURI = "tn";
    @Field(key = "h", description = "Chunk containers")
    public ArrayList<ChunkContainer> chunkContainers = new ArrayList<>();
    @Field(key = "i", description = "Root chunk ID")
    public RootChunkID rootChunkID = null;
    @Field(key = "j", description = "Origin ID")
    public EndpointID originID = null;
    @Field(key = "k", description = "Transfer to my federation")
    public boolean transferToMyFederation = false;
    @Field(key = "l", description = "Write permission")
    public boolean writePermission = true;
    @Field(key = "m", description = "Execute permission")
    public boolean executePermission = false;
    /**
     * The three file-system times default to 0 and toJSON writes them only when they are positive,
     * so zero or negative values read back as 0.
     */
    @Field(key = "n", description = "Creation time")
    public long creationTime;
    @Field(key = "o", description = "Last modified time")
    public long lastModifiedTime;
    @Field(key = "p", description = "Last access time")
    public long lastAccessTime;
    @Field(key = "q", description = "File export strategy", example = "replace")
    public FileExportStrategy fileExportStrategy = FileExportStrategy.DEFAULT_FILE_EXPORT_STRATEGY;

    /**
     * fromJSON relies on this constructor: the generated ID stays in place when the JSON has no
     * "i" key and is replaced when it does.
     */
    public RootChunk() {
        rootChunkID = new RootChunkID();
    }

    /**
     * The given ID is stored as is. It must be non-null before toJSON, equals or hashCode run,
     * because each of them dereferences it.
     */
    public RootChunk(RootChunkID rootChunkID) {
        this.rootChunkID = rootChunkID;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    /**
     * originID must be non-null here, or the toString() call throws. fromJSON can leave it null
     * when its key is absent. A null fileType is left out and reads back as null.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(FILE_NAME, fileName);
        // Optional values are written only when they differ from their defaults
        if (!ContentRating.U.equals(fileContentRating))
            result.put(FILE_CONTENT_RATING, fileContentRating.name());
        if (fileType != null)
            result.put(FILE_TYPE, fileType.name());
        result.put(WHEN_CREATED, whenCreated);
        result.put(LAST_CHANGED, lastChanged);
        // Putting the literal first keeps a null thumbnailURI from throwing here. The default "tn"
        // itself is left out and is restored by the field initializer on read.
        if (!"tn".equals(thumbnailURI))
            result.put(THUMBNAIL_URI, thumbnailURI);
        result.put(FILE_SIZE, fileSize);
        final JSONArray array = new JSONArray();
        // Containers are serialized in list order, and fromJSON appends them back in array order,
        // so the sequence survives a round trip.
        chunkContainers.forEach((chunkContainer) -> array.put(chunkContainer.toJSON()));
        result.put(CHUNKS, array);
        result.put(ROOT_CHUNK_ID, rootChunkID.toString());
        result.put(ORIGIN_ID, originID.toString());
        if (transferToMyFederation)
            result.put(TO_MY_FEDERATION, true);
        if (!writePermission)
            result.put(WRITE_PERMISSION, false);
        if (executePermission)
            result.put(EXECUTE_PERMISSION, true);
        if (creationTime > 0)
            result.put(CREATION_TIME, creationTime);
        if (lastAccessTime > 0)
            result.put(LAST_ACCESS_TIME, lastAccessTime);
        if (lastModifiedTime > 0)
            result.put(LAST_MODIFIED_TIME, lastModifiedTime);
        if (fileExportStrategy != FileExportStrategy.DEFAULT_FILE_EXPORT_STRATEGY)
            result.put(FILE_EXPORT_STRATEGY, fileExportStrategy.name());
        return result;
    }

    public byte[] toByteArray() {
        // String.getBytes() without a charset encodes with the platform default charset, so the
        // bytes for non-ASCII text depend on the host's default.
        return toJSON().toString(0).getBytes();
    }

    public static RootChunk fromJSON(JSONObject json) {
        final RootChunk result = new RootChunk();
        // The switch has no default branch, so keys not listed are ignored. The result does not
        // depend on key order, because each case sets a different field.
        json.keySet().forEach((key)->{
            switch (key) {
                case FILE_NAME -> result.fileName = json.getString(key);
                case FILE_CONTENT_RATING -> {
                    // An unrecognized rating name is swallowed and the default U stays. The file
                    // type and export strategy cases below follow the same pattern and leave null
                    // and the default strategy.
                    try {
                        result.fileContentRating = ContentRating.valueOf(json.getString(key));
                    } catch (Exception ignored) {}
                }
                case FILE_TYPE -> {
                    try {
                        result.fileType = FileType.valueOf(json.getString(key));
                    } catch (Exception ignored) {}
                }
                case FILE_SIZE -> result.fileSize = json.getLong(key);
                case WHEN_CREATED -> result.whenCreated = json.getLong(key);
                case LAST_CHANGED -> result.lastChanged = json.getLong(key);
                case THUMBNAIL_URI -> result.thumbnailURI = json.getString(key);
                case CHUNKS -> {
                    final JSONArray array = json.getJSONArray(key);
                    for (int i=0; i<array.length(); i++)
                        result.chunkContainers.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
                }
                case ROOT_CHUNK_ID -> result.rootChunkID = RootChunkID.fromString(json.getString(key));
                case ORIGIN_ID ->  result.originID = EndpointID.fromString(json.getString(key));
                case TO_MY_FEDERATION -> result.transferToMyFederation = json.getBoolean(key);
                case WRITE_PERMISSION -> result.writePermission = json.getBoolean(key);
                case EXECUTE_PERMISSION -> result.executePermission = json.getBoolean(key);
                case CREATION_TIME -> result.creationTime = json.getLong(key);
                case LAST_ACCESS_TIME -> result.lastAccessTime = json.getLong(key);
                case LAST_MODIFIED_TIME -> result.lastModifiedTime = json.getLong(key);
                case FILE_EXPORT_STRATEGY -> {
                    try {
                        result.fileExportStrategy = FileExportStrategy.valueOf(json.getString(key));
                    } catch (Exception ignored) {}
                }
            }
        });
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RootChunk rootChunk = (RootChunk) o;
        // Two chunks with the same root chunk ID are equal even if their name, size or containers
        // differ; hashCode below uses the same single field, so the two stay consistent.
        return rootChunkID.equals(rootChunk.rootChunkID);
    }

    @Override
    public int hashCode() {
        return rootChunkID.hashCode();
    }
}
