/*
 * Models one routed message: source and destination IDs, the payload encrypted under a one-off
 * temporal key, that key sealed with the recipient's post-quantum public key, and optional source
 * and intermediate signatures. Senders build it through a constructor that calls setPayload, which
 * compresses when that helps, encrypts and, except for salutation packets, signs. toJSON then
 * serialises it with one-letter keys and fromJSON rebuilds it on the receiving side, where
 * getPayloadContainer checks the signature and decrypts back to a Payload. An unsigned packet is
 * accepted only for the two relationship-request commands. Cryptographic work goes through the
 * SecurityManager singleton.
 */
package io.miviVia.networking;

import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;
import io.miviVia.utils.CompressionSupport;
import io.miviVia.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

public final class Packet {

    private static final String SOURCE_ID = "a";
    private static final String ALIAS = "b";
    private static final String ENCRYPTED_PAYLOAD = "d";
    private static final String DESTINATION_ID = "f";
    private static final String UNCOMPRESSED_LENGTH = "i"; // uncompressed length implies compression
    private static final String PRIORITY = "j";
    private static final String FLOW_ID = "k";
    private static final String CONTENT_UUID = "l";
    private static final String UNRELIABLE_DELIVERY = "m";
    private static final String SOURCE_SIGNATURE = "n";
    private static final String INTERMEDIATE_SIGNATURE = "o";
    private static final String ENCRYPTED_TEMPORAL_KEY = "p";
    /**
     * Written as the first byte of the data built by getSourceSigningData.
     */
    private static final byte PQ_SOURCE_SIGNING_DATA_VERSION = 1;

    private static final Logger LOG = Logger.getLogger(Packet.class.getSimpleName());

    @Field(key = SOURCE_ID, description = "Source ID")
    EndpointID sourceID;

    @Field(key = DESTINATION_ID, description = "Destination ID")
    EndpointID destinationID;

    @Field(key = ALIAS, description = "Alias")
    long alias;

    @Field(key = SOURCE_SIGNATURE, description = "ML-DSA source signature")
    byte[] sourceSignature;

    @Field(key = INTERMEDIATE_SIGNATURE, description = "ML-DSA intermediate signature")
    byte[] intermediateSignature;

    @Field(key = ENCRYPTED_PAYLOAD, description = "Encrypted payload")
    byte[] encryptedPayload;

    @Field(key = ENCRYPTED_TEMPORAL_KEY, description = "ML-KEM encrypted temporal key")
    byte[] encryptedTemporalKey;

    // unencrypted payload
    PayloadContainer payloadContainer;

    /**
     * This flag and uncompressedLength share one key: toJSON writes the length only when the flag
     * is set, and fromJSON sets the flag whenever the key is present.
     */
    @Field(key = UNCOMPRESSED_LENGTH, description = "Payload compressed")
    boolean payloadCompressed = false;

    @Field(key = UNCOMPRESSED_LENGTH, description = "Uncompressed length", example = "123")
    int uncompressedLength = 0;

    /**
     * Priority 2 is the default and counts as bulk, 1 as priority and 0 as expedited; toJSON omits
     * 2.
     */
    @Field(key = PRIORITY, description = "Priority")
    int priority = 2;

    @Field(key = FLOW_ID, description = "Flow ID")
    FlowID flowID = null;

    @Field(key = CONTENT_UUID, description = "Content tracking UUID")
    UUID contentTrackingUUID = null;

    @Field(key = UNRELIABLE_DELIVERY, description = "Unreliable delivery")
    boolean unreliableDelivery = false;

    /**
     * For fromJSON only; fields whose keys are absent keep their declared defaults.
     */
    private Packet() {
    }

    /**
     * Carries a payload that is already clear and is not encrypted here; getPayloadContainer
     * returns it directly, and toJSON does not include it.
     */
    public Packet(EndpointID sourceID, EndpointID destinationID, PayloadContainer payloadContainer) {
        this.sourceID = sourceID;
        this.destinationID = destinationID;
        this.payloadContainer = payloadContainer;
    }

    /**
     * Destination equals source and no payload is set, so encryptedPayload stays null.
     */
    public Packet(EndpointID sourceID) {
        this.sourceID = sourceID;
        this.destinationID = sourceID;
    }

    /**
     * Both string-payload constructors encrypt and sign, so sourceSignature is set and
     * isSalutation is false.
     */
    public Packet(EndpointID sourceID, EndpointID destinationID, Signet signet, String payloadString) {

        this.sourceID = sourceID;
        this.destinationID = destinationID;
        setPayload(signet, payloadString, true);
    }

