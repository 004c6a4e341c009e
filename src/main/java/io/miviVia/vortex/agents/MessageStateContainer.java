/*
 * Immutable record pairing a parent MessageID with a long when value, with a custom toString.
 */
package io.miviVia.vortex.agents;

import io.miviVia.message.MessageID;

public record MessageStateContainer (MessageID parentMessageID, long when) {
    @Override
    public String toString() {
        return "MessageStateContainer{parentMessageID=" + parentMessageID + ", when=" + when + '}';
    }
}
