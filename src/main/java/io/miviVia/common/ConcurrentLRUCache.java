package io.miviVia.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A bounded least-recently-used cache split into concurrency segments, each guarded by its own
 * lock. A miss in get calls the loader outside the lock; a null load is returned but not cached.
 * Each segment holds at most ceil(maxSize / concurrency) entries.
 */
public final class ConcurrentLRUCache<K, V> {
    private final Function<K, V> loader;
    private final Segment<K, V>[] segments;

    public ConcurrentLRUCache(Function<K, V> loader, int maxSize, int concurrency) {
        // 16 and 0.75 are LinkedHashMap's own defaults; the initial capacity is divided across the
        // segments.
        this(loader, 16, 0.75f, maxSize, concurrency);
    }

    @SuppressWarnings("unchecked")
    public ConcurrentLRUCache(Function<K, V> loader, int initialCapacity, float loadFactor, int maxSize, int concurrency) {
        this.loader = loader;
        int count = Math.max(1, concurrency);
        // Ceiling division. maxSize 100 with concurrency 8 gives 13 per segment, so the whole
        // cache can hold up to 104 entries.
        int segmentMaxSize = Math.max(1, (maxSize + count - 1) / count);
        int segmentCapacity = Math.max(1, initialCapacity / count);
        segments = new Segment[count];
        for (int i = 0; i < count; i++) {
            segments[i] = new Segment<>(segmentCapacity, loadFactor, segmentMaxSize);
        }
    }

    private Segment<K, V> segmentFor(Object key) {
        int hash = key.hashCode();
        // Folding the high bits into the low bits spreads hashes that differ only above bit 16.
        // floorMod keeps the index non-negative. A null key throws NullPointerException here.
        return segments[Math.floorMod(hash ^ (hash >>> 16), segments.length)];
    }

    public V get(K key) {
        Segment<K, V> segment = segmentFor(key);
        V value;
        synchronized (segment) {
            // The segments are access-ordered, so get also reorders the entries; that is why reads
            // need the lock too.
            value = segment.get(key);
        }
        if (value != null) {
            return value;
        }
        // Runs without the lock, so several threads that miss on the same key may each call the
        // loader.
        V loaded = loader.apply(key);
        if (loaded == null) {
            return null;
        }
        synchronized (segment) {
            // Another thread may have loaded or put the key meanwhile; its value wins.
            V current = segment.putIfAbsent(key, loaded);
            return current != null ? current : loaded;
        }
    }

    public V put(K key, V value) {
        Segment<K, V> segment = segmentFor(key);
        synchronized (segment) {
            return segment.put(key, value);
        }
    }

    public V remove(K key) {
        Segment<K, V> segment = segmentFor(key);
        synchronized (segment) {
            return segment.remove(key);
        }
    }

    public void clear() {
        for (Segment<K, V> segment : segments) {
            synchronized (segment) {
                segment.clear();
            }
        }
    }

    /**
     * Iterates over a copy of each segment, so the action may modify the cache.
     */
    public void forEach(BiConsumer<? super K, ? super V> action) {
        for (Segment<K, V> segment : segments) {
            Map<K, V> copy;
            synchronized (segment) {
                copy = new LinkedHashMap<>(segment);
            }
            // The action runs without any segment lock held.
            copy.forEach(action);
        }
    }

    private static final class Segment<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        private Segment(int initialCapacity, float loadFactor, int maxSize) {
            // true selects access order, so eviction removes the least recently used entry rather
            // than the oldest inserted one.
            super(initialCapacity, loadFactor, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }
}
