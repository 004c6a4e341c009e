package io.miviVia.subscription;

/**
 * The kinds of tokens a federation consumes. Stored by name(), so constants must not be renamed.
 */
public enum TokenType {
    starTagCreated,
    filesTransferred,
    bytesTransferred
}
