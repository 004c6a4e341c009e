package io.miviVia.common;

import java.util.Set;

/**
 * Picks the pending element that matches key, or null. It sees the live set under the
 * WriteBackCollection lock and must not keep it.
 */
@FunctionalInterface
public interface WriteBackSelector<E> {
    /**
     * The set is the live pending set; changing it changes what is written back.
     */
    E getElement(Object key, Set<E> set);
}
