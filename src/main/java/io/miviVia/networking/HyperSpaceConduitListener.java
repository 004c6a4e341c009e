package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

/**
 * Listener interface for processing incoming hyperSpace conduit payloads.
 */
public interface HyperSpaceConduitListener {

    void processHyperSpaceConduitData(EndpointID fromEndpointID, byte[] data);

    // Delivers each frame of the batch individually, in order.
    default void processHyperSpaceConduitBatchData(EndpointID fromEndpointID, HyperSpaceConduitBatchData batchData) {
        // A null batch delivers nothing and does not throw.
        if (batchData == null) {
            return;
        }
        // Each frame is copied into its own array, so a listener may keep or change the data
        // without affecting the batch.
        for (HyperSpaceConduitBatchData.Frame frame : batchData) {
            processHyperSpaceConduitData(fromEndpointID, frame.toByteArray());
        }
    }

    void prePeerToPeer(EndpointID fromEndpointID);

    void postPeerToPeer(EndpointID fromEndpointID);

}
