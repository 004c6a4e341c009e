package io.miviVia.vortex.lookupService;

/**
 * Where a projection is answered: local from this endpoint's own stores, replicator by the
 * replicator or the core.
 */
public enum ProjectionScope {
    /**
     * Sent as name() and parsed with valueOf, so renaming a constant breaks existing JSON.
     */
    local,
    replicator
}
