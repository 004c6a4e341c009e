package io.miviVia.tag;

/**
 * The kinds of tags. Stored by name(), so constants must not be renamed.
 */
public enum TagType {
    unknown,
    star,
    dot,
    hash,
    tapBack
}
