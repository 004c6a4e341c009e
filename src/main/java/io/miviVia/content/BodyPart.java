/*
 * Holds one typed piece of content and converts it to and from a JSON object with one-letter keys.
 * Each public constructor pairs a content class with its MIME code, and with a URI for chunks.
 * toJSON serializes the content by its runtime class, while fromJSON picks the parser by the MIME
 * code, so the two must agree for a part to read back as it was written. The typed getters test
 * the content's class and return null for anything else.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.conversation.RTSControl;
import io.miviVia.json.JSONObject;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.security.JumpgateContainer;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.SensorValue;

import java.nio.charset.StandardCharsets;

/**
 * One part of a HyperContent. The MIME code tells what the content is and how it is stored in
 * JSON; the URI names the part inside its HyperContent ("rc" root chunk, "c" chunk).
 */
public final class BodyPart {
    /**
     * MIME codes as stored under key b. fromJSON keeps the raw JSON value for any code not given
     * its own branch, including TEXT and RICH_TEXT.
     */
    public static final String TEXT = "0";
    public static final String RICH_TEXT = "1";
    public static final String ACTUATOR_COMMAND = "3";
    public static final String SENSOR_VALUE = "4";
    public static final String CONTENT_RATING = "5";
    public static final String JUMPGATE_CONTAINER = "6";
    public static final String RTS_CONTROL = "7";
    public static final String RTS_DATA = "8";
    public static final String CHUNK = "12";
    public static final String ROOT_CHUNK = "13";

    public static final String ROOT_CHUNK_URI = "rc";
    public static final String CHUNK_URI = "c";

    /**
     * Keys of the JSON form shared by toJSON and fromJSON. JSON written with an old key is no
     * longer read once a key changes.
     */
    private static final String BODY_PART_ID = "a";
    private static final String MIME_TYPE = "b";
    private static final String URI = "c";
    private static final String CONTENT = "d";
    private static final String DISTRIBUTION_POLICY = "e";

    @Field(key = BODY_PART_ID, description = "Body part ID")
    public BodyPartID bodyPartID = new BodyPartID();

    @Field(key = MIME_TYPE, description = "MIME code", example = "0")
    public String mimeType;

    @Field(key = URI, description = "URI of the part inside its hyper content", example = "rc")
    public String uri;

    /**
     * A String, byte[], ContentRating or one of the content classes, as the MIME code says.
     */
    @Field(key = CONTENT, description = "Content")
    private Object content;

    @Field(key = DISTRIBUTION_POLICY, description = "Distribution policy")
    public DistributionPolicy distributionPolicy;

    /**
     * The content is not checked against the MIME code here; the public constructors keep the
     * pairs matched.
     */
    private BodyPart(String mimeType, String uri, Object content) {
        this.mimeType = mimeType;
        this.uri = uri;
        this.content = content;
    }

    public BodyPart(String text) {
        // Plain text has no URI, so getBodyPartByURI finds it only with a null URI.
        this(TEXT, null, text);
    }

    public BodyPart(RootChunk rootChunk) {
        this(ROOT_CHUNK, ROOT_CHUNK_URI, rootChunk);
    }

    public BodyPart(Chunk chunk) {
        this(CHUNK, CHUNK_URI, chunk);
    }

    public BodyPart(RTSControl rtsControl) {
        this(RTS_CONTROL, null, rtsControl);
    }

    public BodyPart(byte[] rtsData) {
        // The array is stored as given, without a copy, and getRTSData returns that same array.
        this(RTS_DATA, null, rtsData);
    }

    public BodyPart(JumpgateContainer jumpgateContainer) {
        this(JUMPGATE_CONTAINER, null, jumpgateContainer);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(BODY_PART_ID, bodyPartID.toString());
        result.put(MIME_TYPE, mimeType);
        result.put(URI, uri);
        // The branch is chosen by the content's runtime class, not by mimeType. A ContentRating
        // becomes its constant name, which fromJSON turns back into the constant with valueOf.
        Object value = switch (content) {
            case RootChunk rootChunk -> rootChunk.toJSON();
            case Chunk chunk -> chunk.toJSON();
            case RTSControl rtsControl -> rtsControl.toJSON();
            case JumpgateContainer jumpgateContainer -> jumpgateContainer.toJSON();
            case SensorValue sensorValue -> sensorValue.toJSON();
            case ActuatorCommand actuatorCommand -> actuatorCommand.toJSON();
            case ContentRating contentRating -> contentRating.name();
            case null -> null;
            default -> content;    // String, byte[] or content of an unknown MIME code
        };
        result.put(CONTENT, value);
        // The key is left out when there is no policy, so fromJSON leaves the field null for such
        // a part.
        if (distributionPolicy != null)
            result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
        return result;
    }

