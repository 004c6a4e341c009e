package io.miviVia.networking;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies the reassembly of one fragmented payload. A wrapper around a random UUID; its text form is the dashed UUID.
 */
public final class AssemblerID implements Serializable {

    private final UUID uuid;

    /**
     * Every call makes a new random ID. fromString rebuilds an existing one.
     */
    public AssemblerID() {
        this(UUID.randomUUID());
    }

    private AssemblerID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * This takes the dashed form produced by toString. Any other text makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public static AssemblerID fromString(String uuid) {
        return new AssemblerID(UUID.fromString(uuid));
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * Equality and hashCode follow the UUID alone, so a parsed copy equals its original.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return uuid.equals(((AssemblerID) obj).uuid);
    }
}
