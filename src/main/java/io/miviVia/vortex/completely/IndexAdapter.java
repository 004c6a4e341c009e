package io.miviVia.vortex.completely;

import io.miviVia.vortex.completely.data.Indexable;
import io.miviVia.vortex.completely.data.ScoredObject;

import java.util.Collection;

/**
 * The index as the engine sees it: lookups return scored elements.
 */
public interface IndexAdapter<T extends Indexable> {
    /**
     * Unlike Index.getAll, lookups here return each element with its score.
     */
    Collection<ScoredObject<T>> get(String token);

    boolean put(String token, T value);

    boolean remove(T value);

    boolean contains(String key);
}
