/*
 * Starts the HyperSpace service twice as child JVMs on this test's class path, a connectionAgent
 * called the thing agent and a federationAgent, each with its own home under a temporary directory
 * and its own block of ports, and checks them only from outside. The tests share the two processes
 * and run in @Order sequence, so each may see state left by earlier ones; log level and power
 * policy are set to info and followDevice after use, the @Order(12) test restarts the thing agent
 * and the @Order(13) test ends both. The cli, rest, web and http helpers wrap one channel each.
 */
package io.miviVia.hyperSpace.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ReplicatorDiscoveryHint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service as a user starts it: HyperSpace main in a child JVM (a thing agent and a federation agent,
 * each with its own home and base port), driven through the socket CLI (base+6), REST (base+7) and the
 * web server (base+9).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HyperSpaceServiceTest {
    /**
     * Static, so all tests and both processes share one temporary directory for the whole class.
     */
    @TempDir
    static Path work;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Each agent gets its own base port, chosen once when the class loads.
     */
    private static final int THING = freeBase(), FEDERATION = freeBase();
    private static Process thing, federation;

    @BeforeAll
    static void start() throws Exception {
        // Both JVMs are started before either is awaited, so they boot side by side.
        thing = startAgent("connectionAgent", THING);
        federation = startAgent("federationAgent", FEDERATION);
        awaitCLI(THING);
        awaitCLI(FEDERATION);
    }

    @AfterAll
    static void stop() throws Exception {
        // Asks each process to end and forces it after 20 seconds; processes that already exited
        // return from waitFor at once.
        for (Process process : new Process[]{thing, federation}) {
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    private static int freeBase() {
        Random random = new Random();
        while (true) {
            // nextInt(500) gives 0 to 499, so bases run 21000, 21020, … 30980; the step of 20
            // keeps one base's ports, up to base + 11, out of every other base's block.
            int base = 21000 + 20 * random.nextInt(500);
            // Binding base, base + 1, base + 6, base + 7, base + 9, base + 10 and base + 11 shows
            // them free at this moment; if any is taken the IOException sends the loop to another
            // base, and all close again on return so the agent can bind them.
            try (ServerSocket a = new ServerSocket(base); ServerSocket b = new ServerSocket(base + 1);
                 ServerSocket c = new ServerSocket(base + 6); ServerSocket d = new ServerSocket(base + 7);
                 ServerSocket e = new ServerSocket(base + 9); ServerSocket f = new ServerSocket(base + 10);
                 ServerSocket g = new ServerSocket(base + 11)) {
                return base;
            } catch (IOException busy) {
            }
        }
    }

    private static Process startAgent(String agentType, int base) throws IOException {
        // Each agent type gets its own directory, used as user.home so the service keeps its files
        // inside the temporary directory.
        Path home = work.resolve(agentType);
        Files.createDirectories(home);
        // Runs the JDK's own java binary with the test class path, headless AWT, and the agent
        // type, home, base port and core address as system properties; errors are merged into
        // output and written to service.log in the agent's home.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Djava.awt.headless=true", "-DagentType=" + agentType,
                "-Duser.home=" + home, "-DbasePort=" + base, "-DcoreURL=127.0.0.1",
                "-cp", System.getProperty("java.class.path"), HyperSpace.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("service.log").toFile()).start();
    }

    private static void awaitCLI(int base) throws Exception {
        // Polls the CLI port every 200 ms for up to 30 seconds; the first connection that opens
        // ends the wait and is closed at once.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), base + 6)) {
                return;
            } catch (IOException notYet) {
                assertTrue(System.currentTimeMillis() < deadline, "CLI on " + (base + 6) + " did not open");
                Thread.sleep(200);
            }
        }
    }

    /** Runs each line on the socket CLI and returns what it printed before the next prompt */
    private static List<String> cli(int base, String... lines) throws IOException {
        List<String> replies = new ArrayList<>();
        // Each call opens a fresh CLI session, so commands in one call share a connection but
        // separate calls do not.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), base + 6)) {
            // A command that hangs fails after 20 seconds instead of blocking the run.
            socket.setSoTimeout(20_000);
            InputStreamReader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Discards the greeting printed before the first prompt.
            untilPrompt(in);
            for (String line : lines) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Each reply is the text up to the next prompt, stripped, so true followed by a
                // line break and the prompt becomes true.
                replies.add(untilPrompt(in).strip());
            }
        }
        return replies;
    }

    private static String untilPrompt(InputStreamReader in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads one char at a time until the text ends with the prompt, then returns it without
        // the prompt; at end of stream it returns whatever was read.
        while (!text.toString().endsWith("HyperSpace> ")) {
            int c = in.read();
            if (c < 0) {
                return text.toString();
            }
            text.append((char) c);
        }
        return text.substring(0, text.length() - "HyperSpace> ".length());
    }

    private static String http(int port, String pathAndQuery, String jsonBody) throws Exception {
        // A non-null body turns the request into a JSON POST; otherwise it is a GET.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery));
        if (jsonBody != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(jsonBody)).header("Content-Type", "application/json");
        }
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, showing the path and body.
        assertEquals(200, response.statusCode(), pathAndQuery + " -> " + response.body());
        return response.body();
    }

    /** A command's result through REST (base+7) */
    private static Object rest(String command) throws Exception {
        // opt gives null when the reply has no result field.
        return new JSONObject(http(THING + 7, "/api/command/" + command, null)).opt("result");
    }

    /** A command's result through the web server (base+9) */
    private static Object web(String command, String jsonBody) throws Exception {
        return new JSONObject(http(THING + 9, "/api/command/" + command, jsonBody)).opt("result");
    }

    @Test
    @Order(1)
    void thingAgentStartsWithItsIdentityCreated() throws Exception {
        // Replies line up with the commands: two flags, whoAmI's JSON with endpointID, the device
        // type, and login with any text answering fail.
        List<String> replies = cli(THING, "isInitialized", "isLoggedIn", "whoAmI", "showDeviceType", "login anything");
        assertEquals(List.of("true", "true"), replies.subList(0, 2));
        assertTrue(replies.get(2).contains("\"endpointID\""), replies.get(2));
        assertEquals("{\"text\":\"server\"}", replies.get(3));
        assertEquals("{\"result\":\"fail\"}", replies.get(4));
    }

    @Test
    @Order(2)
    void federationAgentStartsWaitingForItsIdentity() throws Exception {
        // The federation agent has no identity yet: not initialized, not logged in, desktop device
        // type, and both login and initialize {} are refused.
        assertEquals(List.of("false", "false", "{\"text\":\"desktop\"}", "{\"result\":\"fail\"}", "false"),
                cli(FEDERATION, "isInitialized", "isLoggedIn", "showDeviceType", "login \"<standard-security-token>\"", "initialize {}"));
        // Reading a secure file answers an error line on this agent.
        assertTrue(cli(FEDERATION, "readSecureFile x").getFirst().startsWith("Error:"));
    }

    @Test
    @Order(3)
    void passwordCommandsJudgeThePassword() throws Exception {
        // Quoting keeps the long password one token; validatePassword with a wrong one answers
        // fail.
        List<String> replies = cli(THING, "validatePassword wrong", "getPasswordAnalysis abc", "getPasswordAnalysis \"Tr0mbone-Quasar-Lantern-77\"");
        assertEquals("{\"result\":\"fail\"}", replies.get(0));
        // Field c of the analysis must rank abc below the long mixed password.
        int weak = new JSONObject(replies.get(1)).getJSONObject("analysis").getInt("c");
        int strong = new JSONObject(replies.get(2)).getJSONObject("analysis").getInt("c");
        assertTrue(weak < strong, replies.toString());
    }

    @Test
    @Order(4)
    void endpointNameAndInfo() throws Exception {
        // Set through the CLI and read through REST, so both channels act on one agent.
        cli(THING, "changeHyperNetName svc-test-thing");
        assertEquals("svc-test-thing", ((JSONObject) rest("getHyperNetName")).getString("text"));
        JSONObject version = (JSONObject) rest("showVersion");
        assertEquals("io.miviVia.hyperspace.connectionAgent", version.getString("applicationType"));
        assertFalse(version.getString("hyperSpaceVersion").isBlank());
        // The user.home set by startAgent, with the agent type appended again.
        assertEquals(work.resolve("connectionAgent").resolve("connectionAgent").toString(),
                ((JSONObject) rest("showUserHome")).getString("text"));
        // the endpoint's public tag journal maps as its tag references, not as its lock
        JSONObject endpoint = new JSONObject(cli(THING, "showMyEndpoint").getFirst()).getJSONObject("endpoint");
        assertTrue(endpoint.getJSONObject("u").opt("a") instanceof JSONObject, endpoint.getJSONObject("u").toString());
    }

    @Test
    @Order(5)
    void logLevelIsSetAndRead() throws Exception {
        // The web server takes the level as query parameter p1 and echoes it in capitals; an
        // unknown level below leaves FINE in force.
        assertEquals("Set log level to [FINE]", ((JSONObject) web("setLogLevel?p1=fine", null)).getString("text"));
        assertEquals(List.of("{\"text\":\"FINE\"}", "{\"text\":\"LogLevel [loud] is invalid\"}", "{\"text\":\"FINE\"}"),
                cli(THING, "getLogLevel", "setLogLevel loud", "getLogLevel"));
        cli(THING, "setLogLevel info");
    }

    @Test
    @Order(6)
    void powerPolicyAnswersThePolicyInForce() throws Exception {
        // REST takes the policy as query parameter policy and answers the one now in force; an
        // unknown policy below answers alwaysOn, still in force.
        assertEquals("alwaysOn", ((JSONObject) rest("setPowerPolicy?policy=alwaysOn")).getString("text"));
        assertEquals(List.of("{\"text\":\"alwaysOn\"}", "{\"text\":\"alwaysOn\"}", "{\"text\":\"followDevice\"}"),
                cli(THING, "setPowerPolicy sometimes", "getPowerPolicy", "setPowerPolicy followDevice"));
    }

    @Test
    @Order(7)
    void statusReportIsStreamedToAsyncClientsAndTheWebSocket() throws Exception {
        // Fields a and b of the report must both be true; p carries the endpoint ID compared
        // below.
        JSONObject report = ((JSONObject) rest("getSystemStatusReport")).getJSONObject("report");
        assertTrue(report.getBoolean("a") && report.getBoolean("b"), report.toString());
        assertEquals(0, ((JSONObject) rest("getSettings")).getJSONObject("result").length());
        int port = ((JSONObject) rest("getAsyncEventServerPort")).getInt("port");
        // The async server must send a report as a JSON line within five seconds of connecting.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            SystemStatusReport streamed = SystemStatusReport.fromJSON(new JSONObject(
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine()));
            assertEquals(report.getString("p"), streamed.endpointID.toString());
        }
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket webSocket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + (THING + 9) + "/ws/system-status"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        // The default onOpen asks for one message; asking again after each one
                        // keeps them coming.
                        socket.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // The first push is a systemStatusReport for the same endpoint.
        JSONObject pushed = new JSONObject(messages.poll(5, TimeUnit.SECONDS));
        assertEquals("systemStatusReport", pushed.getString("type"));
        assertEquals(report.getString("p"), pushed.getJSONObject("report").getString("p"));
        webSocket.sendText("ping", true);
        String message;
        // Status pushes may arrive before pong and are skipped; five seconds of silence yields
        // null and fails the check.
        do {
            message = messages.poll(5, TimeUnit.SECONDS);
        } while (message != null && !message.equals("pong"));
        assertEquals("pong", message);
        webSocket.abort();
    }

    @Test
    @Order(8)
    void networkStatisticsRelationshipsAndTags() throws Exception {
        // A fresh agent has no statistics, endpoints or tags; commands that print nothing reply
        // with an empty string.
        List<String> replies = cli(THING, "showNetworkStatistics", "clearNetworkStatistics 100.64.0.9", "showEndpoints",
                "deleteEndpoint 00000000-0000-4000-8000-000000000001", "deleteAllEndpoints", "showTrustedTags", "showAllTags");
        // Carriage returns are dropped so the headers compare the same whatever line ending the
        // CLI uses.
        assertEquals(List.of("Network Statistics\n{\"entries\":[]}", "", "Endpoints\n{\"endpoints\":[]}", "", "",
                "{\"tagIds\":[]}", "{\"tags\":[]}"), replies.stream().map(r -> r.replace("\r", "")).toList());
    }

    @Test
    @Order(9)
    void routingNatDnsAndPerformanceDiagnostics() throws Exception {
        // No routes, NAT records or counted packets yet, but at least one DNS entry and some
        // memory.
        assertEquals(new JSONArray().toString(), ((JSONObject) rest("showRIB")).getJSONArray("routes").toString());
        assertEquals(0, ((JSONObject) rest("showNAT")).getJSONArray("records").length());
        assertEquals(0L, ((JSONObject) rest("showEgress")).getLong("droppedEgressPackets"));
        assertEquals(0L, ((JSONObject) rest("showPerf")).getLong("egressProcessedPackets"));
        assertTrue(((JSONObject) rest("showDNS")).getJSONArray("entries").length() > 0);
        assertTrue(((JSONObject) rest("showMemoryStats")).getLong("totalMemoryBytes") > 0);
    }

    @Test
    @Order(10)
    void simulatedLossOfAddressesShowsInTheStatusAndEnds() throws Exception {
        cli(THING, "simulateNoIPAddresses 1");
        JSONObject report = ((JSONObject) rest("getSystemStatusReport")).getJSONObject("report");
        // Report field c shows waitingForIPAddress while the simulation runs, and the navigator
        // policy reads offLine.
        assertEquals(ReplicatorDiscoveryHint.waitingForIPAddress.name(), report.getString("c"));
        assertEquals("{\"text\":\"Navigator policy is offLine\\n\"}", cli(THING, "showNavigatorPolicy").getFirst());
        long deadline = System.currentTimeMillis() + 5000;
        // Polls REST every 200 ms until c changes, failing after 5 seconds; the empty default also
        // ends the loop if c disappears.
        while (ReplicatorDiscoveryHint.waitingForIPAddress.name().equals(report.optString("c", ""))) {
            assertTrue(System.currentTimeMillis() < deadline, "simulation did not end");
            Thread.sleep(200);
            report = ((JSONObject) rest("getSystemStatusReport")).getJSONObject("report");
        }
    }

    @Test
    @Order(11)
    void webServerServesTheUIAndRunsCommands() throws Exception {
        assertTrue(http(THING + 9, "/", null).contains("/app.js"));
        for (String path : new String[]{"/app.js", "/app.css", "/vendor/lottie.min.js", "/api/openapi.json"}) {
            // Each static asset and the OpenAPI document must be served with a body.
            assertFalse(http(THING + 9, path, null).isBlank(), path);
        }
        assertEquals("Connection Agent", new JSONObject(http(THING + 9, "/web-api/config", null)).getString("agentName"));
        assertTrue(http(THING + 9, "/api/commands", null).contains("\"writeSecureFile\""));
        // Fields of a JSON POST body become the command's named parameters, read back through a
        // query parameter.
        assertEquals(Boolean.TRUE, web("writeSecureFile", "{\"fileName\":\"svc.web\",\"content\":\"posted as JSON\"}"));
        assertEquals("posted as JSON", ((JSONObject) web("readSecureFile?fileName=svc.web", null)).getString("text"));
    }

    @Test
    @Order(11)
    void webServerRunsCommandsOnlyForItsOwnPage() throws Exception {
        String url = "http://127.0.0.1:" + (THING + 9) + "/api/command/writeSecureFile";
        String body = "{\"fileName\":\"svc.origin\",\"content\":\"posted\"}";
        // The foreign origin goes first, so the empty read after its 403 shows it wrote nothing;
        // the page's own origin then writes posted.
        for (String origin : new String[]{"http://foreign.invalid", "http://127.0.0.1:" + (THING + 9)}) {
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Origin", origin)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            boolean own = origin.endsWith(":" + (THING + 9));
            assertEquals(own ? 200 : 403, response.statusCode(), origin + " -> " + response.body());
            assertEquals(own ? "posted" : "", ((JSONObject) web("readSecureFile?fileName=svc.origin", null)).getString("text"));
        }
    }

    @Test
    @Order(12)
    void secureFileIsKeptAcrossARestartAndIsNotPlainOnDisk() throws Exception {
        // A fresh random marker can only be found on disk if this write stored it as plain text.
        String marker = "PLAIN-" + UUID.randomUUID();
        // whoAmI is kept to check that the restarted agent has the same identity.
        String endpoint = cli(THING, "writeSecureFile svc.kept " + marker, "whoAmI").get(1);
        cli(THING, "writeSecureFile svc.deleted x", "deleteSecureFile svc.deleted");
        // Waits for the process to end so nothing is still writing when the files are scanned.
        thing.destroy();
        assertTrue(thing.waitFor(20, TimeUnit.SECONDS));
        try (Stream<Path> files = Files.walk(work.resolve("connectionAgent").resolve("connectionAgent"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // ISO-8859-1 maps each byte to one char, so any file decodes and a plain ASCII
                // marker shows as is.
                assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(marker), file.toString());
            }
        }
        // Same base and home, so it must find its own earlier state; a deleted secure file then
        // reads back as empty text.
        thing = startAgent("connectionAgent", THING);
        awaitCLI(THING);
        assertEquals(List.of(endpoint, "{\"text\":\"" + marker + "\"}", "{\"text\":\"\"}"),
                cli(THING, "whoAmI", "readSecureFile svc.kept", "readSecureFile svc.deleted"));
    }

    @Test
    @Order(13)
    void uninstallNotifiesAsyncClientsThenExitsAndRebootExitsWithTheCode() throws Exception {
        // The restarted thing agent's async port; the first line read is the report sent on
        // connect.
        int port = ((JSONObject) rest("getAsyncEventServerPort")).getInt("port");
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10_000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            reader.readLine();
            cli(THING, "uninstall");
            cli(FEDERATION, "reboot 7");
            String line;
            boolean shutdownNotice = false;
            // Reads until a report with shutdown set or end of stream; the notice must be among
            // them.
            while (!shutdownNotice && (line = reader.readLine()) != null) {
                shutdownNotice = SystemStatusReport.fromJSON(new JSONObject(line)).shutdown;
            }
            assertTrue(shutdownNotice);
        }
        assertFalse(thing.waitFor(1500, TimeUnit.MILLISECONDS), "uninstall gives the GUI 5 s before the service exits");
        assertTrue(federation.waitFor(20, TimeUnit.SECONDS));
        assertEquals(7, federation.exitValue());
        assertTrue(thing.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, thing.exitValue());
    }
}
