/*
 * Describes one file as a metadata record that can be turned into a JSON object and rebuilt from
 * one. It carries the file's name, type, size, timestamps, permissions and export strategy, plus
 * the ordered list of chunk containers that make up its content. toJSON and fromJSON share the
 * single-letter key constants. toJSON leaves out most fields that still hold their constructor or
 * zero defaults, and fromJSON starts from those same defaults, so an omitted key reads back as the
 * value it had. Identity for equals and hashCode rests on rootChunkID alone.
 */
package io.miviVia.content;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.FileExportStrategy;

import java.util.ArrayList;

/*
A RootChunk holds all metadata of a file which is required to put together or restore all parts of
  a file.
*/
public final class RootChunk {
  /* ---------------------------------------------------------------------------------------*\
    follows its JSON layout
  \* ---------------------------------------------------------------------------------------*/
  private static final String FILE_NAME = "a";
  /**
   * Each key here is used by both toJSON and fromJSON, so renaming one changes the stored format,
   * and JSON written with the old key then loses that field on reading.
   */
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

  public String fileName;
  public ContentRating fileContentRating;
  public FileType fileType;
  public long fileSize;
  public long whenCreated;
  public long lastChanged;
  public String thumbnailURI;
  /**
   * Holds the containers in the order of the JSON array they were read from, and toJSON writes
   * them back in the same order.
   */
  public ArrayList<ChunkContainer> chunkContainers;
  public RootChunkID rootChunkID;
  public EndpointID originID;
  public boolean transferToMyFederation;
  public boolean writePermission;
  public boolean executePermission;
  public long creationTime;
  public long lastModifiedTime;
  public long lastAccessTime;
  public FileExportStrategy fileExportStrategy;

  public RootChunk(){
    // Creates a fresh RootChunkID; fromJSON uses this constructor and replaces that ID only when
    // the JSON holds ROOT_CHUNK_ID.
    this(new RootChunkID());
  }

  public RootChunk(RootChunkID rootChunkID){
    // fileType and originID are left null and the three long times stay 0; toJSON calls
    // originID.toString(), so originID has to be set before serializing.
    this.fileName = "";
    this.fileContentRating = ContentRating.U;
    this.fileSize = 0;
    this.whenCreated = 0;
    this.lastChanged = 0;
    this.thumbnailURI = "tn";
    this.chunkContainers = new ArrayList<>();
    this.transferToMyFederation = false;
    this.writePermission = true;
    this.executePermission = false;
    this.fileExportStrategy = FileExportStrategy.DEFAULT_FILE_EXPORT_STRATEGY;
    this.rootChunkID = rootChunkID;
  }

/* *****************************************************************************************\
    Standard Methods
\* *****************************************************************************************/
  @Override
  public String toString() {
    return this.toJSON().toString(0);
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(FILE_NAME, this.fileName);
    // Each conditional put skips a value equal to what the constructor or Java's zero default
    // gives. For example, writePermission true writes nothing, while false adds key l, which
    // fromJSON restores. whenCreated, lastChanged and fileSize are written even when 0.
    if(!ContentRating.U.equals(this.fileContentRating))result.put(FILE_CONTENT_RATING,
      this.fileContentRating.name());
    if(this.fileType != null)result.put(FILE_TYPE, this.fileType.name());
    result.put(WHEN_CREATED, this.whenCreated);
    result.put(LAST_CHANGED, this.lastChanged);
    if(!"tn".equals(this.thumbnailURI))result.put(THUMBNAIL_URI, this.thumbnailURI);
    result.put(FILE_SIZE, this.fileSize);
    JSONArray array = new JSONArray();
    this.chunkContainers.forEach(chunkContainer -> array.put(chunkContainer.toJSON()));
    result.put(CHUNKS, array);
    // Both IDs are written as strings and read back through their fromString methods.
    result.put(ROOT_CHUNK_ID, this.rootChunkID.toString());
    result.put(ORIGIN_ID, this.originID.toString());
    if(this.transferToMyFederation)result.put(TO_MY_FEDERATION, true);
    if(!this.writePermission)result.put(WRITE_PERMISSION, false);
    if(this.executePermission)result.put(EXECUTE_PERMISSION, true);
    // Times of 0 or less are dropped, so a negative time reads back as 0.
    if(this.creationTime > 0)result.put(CREATION_TIME, this.creationTime);
    if(this.lastAccessTime > 0)result.put(LAST_ACCESS_TIME, this.lastAccessTime);
    if(this.lastModifiedTime > 0)result.put(LAST_MODIFIED_TIME, this.lastModifiedTime);
    if(this.fileExportStrategy != FileExportStrategy.DEFAULT_FILE_EXPORT_STRATEGY)result.put
      (FILE_EXPORT_STRATEGY, this.fileExportStrategy.name());
    return result;
  }

