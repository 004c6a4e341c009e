/*
 * Status carried by LookupResults and sent by name(); success is the default there.
 */
package io.miviVia.vortex.lookupService;

public enum LookupResultsStatus {
    success,
    failedNoReplicator
}
