package stubs.core;

import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in, on this machine, for the core network that agents reach through their coreURL
 * setting; the repository holds the agents' side only. It runs:
 * <ul>
 * <li>the project's own MiviVia in the replicator role, which relays, looks up and forwards for
 * the agents that salute it (base port 42420: 42420/42421);</li>
 * <li>the load balancer (42424, and 42422 for the older protocol), recommending that replicator
 * under the stand-in's core signet;</li>
 * <li>the email validation server (42429), which prints the activation link and appends it to
 * activation-links.txt instead of mailing it;</li>
 * <li>the signed-email server (42439), which hands the core-signed address of a session.</li>
 * </ul>
 * There is no MCP: the replicator's MCP discovery (42423) finds none and retries, and what a
 * replicator forwards to the MCP is dropped; the core keys the MCP would hand the replicator are set
 * directly.
 * <p>
 * Settings (system properties): core.home (folder of the core keys, the replicator and the links,
 * default ~/coreStandIn), core.bind (address of the listeners, default loopback), core.url (the
 * replicator's own coreURL, default localhost).
 */
public final class CoreStandIn {
    private static final Logger LOG = Logger.getLogger(CoreStandIn.class.getSimpleName());
    private static final int CORE_BASE_PORT = 42420;

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("core.home",
                new File(System.getProperty("user.home"), "coreStandIn").getPath()));
        String bindAddress = System.getProperty("core.bind");
        String coreURL = System.getProperty("core.url", "localhost");

        CoreKeys coreKeys = CoreKeys.loadOrCreate(new File(home, "keys"));
        MiviVia ws = startReplicator(new File(home, "replicator"), new File(home, "replicator.token"), coreURL);
        // What the MCP would tell the replicator: the core keys, which verify the agents' signed emails
        io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKeys(coreKeys.getSignet());
        CoreListeners coreListeners = new CoreListeners(coreKeys, () -> {
            try {
                return ws.getMySignet();
            } catch (RuntimeException ex) {
                return null;
            }
        }, new File(home, "activation-links.txt"));
        coreListeners.start(bindAddress == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bindAddress),
                CORE_BASE_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            coreListeners.stop();
            ws.shutdown();
        }));
        LOG.log(Level.INFO, "Core stand-in running in {0}", home);
    }

    /** Starts MiviVia as a replicator, with the password kept in tokenFile (made at first start) */
    private static MiviVia startReplicator(File userHome, File tokenFile, String coreURL) throws IOException {
        MiviVia ws = MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return userHome; }
            public String getCoreURL() { return coreURL; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public void exit() { System.exit(-1); }
            // Provisioned: a replicator that is not pauses and goes off-line
            public List<EndpointFeature> getEndpointFeatures() { return List.of(EndpointFeature.provisioned); }
            public void mandatorySoftwareUpdateRequired() { LOG.log(Level.WARNING, "Software update required"); }
            public int getBasePort() { return CORE_BASE_PORT; }
            public String getApplicationType() { return "io.miviVia.replicator"; }
            public boolean isIncompatible(String secondApplicationType) { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
            public EndpointType getEndpointType() { return EndpointType.replicator; }
            public String getDefaultDeviceDescription() { return "core stand-in replicator"; }
            public DeviceType getDeviceType() { return DeviceType.server; }
        });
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
                throw new IllegalStateException("Replicator login failed: " + result);
            }
        } else {
            ws.initialize(password, "core stand-in replicator",
                    new SignedEmailAddress(UUID.randomUUID() + "@replicators.example"), null);
        }
        // Accept every agent that salutes: the salutation server has already checked its signed email
        ConnectionAgent.getInstance();
        ws.setConnectionDecisionPolicy(DecisionPolicy.autonomic);
        ws.setNavigatorPolicy(NavigatorPolicy.unrestricted);
        return ws;
    }
}
