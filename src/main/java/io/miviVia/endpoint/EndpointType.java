package io.miviVia.endpoint;

/**
 * This enum defines all possible endpoint types for a destination.
 */

public enum EndpointType {
    /**
     * Constants are lower case; name() text matters wherever the type is stored by name.
     */
    unknown,
    human,
    thing,
    replicator,
    mcp,
    directory,
    anonymous,
    outcast,
    admin
}
