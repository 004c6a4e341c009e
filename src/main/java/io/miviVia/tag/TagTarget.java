package io.miviVia.tag;

/**
 * What a tag is attached to and distributed with. Stored by name(), so constants must not be
 * renamed.
 */
public enum TagTarget {
    unknown,
    federation,
    conversation,
    subscribers,
    messages,
    message
}
