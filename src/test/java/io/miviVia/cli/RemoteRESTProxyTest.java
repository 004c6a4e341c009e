package io.miviVia.cli;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.HyperSpaceConduitListener;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Sends a REST call through a RemoteRESTProxy whose conduit hands each request frame straight to a
 * RESTShell in the same JVM and the encoded reply back to the proxy. The proxy maps a free local
 * port to a node ID, and the test posts to that port and expects the shell's answer, 200 with 42
 * for add, and 404 for an unknown command. Both shell and proxy are closed by try-with-resources.
 */
class RemoteRESTProxyTest {
    /** Delivers each request frame straight to a RESTShell and the reply frame back to the proxy. */
    private record InProcessConduit(RESTShell shell, EndpointID node, HyperSpaceConduitListener[] listener) implements RESTProxyConduit {
        @Override
        public void setHyperSpaceConduitListener(HyperSpaceConduitListener l) {
            listener[0] = l;
        }

        @Override
        public boolean sendHyperSpaceConduitData(EndpointID to, byte[] frame) {
            try {
                // Decodes the frame, runs it on the shell, and delivers the encoded answer before
                // returning, as if it came from node; an IOException reports the send as failed by
                // returning false.
                RESTProxyHttpResponse response = shell.processProxyRequest(RESTProxyProtocol.decodeRequest(frame), "proxy");
                listener[0].processHyperSpaceConduitData(node, RESTProxyProtocol.encodeResponse(response));
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
    }

    @Test
    void forwardsRestCallOverConduit() throws Exception {
        EndpointID node = new EndpointID();
        try (RESTShell shell = ShellFactory.createRESTShell(0, "/api", "Test", new TestCommands());
             RemoteRESTProxy proxy = new RemoteRESTProxy(new InProcessConduit(shell, node, new HyperSpaceConduitListener[1]), "/api", null, Duration.ofSeconds(5))) {
            // Port 0 picks a free local port, which is returned and used for the requests below.
            int port = proxy.addMapping(0, node);
            proxy.start();
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/command/add"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"p1\":20,\"p2\":22}")).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals(42, new JSONObject(response.body()).getInt("result"));
            assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/command/nope")).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }
}
