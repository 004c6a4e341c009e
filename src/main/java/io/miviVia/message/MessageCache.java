package io.miviVia.message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * Least recently used map bounded by the total size of its values, as measured by sizer. Reads
 * refresh an entry; a put that goes over the budget evicts the least recently used entries. A
 * value larger than the whole budget is not kept at all.
 */
final class MessageCache<K, V> {
    /**
     * Access order (true) makes get move an entry to the newest position, so iteration runs from
     * least to most recently used.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, Long> sizes = new HashMap<>();
    private final ToLongFunction<V> sizer;
    private final long maximumBytes;
    private long totalBytes;

    MessageCache(long maximumBytes, ToLongFunction<V> sizer) {
        this.maximumBytes = maximumBytes;
        this.sizer = sizer;
    }

    /**
     * Synchronized even though it only reads, because an access-order get reorders the map.
     */
    synchronized V get(K key) {
        return map.get(key);
    }

    synchronized void put(K key, V value) {
        // Drops any previous entry first so its size is not counted twice. An oversized value
        // therefore also discards the value held before.
        remove(key);
        long size = sizer.applyAsLong(value);
        if (size > maximumBytes) {
            return;
        }
        map.put(key, value);
        sizes.put(key, size);
        totalBytes += size;
        // The new entry is the most recent, so it is reached last and is never evicted here.
        Iterator<K> iterator = map.keySet().iterator();
        // With a budget of 100 holding 40 and 40, putting 50 gives 130; the eldest 40 is evicted,
        // leaving 90.
        while (totalBytes > maximumBytes && iterator.hasNext()) {
            K eldest = iterator.next();
            iterator.remove();
            totalBytes -= sizes.remove(eldest);
        }
    }

    synchronized V remove(K key) {
        Long size = sizes.remove(key);
        if (size != null) {
            totalBytes -= size;
        }
        return map.remove(key);
    }

    synchronized void clear() {
        map.clear();
        sizes.clear();
        totalBytes = 0;
    }

    synchronized int size() {
        return map.size();
    }

    synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Not synchronized because maximumBytes is final.
     */
    long getMaximumBytes() {
        return maximumBytes;
    }
}
