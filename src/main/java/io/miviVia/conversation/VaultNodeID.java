/*
 * Wraps a UUID as a vault node identity: new IDs are random, text round-trips through toString and
 * fromString, and equality and hashing follow the UUID.
 */
package io.miviVia.conversation;

import java.util.Objects;
import java.util.UUID;

/**
 * Identity of a vault node; the text form is the UUID.
 */
public final class VaultNodeID {
  private final UUID uuid;

  public VaultNodeID() {
    this(UUID.randomUUID());
  }

  private VaultNodeID(UUID uuid) {
    this.uuid = uuid;
  }

  /**
   * Malformed text throws IllegalArgumentException from UUID.fromString.
   */
  public static VaultNodeID fromString(String text) {
    return new VaultNodeID(UUID.fromString(text));
  }

  @Override
  public String toString() {
    return uuid.toString();
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof VaultNodeID other && Objects.equals(uuid, other.uuid);
  }
}
