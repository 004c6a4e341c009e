package io.miviVia.content;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies a root chunk (a file split into chunks). The string form is the dashed UUID text.
 */
public final class RootChunkID implements Serializable {

    private final UUID uuid;

    public RootChunkID() {
        this(UUID.randomUUID());
    }

    private RootChunkID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID. The result
     * equals any ID whose toString gave the same text.
     */
    public static RootChunkID fromString(String text) {
        return new RootChunkID(UUID.fromString(text));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RootChunkID other && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
