package stubs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.ValidationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core stand-in's listeners, spoken to on loopback as agents and replicators speak to them. */
class CoreListenersTest {
    @TempDir
    static Path folder;
    private static final int BASE = 20000 + new Random().nextInt(10000);
    private static final AtomicReference<Signet> REPLICATOR = new AtomicReference<>();
    private static final List<String> TAGS = new CopyOnWriteArrayList<>();
    private static final Signet CORE = new Signet(new FederationID(), new EndpointID());
    private static CoreListeners coreListeners;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", folder.toString());
        MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return new File(System.getProperty("user.home"), "serviceAgent"); }
            public String getCoreURL() { return "localhost"; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public void exit() { }
            public List<EndpointFeature> getEndpointFeatures() { return List.of(); }
            public void mandatorySoftwareUpdateRequired() { }
            public int getBasePort() { return 42580; }
            public String getApplicationType() { return "io.miviVia.test"; }
            public boolean isIncompatible(String secondApplicationType) { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
            public EndpointType getEndpointType() { return EndpointType.thing; }
            public String getDefaultDeviceDescription() { return "test"; }
            public DeviceType getDeviceType() { return DeviceType.desktop; }
        });
        // This node stands for the MCP: the core signet carries its keys and it signs
        CORE.setEncodedPQDSAPublicKey(SecurityManager.getInstance().getEncodedPQDSAPublicKey());
        CORE.setEncodedPQKEMPublicKey(SecurityManager.getInstance().getEncodedPQKEMPublicKey());
        CORE.setAlias(7L);
        coreListeners = new CoreListeners(new CoreListeners.Core() {
            public Signet signet() { return CORE.createCopy(); }
            public byte[] sign(byte[] data) { return SecurityManager.getInstance().signDataWithMyKey(data); }
            public Signet recommendReplicator(ReplicatorRequest request) { return request == null ? REPLICATOR.get() : null; }
            public void addTag(String tagName, String emailAddress) { TAGS.add(tagName + "/" + emailAddress); }
        }, folder.resolve("links.txt").toFile());
        coreListeners.start(InetAddress.getLoopbackAddress(), BASE);
    }

    @AfterAll
    static void stop() {
        coreListeners.stop();
    }

    /** Sends the lines (none for a connect-only exchange) and returns the answer line */
    private static String exchange(int port, String... lines) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line : lines) {
                out.println(line);
            }
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    void loadBalancerFallsBackToAPublicReplicatorUnderTheCoreSignet() throws Exception {
        Signet replicator = new Signet(new FederationID(), new EndpointID());
        REPLICATOR.set(replicator);
        ReplicatorRequest request = new ReplicatorRequest();
        request.hashedEmailAddress = "hashed";

        RecommendedReplicator answer = RecommendedReplicator.fromJSON(new JSONObject(exchange(BASE + 4, request.toString())));

        assertEquals(replicator.getEndpointID(), answer.replicatorSignet.getEndpointID());
        assertFalse(CORE.isDifferent(answer.coreSignet));
        assertEquals(0, answer.getDefaultMinimumAPIVersion());
    }

    @Test
    void olderLoadBalancerWithoutReplicatorAnswersEmpty() throws Exception {
        REPLICATOR.set(null);
        assertEquals("{}", exchange(BASE + 2));
    }

    @Test
    void validatedSessionGivesTheCoreSignedEmailAddress() throws Exception {
        String coreSignetLine;
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), BASE + 9)) {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            coreSignetLine = in.readLine();
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("application", "desktop");
            out.println(new ValidationRequest("http://localhost:42588", "HyperSpace", parameters, "alice@example.com",
                    System.currentTimeMillis(), Locale.US).toEncrypted(Signet.fromJSON(new JSONObject(coreSignetLine))));
            assertEquals(":", in.readLine());
        }
        String link = Files.readAllLines(folder.resolve("links.txt")).getLast();
        assertTrue(link.contains("alice@example.com") && link.contains("http://localhost:42588?sessionID="), link);

        SignedEmailAddress signed = SignedEmailAddress.fromJSON(new JSONObject(
                exchange(BASE + 19, link.substring(link.indexOf("sessionID=") + 10))));

        assertEquals("alice@example.com", signed.emailAddress);
        assertTrue(signed.isValid());
        assertTrue(SecurityManager.getInstance().verifySignedData(Signet.fromJSON(new JSONObject(coreSignetLine)),
                signed.signatureOfHashedEmailAddress, signed.signatureOfSignatureOfHashedEmailAddress));
    }

    @Test
    void unknownSessionGetsAnEmptyLine() throws Exception {
        assertEquals("", exchange(BASE + 19, "8d3f2c1e-4b5a-4c6d-9e7f-0a1b2c3d4e5f"));
    }

    @Test
    void coreTagLineNamesTheTagAndTheEmail() throws Exception {
        assertEquals(":", exchange(BASE + 7, "  lab   bob@devices.example "));
        assertEquals(List.of("lab/bob@devices.example"), TAGS);
    }
}
