/*
 * Returns this endpoint's hyper-net name from its stored HyperContent text. When no content is
 * stored yet, it saves the endpoint name as that content so that later calls read it back.
 */
package io.miviVia.hyperSpace.service;

import io.miviVia.MiviVia;
import io.miviVia.content.HyperContent;

public class HostNameUtils {

    private static final MiviVia ws = MiviVia.getInstance();

    public static String extractMyHyperNetName() {
        final HyperContent hyperContent = ws.getMyEndpoint().getHyperContent();
        if (hyperContent == null) {
            final String hostName = ws.getMyEndpoint().getEndpointName();
            ws.putEndpointHyperContent(new HyperContent(hostName));
            return hostName;
        } else {
            return hyperContent.getText();
        }
    }
}
