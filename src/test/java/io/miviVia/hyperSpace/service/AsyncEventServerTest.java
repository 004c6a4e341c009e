/*
 * Connects plain loopback sockets to an AsyncEventServer and checks that it writes each
 * SystemStatusReport as one JSON line, and that notifyClose both informs listeners and sends a
 * report with shutdown set. Each test shuts the server down in finally.
 */
package io.miviVia.hyperSpace.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.EndpointType;
import io.miviVia.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class AsyncEventServerTest {
    /**
     * Fixed values, so every call gives an equal report and lines read back compare with
     * assertEquals.
     */
    private static SystemStatusReport report() {
        return new SystemStatusReport(true, true, null, false, "1.0.000", "1.0.000", "node", "user@example.com", null,
                EndpointType.thing, false, false, null, null, null, null, 0, null, "100.64.0.1", Map.of("k", "v"));
    }

    @Test
    void loopbackClientReadsOneReportPerLine() throws Exception {
        // The server takes its reports from this supplier and picks its own port, read with
        // getPort.
        AsyncEventServer server = new AsyncEventServer(AsyncEventServerTest::report);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            // Five seconds bounds each readLine, so a silent server fails the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals(report(), SystemStatusReport.fromJSON(new JSONObject(reader.readLine())));
            // A second line must also arrive, so the server keeps sending after the first report.
            assertEquals(report(), SystemStatusReport.fromJSON(new JSONObject(reader.readLine())));
        } finally {
            server.shutdown();
        }
    }

    @Test
    void closeNoticeIsAReportWithShutdownSet() throws Exception {
        AsyncEventServer server = new AsyncEventServer(AsyncEventServerTest::report);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            socket.setSoTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertFalse(SystemStatusReport.fromJSON(new JSONObject(reader.readLine())).shutdown);
            List<SystemStatusReport> heard = new CopyOnWriteArrayList<>();
            server.addSystemStatusListener(heard::add);
            server.notifyClose();
            // Checked right after notifyClose without waiting, so the listener must have been
            // called before it returned.
            assertTrue(heard.stream().anyMatch(report -> report.shutdown));
            SystemStatusReport received;
            // Ordinary reports may come before the close notice; they are skipped until one has
            // shutdown set.
            do {
                received = SystemStatusReport.fromJSON(new JSONObject(reader.readLine()));
            } while (!received.shutdown);
        } finally {
            server.shutdown();
        }
    }
}