    public Packet(EndpointID sourceID, EndpointID destinationID, FlowID flowID, Signet signet, String payloadString) {

        this.sourceID = sourceID;
        this.destinationID = destinationID;
        this.flowID = flowID;
        setPayload(signet, payloadString, true);
    }

    /**
     * Builds an unsigned salutation: the destination comes from the signet, only
     * requestRelationship and requestRelationshipReply are accepted, and sign is false, so
     * sourceSignature stays null and isSalutation reports true.
     */
    public Packet(EndpointID sourceID, Signet signet, Payload payload) {

        this.sourceID = sourceID;
        this.destinationID = signet.getEndpointID();
        switch (payload.getCommand()) {
            case requestRelationship:
            case requestRelationshipReply:
                setPayload(signet, payload.toString(), false);
                break;
            default:
                throw new MiviViaException(sourceID + " : Improper command for salutation packet " + payload.getCommand());
        }
    }

    /**
     * Fields at their defaults (alias 0, priority 2, no flow, no UUID, not compressed, reliable)
     * are left out to keep the JSON small; fromJSON restores the same defaults when their keys are
     * missing.
     */
    public JSONObject toJSON() {

        JSONObject result = new JSONObject();
        result.put(SOURCE_ID, sourceID.toString());
        result.put(DESTINATION_ID, destinationID.toString());
        if (contentTrackingUUID != null)
            result.put(CONTENT_UUID, contentTrackingUUID.toString());
        if (alias != 0)
            result.put(ALIAS, alias);
        if (sourceSignature != null)
            result.put(SOURCE_SIGNATURE, sourceSignature);
        result.put(ENCRYPTED_PAYLOAD, encryptedPayload);
        if (encryptedTemporalKey != null)
            result.put(ENCRYPTED_TEMPORAL_KEY, encryptedTemporalKey);
        if (intermediateSignature != null)
            result.put(INTERMEDIATE_SIGNATURE, intermediateSignature);
        if (payloadCompressed)
            result.put(UNCOMPRESSED_LENGTH, uncompressedLength);
        if (priority != 2)
            result.put(PRIORITY, priority);
        if (flowID != null)
            result.put(FLOW_ID, flowID.toString());
        if(unreliableDelivery)
            result.put(UNRELIABLE_DELIVERY, true);
        return result;
    }

    public static Packet fromJSON(JSONObject json) {

        Packet result = new Packet();
        // Keys with no case are ignored; a malformed UUID string makes UUID.fromString throw,
        // which escapes forEach and aborts the whole parse.
        json.keySet().forEach(key -> {
            switch (key) {
                case SOURCE_ID:
                    result.sourceID = EndpointID.fromString(json.getString(key));
                    break;
                case DESTINATION_ID:
                    result.destinationID = EndpointID.fromString(json.getString(key));
                    break;
                case CONTENT_UUID:
                    result.contentTrackingUUID = UUID.fromString(json.getString(key));
                    break;
                case ALIAS:
                    result.alias = json.getLong(key);
                    break;
                case SOURCE_SIGNATURE:
                    result.sourceSignature = json.getByteArray(key);
                    break;
                case INTERMEDIATE_SIGNATURE:
                    result.intermediateSignature = json.getByteArray(key);
                    break;
                case ENCRYPTED_PAYLOAD:
                    result.encryptedPayload = json.getByteArray(key);
                    break;
                case ENCRYPTED_TEMPORAL_KEY:
                    result.encryptedTemporalKey = json.getByteArray(key);
                    break;
                case UNCOMPRESSED_LENGTH:
                    result.uncompressedLength = json.getInt(key);
                    result.payloadCompressed = true;
                    break;
                case PRIORITY:
                    result.priority = json.getInt(key);
                    break;
                case FLOW_ID:
                    result.flowID = FlowID.fromString(json.getString(key));
                    break;
                case UNRELIABLE_DELIVERY:
                    result.unreliableDelivery = json.getBoolean(key);
                    break;
            }
        });
        return result;
    }

    public boolean isPayloadCompressed() {
        return payloadCompressed;
    }

    /**
     * Only the values 2, 1 and 0 are tested; any other priority makes all three checks return
     * false.
     */
    public boolean isBulk() {
        return priority == 2;
    }

    public boolean isPriority() {
        return priority == 1;
    }

    public boolean isExpedited() {
        return priority == 0;
    }