  public byte[] toByteArray(){
    // Encodes the same text that toString returns, using the platform default charset of
    // String.getBytes().
    return this.toJSON().toString(0).getBytes();
  }

  public static RootChunk fromJSON(JSONObject json) {
    RootChunk result = new RootChunk();
    // Keys are handled one at a time in whatever order keySet gives, which is safe because each
    // key sets its own field. Unlisted keys are ignored, and missing ones keep the constructor
    // defaults.
    json.keySet().forEach(key -> {
      switch(key) {
        case FILE_NAME:
          result.fileName = json.getString(key);
          break;

        case FILE_CONTENT_RATING:
          try {
            // valueOf throws on a name that matches no constant, and the catch then keeps
            // ContentRating.U from the constructor.
            result.fileContentRating = ContentRating.valueOf(json.getString(key));
          } catch(Exception e) {
            //if not applicabel keep default
          }
          break;

        case FILE_TYPE:
          try{
            // On failure fileType stays null, so toJSON will again omit key c.
            result.fileType = FileType.valueOf(json.getString(key));
          } catch (Exception e){
            //if not applicable keep default
          }
          break;

        case WHEN_CREATED:
          result.whenCreated = json.getLong(key);
          break;

        case LAST_CHANGED:
          result.lastChanged = json.getLong(key);
          break;

        case THUMBNAIL_URI:
          result.thumbnailURI = json.getString(key);
          break;

        case FILE_SIZE:
          result.fileSize = json.getLong(key);
          break;

        case CHUNKS:
          // Each array element must be a JSON object; containers are appended in array order to
          // the list created in the constructor.
          JSONArray array = json.getJSONArray(key);
          for(int i = 0; i < array.length(); i++){
            result.chunkContainers.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
          }
          break;

        case ROOT_CHUNK_ID:
          result.rootChunkID = RootChunkID.fromString(json.getString(key));
          break;

        case ORIGIN_ID:
          result.originID = EndpointID.fromString(json.getString(key));
          break;

        case TO_MY_FEDERATION:
          result.transferToMyFederation = json.getBoolean(key);
          break;

        case WRITE_PERMISSION:
          result.writePermission = json.getBoolean(key);
          break;

        case EXECUTE_PERMISSION:
          result.executePermission = json.getBoolean(key);
          break;

        case CREATION_TIME:
          result.creationTime = json.getLong(key);
          break;

        case LAST_ACCESS_TIME:
          result.lastAccessTime = json.getLong(key);
          break;

        case LAST_MODIFIED_TIME:
          result.lastModifiedTime = json.getLong(key);
          break;

        case FILE_EXPORT_STRATEGY:
          try{
            // Any failure here keeps DEFAULT_FILE_EXPORT_STRATEGY, which toJSON also omits.
            result.fileExportStrategy = FileExportStrategy.valueOf(json.getString(key));
          }catch(Exception e){
            //on problems keep default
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
    // Two RootChunks with the same ID are equal even if every other field differs, and hashCode
    // uses that same field so the two stay consistent.
    return rootChunkID.equals(rootChunk.rootChunkID);
  }

  @Override
  public int hashCode() {
    return rootChunkID.hashCode();
  }
}
