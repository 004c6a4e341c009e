package io.miviVia.common;

/**
 * What a reported change applies to. Stored by name(), so constants must not be renamed.
 */
public enum ChangeTarget {
    /**
     * unknown comes first; the remaining constants are kept in alphabetical order.
     */
    unknown,
    activeFederationMember,
    commandedValues,
    content,
    conversation,
    coreSensor,
    endpoint,
    federation,
    message,
    metaData,
    signet,
    tag
}
