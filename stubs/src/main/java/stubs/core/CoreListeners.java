package stubs.core;

import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Constants;
import io.miviVia.subscription.ValidationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core's plain TCP services, one line in and one line out, at a base port (42420 for agents):
 * <ul>
 * <li>base+2, load balancer v1: on connect, the recommended replicator;</li>
 * <li>base+3, MCP discovery: a replicator's hashed email line, answered with the core signet;</li>
 * <li>base+4, load balancer v2: a ReplicatorRequest line, answered with the recommended replicator;</li>
 * <li>base+7, core tags (what the core's dashboard does): a "tagName emailAddress key=value ..." line
 * gives the federation of that email the star tag tagName with those attributes, of flavor HyperSpace
 * unless a tagFlavor is given, answered with an ack;</li>
 * <li>base+9, email validation: the core signet, then an encrypted ValidationRequest line,
 * answered with an ack; the activation link is printed and appended to a file instead of mailed;</li>
 * <li>base+19, signed email: a session ID line, answered with the core-signed email address of the
 * session, or an empty line.</li>
 * </ul>
 * The recommendation carries the core signet, or is {} while there is no replicator.
 */
final class CoreListeners {
    private static final Logger LOG = Logger.getLogger(CoreListeners.class.getSimpleName());
    private static final int READ_TIMEOUT_MILLISECONDS = 10_000;

    /** The core node the listeners speak for */
    interface Core {
        Signet signet();

        byte[] sign(byte[] data);

        /** @return the replicator for the request (any public one when the request is null), or null */
        Signet recommendReplicator(ReplicatorRequest request);

        void addTag(String tagName, String emailAddress, LinkedHashMap<String, String> attributes);
    }

    private interface Exchange {
        void run(BufferedReader in, PrintWriter out) throws Exception;
    }

    private final Core core;
    private final File activationLinks;
    private final Map<UUID, SignedEmailAddress> sessions = new ConcurrentHashMap<>();
    private final List<ServerSocket> serverSockets = new CopyOnWriteArrayList<>();

    CoreListeners(Core core, File activationLinks) {
        this.core = core;
        this.activationLinks = activationLinks;
    }

    void start(InetAddress bindAddress, int basePort) throws IOException {
        listen(bindAddress, basePort + Constants.LOAD_BALANCER_IPV4_PORT_OFFSET, (in, out) -> out.println(recommendation(null)));
        listen(bindAddress, basePort + Constants.DISCOVERY_PORT_OFFSET, (in, out) -> {
            LOG.log(Level.INFO, "MCP discovery for {0}", in.readLine());
            out.println(core.signet().toJSON().toString(0));
        });
        listen(bindAddress, basePort + Constants.LOAD_BALANCER_V2_IPV4_PORT_OFFSET, (in, out) -> {
            String line = in.readLine();
            // A firewall test only connects
            if (line != null) {
                out.println(recommendation(ReplicatorRequest.fromJSON(new JSONObject(line))));
            }
        });
        listen(bindAddress, basePort + 7, (in, out) -> {
            String[] words = in.readLine().trim().split("\\s+");
            LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] keyValue = words[i].split("=", 2);
                attributes.put(keyValue[0], keyValue[1]);
            }
            core.addTag(words[0], words[1], attributes);
            LOG.log(Level.INFO, "Core tag {0} for {1}", new Object[]{words[0], words[1]});
            out.println(Constants.ACK_RX);
        });
        listen(bindAddress, basePort + Constants.VALIDATION_SERVER_PORT_OFFSET, this::validateEmail);
        listen(bindAddress, basePort + Constants.SESSION_SERVER_PORT_OFFSET, (in, out) -> {
            String line = in.readLine();
            SignedEmailAddress signedEmailAddress = null;
            try {
                signedEmailAddress = sessions.get(UUID.fromString(line.trim()));
            } catch (RuntimeException ex) {
                LOG.log(Level.FINE, "Bad session ID {0}", line);
            }
            out.println(signedEmailAddress == null ? "" : signedEmailAddress.toString());
        });
    }

    void stop() {
        serverSockets.forEach(serverSocket -> {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        });
    }

    private String recommendation(ReplicatorRequest request) {
        Signet signet = request == null ? null : core.recommendReplicator(request);
        if (signet == null) {
            signet = core.recommendReplicator(null);
        }
        if (signet == null) {
            return "{}";
        }
        RecommendedReplicator recommendedReplicator = RecommendedReplicator.fromJSON(new JSONObject());
        recommendedReplicator.replicatorSignet = signet;
        recommendedReplicator.coreSignet = core.signet();
        return recommendedReplicator.toString();
    }

    private void validateEmail(BufferedReader in, PrintWriter out) throws Exception {
        Signet coreSignet = core.signet();
        out.println(coreSignet.toJSON().toString(0));
        String line = in.readLine();
        if (line == null) {
            return;
        }
        ValidationRequest validationRequest = ValidationRequest.fromEncrypted(line, coreSignet);
        SignedEmailAddress signedEmailAddress = validationRequest == null ? null : validationRequest.signedEmailAddress;
        if (signedEmailAddress == null || signedEmailAddress.emailAddress.isEmpty()
                || signedEmailAddress.signatureOfHashedEmailAddress == null
                || !io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(signedEmailAddress.emailAddress)
                        .equals(signedEmailAddress.hashedEmailAddress)) {
            LOG.log(Level.WARNING, "Unreadable email validation request");
            return;
        }
        signedEmailAddress.signatureOfSignatureOfHashedEmailAddress = core.sign(signedEmailAddress.signatureOfHashedEmailAddress);
        UUID sessionID = UUID.randomUUID();
        sessions.put(sessionID, signedEmailAddress);
        String baseURL = validationRequest.baseURL;
        String link = baseURL + (baseURL.contains("?") ? "&" : "?") + "sessionID=" + sessionID;
        String text = "Activation link for " + signedEmailAddress.emailAddress + " ("
                + validationRequest.applicationName + "): " + link;
        System.out.println(text);
        synchronized (activationLinks) {
            Files.writeString(activationLinks.toPath(), text + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        out.println(Constants.ACK_RX);
    }

    private void listen(InetAddress bindAddress, int port, Exchange exchange) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, bindAddress);
        serverSockets.add(serverSocket);
        Thread.ofPlatform().name("core listener " + port).start(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread.ofVirtual().start(() -> serve(socket, exchange));
                } catch (IOException ex) {
                    if (!serverSocket.isClosed()) {
                        LOG.log(Level.WARNING, "Accept failed on port " + port, ex);
                    }
                }
            }
        });
        LOG.log(Level.INFO, "Listening on {0}:{1}", new Object[]{bindAddress.getHostAddress(), String.valueOf(port)});
    }

    private static void serve(Socket socket, Exchange exchange) {
        try (socket) {
            socket.setSoTimeout(READ_TIMEOUT_MILLISECONDS);
            exchange.run(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)),
                    new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOG.log(Level.FINE, "Exchange with " + socket.getRemoteSocketAddress() + " failed", ex);
        }
    }
}
