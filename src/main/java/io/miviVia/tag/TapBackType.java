package io.miviVia.tag;

/**
 * The reaction a tap-back tag carries. Stored by name(), so constants must not be renamed.
 */
public enum TapBackType {
    unknown,
    like,
    dislike,
    love,
    laugh,
    emphasize,
    question
}
