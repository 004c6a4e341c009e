package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Message identifiers are a UUID together with the owner's FederationID.
 *
 * <p>They are also used as chunk identifiers. A file-based identifier is built from the
 * file name (the UUID) and the parent directory name (the owner).</p>
 *
 * <h2>Comparison</h2>
 *
 * <p>Equality and hash code compare only the UUID; the owner is not taken into account.</p>
 */

public final class MessageID implements Serializable {
    private static final String MESSAGE_ID = "a";
    private static final String OWNER= "b";

    @Field(key = MESSAGE_ID, example = "9c2f4c67-0d3a-4f41-a2d4-2a9e9ac2d2a1", description = "Uuid")
    private UUID uuid;

    @Field(key = OWNER, description = "Owner")
    private FederationID owner;

    private MessageID() {}

    public MessageID(FederationID owner) {
        this.uuid = UUID.randomUUID();
        this.owner = owner;
    }

    /**
     * The file must be named by a UUID and sit in a directory named by the owner's FederationID.
     * Otherwise fromString throws.
     */
    public MessageID(File file) {
        this.owner = FederationID.fromString(file.getParentFile().getName());
        this.uuid = UUID.fromString(file.getName());
    }

    @Override
    public String toString() {
        // The text form is the compact JSON of the UUID and the owner. fromString reverses it.
        return toJSON().toString(0);
    }

    public byte[] toByteArray() {
        // Encodes with the platform default charset.
        return toString().getBytes();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(MESSAGE_ID, uuid.toString());
        result.put(OWNER,owner.toString());
        return result;
    }

    public static MessageID fromString(String text) {
        return fromJSON(new JSONObject(text));
    }

    /**
     * Keys it does not know are ignored. A missing key leaves that field null, which then breaks
     * hashCode, equals or toJSON.
     */
    public static MessageID fromJSON(JSONObject json) {
        MessageID result = new MessageID();

        json.keySet().forEach(key -> {
            switch (key) {
                case MESSAGE_ID -> result.uuid = UUID.fromString(json.getString(key));
                case OWNER ->  result.owner = FederationID.fromString(json.getString(key));
            }
        });

        return result;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getFileName() {
        return uuid.toString();
    }

    public boolean isOwner(FederationID owner) {
        return Objects.equals(this.owner, owner);
    }

    public FederationID getOwner() {
        return owner;
    }

    @Override
    public int hashCode() {
        // Hashes only the UUID so that it stays consistent with equals. Two IDs that differ only
        // by owner are treated as the same key.
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return uuid.equals(((MessageID) obj).uuid);
    }
}
