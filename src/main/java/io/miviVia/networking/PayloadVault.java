/*
 * Wraps a payload string for transport: setPayload encrypts its UTF-8 bytes under a new temporal
 * key, seals that key for the alias through the SecurityManager singleton, and stores both
 * results. getPayload passes the whole vault back to SecurityManager to decrypt, then parses the
 * clear text as a Payload. toJSON and fromJSON map the fields to the single-letter keys the @Field
 * annotations also declare.
 */
package io.miviVia.networking;

import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

public final class PayloadVault {

    private static final String ALIAS = "a";
    private static final String ENCRYPTED_PAYLOAD = "b";
    private static final String PAYLOAD_COMPRESSED = "d";
    private static final String UNCOMPRESSED_LENGTH = "e";
    private static final String ENCRYPTED_TEMPORAL_KEY = "f";

    @Field(key = ALIAS, example = "123", description = "Alias")
    private Long alias;

    @Field(key = ENCRYPTED_TEMPORAL_KEY, description = "ML-KEM encrypted temporal key")
    private byte[] encryptedTemporalKey;

    @Field(key = ENCRYPTED_PAYLOAD, description = "Encrypted payload")
    private byte[] encryptedPayload;

    @Field(key = PAYLOAD_COMPRESSED, description = "Payload compressed", example = "true")
    private boolean payloadCompressed = false;

    @Field(key = UNCOMPRESSED_LENGTH, description = "Uncompressed length", example = "123")
    private int uncompressedLength = 0;

    public PayloadVault setPayload(final Long alias, final String payloadString) {
        this.alias = alias;
        final SecurityManager securityManager = SecurityManager.getInstance();
        // This counts UTF-16 chars, not the encrypted UTF-8 bytes; "é" gives 1 here but 2 bytes.
        // The same value sizes the temporal key and its envelope.
        this.uncompressedLength = payloadString.length();
        final SecretKey temporalKey = securityManager.createTemporalKey(uncompressedLength);
        encryptedTemporalKey = securityManager.encryptTemporalKey(alias, temporalKey, uncompressedLength);
        // Throwing here leaves alias and uncompressedLength already set on this instance.
        if (encryptedTemporalKey == null) {
            throw new MiviViaException("Unable to create temporal-key envelope for payload vault");
        }
        encryptedPayload = securityManager.encryptPayload(
                temporalKey,
                payloadString.getBytes(StandardCharsets.UTF_8)
        );
        // Vaults built here are never compressed, so toJSON omits keys d and e for them.
        this.payloadCompressed = false;
        return this;
    }

    public Payload getPayload() {
        // The vault itself is the input, so its fields must already be filled; a null result
        // becomes MiviViaException instead of reaching JSONObject.
        final String clearPayload = SecurityManager.getInstance().decryptPayload(this);
        if (clearPayload == null) {
            throw new MiviViaException("Unable to decrypt payload vault");
        }
        return Payload.fromJSON(new JSONObject(clearPayload));
    }

    public byte[] getEncryptedTemporalKey() {
        return encryptedTemporalKey;
    }

    public Long getAlias() {
        return alias;
    }

    public byte[] getEncryptedPayload() {
        return encryptedPayload;
    }

    public boolean isPayloadCompressed() {
        return payloadCompressed;
    }

    public int getUncompressedLength() {
        return uncompressedLength;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();

        result.put(ALIAS, alias);

        // Only the temporal key is skipped when null; alias and payload are written even if null.
        if (encryptedTemporalKey != null) {
            result.put(ENCRYPTED_TEMPORAL_KEY, encryptedTemporalKey);
        }

        result.put(ENCRYPTED_PAYLOAD, encryptedPayload);

        // The length is written only with the flag, so an uncompressed vault reads back with
        // length 0.
        if (payloadCompressed) {
            result.put(PAYLOAD_COMPRESSED, true);
            result.put(UNCOMPRESSED_LENGTH, uncompressedLength);
        }

        return result;
    }

    public static PayloadVault fromJSON(final JSONObject json) {
        final PayloadVault result = new PayloadVault();

        // Unknown keys fall through the switch; absent keys keep the defaults null, false or 0.
        json.keySet().forEach(key -> {
            switch (key) {
                case ALIAS:
                    result.alias = json.getLong(key);
                    break;

                case ENCRYPTED_PAYLOAD:
                    result.encryptedPayload = json.getByteArray(key);
                    break;

                case ENCRYPTED_TEMPORAL_KEY:
                    result.encryptedTemporalKey = json.getByteArray(key);
                    break;

                case PAYLOAD_COMPRESSED:
                    result.payloadCompressed = json.getBoolean(key);
                    break;

                case UNCOMPRESSED_LENGTH:
                    result.uncompressedLength = json.getInt(key);
                    break;
            }
        });
        return result;
    }
}
