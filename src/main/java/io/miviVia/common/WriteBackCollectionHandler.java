package io.miviVia.common;

/**
 * Called by WriteBackCollection once for each pending element.
 */
@FunctionalInterface
public interface WriteBackCollectionHandler<E> {
    /**
     * Runs under the collection's lock, once per element, in set order.
     */
    void doWriteBack(E element);
}
