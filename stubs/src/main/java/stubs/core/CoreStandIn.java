package stubs.core;

import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.tag.TagID;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in, on this machine, for the core network that agents reach through their coreURL
 * setting; the repository holds the agents' side only. It runs the project's own MiviVia twice,
 * each in a JVM of its own since MiviVia is one per JVM:
 * <ul>
 * <li>this JVM: the MCP (base port 42425: 42425/42426), whose keys are the core keys, with the
 * listeners the repository lacks (CoreListeners): the load balancer (42424, and 42422 for the
 * older protocol), MCP discovery (42423), core tags (42427), email validation (42429, which
 * prints the activation link and appends it to activation-links.txt instead of mailing it) and
 * signed email (42439);</li>
 * <li>a child JVM: the replicator (base port 42420: 42420/42421), which relays, looks up through
 * the MCP and forwards for the agents that salute it.</li>
 * </ul>
 * Both accept every salutation; the salutation server has already checked a human's signed email.
 * <p>
 * Settings (system properties): core.home (folder of both nodes and the links, default
 * ~/coreStandIn), core.bind (address of the listeners, default loopback; 0.0.0.0 for agents in
 * other namespaces or hosts), core.url (the nodes' own coreURL, where the replicator finds the MCP
 * discovery listener, default core.bind or else localhost), gtsURL (the sentinel's time-series
 * backend, default on this machine).
 */
public final class CoreStandIn {
    private static final Logger LOG = Logger.getLogger(CoreStandIn.class.getSimpleName());
    private static final int CORE_BASE_PORT = 42420;
    private static final int MCP_BASE_PORT = 42425;
    private static final String REPLICATOR = "replicator";

    public static void main(String[] args) throws Exception {
        // The core nodes write sentinel time series to gtsURL: on this machine unless it is set
        if (System.getProperty("gtsURL") == null) {
            System.setProperty("gtsURL", "http://localhost:8080/api/v0");
        }
        File home = new File(System.getProperty("core.home",
                new File(System.getProperty("user.home"), "coreStandIn").getPath()));
        String bindAddress = System.getProperty("core.bind");
        String coreURL = System.getProperty("core.url", bindAddress == null ? "localhost" : bindAddress);

        if (args.length > 0 && REPLICATOR.equals(args[0])) {
            MiviVia ws = startNode(EndpointType.replicator, CORE_BASE_PORT, new File(home, REPLICATOR), coreURL);
            Runtime.getRuntime().addShutdownHook(new Thread(ws::shutdown));
            ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
            return;
        }
        // An empty IP-location file keeps the MCP from downloading one
        File locations = new File(home, "locations.bin");
        if (System.getProperty("binFileName") == null) {
            home.mkdirs();
            locations.createNewFile();
            System.setProperty("binFileName", locations.getPath());
        }
        MiviVia ws = startNode(EndpointType.mcp, MCP_BASE_PORT, new File(home, "mcp"), coreURL);
        io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKeys(ws.getMySignet());
        CoreListeners coreListeners = new CoreListeners(new CoreListeners.Core() {
            public Signet signet() { return ws.getMySignet(); }
            public byte[] sign(byte[] data) { return io.miviVia.security.SecurityManager.getInstance().signDataWithMyKey(data); }
            public Signet recommendReplicator(ReplicatorRequest request) {
                return request == null ? ws.computeRecommendedReplicator() : ws.computeRecommendedReplicator(request);
            }
            public void addTag(String tagName, String emailAddress, LinkedHashMap<String, String> tagAttributes) {
                LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
                attributes.put("tagFlavor", "io.miviVia.hyperspace");
                attributes.putAll(tagAttributes);
                TagID tagID = TagID.fromString(UUID.nameUUIDFromBytes(tagName.getBytes(StandardCharsets.UTF_8)).toString());
                ws.addCoreTag(tagID, tagName, emailAddress, attributes);
            }
        }, new File(home, "activation-links.txt"));
        coreListeners.start(bindAddress == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bindAddress),
                CORE_BASE_PORT);
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), CoreStandIn.class.getName(), REPLICATOR));
        Process replicator = new ProcessBuilder(command).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            replicator.destroy();
            coreListeners.stop();
            ws.shutdown();
        }));
        LOG.log(Level.INFO, "Core stand-in running in {0}", home);
    }

    /** Starts MiviVia as a core node, with the password kept in its home (made at first start) */
    private static MiviVia startNode(EndpointType endpointType, int basePort, File userHome, String coreURL) throws IOException {
        String name = "core stand-in " + endpointType;
        MiviVia ws = MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return userHome; }
            public String getCoreURL() { return coreURL; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public void exit() { System.exit(-1); }
            // Provisioned: a replicator that is not pauses and goes off-line
            public List<EndpointFeature> getEndpointFeatures() {
                return EndpointType.replicator.equals(endpointType) ? List.of(EndpointFeature.provisioned) : List.of();
            }
            public void mandatorySoftwareUpdateRequired() { LOG.log(Level.WARNING, "Software update required"); }
            public int getBasePort() { return basePort; }
            public String getApplicationType() { return "MiviViaCore"; }
            public boolean isIncompatible(String secondApplicationType) { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
            public EndpointType getEndpointType() { return endpointType; }
            public String getDefaultDeviceDescription() { return name; }
            public DeviceType getDeviceType() { return DeviceType.server; }
        });
        // Outside the home: a first start clears the home
        File tokenFile = new File(userHome.getParentFile(), userHome.getName() + ".token");
        if (!tokenFile.exists()) {
            tokenFile.getParentFile().mkdirs();
            tokenFile.createNewFile();
            tokenFile.setReadable(false, false);
            tokenFile.setReadable(true, true);
            Files.writeString(tokenFile.toPath(), UUID.randomUUID().toString());
        }
        String password = Files.readString(tokenFile.toPath()).trim();
        if (ws.isInitialized()) {
            PasswordValidationResult result = ws.validatePassword(password);
            if (!ws.isLoggedIn()) {
                throw new IllegalStateException(name + " login failed: " + result);
            }
        } else {
            ws.initialize(password, name, new SignedEmailAddress(UUID.randomUUID() + "@core.example"), null);
        }
        ConnectionAgent.getInstance();
        ws.setConnectionDecisionPolicy(DecisionPolicy.autonomic);
        ws.setNavigatorPolicy(NavigatorPolicy.unrestricted);
        return ws;
    }
}