    /**
     * Content under an unknown MIME code is kept as read, so it is written back unchanged.
     */
    public static BodyPart fromJSON(JSONObject json) {
        String mimeType = json.getString(MIME_TYPE);
        Object content = null;
        // Without a d key the content stays null and every typed getter returns null.
        if (json.has(CONTENT)) {
            content = switch (mimeType) {
                case ROOT_CHUNK -> RootChunk.fromJSON(json.getJSONObject(CONTENT));
                case CHUNK -> Chunk.fromJSON(json.getJSONObject(CONTENT));
                case RTS_CONTROL -> RTSControl.fromJSON(json.getJSONObject(CONTENT));
                case JUMPGATE_CONTAINER -> JumpgateContainer.fromJSON(json.getJSONObject(CONTENT));
                case SENSOR_VALUE -> SensorValue.fromJSON(json.getJSONObject(CONTENT));
                case ACTUATOR_COMMAND -> ActuatorCommand.fromJSON(json.getJSONObject(CONTENT));
                case CONTENT_RATING -> ContentRating.valueOf(json.getString(CONTENT));
                // RTS data is read with getByteArray instead of taken as the raw value that the
                // default branch keeps.
                case RTS_DATA -> json.getByteArray(CONTENT);
                default -> json.get(CONTENT);
            };
        }
        // The URI is optional; text, RTS and jumpgate parts are built without one.
        BodyPart result = new BodyPart(mimeType, json.has(URI) ? json.getString(URI) : null, content);
        // Without a stored ID the part keeps the random ID from its field initializer. Reading the
        // same ID-less JSON twice therefore gives two parts that are not equal.
        if (json.has(BODY_PART_ID))
            result.bodyPartID = BodyPartID.fromString(json.getString(BODY_PART_ID));
        if (json.has(DISTRIBUTION_POLICY))
            result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(DISTRIBUTION_POLICY));
        return result;
    }

    public boolean isText() {
        // Only isText and getText look at mimeType. The other is* and get* methods test the
        // content's class alone.
        return TEXT.equals(mimeType) || RICH_TEXT.equals(mimeType);
    }

    public String getText() {
        // Both checks must pass: a TEXT part whose content was read as something other than a
        // String gives null.
        return isText() && content instanceof String text ? text : null;
    }

    public boolean isRootChunk() {
        return content instanceof RootChunk;
    }

    public RootChunk getRootChunk() {
        return content instanceof RootChunk rootChunk ? rootChunk : null;
    }

    public boolean isChunk() {
        return content instanceof Chunk;
    }

    public Chunk getChunk() {
        return content instanceof Chunk chunk ? chunk : null;
    }

    public boolean isContentRating() {
        return content instanceof ContentRating;
    }

    public ContentRating getContentRating() {
        return content instanceof ContentRating contentRating ? contentRating : null;
    }

    public boolean isRTSControl() {
        return content instanceof RTSControl;
    }

    public RTSControl getRTSControl() {
        return content instanceof RTSControl rtsControl ? rtsControl : null;
    }

    public boolean isRTSData() {
        return content instanceof byte[];
    }

    public byte[] getRTSData() {
        return content instanceof byte[] data ? data : null;
    }

    public char[] getRTSDataAsCharArray() {
        // Decodes the bytes as UTF-8 and returns a new array on each call. Byte sequences that are
        // not valid UTF-8 become replacement characters.
        return content instanceof byte[] data ? new String(data, StandardCharsets.UTF_8).toCharArray() : null;
    }

    public JumpgateContainer getJumpgateContainer() {
        return content instanceof JumpgateContainer jumpgateContainer ? jumpgateContainer : null;
    }

    public SensorValue getSensorValue() {
        return content instanceof SensorValue sensorValue ? sensorValue : null;
    }

    public ActuatorCommand getActuatorCommand() {
        return content instanceof ActuatorCommand actuatorCommand ? actuatorCommand : null;
    }

    /**
     * Two parts are equal when their JSON forms are.
     */
    @Override
    public boolean equals(Object o) {
        // Each call builds the full JSON form of both parts, so equality costs two toJSON runs.
        // hashCode hashes the same text, so equal parts hash alike.
        return o instanceof BodyPart other && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
