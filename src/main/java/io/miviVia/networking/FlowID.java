package io.miviVia.networking;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies a flow: the packets of one tunnel or tag-switched path. A wrapper around a random UUID; its text form is the dashed UUID.
 */
public final class FlowID implements Serializable {

    private final UUID uuid;

    public FlowID() {
        this(UUID.randomUUID());
    }

    private FlowID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Accepts the dashed form that toString produces, so fromString(id.toString()) equals id. Text
     * not in UUID form throws IllegalArgumentException.
     */
    public static FlowID fromString(String uuid) {
        return new FlowID(UUID.fromString(uuid));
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
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return uuid.equals(((FlowID) obj).uuid);
    }
}
