package io.miviVia.endpoint;

/**
 * The life-cycle state of an endpoint. Stored by name(), so constants must not be renamed.
 */
public enum EndpointState {
    /**
     * Fully known and usable.
     */
    normal,

    /**
     * A salutation is in progress.
     */
    adding,

    /**
     * The endpoint is being removed.
     */
    deleting,

    /**
     * The endpoint is isolated.
     */
    quarantine,

    /**
     * The endpoint is being zeroized.
     */
    zeroizing
}
