package io.miviVia.content;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies a body part inside a HyperContent. The string form is the dashed UUID text.
 */
public final class BodyPartID implements Serializable {

    private final UUID uuid;

    public BodyPartID() {
        this(UUID.randomUUID());
    }

    private BodyPartID(UUID uuid) {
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
    public static BodyPartID fromString(String text) {
        return new BodyPartID(UUID.fromString(text));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BodyPartID other && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
