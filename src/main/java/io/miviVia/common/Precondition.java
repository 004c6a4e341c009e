/*
 * Static checks that throw an unchecked exception with no message when the condition is false:
 * IllegalArgumentException from checkArgument, NullPointerException from checkPointer.
 */
package io.miviVia.common;

/**
 * Argument checks.
 */
public final class Precondition {
    private Precondition() {
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkPointer(boolean condition) {
        if (!condition) {
            throw new NullPointerException();
        }
    }
}
