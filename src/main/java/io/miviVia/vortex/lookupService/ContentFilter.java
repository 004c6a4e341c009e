package io.miviVia.vortex.lookupService;

/**
 * How strictly a lookup filters content by rating. Sent by name().
 */
public enum ContentFilter {
    /**
     * The constant names are the values sent, so renaming one changes what goes on the wire.
     */
    off,
    moderate,
    strict
}
