/*
 * Runs this class's main as two child JVMs, each started with ip netns exec in its own namespace.
 * The children coordinate only through files in a shared temporary directory: each writes its
 * signet, waits for the other's, and finally writes a done marker. The parent test builds the
 * namespaces and the veth link, waits for both children, and adds the tail of both logs to the
 * failure message. Each child reports its result only through its exit code.
 */
package io.miviVia.networking;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaLibraryTest;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two endpoints, each in a child JVM (main below) in its own network namespace, joined by a veth
 * pair (10.77.0.1 and 10.77.0.2: NetworkMonitor leaves loopback out of a signet), are given each
 * other's signets; "a" asks "b" for a relationship through the salutation servers. Once peer to
 * peer is up, each sends a burst of conduit datagrams (batched) and a ping whose 4 MB text is
 * fragmented both ways (request and reply; fragments of a payload split locally also reassemble in
 * reverse order), and the connection's network statistics count packets
 * both ways. Needs root, the ip tool (iproute2) and the right to
 * create network namespaces; skipped otherwise.
 */
class TransporterTest {

    @Test
    void twoEndpointsConnectPeerToPeerAndExchangeDatagramAndRequest(@TempDir Path work) throws Exception {
        assumeTrue("root".equals(System.getProperty("user.name")), "needs root");
        assumeTrue(run("ip", "-V") == 0, "needs the ip tool (iproute2)");
        // The names carry this JVM's pid, so two runs on one host do not share namespace names.
        String nsA = "mvA" + ProcessHandle.current().pid(), nsB = "mvB" + ProcessHandle.current().pid();
        List<Process> endpoints = new ArrayList<>();
        try {
            // A failing setup step skips the test; because it sits inside the try, the namespaces
            // made so far are still deleted in finally.
            assumeTrue(run("ip", "netns", "add", nsA) == 0 && run("ip", "netns", "add", nsB) == 0
                && run("ip", "link", "add", "vethA", "netns", nsA, "type", "veth", "peer", "name", "vethB", "netns", nsB) == 0
                && run("ip", "-n", nsA, "addr", "add", "10.77.0.1/24", "dev", "vethA") == 0
                && run("ip", "-n", nsB, "addr", "add", "10.77.0.2/24", "dev", "vethB") == 0
                && run("ip", "-n", nsA, "link", "set", "vethA", "up") == 0
                && run("ip", "-n", nsB, "link", "set", "vethB", "up") == 0, "needs network namespaces and veth (CAP_SYS_ADMIN)");
            // Both children start before either is waited on, because each blocks until the
            // other's signet file exists.
            endpoints.add(endpoint(nsA, "a", 42700, work));
            endpoints.add(endpoint(nsB, "b", 42720, work));
            // Each child gets 60 seconds, while its own waits give up after 45 seconds each.
            for (Process endpoint : endpoints) {
                assertTrue(endpoint.waitFor(60, TimeUnit.SECONDS) && endpoint.exitValue() == 0,
                    () -> log(work, "a") + log(work, "b"));
            }
        } finally {
            // This ends any child still running before its namespace is deleted; it has no effect
            // on children that already exited.
            endpoints.forEach(Process::destroyForcibly);
            run("ip", "netns", "del", nsA);
            run("ip", "netns", "del", nsB);
        }
    }

