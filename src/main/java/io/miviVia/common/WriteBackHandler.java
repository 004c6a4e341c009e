package io.miviVia.common;

/**
 * Called by WriteBack to write the pending state back.
 */
@FunctionalInterface
public interface WriteBackHandler {
    /**
     * Runs under WriteBack's lock; if it throws, the pending cycle still ends.
     */
    void doWriteBack();
}
