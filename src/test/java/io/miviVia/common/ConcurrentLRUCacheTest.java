/*
 * Checks that ConcurrentLRUCache calls its loader only on a miss, does not store null loads, and
 * evicts the least recently used entry once over capacity.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConcurrentLRUCacheTest {
    @Test
    void missLoadsOnceAndNullLoadIsNotCached() {
        AtomicInteger loads = new AtomicInteger();
        ConcurrentLRUCache<Integer, String> cache = new ConcurrentLRUCache<>(key -> {
            loads.incrementAndGet();
            return key < 0 ? null : "v" + key;
        }, 10, 2);

        assertEquals("v1", cache.get(1));
        assertEquals("v1", cache.get(1));
        assertEquals(1, loads.get());
        // A null result is not cached, so both lookups of -1 reach the loader: 1 + 2 = 3 loads.
        assertNull(cache.get(-1));
        assertNull(cache.get(-1));
        assertEquals(3, loads.get());
    }

    @Test
    void evictsLeastRecentlyUsedBeyondMaxSize() {
        AtomicInteger loads = new AtomicInteger();
        ConcurrentLRUCache<Integer, String> cache = new ConcurrentLRUCache<>(key -> "loaded" + loads.incrementAndGet(), 16, 0.75f, 2, 1);
        cache.put(1, "a");
        cache.put(2, "b");
        // Reading 1 makes 2 the least recently used, so putting 3 evicts 2; the only load happens
        // at the last get, which yields loaded1.
        cache.get(1);
        cache.put(3, "c");

        assertEquals("a", cache.get(1));
        assertEquals("c", cache.get(3));
        assertEquals(0, loads.get());
        assertEquals("loaded1", cache.get(2));
    }
}