    /**
     * Returns the exit code with output discarded, or -1 when the command cannot start, so a
     * missing ip tool skips the test instead of erroring.
     */
    private static int run(String... command) throws InterruptedException {
        try {
            return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /**
     * Relaunches this class with the same java binary and class path inside the namespace.
     * user.home points at a per-endpoint directory under work, and all output goes to name.log.
     */
    private static Process endpoint(String namespace, String name, int basePort, Path work) throws Exception {
        return new ProcessBuilder("ip", "netns", "exec", namespace,
            ProcessHandle.current().info().command().orElse("java"), "--enable-native-access=ALL-UNNAMED",
            "-Duser.home=" + work.resolve(name), "-cp", System.getProperty("java.class.path"),
            TransporterTest.class.getName(), name, String.valueOf(basePort), work.toString())
            .redirectErrorStream(true).redirectOutput(work.resolve(name + ".log").toFile()).start();
    }

    /**
     * Returns the last 15 lines (fewer if the log is shorter) prefixed with the endpoint name, or
     * the exception text if the log cannot be read.
     */
    private static String log(Path work, String name) {
        try {
            List<String> lines = Files.readAllLines(work.resolve(name + ".log"));
            return "\n" + name + ": " + String.join("\n", lines.subList(Math.max(0, lines.size() - 15), lines.size()));
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    /** One endpoint: java TransporterTest a|b basePort sharedDir; exit code 0 on success. */
    public static void main(String[] args) throws Exception {
        String name = args[0];
        int basePort = Integer.parseInt(args[1]);
        Path shared = Path.of(args[2]);
        String peer = "a".equals(name) ? "b" : "a";
        File home = new File(System.getProperty("user.home"), "miviVia");
        // Counts down once per conduit datagram from the peer, which sends 20.
        CountDownLatch datagram = new CountDownLatch(20);
        CountDownLatch reply = new CountDownLatch(1);

        MiviVia ws = MiviViaLibraryTest.login(home, basePort);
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

        // The signet is written only after it lists a network address, so the peer can reach it.
        await("my signet has an address", () -> !ws.getMySignet().getNetworkAddresses().isEmpty());
        // Written under a .tmp name and then moved, so the peer, which polls only for the final
        // name, does not read a half-written file.
        Files.writeString(shared.resolve(name + ".signet.tmp"), ws.getMySignet().toJSON().toString());
        Files.move(shared.resolve(name + ".signet.tmp"), shared.resolve(name + ".signet"));
        await("peer signet", () -> Files.exists(shared.resolve(peer + ".signet")));
        Signet peerSignet = Signet.fromJSON(new JSONObject(Files.readString(shared.resolve(peer + ".signet"))));
        EndpointID peerID = peerSignet.getEndpointID();
        // Only a asks for the relationship; b just waits for the connection.
        if ("a".equals(name)) {
            ws.requestRelationship(List.of(peerSignet));
        }
        await("peer to peer connection", () -> ws.isConnected(peerID));

        // A local reassembly check, apart from the network: the random bytes are split, the
        // fragment order is reversed, and each fragment is rebuilt from its JSON text before it is
        // added.
        byte[] data = new byte[7_000_000];
        new Random().nextBytes(data);
        List<PayloadContainer> fragments = new ArrayList<>(Transporter.Assembler.split(new PayloadContainer(Payload.hyperSpaceConduitData(data))));
        Collections.reverse(fragments);
        // The assembler takes its fragment information from the first fragment in the reversed
        // list, that is, the last one split.
        Transporter.Assembler assembler = new Transporter.Assembler(fragments.getFirst().payload.getFragmentInformation());
        Payload whole = null;
        for (PayloadContainer fragment : fragments) {
            whole = assembler.add(Payload.fromJSON(new JSONObject(fragment.getPayloadString())));
        }
        // whole holds the result of the last add; the check needs more than two fragments and a
        // final result equal to data.
        boolean ok = fragments.size() > 2 && whole != null && Arrays.equals(data, whole.getStringByteArray());
        System.out.println(name + " reassembled " + fragments.size() + " reversed fragments: " + ok);
        for (int i = 0; i < 20; i++) {
            // &= keeps ok false once any send reports failure.
            ok &= ws.sendHyperSpaceConduitData(peerID, ("hello " + i + " from " + name).getBytes());
        }
        // 4,000,000 random letters from a to z follow the prefix; only a reply with exactly this
        // text counts the latch down.
        String large = "ping from " + name + new Random().ints(4_000_000, 'a', 'z' + 1)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
        ws.ping(peerID, new ReplyHandler() {
            public void ack(Payload payload) {
                System.out.println(name + " got ping reply of " + payload.getStringValue().length() + " characters");
                if (large.equals(payload.getStringValue())) {
                    reply.countDown();
                }
            }
            public void nak() {
                System.out.println(name + " ping NAK");
            }
        }, TimeUnit.SECONDS.toMillis(10), large);
        // The non-short-circuit & makes the reply wait run even when the datagram wait times out.
        ok &= datagram.await(20, TimeUnit.SECONDS) & reply.await(20, TimeUnit.SECONDS);
        NetworkStatistics statistics = ws.getNetworkStatistics(peerID);
        System.out.println(name + " statistics " + statistics.toJSON());
        ok &= statistics.getTx() > 0 && statistics.getRx() > 0;
        // Stay up until the peer has finished its own exchange.
        Files.writeString(shared.resolve(name + ".done"), "");
        await("peer done", () -> Files.exists(shared.resolve(peer + ".done")));
        System.out.println(name + (ok ? " PASS" : " FAIL"));
        // halt ends the JVM at once, without shutdown hooks, with the exit code that the parent
        // test checks.
        Runtime.getRuntime().halt(ok ? 0 : 1);
    }

    /**
     * Polls every 200 ms for up to 45 seconds; on timeout it logs what it waited for and halts
     * with code 1, so it never returns with the condition false.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(45);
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