    public boolean isUnreliableDelivery() {
        return unreliableDelivery;
    }

    public void setUnreliableDelivery(boolean unreliableDelivery) {
        this.unreliableDelivery = unreliableDelivery;
    }

    public int getUncompressedLength() {
        return uncompressedLength;
    }

    public boolean isFlowID() {
        return flowID != null;
    }

    /**
     * Creates a FlowID on the first call, after which isFlowID returns true and toJSON writes the
     * flow; call isFlowID first to test without creating one.
     */
    public FlowID getFlowID() {
        if (flowID == null)
            flowID = new FlowID();
        return flowID;
    }

    public void setFlowID(FlowID flowID) {
        this.flowID = flowID;
    }

    public void setContentTrackingUUID(UUID uuid) {
        this.contentTrackingUUID = uuid;
    }

    public UUID getContentTrackingUUID() {
        return contentTrackingUUID;
    }

    public boolean isContentTrackingUUID() {
        return contentTrackingUUID != null;
    }

    public EndpointID getSourceID() {
        return sourceID;
    }

    public Packet setSourceID(EndpointID sourceID) {
        this.sourceID = sourceID;
        return this;
    }

    public EndpointID getDestinationID() {
        return destinationID;
    }

    public Packet setDestinationID(EndpointID destinationID) {
        this.destinationID = destinationID;
        return this;
    }

    /**
     * A packet without a source signature is treated as a salutation.
     */
    public boolean isSalutation() {
        return sourceSignature == null;
    }

    public long getAlias() {
        return alias;
    }

    public Packet setAlias(long alias) {
        this.alias = alias;
        return this;
    }

    /**
     * Unsigned packets pass here; whether they are accepted is decided later in
     * getPayloadContainer by their command.
     */
    public boolean isOriginValid() {

        if (sourceSignature != null) {
            SecurityManager securityManager = SecurityManager.getInstance();
            Signet signet = securityManager.getSignet(this);
            return securityManager.verifySignature(signet, this);
        } else
            return true;
    }

    public boolean isIntermediateValid(EndpointID intermediateEndpointID) {
        return SecurityManager.getInstance().validateIntermediateSignature(intermediateEndpointID, this);
    }

    /**
     * Packs 1 version byte, a 4-byte key length, the key bytes, a 4-byte payload length (-1 when
     * there is no payload) and a 4-byte CRC32C of the payload. With no temporal key the result is
     * 13 bytes; a 100-byte key gives 1 + 4 + 100 + 4 + 4 = 113. ByteBuffer writes the ints
     * big-endian by default.
     */
    public byte[] getSourceSigningData() {

        byte[] temporalKey = (encryptedTemporalKey == null) ? new byte[0] : encryptedTemporalKey;
        int payloadHash = SecurityManager.getInstance().generateCRC32C(encryptedPayload);
        int payloadLength = (encryptedPayload == null) ? -1 : encryptedPayload.length;
        ByteBuffer buffer = ByteBuffer.allocate(1 /* version */ + 4 /* temporal key length */ + temporalKey.length + 4 /* payload length */ + 4 /* payload hash */);
        buffer.put(PQ_SOURCE_SIGNING_DATA_VERSION);
        buffer.putInt(temporalKey.length);
        buffer.put(temporalKey);
        buffer.putInt(payloadLength);
        buffer.putInt(payloadHash);
        return buffer.array();
    }

    public byte[] getEncryptedPayload() {
        return encryptedPayload;
    }

    public byte[] getSourceSignature() {
        return sourceSignature;
    }

    public void setSourceSignature(byte[] sourceSignature) {
        this.sourceSignature = sourceSignature;
    }

    public byte[] getIntermediateSignature() {
        return intermediateSignature;
    }

    public void removeIntermediateSignature() {
        this.intermediateSignature = null;
    }

    public boolean isIntermediateSignature() {
        return intermediateSignature != null;
    }

    /**
     * Replaces any existing intermediate signature with one computed for this packet by
     * SecurityManager.
     */
    public void addIntermediateSignature() {
        intermediateSignature = SecurityManager.getInstance().getIntermediateSignature(this);
    }

    /**
     * Uses the source signature when present, otherwise the encrypted payload, so an unsigned
     * salutation still has data to sign.
     */
    public byte[] getIntermediateSigningData() {
        return (sourceSignature != null) ? sourceSignature : encryptedPayload;
    }

