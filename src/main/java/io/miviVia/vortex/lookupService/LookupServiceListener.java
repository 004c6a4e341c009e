package io.miviVia.vortex.lookupService;

/**
 * Receives the results of lookups made with LookupService.lookup(Projection), on the lookup
 * service's dispatcher thread.
 */
public interface LookupServiceListener {
    /**
     * Runs on the lookup service's dispatcher thread, so work done here delays that thread.
     */
    void handleLookupResult(LookupResults lookupResults);
}
