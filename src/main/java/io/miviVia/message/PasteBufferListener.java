package io.miviVia.message;

/**
 * One callback carries both the ready state and the count.
 */
public interface PasteBufferListener {
    /**
     * ready is true while the buffer holds message IDs; count is how many.
     */
    void pasteBufferChanged(boolean ready, long count);
}