    /**
     * Returns the stored clear payload if there is one. Otherwise it decrypts on every call
     * without caching the result, and returns null after logging when signature validation,
     * decryption or the command check fails.
     */
    public PayloadContainer getPayloadContainer() {

        // return the unencrypted payload if already present
        if (payloadContainer != null)
            return payloadContainer;

        SecurityManager securityManager = SecurityManager.getInstance();
        // Signed packets must pass validatePacket before decryption; any command is then accepted.
        if (sourceSignature != null) {
            if (securityManager.validatePacket(this)) {
                String clearText = securityManager.decryptPayload(this);
                if (clearText != null)
                    return new PayloadContainer(Payload.fromJSON(new JSONObject(clearText)), clearText);
                else
                    LOG.log(Level.WARNING, "{0} : Failed to decrypt payload of length {1}", new Object[]{sourceID, encryptedPayload.length});
            } else
                LOG.log(Level.WARNING, "{0} : Signature failure from endpoint", sourceID);
        } else {
            // Unsigned packets are decrypted but accepted only for the two relationship commands
            // that salutation packets carry.
            String clearText = securityManager.decryptPayload(this);
            if (clearText != null) {
                Payload payload = Payload.fromJSON(new JSONObject(clearText));
                switch (payload.getCommand()) {
                    case requestRelationship:
                    case requestRelationshipReply:
                        return new PayloadContainer(payload, clearText);
                    default:
                        LOG.log(Level.WARNING, "{0} : No signature on packet - command {1}", new Object[]{sourceID, payload.getCommand()});
                }
            } else
                LOG.log(Level.WARNING, "{0} : Failed to decrypt payload of length {1}", new Object[]{sourceID, encryptedPayload.length});
        }
        return null;
    }

    public byte[] getEncryptedTemporalKey() {
        return encryptedTemporalKey;
    }

    /**
     * Order matters: the alias and temporal key come first, and both the key envelope and the
     * payload use that same key. Signing runs last because getSourceSigningData reads both
     * encrypted fields.
     */
    private Packet setPayload(Signet signet, String payloadString, boolean sign) {

        SecurityManager securityManager = SecurityManager.getInstance();
        alias = signet.getAlias();
        // This is the character count, not the UTF-8 byte count, and it is also the value the
        // compression test compares against.
        uncompressedLength = payloadString.length();
        SecretKey temporalKey = securityManager.createTemporalKey();

        if ((signet.getEncodedPQKEMPublicKey() == null) || (signet.getEncodedPQDSAPublicKey() == null))
            throw new MiviViaException(sourceID + " : Post-quantum key material is required to create a packet");

        // The key envelope is addressed to the signet's endpoint ID, or to destinationID when the
        // signet has none.
        encryptedTemporalKey = securityManager.encryptTemporalKey(signet.getEncodedPQKEMPublicKey(), temporalKey, uncompressedLength, (signet.getEndpointID() == null) ? destinationID : signet.getEndpointID());
        if (encryptedTemporalKey == null)
            throw new MiviViaException(sourceID + " : Unable to create temporal-key envelope");

        byte[] compressedPayload = Utils.compressString(payloadString, uncompressedLength, determineCompressionSupport(signet.getEndpointID()));
        // Compression is kept only when the result is shorter than the character count. A
        // 1000-character payload that compresses to 400 bytes is sent compressed; one that
        // compresses to 1000 bytes or more is sent as plain UTF-8 bytes.
        if (compressedPayload.length < uncompressedLength) {
            payloadCompressed = true;
            encryptedPayload = securityManager.encryptPayload(temporalKey, compressedPayload);
        }

        if (!payloadCompressed)
            encryptedPayload = securityManager.encryptPayload(temporalKey, payloadString.getBytes(StandardCharsets.UTF_8));

        // signPacket is expected to set sourceSignature, so a null afterwards means signing
        // failed.
        if (sign) {
            securityManager.signPacket(this);
            if (sourceSignature == null)
                throw new MiviViaException(sourceID + " : Unable to sign packet");
        }
        return this;
    }

    /**
     * Unknown endpoints and those without compression support get none; otherwise the endpoint's
     * single-threaded flag chooses between the two modes.
     */
    private CompressionSupport determineCompressionSupport(EndpointID endpointID) {

        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if ((endpoint != null) && endpoint.isCompressionSupported()) {

            if (endpoint.isSingleThreadedCompressionSupported())
                return CompressionSupport.singleThreaded;
            else
                return CompressionSupport.multiThreaded;
        } else
            return CompressionSupport.none;
    }

    @Override
    public String toString() {
        return toJSON().toString(0, true);
    }
}
