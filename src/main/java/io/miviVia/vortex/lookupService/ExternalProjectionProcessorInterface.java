package io.miviVia.vortex.lookupService;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.networking.TransactionID;

/**
 * Answers projections the lookup service hands on to the application; the reply goes back to the
 * origin with the given transaction ID.
 */
public interface ExternalProjectionProcessorInterface {
    /**
     * Called on the thread that runs LookupService.handleProcessExternalProjection. A thrown
     * exception stops delivery to the processors registered after this one.
     */
    void handleProcessExternalProjection(EndpointID originID, Projection projection, TransactionID transactionID);
}
