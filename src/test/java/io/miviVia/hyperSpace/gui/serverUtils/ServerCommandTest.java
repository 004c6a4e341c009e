/*
 * Checks that ServerCommand.getSystemStatusReport reads a report from a JDK HttpServer on a
 * loopback ephemeral port that answers the command listing and getSystemStatusReport with fixed
 * bodies.
 */
package io.miviVia.hyperSpace.gui.serverUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import io.miviVia.cli.JsonOutputMapper;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.hyperSpace.service.api.SystemStatusReportResponse;
import io.miviVia.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ServerCommandTest {

    @Test
    void readsTheStatusReportAsTheRestShellWritesIt() throws Exception {
        // Not logged in yet: hint, IDs and addresses are unset, which the REST shell writes as null
        SystemStatusReport report = new SystemStatusReport();
        report.isInitialized = true;
        report.endpointName = "vm";
        report.endpointType = EndpointType.thing;
        // Wraps the report as the REST shell's reply is expected to look:
        // SystemStatusReportResponse mapped by JsonOutputMapper under result, with ok true.
        String reply = new JSONObject().put("ok", true)
                .put("result", JsonOutputMapper.toJsonValue(new SystemStatusReportResponse(report))).toString();
        // Port 0 picks a free port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers the command listing with an empty array; only getSystemStatusReport has a real
        // reply.
        server.createContext("/api/commands", exchange -> send(exchange, "{\"commands\":[]}"));
        server.createContext("/api/command/getSystemStatusReport", exchange -> send(exchange, reply));
        server.start();
        try {
            // ServerCommand is pointed at the local server through the RESTPort system property.
            System.setProperty("RESTPort", String.valueOf(server.getAddress().getPort()));
            SystemStatusReport read = ServerCommand.getSystemStatusReport();
            assertNotNull(read);
            assertEquals("vm", read.endpointName);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Sends status 200 with the exact body length; closing the body stream completes the exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
