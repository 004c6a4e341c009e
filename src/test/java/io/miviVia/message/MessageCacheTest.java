/*
 * Checks a MessageCache with a 100-byte budget, where a value's size is its string length. It
 * covers least recently used eviction, the byte total after a replace or a remove, and the refusal
 * of a value larger than the whole budget.
 */
package io.miviVia.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MessageCacheTest {
    private final MessageCache<String, String> cache = new MessageCache<>(100, String::length);

    @Test
    void evictsLeastRecentlyUsedWhenOverBudget() {
        cache.put("a", "x".repeat(40));
        cache.put("b", "x".repeat(40));
        // Reading a makes b the least recently used entry, so adding c (120 bytes in all) evicts b
        // and leaves 80.
        cache.get("a");
        cache.put("c", "x".repeat(40));
        assertNull(cache.get("b"));
        assertEquals(2, cache.size());
        assertEquals(80, cache.getTotalBytes());
    }

    @Test
    void replacingAndRemovingKeepsByteCount() {
        cache.put("a", "x".repeat(40));
        cache.put("a", "x".repeat(10));
        assertEquals(10, cache.getTotalBytes());
        cache.remove("a");
        assertEquals(0, cache.getTotalBytes());
    }

    @Test
    void valueLargerThanBudgetIsNotKept() {
        cache.put("a", "x".repeat(40));
        // The 101 bytes exceed the budget by themselves, so the value is not stored and a stays.
        cache.put("big", "x".repeat(101));
        assertNull(cache.get("big"));
        assertEquals(40, cache.getTotalBytes());
    }
}
