import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.HyperSpaceConduitListener;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Two-endpoint job for the Transporter (run by .ci/netns.sh job, one instance per namespace):
 * java TransporterJob.java <a|b> <basePort> <sharedDir>. Each side publishes its signet in the
 * shared directory; "a" asks "b" for a relationship through the salutation servers. Once peer to
 * peer is up, each sends a conduit datagram and a ping (request and reply), then prints the
 * connection's network statistics. Exit code 0 on success.
 */
public class TransporterJob {

    public static void main(String[] args) throws Exception {
        String name = args[0];
        int basePort = Integer.parseInt(args[1]);
        Path shared = Path.of(args[2]);
        String peer = "a".equals(name) ? "b" : "a";
        File home = new File(System.getProperty("user.home"), "miviVia");
        CountDownLatch datagram = new CountDownLatch(1);
        CountDownLatch reply = new CountDownLatch(1);

        MiviVia ws = MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return home; }
            public String getCoreURL() { return "core.invalid"; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public void exit() { System.exit(2); }
            public List<EndpointFeature> getEndpointFeatures() { return List.of(); }
            public void mandatorySoftwareUpdateRequired() { }
            public int getBasePort() { return basePort; }
            public String getApplicationType() { return "io.miviVia.transporterJob"; }
            public boolean isIncompatible(String applicationType) { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
            public EndpointType getEndpointType() { return EndpointType.thing; }
            public String getDefaultDeviceDescription() { return "job " + name; }
            public DeviceType getDeviceType() { return DeviceType.server; }
            public boolean isSubscriptionRequired() { return false; }
        });
        String password = "job-" + name + "-password";
        if (ws.isInitialized()) {
            ws.validatePassword(password);
        } else {
            ws.initialize(password, "job-" + name, new SignedEmailAddress(UUID.randomUUID() + "@devices.example"), null);
        }
        ws.setConnectionDecisionPolicy(DecisionPolicy.autonomic);
        ws.setHyperSpaceConduitListener(new HyperSpaceConduitListener() {
            public void processHyperSpaceConduitData(EndpointID fromEndpointID, byte[] data) {
                System.out.println(name + " received datagram '" + new String(data) + "' from " + fromEndpointID);
                datagram.countDown();
            }
            public void prePeerToPeer(EndpointID fromEndpointID) { }
            public void postPeerToPeer(EndpointID fromEndpointID) { }
        });
        ws.setNavigatorPolicy(NavigatorPolicy.unrestricted);

        await("my signet has an address", () -> !ws.getMySignet().getNetworkAddresses().isEmpty());
        Files.writeString(shared.resolve(name + ".signet.tmp"), ws.getMySignet().toJSON().toString());
        Files.move(shared.resolve(name + ".signet.tmp"), shared.resolve(name + ".signet"));
        Path peerFile = shared.resolve(peer + ".signet");
        await("peer signet", () -> Files.exists(peerFile));
        Signet peerSignet = Signet.fromJSON(new JSONObject(Files.readString(peerFile)));
        EndpointID peerID = peerSignet.getEndpointID();
        if ("a".equals(name)) {
            ws.requestRelationship(List.of(peerSignet));
        }
        await("peer to peer connection", () -> ws.isConnected(peerID));

        if (!ws.sendHyperSpaceConduitData(peerID, ("hello from " + name).getBytes())) {
            throw new IllegalStateException("conduit datagram not sent");
        }
        ws.ping(peerID, new ReplyHandler() {
            public void ack(Payload payload) {
                System.out.println(name + " got ping reply " + payload.getStringValue());
                reply.countDown();
            }
            public void nak() {
                System.out.println(name + " ping NAK");
            }
        }, TimeUnit.SECONDS.toMillis(10), "job " + name);
        boolean ok = datagram.await(30, TimeUnit.SECONDS) & reply.await(30, TimeUnit.SECONDS);
        System.out.println(name + " statistics " + ws.getNetworkStatistics(peerID).toJSON());
        // Let the peer finish its own exchange before this side goes away.
        TimeUnit.SECONDS.sleep(5);
        System.out.println(name + (ok ? " PASS" : " FAIL"));
        Runtime.getRuntime().halt(ok ? 0 : 1);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(90);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("Timeout waiting for " + what);
                Runtime.getRuntime().halt(1);
            }
            TimeUnit.MILLISECONDS.sleep(200);
        }
        System.out.println("Ready: " + what);
    }
}
