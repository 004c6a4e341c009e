package io.miviVia.cli;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.networking.HyperSpaceConduitListener;

/**
 * The channel that carries REST proxy frames between endpoints.
 */
public interface RESTProxyConduit {

    /** Sets the listener for frames arriving from other endpoints; null removes it. */
    void setHyperSpaceConduitListener(HyperSpaceConduitListener listener);

    /**
     * data is sent as given; building and recognising frames is left to RESTProxyProtocol.
     */
    boolean sendHyperSpaceConduitData(EndpointID destinationEndpointID, byte[] data);

    /** The HyperSpace conduit of the logged-in MiviVia instance. */
    static RESTProxyConduit transporter() {
        // Each call looks up MiviVia.getInstance() afresh. A logged-in instance is needed when a
        // method of the conduit is called, not when transporter() is called.
        return new RESTProxyConduit() {
            @Override
            public void setHyperSpaceConduitListener(HyperSpaceConduitListener listener) {
                MiviVia.getInstance().setHyperSpaceConduitListener(listener);
            }

            @Override
            public boolean sendHyperSpaceConduitData(EndpointID destinationEndpointID, byte[] data) {
                return MiviVia.getInstance().sendHyperSpaceConduitData(destinationEndpointID, data);
            }
        };
    }
}
