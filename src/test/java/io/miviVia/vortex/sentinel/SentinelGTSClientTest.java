/*
 * Starts a local HTTP server on the update path and checks what the time-series client posts
 * there. The handler records the method, the write-token header and the body, then the test
 * compares them with the exact line format expected for two points.
 */
package io.miviVia.vortex.sentinel;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SentinelGTSClientTest {
    @Test
    void postsPointsWithTheWriteToken() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free loopback port, read back below to build the client's
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v0/update", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Warp10-Token") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // The request is queued only after the response is closed, so the poll below returns
            // once the exchange is finished.
            received.add(request);
        });
        server.start();
        try {
            SentinelGTSClient client = SentinelGTSClient.builder("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v0");
            client.setWriteToken("token1");
            client.setData(List.of(
                    GTSInput.builder().setTimeStamp(1500, TimeUnit.MILLISECONDS).setGTSClassName("io.miviVia.log")
                            .setLabels(Map.of("level", "INFO", "source class", "A")).setValue("hello world"),
                    GTSInput.builder().setTimeStamp(2, TimeUnit.SECONDS).setGTSClassName("io.miviVia.cohort").setValue(false)));
            // The send is asynchronous, so the assertion waits up to ten seconds for the server to
            // record it.
            client.sendAsync();

            // Timestamps are written in microseconds: 1500 ms gives 1500000 and 2 s gives 2000000.
            // Spaces in labels and string values become %20, a string value is quoted, an empty
            // label map is {}, and false is F.
            assertEquals("POST token1\n"
                    + "1500000// io.miviVia.log{level=INFO,source%20class=A} 'hello%20world'\n"
                    + "2000000// io.miviVia.cohort{} F\n", received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
