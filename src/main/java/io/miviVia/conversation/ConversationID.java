package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Conversation identifiers are a UUID together with the owner's FederationID, like MessageID.
 * The text form is compact JSON; fromString also reads a virtual path ending in owner/uuid.
 * Equality and hash code compare only the UUID.
 */
public final class ConversationID implements Serializable {
  private static final String CONVERSATION_ID = "a";
  private static final String OWNER = "b";

  @Field(key = CONVERSATION_ID, example = "9c2f4c67-0d3a-4f41-a2d4-2a9e9ac2d2a1", description = "Uuid")
  private UUID uuid;
  @Field(key = OWNER, description = "Owner")
  private FederationID owner;

  /**
   * Only the parsers below use this, and they set uuid and owner themselves.
   */
  private ConversationID() {
  }

  public ConversationID(FederationID owner) {
    this.uuid = UUID.randomUUID();
    this.owner = owner;
  }

  @Override
  public String toString() {
    // Indent 0 gives the one-line JSON that fromString reads back.
    return toJSON().toString(0);
  }

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(CONVERSATION_ID, uuid.toString());
    result.put(OWNER, owner.toString());
    return result;
  }

  /**
   * Reads the JSON text form, or a virtual path whose last two components are the owner's file
   * name and the UUID (the form DotTagFactory stores journals under).
   */
  public static ConversationID fromString(String text) {
    String trimmed = text.trim();
    if (trimmed.startsWith("{")) {
      return fromJSON(new JSONObject(trimmed));
    }
    // Either slash or backslash separates components, and only the last two count: in
    // a/b/ownerName/uuid the leading a/b is ignored.
    String[] parts = trimmed.split("[/\\\\]");
    if (parts.length < 2) {
      throw new IllegalArgumentException("Not a conversation ID: " + text);
    }
    ConversationID result = new ConversationID();
    result.owner = FederationID.fromString(parts[parts.length - 2]);
    result.uuid = UUID.fromString(parts[parts.length - 1]);
    return result;
  }

  public static ConversationID fromJSON(JSONObject json) {
    ConversationID result = new ConversationID();
    // Unknown keys are skipped, and a missing key leaves that field null.
    json.keySet().forEach(key -> {
      switch (key) {
        case CONVERSATION_ID -> result.uuid = UUID.fromString(json.getString(key));
        case OWNER -> result.owner = FederationID.fromString(json.getString(key));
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
    // The owner is left out to match equals, so the same UUID under another owner is equal.
    return uuid.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ConversationID other && uuid.equals(other.uuid);
  }
}
