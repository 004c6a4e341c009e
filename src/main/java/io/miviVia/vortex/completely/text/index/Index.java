package io.miviVia.vortex.completely.text.index;

import java.util.Collection;

/**
 * Maps tokens to elements; getAll finds the elements of every key that starts with the given
 * prefix.
 */
public interface Index<V> {
    Collection<V> getAll(String prefix);

    boolean put(String key, V value);

    /**
     * Removal is by value rather than key, so an implementation has to find the value under every
     * key it was put.
     */
    boolean remove(V value);

    boolean contains(String key);
}
