package io.miviVia.common;

/**
 * A voter's vote. Stored by name(), so constants must not be renamed.
 */
public enum Vote {
    /**
     * none is a stored vote of its own and is separate from a null Vote.
     */
    none,
    up,
    down
}
