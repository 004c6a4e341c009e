package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointMetaData;
import io.miviVia.endpoint.EndpointState;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Route and connection state machine for a specific counterParty.
 */
public final class FibEntry {

    /**
     * Named after the simple class name. Every message from this class goes through the log
     * helpers below, which prefix the counterparty ID and the current state.
     */
    private static final Logger LOG = Logger.getLogger(FibEntry.class.getSimpleName());
    /**
     * Resolved once when the class is loaded and shared by all entries. It is the source address
     * of every packet built here and the left side of the ID comparison in the constructor that
     * sets the connection preferences.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();

    /**
     * Fixed for the life of the entry. It keys the queue directory, the scheduled delays, the
     * routed events and the factory lookups that refresh counterParty.
     */
    private final EndpointID counterPartyID;
    /**
     * Not final, because isCounterPartyValid and isShouldQuarantine replace it with the factory's
     * current Endpoint whenever their lookup finds one. Later reads therefore see the fresh state,
     * signet and API version rather than the object given to the constructor.
     */
    private Endpoint counterParty;
    /**
     * The session payloads are written to, or null while there is no connection. It is set only by
     * setActiveSession and switchActiveSession and cleared only by dropActiveSession, and each of
     * these destroys the session it replaces.
     */
    private MiviViaSession activeSession;

    /**
     * Bulk queue. It holds every container whose priority is anything other than 0 or 1 and gets
     * one turn per rotation period. All three queues are appended at the tail; the only insertions
     * at the head are containers pushed back during bundling and the bundle itself.
     */
    final LinkedList<PayloadContainer> payloadContainers = new LinkedList<>();
    /**
     * Priority-1 queue. It is served when the expedite budget of a period is used up, or when the
     * expedite queue is empty.
     */
    final LinkedList<PayloadContainer> priorityPayloadContainers = new LinkedList<>();
    /**
     * Priority-0 queue. queuePayload also forces revoke-relationship payloads into this queue
     * whatever their own priority, after purging everything else.
     */
    final LinkedList<PayloadContainer> expeditePayloadContainers = new LinkedList<>();
    /**
     * With all three queues non-empty, the first seven selections of a period go to the expedite
     * and priority queues and the eighth goes to bulk.
     */
    private static final int PRIORITY_PATTERN_LENGTH = 7; // @SPEC: This number specifies how many packets will be processed each period
    private static final int EXPEDITED_PATTERN_LENGTH = 2; // @SPEC: This number specifies how many expedite packets will be sent each period
    /**
     * Counts queue selections in the current rotation period. determineQueueToGetPayloadFrom
     * post-increments it and resets it to 0 once the increment finds it at
     * PRIORITY_PATTERN_LENGTH, and it is also reset whenever the preferred queues turn out to be
     * empty.
     */
    int patternLengthCounter = 0;
    /**
     * Counts expedite turns since the last priority turn. When it reaches
     * EXPEDITED_PATTERN_LENGTH, the next turn goes to the priority queue and the count restarts at
     * 0.
     */
    int expeditedLengthCounter = 0;

    /**
     * Cleared once by destroy, which uses it so that its body runs only on the first call. After
     * it is false the event handler stops logging caught exceptions, and isAlive returns false.
     */
    private boolean keepRunning = true;
    /**
     * Numerator of the progress ratio that sendNextPayload reports to listeners. resetBacklog and
     * a drained queue set it back to 0.
     */
    private double sessionTotal = 0;
    /**
     * Last progress ratio reported to listeners. Setting it to -1 makes the next computed ratio,
     * which lies between 0 and 1, differ by more than the 0.09999 threshold, so the next send
     * always produces a fresh report.
     */
    private double lastPercentage = 0;
    /**
     * Whether a session has been installed since the last drop. It stays true while
     * switchActiveSession swaps one session for another, so the first-connection work in
     * setActiveSession (MCP notice, database validation) runs only on the change from disconnected
     * to connected.
     */
    private boolean connected = false;
    /**
     * Tunnel session being set up: either a MiviViaTunnelClient started here or a
     * MiviViaTunnelServer started for a received connect command. Failure and poison events are
     * compared against it so that leftovers from older attempts are ignored.
     */
    private MiviViaSession pendingTunnel;
    /**
     * Flow of the pending tunnel, or of a connect command still waiting for an answer.
     * poisonTunnel events in the server-tunnel states compare against it, and
     * rejectPendingServerTunnel addresses its reply with it. dropPendingTunnel clears it only when
     * a pending tunnel existed.
     */
    private FlowID pendingFlowID = null;
    /**
     * Speculative peer-to-peer client, possibly started while a tunnel is pending or already
     * active. clientFailed and dropPeerToPeerSession events act on it only when their session
     * equals this one.
     */
    private MiviViaSession pendingClient;
    /**
     * The role flags are read from the endpoint once in the constructor and are not refreshed,
     * even when counterParty is later replaced by a fresher Endpoint object.
     */
    final boolean counterPartyIsReplicator;
    final boolean counterPartyIsMCP;
    final boolean counterPartyIsHumanOrThing;
    final boolean counterPartyIsReplicatorOrMCP;
    final boolean counterPartyIsDirectory;
    /**
     * True when my endpoint ID is less than or equal to the counterparty's. It decides which
     * session wins when a direct client and a direct server session race. When true, an incoming
     * server session is destroyed in CLIENT_CONNECTED and a client session replaces the server one
     * in SERVER_CONNECTED. It also selects the shorter restart delays.
     */
    final boolean preferPeerToPeerClientConnections;
    /**
     * Always equal to preferPeerToPeerClientConnections. When true, a connect command that arrives
     * while this side already has a client tunnel pending is answered with a rejection instead of
     * starting a server tunnel. A release event in QUARANTINE_CORE_ONLY starts a client tunnel
     * only when it is true.
     */
    final boolean preferTunnelClientConnections;
    /**
     * The one container written to the session and not yet confirmed. sendNextPayload starts
     * nothing new while it is set; payloadSent and purgePayloadQueue clear it.
     */
    private PayloadContainer activePayloadContainer;
    /**
     * The containers packed into the in-flight bundle. Their stored files are deleted once the
     * bundle has been sent.
     */
    private final ArrayList<PayloadContainer> bundledPayloadContainers = new ArrayList<>();
    /**
     * May be null when the factory has no metadata for the counterparty. Every use below checks
     * for null; without metadata the packet counters and touch timing are skipped and the
     * statistics report -1 counts.
     */
    final EndpointMetaData metaData;
    /**
     * Shared by all entries. It supplies the Gaussian jitter for restart delays, which spreads the
     * retries of different entries over time.
     */
    private static final Random random = new Random();
    /**
     * Sum of the payload string lengths of queued payload containers, counted in characters rather
     * than encoded bytes; tag-switch packets are not counted. Subtractions are clamped at 0, and
     * purgePayloadQueue resets it to 0.
     */
    private long totalBytesInBacklog;
    /**
     * Largest number of queued containers seen, counted in entries rather than bytes. Only
     * clearNetworkStatistics resets it.
     */
    private long peakPayloadBacklog;
    /**
     * Number of assist requests made since a session was last installed or an assist request was
     * cancelled. The two ask-for-assist methods increment it before comparing it with
     * MAX_CONSECUTIVE_ASSISTS.
     */
    private long consecutiveConnectionAssists = 0;
    /**
     * Once the count reaches this value, requests are deferred instead of sent. For example, the
     * 191st consecutive request is still sent at once, while the 192nd and every later one waits
     * 180 seconds through delayAssistRequest.
     */
    private static final long MAX_CONSECUTIVE_ASSISTS = 192;

    /**
     * States of the per-counterparty machine. The _CORE_ONLY variants are entered on
     * peerToPeerDisabled and, in most of them, direct client and server sessions are destroyed so
     * that only tunnel sessions remain. peerToPeerEnabled leads back toward the plain variants.
     */
    public enum ConnectionState {

        /**
         * Initial state. startupFib, extendedStartupFib and peerToPeerEnabled leave it through a
         * delayed client start.
         */
        OFF_LINE,
        /**
         * No attempt of this side's own is running. The entry waits for the counterparty, a
         * replicator, a manual attempt or an incoming session.
         */
        WAIT,
        WAIT_CORE_ONLY,
        /**
         * A peer-to-peer client is pending in pendingClient, and a tunnel may join it as a second
         * pending attempt.
         */
        PENDING_CLIENT_CONNECTION,
        PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION, // support non-peer to peer pattern
        PENDING_CLIENT_CONNECTION_PENDING_CLIENT_TUNNEL_CONNECTION,
        /**
         * Connected through a direct session that this side opened.
         */
        CLIENT_CONNECTED,
        CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION, // support non-peer to peer pattern
        /**
         * Connected through a direct session that the counterparty opened.
         */
        SERVER_CONNECTED,
        SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION,
        /**
         * A client tunnel is pending in pendingTunnel.
         */
        PENDING_CLIENT_TUNNEL_CONNECTION,
        PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY,
        /**
         * Connected through a tunnel that this side opened.
         */
        CLIENT_TUNNEL_CONNECTED,
        CLIENT_TUNNEL_CONNECTED_CORE_ONLY,
        CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION, // support non-peer to peer pattern
        /**
         * A server tunnel built for a received connect command is pending in pendingTunnel.
         */
        PENDING_SERVER_TUNNEL_CONNECTION,
        SERVER_TUNNEL_CONNECTED,
        PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY,        
        SERVER_TUNNEL_CONNECTED_CORE_ONLY,
        SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION, // support non-peer to peer pattern
        /**
         * A jittered delay has been scheduled under the counterparty ID; a timeout event in this
         * state then starts the direct client connection.
         */
        DELAY_STARTING_CLIENT_CONNECTION,
        DELAY_STARTING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY,
        /**
         * An assist request has been sent to the replicator, or deferred. The entry waits for a
         * connectionAssist, a timeout or a connected session.
         */
        WAITING_FOR_CONNECTION_ASSIST,
        WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY,
        /**
         * No network. Most events are ignored until replicatorConnected or mySignetChanged starts
         * connecting again.
         */
        NO_NETWORK,
        NO_NETWORK_CORE_ONLY,
        /**
         * Entered when a start is attempted while the counterparty is neither normal nor adding.
         * New sessions are destroyed and connect commands are refused.
         */
        ZEROIZING,
        /**
         * Set by destroy. Sessions that still arrive are destroyed and connect commands are
         * refused.
         */
        DESTROYED,
        /**
         * The counterparty is quarantined. Incoming server sessions are accepted, client sessions
         * are destroyed, and a release event tries again.
         */
        QUARANTINE,
        QUARANTINE_CORE_ONLY,
    };
    /**
     * Changed only through setConnectionState, which logs every transition.
     */
    private ConnectionState connectionState = ConnectionState.OFF_LINE;
    /**
     * Allows only one testConnection ping at a time; the reply handler clears it on both ack and
     * nak.
     */
    private boolean doingPing = false;
    /**
     * Taken from MiviVia's clock at construction and compared in isExpired.
     */
    private final long fibCreationTime = MiviVia.getSystemCurrentTimeMillis();
    /**
     * Highest numeric file name in the queue directory. savePayloadToStorage pre-increments it, so
     * file names grow with each save, and fetchPayloadContainerFromStorage finds the oldest
     * payload by taking the smallest number.
     */
    private long lastFileNumber;
    /**
     * Transaction of the connect command being served or refused. It is passed to the server
     * tunnel and to rejection replies, and it is cleared when a session is installed or a
     * rejection is sent.
     */
    private TransactionID pendingTransactionID;
    /**
     * Database version container from the connect command. It is handed to the server tunnel, and
     * setActiveSession clears it.
     */
    private DatabaseVersionContainer pendingDatabaseVersionContainer;
    /**
     * Cap on eventHistory; the map evicts its oldest entry once a put takes it past this size.
     */
    final int MAXIMUM_DEBUG_RECORDS = 500;
    /**
     * Debug trail of handled events, each with the state it left the machine in, kept in insertion
     * order. Keys are the event objects, so putting an event object that is already present
     * updates its state without moving its position.
     */
    final LinkedHashMap<FibEntryEvent, ConnectionState> eventHistory = new LinkedHashMap<FibEntryEvent, ConnectionState>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<FibEntryEvent, ConnectionState> eldest) {
            // LinkedHashMap calls this after each put, and returning true evicts the eldest entry.
            // At most MAXIMUM_DEBUG_RECORDS entries remain; for example, the 501st distinct event
            // evicts the first.
            return size() > MAXIMUM_DEBUG_RECORDS;
        } // end method
    }; // end map

    /**
     * 
     * @return clone of the event history. For debug purposes, not efficient.
     */
    LinkedHashMap<FibEntryEvent, ConnectionState> getEventHistory() {
        // Callers iterate this copy without seeing later puts. The copy is a plain LinkedHashMap
        // without the eviction rule.
        return new LinkedHashMap<>(eventHistory);
    } // end method

    void clearEventHistory() {
        // Empties the history in place; the eviction rule stays in force for later puts.
        eventHistory.clear();
    } // end method
    /**
     * Virtual directory holding the persisted payloads for this counterparty, one file per
     * payload, each named by a decimal sequence number.
     */
    private final String queueVirtualDirectory;
    /**
     * The event being handled, kept only so that setConnectionState can name it in its log lines.
     */
    private FibEntryEvent.EventType currentEvent;

    /**
     * Derives the role flags and the peer-to-peer preference once from the given endpoint. For a
     * human or thing talking to a human or thing, it also scans the queue directory so that
     * numbering continues after a restart.
     */
    FibEntry(Endpoint counterParty) {
        counterPartyID = counterParty.getEndpointID();
        // For example, with '/' as the separator and a counterparty file name of abc, the
        // directory is queue/abc.
        queueVirtualDirectory = "queue" + File.separator + counterPartyID.getFileName();
        this.counterParty = counterParty;
        counterPartyIsReplicator = counterParty.isReplicator();
        counterPartyIsMCP = counterParty.isMCP();
        // Precomputed because conditionallyStartClientConnection tests the combination on
        // replicators.
        counterPartyIsReplicatorOrMCP = counterPartyIsReplicator || counterPartyIsMCP;
        counterPartyIsHumanOrThing = counterParty.isHumanOrThing();
        counterPartyIsDirectory = counterParty.isDirectory();
        // Both preference flags below come from this single comparison, as defined by
        // lessThanOrEqualTo.
        preferPeerToPeerClientConnections = MY_ENDPOINT_ID.lessThanOrEqualTo(counterPartyID);
        preferTunnelClientConnections = preferPeerToPeerClientConnections;
        // Looked up only once, so it stays null if the factory had no metadata at construction.
        metaData = EndpointFactory.getMetaData(counterPartyID);
        if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
            // Only human-or-thing pairs persist payloads, so only they need lastFileNumber
            // restored from disk.
            restoreLastFileNumber();
        } // end if I'm a human and the counter party is a human
    } // end constructor

    /**
     * Produces "ID[STATE] message". The message is passed as a parameter rather than as the
     * pattern, so braces in text that the overloads below have already formatted are not parsed a
     * second time.
     */
    private void log(Level level, String message) {
        LOG.log(level, "{0}[{1}] {2} ", new Object[]{counterPartyID, connectionState, message});
    } // end method

    /**
     * Runs MessageFormat only when the level is enabled, so disabled FINE and FINER calls cost no
     * formatting.
     */
    private void log(Level level, String message, Object param1) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, param1));
        } // end if
    } // end method

    /**
     * Same as the single-parameter overload, but fills several placeholders from the array in
     * order.
     */
    private void log(Level level, String message, Object[] params) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, params));
        } // end if
    } // end method

    /**
     * Renders the message and the throwable's toString, without its stack trace.
     */
    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        } // end if
    } // end method

    /**
     * Logs the triggering event together with the new state, or notes that the state is unchanged.
     * It has no other side effect, so every action has to be taken by the caller.
     */
    private void setConnectionState(ConnectionState state) {
        if (!connectionState.equals(state)) {
            log(Level.FINE, "Event ({0}) new state [{1}]", new Object[]{currentEvent, state});
            connectionState = state;
        } else {
            log(Level.FINE, "Event ({0}) processed, state unchanged", currentEvent);
        } // end else
    } // end method

    /**
     * Single entry point of the state machine. A zeroize event is handled before the state switch;
     * every other event is looked up by current state and then by event type, and an event not
     * listed for a state falls to default and is only logged. Any exception is caught, so a fault
     * leaves the entry wherever the handler had got to and does not reach the caller; after that,
     * the event is still recorded with the resulting state when history is enabled.
     */
    void handleFibEntryEvent(FibEntryEvent event) {
        try {
            // Stored before dispatch so that setConnectionState's log lines name this event.
            currentEvent = event.eventType;
            // startZeroizationMode only purges the queues; connectionState is not changed by a
            // zeroize event.
            if (FibEntryEvent.EventType.zeroize.equals(currentEvent)) {
                startZeroizationMode(); // zeroize events are not recorded in the event history
                return;
            } else {
                // Every ConnectionState value has its own case, and each inner switch ends with
                // break, so exactly one state's handling runs per event.
                switch (connectionState) {
                    // Nothing is running. Only start-up events, peer-to-peer toggles, queued
                    // payloads and connect commands cause work, and any session that arrives is
                    // destroyed.
                    case OFF_LINE:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case timeout:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case noNetwork:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                                break;
                            // With peer-to-peer disabled, the entry skips the direct client start
                            // and heads for a core-only client tunnel; that path itself falls back
                            // to WAIT_CORE_ONLY when a tunnel may not be started.
                            case peerToPeerDisabled:
                                resetBacklog();
                                delayStartingClientTunnelConnectionCoreOnly();
                                break;
                            case queuePayloadContainer:
                                // With no session, the container is not put on the memory queues.
                                // savePayloadToStorage persists it only for the listed commands
                                // between humans or things, and it NAKs request-type commands;
                                // this entry keeps no other reference to the container.
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                // The command's transaction and flow are copied into the pending
                                // fields only so that rejectPendingServerTunnel can address its
                                // negative reply, and that call clears them again.
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                rejectPendingServerTunnel();
                                break;
                            case serverTunnelConnected:
                            case serverConnected:
                            case clientTunnelConnected:
                            case clientConnected:
                                // A session that arrives while off line is closed rather than
                                // adopted.
                                event.session.destroy();
                                break;
                            case peerToPeerEnabled:
                            case startupFib:
                                // Both events clear the progress report and schedule a jittered
                                // direct client start; replicators facing humans and MCPs facing
                                // replicators go to WAIT instead.
                                resetBacklog();
                                delayStartingClientConnection();
                                break;
                            case extendedStartupFib:
                                resetBacklog();
                                // Uses the longer start-up delay, with a mean of 2450 or 3250 ms
                                // instead of 450 or 1250 ms.
                                delayStartingNewClientConnection();
                                break;
                            case destroy:
                                // destroy does nothing more after its first call, so a repeated
                                // destroy event has no further effect.
                                destroy();
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // No attempt of this side is running. Any connected event installs its session
                    // directly, whatever its type.
                    case WAIT:
                        switch (currentEvent) {
                            case replicatorConnected:
                                log(Level.FINE, "Replicator connected");
                                // A returning replicator schedules a jittered client start, which
                                // lands in WAIT again for replicator-to-human and
                                // MCP-to-replicator pairs.
                                delayStartingClientConnection();
                                break;
                            case mySignetChanged:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case recycle:
                            case poisonTunnel:
                                break;
                            case peerToPeerDisabled:
                                // Only the state changes; there is no session to drop.
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                // The pending fields are set before this call because the
                                // MiviViaTunnelServer constructor receives them.
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // Installs the session, does the first-connection notifications
                                // and starts sending before the state is updated; the state only
                                // shows up in logs during that time.
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                break;
                            case offLine:
                                // For a counterparty that is a replicator or MCP, or for any
                                // counterparty on a replicator or MCP, this deletes the endpoint
                                // and purges this entry from the transporter. For a counterparty
                                // that is no longer valid it also deletes the queue directory.
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case manuallyAttemptConnection:
                                // A peer-to-peer client start is tried only when a tunnel could be
                                // started (human-or-thing pair, replicator connected, counterparty
                                // valid). The assist check uses the same conditions, so the else
                                // branch normally just settles in WAIT.
                                if (isShouldStartTunnel()) {
                                    conditionallyStartClientConnection();
                                } else {
                                    askForConnectionAssist();
                                }
                                break;
                            case clientFailed:
                            case serverFailed:
                                // this seems like it could easily be a stale event
                                cleanupTransientCounterParties();
                                break;
                            case destroy:
                                destroy();
                                break;
                            // A late confirmation still clears the in-flight container and counts
                            // it; sendNextPayload then runs only if a session exists.
                            case payloadSent:
                                payloadSent();
                                break;
                            // Expiry ends the entry instead of retrying.
                            case expired:
                                log(Level.FINE, "Timeout while waiting for server connection");
                                destroy();
                                break;
                            // A failed assist registration is retried at once only while the
                            // replicator is connected, and each retry increments the
                            // consecutive-assist count.
                            case assistRequestFailed:
                                if (Transporter.getInstance().isReplicatorConnected()) {
                                    askForConnectionAssist();
                                } // end if the replicator is connected
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Same waiting role as WAIT, but only tunnel sessions are accepted.
                    case WAIT_CORE_ONLY:
                        switch (currentEvent) {
                            case replicatorConnected:
                                log(Level.FINE, "Replicator connected");
                                // Schedules a core-only client tunnel when a tunnel may be
                                // started, and otherwise stays in WAIT_CORE_ONLY.
                                delayStartingClientTunnelConnectionCoreOnly();
                                break;
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case timeout:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case poisonTunnel:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                // The core-only pending state keeps refusing direct sessions while
                                // the server tunnel is being built.
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case serverConnected:
                            case clientConnected:
                                // Direct sessions are refused while peer-to-peer is disabled.
                                log(Level.FINE, "Rejecting peer to peer session {0}", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected, flowID {1}", new Object[]{event.session.getSessionID(), event.session.getFlowID()});
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                // Re-enabling peer-to-peer tries the direct client start, or WAIT,
                                // at once and without the jitter delay.
                                conditionallyStartClientConnection();
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case manuallyAttemptConnection:
                                // Unlike WAIT, a manual attempt that cannot start a tunnel has no
                                // effect here.
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                }
                                break;
                            case clientFailed:
                            case serverFailed:
                                // this seems like it could easily be a stale event
                                cleanupTransientCounterParties();
                                break;
                            case destroy:
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case expired:
                                log(Level.FINE, "Timeout while waiting for server connection");
                                destroy();
                                break;
                            case assistRequestFailed:
                                if (Transporter.getInstance().isReplicatorConnected()) {
                                    // Retries through the core-only ask, which ends in
                                    // WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY or WAIT_CORE_ONLY.
                                    askForConnectionAssistCoreOnly();
                                } // end if the replicator is connected
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A peer-to-peer client is being set up. While it waits, the entry can still
                    // pick up a tunnel or a direct server session.
                    case PENDING_CLIENT_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case transactionFailed:
                            case peerToPeerEnabled:
                            case timeout:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case serverFailed:
                            case poisonTunnel:
                            case connectionAssist:
                                break;
                            case peerToPeerDisabled:
                                // The pending client and tunnel are dropped, and then a core-only
                                // client tunnel or an assist is tried; when the assist conditions
                                // fail, the entry ends in WAIT_CORE_ONLY.
                                dropPendingConnection();
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    askForConnectionAssistCoreOnly();
                                }
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                // The client attempt continues alongside the new server tunnel.
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // setActiveSession clears pendingClient. Saving and restoring the
                                // reference here keeps the speculative peer-to-peer client alive
                                // next to the tunnel that just became active, so a later
                                // clientConnected can still take over.
                                MiviViaSession pc = pendingClient;
                                pendingClient = null;
                                setActiveSession(event);
                                pendingClient = pc;
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                break;
                            case serverConnected:
                                // Only the side that does not prefer its own client accepts the
                                // server session; the preferring side destroys it and keeps
                                // waiting for its client.
                                if (!(preferPeerToPeerClientConnections)) {
                                    dropPendingConnection();
                                    setActiveSession(event);
                                    setConnectionState(ConnectionState.SERVER_CONNECTED);
                                } else {
                                    event.session.destroy();
                                } // end else
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                // The same save-and-restore of pendingClient as for the server
                                // tunnel above.
                                pc = pendingClient;
                                pendingClient = null;
                                setActiveSession(event);
                                pendingClient = pc;
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                // The order of these two calls only affects what the log lines
                                // show, since neither state is a quarantine state.
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                setActiveSession(event);
                                break;
                            case offLine:
                                dropPendingConnection();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingConnection();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case clientFailed:
                                log(Level.FINE, "Pending client failed or was dropped");
                                // Only a failure of the pending client itself matters; any other
                                // session's failure is left over from an earlier attempt.
                                if (Objects.equals(event.session, pendingClient)) {
                                    dropPendingConnection();
                                    // Falls back to a client tunnel. Otherwise it asks for an
                                    // assist, and the explicit WAIT that follows sets the final
                                    // state whichever way the assist call went.
                                    if (isShouldStartTunnel()) {
                                        startClientTunnelConnection();
                                    } else {
                                        askForConnectionAssist();
                                        setConnectionState(ConnectionState.WAIT);
                                    }
                                } else {
                                    log(Level.FINER, "Ignoring clientFailed, session does not match");
                                }
                                break;
                            case destroy:
                                dropPendingConnection();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case dropPeerToPeerSession:
                                // Dropping the speculative client is handled like its failure,
                                // except that the session is not checked against pendingClient.
                                dropPendingConnection();
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnection();
                                } else {
                                    // A counterparty that is not a human or thing may be deleted
                                    // as transient, and this entry purged, before the assist
                                    // attempt.
                                    if (!counterPartyIsHumanOrThing) {
                                        cleanupTransientCounterParties();
                                    } // end if counter party is not a human or a thing
                                    askForConnectionAssist();
                                    setConnectionState(ConnectionState.WAIT);
                                } // end if I should ask for assist
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A peer-to-peer client and a server tunnel for a received connect command are
                    // both pending; whichever connects first decides the next state.
                    case PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case transactionFailed:
                            case peerToPeerEnabled:
                            case timeout:
                            case manuallyAttemptConnection:
                            case serverFailed:
                            case connectionAssist:
                                break;
                            case peerToPeerDisabled:
                                // Only the client is dropped; the server tunnel continues in the
                                // core-only variant.
                                dropPendingClient();
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                // A repeated connect command replaces the pending server tunnel
                                // with one for the new flow, and the state stays the same.
                                startServerTunnelConnection(event.flowID);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                MiviViaSession pc = pendingClient;
                                pendingClient = null;
                                setActiveSession(event);
                                pendingClient = pc;
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                // A direct server session wins, so the pending client and tunnel
                                // are both dropped.
                                dropPendingConnection();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                // A direct client session wins over the pending tunnel.
                                // pendingClient is then cleared by setActiveSession without being
                                // destroyed.
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                setActiveSession(event);
                                break;
                            case offLine:
                                dropPendingConnection();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case serverTunnelFailed:
                                // if the pendingTunnel was valid.
                                if (Objects.equals(pendingTunnel, event.session)) {
                                    log(Level.FINE, "Session {0} sever tunnel failed", event.session.getSessionID());
                                    dropPendingTunnel();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingConnection();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                // Without a replicator the tunnel cannot continue, so only the
                                // peer-to-peer attempt remains.
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                break;
                            case clientFailed:
                            case dropPeerToPeerSession:
                                // A client failure that matches the pending client leaves the
                                // server tunnel to continue alone.
                                if (Objects.equals(event.session, pendingClient)) {
                                    log(Level.FINE, "Pending client failed or was dropped");
                                    dropPendingClient();
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                } else {
                                    log(Level.FINER, "Ignoring clientFailed, session does not match");
                                } // end else
                                break;
                            case destroy:
                                dropPendingConnection();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean pendingTunnelInValid = pendingTunnel == null;
                                FlowID validFlowID = pendingTunnelInValid ? null : pendingTunnel.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropPendingTunnel();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A peer-to-peer client and a client tunnel are both pending.
                    case PENDING_CLIENT_CONNECTION_PENDING_CLIENT_TUNNEL_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case transactionFailed:
                            case peerToPeerEnabled:
                            case timeout:
                            case manuallyAttemptConnection:
                            case serverFailed:
                            case connectionAssist:
                                break;
                            case peerToPeerDisabled:
                                dropPendingClient();
                                setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                // The side that prefers tunnel clients refuses the command with a
                                // negative reply on the command's flow and leaves the pending
                                // fields alone. The other side gives up its client tunnel (inside
                                // startServerTunnelConnection) and serves the command instead.
                                if (preferTunnelClientConnections) {
                                    Payload payload = Payload.connectReply(event.transactionID, false);
                                    Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, event.flowID, counterParty.getSignet(), payload.toString());
                                    if (!Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                                        log(Level.WARNING, "Unable to send reject connection reply");
                                    } // end if
                                } else {
                                    pendingTransactionID = event.transactionID;
                                    pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                    startServerTunnelConnection(event.flowID);
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                                } // end else
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // A server tunnel connected although a client tunnel was pending.
                                // The client tunnel is dropped first, then the pending client is
                                // carried over as in the other pending states.
                                dropPendingTunnel();
                                MiviViaSession pc = pendingClient;
                                pendingClient = null;
                                setActiveSession(event);
                                pendingClient = pc;
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                dropPendingConnection();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                setActiveSession(event);
                                break;
                            case offLine:
                                dropPendingConnection();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case clientTunnelFailed:
                                // if the pendingTunnel was valid.
                                if (Objects.equals(pendingTunnel, event.session)) {
                                    log(Level.FINE, "Session {0} sever tunnel failed", event.session.getSessionID());
                                    dropPendingTunnel();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingConnection();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                break;
                            case clientFailed:
                            case dropPeerToPeerSession:
                                // With the client gone, the tunnel attempt continues alone in
                                // PENDING_CLIENT_TUNNEL_CONNECTION.
                                if (Objects.equals(event.session, pendingClient)) {
                                    log(Level.FINE, "Pending client failed or was dropped");
                                    dropPendingClient();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION);
                                } else {
                                    log(Level.FINER, "Ignoring clientFailed, session does not match");
                                } // end else
                                break;
                            case destroy:
                                dropPendingConnection();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean pendingTunnelInValid = pendingTunnel == null;
                                FlowID validFlowID = pendingTunnelInValid ? null : pendingTunnel.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropPendingTunnel();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Connected through a direct client session. Payloads are queued and sent, and
                    // a connect command from the counterparty is held until a ping decides it.
                    case CLIENT_CONNECTED:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case peerToPeerEnabled:
                            case timeout:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case serverFailed:
                            case poisonTunnel:
                            case connectionAssist:
                            case pingACK:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                            case manuallyAttemptConnection:
                                // These events only verify the link with a ping, and only on
                                // humans and things; the outcome comes back later as a pingACK or
                                // pingNAK event.
                                testConnection(event);
                                break;
                            case peerToPeerDisabled:
                                // Disabling peer-to-peer ends the direct session and its queue,
                                // then tries a core-only tunnel or an assist.
                                dropActiveSession();
                                purgePayloadQueue();
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    askForConnectionAssistCoreOnly();
                                }
                                break;
                            case queuePayloadContainer:
                                // queuePayload returns false when the payload replaced a queued
                                // one or was refused because the counterparty is being deleted.
                                // sendNextPayload does nothing while a container is still in
                                // flight.
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if should send next payload
                                break;
                            case receivedConnectCommand:
                                // The connect command is held rather than answered. The current
                                // session is pinged; pingACK later refuses the command and pingNAK
                                // starts the server tunnel from the saved pendingFlowID. On MCPs
                                // and replicators no ping is sent, so the command stays held.
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                testConnection(event);
                                setConnectionState(ConnectionState.CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                            case clientTunnelConnected:
                                // A tunnel is not needed while a direct client session works.
                                event.session.destroy();
                                break;
                            case serverConnected:
                                if (preferPeerToPeerClientConnections) {
                                    event.session.destroy();
                                } else {
                                    // The side that does not prefer its own client moves to the
                                    // incoming server session; switchActiveSession purges the
                                    // queues and destroys the old session.
                                    switchActiveSession(event);
                                    setConnectionState(ConnectionState.SERVER_CONNECTED);
                                } // end else
                                break;
                            case clientConnected:
                                // A newer client session replaces the current one, with the same
                                // queue purge.
                                switchActiveSession(event);
                                break;
                            case transactionFailed:
                                // Only failures on the current session trigger a test; failures
                                // reported for an older session are ignored.
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case clientFailed:
                            case dropPeerToPeerSession:
                                if (Objects.equals(event.session, activeSession)) {
                                    log(Level.FINE, "Session {0} client failed or was dropped", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // see if we need to re-connect via assist or if we can re-connect ourselves
                                    if (isCounterPartyValid()) {
                                        // A counterparty that is still valid gets a jittered
                                        // restart. On the other branch the assist conditions
                                        // include validity, so the entry ends in WAIT either way.
                                        delayStartingClientConnection();
                                    } else {
                                        askForConnectionAssist();
                                        setConnectionState(ConnectionState.WAIT);
                                    } // end if counter party is not valid
                                } else {
                                    log(Level.WARNING, "Ignoring clientFailed, wrong session");
                                } // end else
                                break;
                            case destroy:
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // The failed session is dropped, then the entry starts a
                                    // direct client, or goes to WAIT on MCPs and on replicators
                                    // not facing a replicator or MCP.
                                    conditionallyStartClientConnection();
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A direct client session is active while a connect command is held, or while
                    // a server tunnel for it is pending.
                    case CLIENT_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case peerToPeerEnabled:
                            case clientTunnelFailed:
                            case manuallyAttemptConnection:
                            case serverFailed:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                                testConnection(event);
                                break;
                            case peerToPeerDisabled:
                                dropActiveSession();
                                // The direct session is dropped but its queue is kept, since no
                                // purge runs here, and the server tunnel continues core-only.
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if we can keep sending
                                break;
                            case receivedConnectCommand:
                                log(Level.FINE, "Received unexpected connectCommand, attempt to start server tunnel connection");
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                // Builds a server tunnel for the new command's flow, replacing any
                                // that is pending.
                                startServerTunnelConnection(event.flowID);
                                break;
                            case serverTunnelConnected:
                                // The server tunnel replaces the client session;
                                // switchActiveSession purges the queues first.
                                switchActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                // Same tie-break as in CLIENT_CONNECTED; an accepted server
                                // session keeps the held command pending.
                                if (preferPeerToPeerClientConnections) {
                                    event.session.destroy();
                                } else {
                                    switchActiveSession(event);
                                    setConnectionState(ConnectionState.SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION);
                                } // end else
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropPendingTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case serverTunnelFailed:
                                // if the pendingTunnel was valid.
                                if (Objects.equals(pendingTunnel, event.session)) {
                                    log(Level.FINE, "Session {0} sever tunnel failed", event.session.getSessionID());
                                    // Sends a negative reply for pendingTransactionID and
                                    // pendingFlowID, then clears them, before the entry returns to
                                    // the plain client state.
                                    rejectPendingServerTunnel();
                                    setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                // Everything pending is refused or dropped before the queue is
                                // purged.
                                rejectPendingServerTunnel();
                                dropPendingTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                // Without a replicator the server tunnel is abandoned and the
                                // direct session continues.
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                break;
                            case clientFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    dropActiveSession();
                                    // The tunnel is still pending, so the entry waits in
                                    // PENDING_SERVER_TUNNEL_CONNECTION; queued payloads are kept.
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale client failed");
                                } // end else
                                break;
                            case destroy:
                                rejectPendingServerTunnel();
                                dropPendingTunnel();
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                if (Objects.equals(event.flowID, pendingFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropPendingTunnel();
                                    rejectPendingServerTunnel();
                                    setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case dropPeerToPeerSession:
                                // Dropping the direct session keeps the queue and leaves the
                                // server tunnel as the only attempt.
                                dropActiveSession();
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case pingACK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // A good ping means the direct session works, so the held
                                    // connect command is answered negatively.
                                    rejectPendingServerTunnel();
                                    setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                } // end if the session is the active session
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session                                    
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // Both the transaction and the flow of the held command must
                                    // still be present to build the server tunnel from them;
                                    // otherwise an assist is requested.
                                    if (pendingTransactionID != null && pendingFlowID != null) {
                                        startServerTunnelConnection(pendingFlowID);
                                        setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                    } else {
                                        askForConnectionAssist();
                                    } // end else
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Connected through a direct server session, with the same payload and ping
                    // handling as CLIENT_CONNECTED.
                    case SERVER_CONNECTED:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case peerToPeerEnabled:
                            case timeout:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case clientFailed:
                            case recycle:
                            case poisonTunnel:
                            case connectionAssist:
                            case pingACK:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                            case manuallyAttemptConnection:
                                testConnection(event);
                                break;
                            case peerToPeerDisabled:
                                dropActiveSession();
                                purgePayloadQueue();
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    askForConnectionAssistCoreOnly();
                                } // end else
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if should send next payload
                                break;
                            case receivedConnectCommand:
                                log(Level.FINE, "Received connect command");
                                // The command is held and the session tested, as in
                                // CLIENT_CONNECTED.
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                testConnection(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                            case clientTunnelConnected:
                                event.session.destroy();
                                break;
                            case serverConnected:
                                // A newer server session replaces the current one, with a queue
                                // purge.
                                switchActiveSession(event);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                // The same tie-break as in CLIENT_CONNECTED, seen from the other
                                // side.
                                if (preferPeerToPeerClientConnections) {
                                    // I have the lower signet, switch to the client session
                                    setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                    switchActiveSession(event);
                                } else {
                                    // I have the higher signet, drop the session
                                    event.session.destroy();
                                } // end else
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case serverFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    log(Level.FINE, "Session {0} Server failed or was dropped", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // A failed server session leads to a jittered client start, or
                                    // WAIT for replicator-to-human and MCP-to-replicator pairs.
                                    delayStartingClientConnection();
                                } else {
                                    log(Level.FINE, "Session {0} Old server failed", activeSession.getSessionID());
                                }
                                break;
                            case destroy:
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case dropPeerToPeerSession:
                                dropActiveSession();
                                purgePayloadQueue();
                                // Dropping the peer-to-peer session is handled like a failure of
                                // the active server session.
                                delayStartingClientConnection();
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    conditionallyStartClientConnection();
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A direct server session is active while a connect command is held, or while
                    // a server tunnel for it is pending.
                    case SERVER_CONNECTED_PENDING_SERVER_TUNNEL_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case peerToPeerEnabled:
                            case clientTunnelFailed:
                            case manuallyAttemptConnection:
                            case clientFailed:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                                testConnection(event);
                                break;
                            case peerToPeerDisabled:
                                dropActiveSession();
                                purgePayloadQueue();
                                // Unlike the client variant, the queue is purged here as well.
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if we can keep sending
                                break;
                            case receivedConnectCommand:
                                log(Level.FINE, "Received unexpected connectCommand, attempt to start server tunnel connection");
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                break;
                            case serverTunnelConnected:
                                // A connected server tunnel replaces the direct session and purges
                                // its queue.
                                switchActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                switchActiveSession(event);
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                rejectPendingServerTunnel();
                                dropPendingTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case serverTunnelFailed:
                                // if the pendingTunnel was valid.
                                if (Objects.equals(pendingTunnel, event.session)) {
                                    log(Level.FINE, "Session {0} sever tunnel failed", event.session.getSessionID());
                                    dropPendingTunnel();
                                    // The direct server session continues after its pending tunnel
                                    // fails.
                                    setConnectionState(ConnectionState.SERVER_CONNECTED);
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                rejectPendingServerTunnel();
                                dropPendingTunnel();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                            case pingACK:
                                // Losing the replicator and a good ping both settle back on the
                                // direct server session and refuse the held connect command.
                                rejectPendingServerTunnel();
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case serverFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // The active session is gone but the tunnel is still pending,
                                    // so the entry keeps waiting for it.
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale server failed");
                                } // end else
                                break;
                            case destroy:
                                dropActiveSession();
                                dropPendingTunnel();
                                rejectPendingServerTunnel();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                if (Objects.equals(event.flowID, pendingFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    rejectPendingServerTunnel();
                                    dropPendingTunnel();
                                    setConnectionState(ConnectionState.SERVER_CONNECTED);
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case dropPeerToPeerSession:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // As in the client variant, but when no command is held the
                                    // fallback is a direct client start rather than an assist.
                                    if (pendingTransactionID != null && pendingFlowID != null) {
                                        startServerTunnelConnection(pendingFlowID);
                                        setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                    } else {
                                        conditionallyStartClientConnection();
                                    } // end else
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    case PENDING_CLIENT_TUNNEL_CONNECTION:
                        // Switches on event.eventType, which holds the same value as currentEvent.
                        switch (event.eventType) {
                            case replicatorConnected:
                            case transactionFailed:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                            case payloadSent:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                                log(Level.FINE, "Conditionally starting a client connection because counterParty signet changed");
                                // A signet change also starts a speculative peer-to-peer client,
                                // provided peer-to-peer is enabled or the counterparty is a
                                // replicator; otherwise nothing changes.
                                attemptPeerToPeerConnection(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_CLIENT_TUNNEL_CONNECTION);
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                // The side that prefers tunnel clients refuses with a negative
                                // reply on the command's flow. The other side drops its client
                                // tunnel (inside startServerTunnelConnection) and serves the
                                // command.
                                if (preferTunnelClientConnections) {
                                    // we already have a tunnel pending. We don't need to process this request
                                    Payload payload = Payload.connectReply(event.transactionID, false);
                                    Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, event.flowID, counterParty.getSignet(), payload.toString());
                                    if (!Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                                        log(Level.WARNING, "Unable to send reject connection reply");
                                    } // end if
                                } else {
                                    pendingTransactionID = event.transactionID;
                                    pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                    startServerTunnelConnection(event.flowID);
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                } // end else
                                break;
                            case serverConnected:
                                // this is a peer to peer connection. We don't need our pending tunnel anymore
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                setActiveSession(event);
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                // The tunnel is installed and queued payloads start flowing over
                                // it.
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                                break;
                            case clientConnected:
                                // this is a peer to peer connection. We don't need our pending tunnel anymore
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                setActiveSession(event);
                                break;
                            case offLine:
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case clientTunnelFailed:
                                // this should be coming from pending tunnel
                                if (Objects.equals(event.session, pendingTunnel)) {
                                    dropPendingTunnel();
                                    // The failed tunnel is followed by an assist request, which
                                    // leaves the entry in WAITING_FOR_CONNECTION_ASSIST or WAIT.
                                    askForConnectionAssist();
                                } else {
                                    log(Level.FINE, "Ignoring stale client tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingTunnel();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                dropPendingTunnel();
                                // No tunnel can run without a replicator, so the entry waits.
                                setConnectionState(ConnectionState.WAIT);
                                break;
                            case destroy:
                                dropPendingTunnel();
                                destroy();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean pendingTunnelInValid = pendingTunnel == null;
                                FlowID validFlowID = pendingTunnelInValid ? null : pendingTunnel.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    // A valid poison aborts the tunnel attempt, like a tunnel
                                    // failure.
                                    dropPendingTunnel();
                                    askForConnectionAssist();
                                } else {
                                    log(Level.FINE, "Ignoring stale poisonTunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A client tunnel is pending while peer-to-peer is disabled; direct sessions
                    // are refused.
                    case PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY:
                        switch (event.eventType) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                            case payloadSent:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                // The same preference check as in
                                // PENDING_CLIENT_TUNNEL_CONNECTION, staying in the core-only
                                // family.
                                if (preferTunnelClientConnections) {
                                    // we already have a tunnel pending. We don't need to process this request
                                    Payload payload = Payload.connectReply(event.transactionID, false);
                                    Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, event.flowID, counterParty.getSignet(), payload.toString());
                                    if (!Transporter.getInstance().sendViaTagSwitch(packet, null)) {
                                        log(Level.WARNING, "Unable to send reject connection reply");
                                    } // end if
                                } else {
                                    pendingTransactionID = event.transactionID;
                                    pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                    startServerTunnelConnection(event.flowID);
                                    setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                } // end else
                                break;
                            case serverConnected:
                            case clientConnected:
                                event.session.destroy();
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case offLine:
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                // Re-enabling peer-to-peer abandons the tunnel attempt and goes
                                // straight to a direct client start.
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                conditionallyStartClientConnection();
                                break;
                            case clientTunnelFailed:
                                // this should be coming from pending tunnel
                                if (Objects.equals(event.session, pendingTunnel)) {
                                    dropPendingTunnel();
                                    cleanupTransientCounterParties();
                                    // Retries through the core-only assist path, which ends in
                                    // WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY or WAIT_CORE_ONLY.
                                    askForConnectionAssistCoreOnly();
                                } else {
                                    log(Level.FINE, "Ignoring stale client tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case replicatorDisconnected:
                                dropPendingTunnel();
                                // Without a replicator the assist conditions fail, so this settles
                                // in WAIT_CORE_ONLY unless the replicator has already come back.
                                askForConnectionAssistCoreOnly();
                                break;
                            case destroy:
                                dropPendingTunnel();
                                destroy();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean pendingTunnelInValid = pendingTunnel == null;
                                FlowID validFlowID = pendingTunnelInValid ? null : pendingTunnel.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    dropPendingTunnel();
                                    cleanupTransientCounterParties();
                                    askForConnectionAssistCoreOnly();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Connected through a client tunnel. Signet changes and assists add a
                    // speculative direct client that can take over later.
                    case CLIENT_TUNNEL_CONNECTED:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case clientFailed:
                            case serverFailed:
                            case pingACK:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                            case connectionAssist:
                                // Adds a speculative peer-to-peer client and moves to
                                // CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION, but only if
                                // peer-to-peer is enabled or the counterparty is a replicator.
                                attemptPeerToPeerConnection(ConnectionState.CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if should send next payload
                                break;
                            case receivedConnectCommand:
                                // The working tunnel is dropped without a queue purge, and a
                                // server tunnel is built for the command.
                                dropActiveSession();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverConnected:
                                // A direct session displaces the tunnel here with no preference
                                // check; the state is set before switchActiveSession.
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                switchActiveSession(event);
                                break;
                            case clientConnected:
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                switchActiveSession(event);
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case clientTunnelFailed:
                                // Only the active tunnel's own failure matters; the queue is
                                // purged and an assist requested.
                                if (Objects.equals(activeSession, event.session)) {
                                    log(Level.FINE, "Session {0} client tunnel failed", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    askForConnectionAssist();
                                } else {
                                    log(Level.FINE, "Ignoring stale client tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                // Losing the replicator ends the tunnel and its queue. The assist
                                // that follows checks isReplicatorConnected again, so it ends in
                                // WAIT while the replicator is still gone.
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssist();
                                break;
                            case manuallyAttemptConnection:
                                // A manual attempt pings over the tunnel through pingCounterParty
                                // rather than testConnection, and records the session's flow in
                                // pendingFlowID.
                                pingCounterParty();
                                break;
                            case destroy:
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    askForConnectionAssist();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session                                    
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    askForConnectionAssist();
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Connected through a client tunnel while peer-to-peer is disabled; direct
                    // sessions are refused.
                    case CLIENT_TUNNEL_CONNECTED_CORE_ONLY:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case counterPartySignetChanged:
                            case clientFailed:
                            case serverFailed:
                            case connectionAssist:
                            case pingACK:
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if should send next payload
                                break;
                            case receivedConnectCommand:
                                // The tunnel is dropped without purging, and the core-only server
                                // tunnel path takes over.
                                dropActiveSession();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case serverConnected:
                            case clientConnected:
                                event.session.destroy();
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                // Starts a speculative client if allowed, and also sends the
                                // counterparty an assist asking it to try a direct connection; the
                                // assist is sent even when no client was started.
                                attemptPeerToPeerConnection(ConnectionState.CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                askCounterPartyToAttemptPeerToPeer();
                                break;
                            case clientTunnelFailed:
                                if (Objects.equals(activeSession, event.session)) {
                                    log(Level.FINE, "Session {0} client tunnel failed", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // Retries through the core-only assist path.
                                    askForConnectionAssistCoreOnly();
                                } else {
                                    log(Level.FINE, "Ignoring stale client tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case replicatorDisconnected:
                                dropActiveSession();
                                purgePayloadQueue();
                                askForConnectionAssistCoreOnly();
                                break;
                            case manuallyAttemptConnection:
                                pingCounterParty(); // will throw an ack or nak to keep sending
                                break;
                            case destroy:
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    askForConnectionAssistCoreOnly();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session
                                    log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    askForConnectionAssistCoreOnly();
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A client tunnel is active and a speculative peer-to-peer client is pending.
                    case CLIENT_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            // Further tunnel connections are ignored while a tunnel is already
                            // active.
                            case serverTunnelConnected:
                            case clientTunnelConnected:
                            case peerToPeerEnabled:
                            case timeout:
                            case manuallyAttemptConnection:
                            case serverFailed:
                            case pingACK:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                                // Restarts the speculative client: the old client and any pending
                                // tunnel are dropped and a new client is started in the same
                                // state. If peer-to-peer is off and the counterparty is not a
                                // replicator, no new client is started and the state still names a
                                // pending client.
                                dropPendingConnection();
                                attemptPeerToPeerConnection(connectionState);
                                break;
                            case peerToPeerDisabled:
                                dropPendingConnection();
                                // The speculative client is dropped and the tunnel continues
                                // core-only.
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if we can keep sending
                                break;
                            case receivedConnectCommand:
                                // Drops the active tunnel; the speculative client stays pending
                                // alongside the new server tunnel.
                                dropActiveSession();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverConnected:
                                // A direct server session displaces the tunnel and, inside
                                // switchActiveSession, the speculative client reference.
                                switchActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                switchActiveSession(event);
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropPendingConnection();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case clientTunnelFailed:
                            case pingNAK:
                                // Matched against the active tunnel, not the pending client. When
                                // it matches, the tunnel and queue go and the client attempt
                                // continues alone.
                                if (Objects.equals(event.session, activeSession)) {
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } // end if there is a session match
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingConnection();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                                // Without a replicator the tunnel is dropped and the speculative
                                // client becomes the only attempt.
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                break;
                            case clientFailed:
                                // When the speculative client fails, the tunnel simply carries on.
                                if (Objects.equals(event.session, pendingClient)) {
                                    log(Level.FINE, "Pending client failed or was dropped");
                                    dropPendingClient();
                                    setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                                } // end if there is a session match
                                break;
                            case destroy:
                                dropPendingConnection();
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case dropPeerToPeerSession:
                                // Drops the speculative client without checking which session the
                                // event names.
                                dropPendingClient();
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A server tunnel is pending for a received connect command, and no session is
                    // active.
                    case PENDING_SERVER_TUNNEL_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case clientConnected:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                            case assistRequestFailed:
                            case recycle:
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // setActiveSession clears pendingTunnel without destroying it; the
                                // session just installed is the one that connected.
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                // A direct server session supersedes the pending tunnel.
                                dropPendingTunnel();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case offLine:
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case serverTunnelFailed:
                                // This state has no active session yet, so the failure is matched
                                // against the pending tunnel.
                                if (Objects.equals(event.session, pendingTunnel)) {
                                    log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                    dropPendingTunnel();
                                    // The purge NAKs associated transactions and clears any
                                    // containers left from an earlier session, deleting their
                                    // stored files.
                                    purgePayloadQueue();
                                    conditionallyStartClientConnection();
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingTunnel();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                dropPendingTunnel();
                                // Cleanup may delete a transient counterparty and purge this entry
                                // before the direct start is tried.
                                cleanupTransientCounterParties();
                                conditionallyStartClientConnection();
                                break;
                            case destroy:
                                dropPendingTunnel();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                if (Objects.equals(event.flowID, pendingFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropPendingTunnel();
                                    purgePayloadQueue();
                                    conditionallyStartClientConnection();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Connected through a server tunnel. Speculative direct clients may be added,
                    // as in the client tunnel state.
                    case SERVER_TUNNEL_CONNECTED:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case clientFailed:
                            case serverFailed:
                            case pingACK:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                            case timeout:
                            case connectionAssist:
                                // Unlike CLIENT_TUNNEL_CONNECTED, a timeout here also starts a
                                // speculative peer-to-peer client.
                                attemptPeerToPeerConnection(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if should send next payload
                                break;
                            case receivedConnectCommand:
                                // The active tunnel is dropped without purging and a new server
                                // tunnel is built for the command.
                                dropActiveSession();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // A newer server tunnel replaces the active one; the state stays
                                // the same.
                                switchActiveSession(event);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                switchActiveSession(event);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                switchActiveSession(event);
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case serverTunnelFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // After losing a server tunnel, the fallback is a direct
                                    // client start, or WAIT.
                                    conditionallyStartClientConnection();
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                dropActiveSession();
                                purgePayloadQueue();
                                conditionallyStartClientConnection();
                                break;
                            case manuallyAttemptConnection:
                                // Pings over the tunnel; the reply arrives as pingACK or pingNAK.
                                pingCounterParty();
                                break;
                            case destroy:
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    conditionallyStartClientConnection();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session                                    
                                    log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    conditionallyStartClientConnection();
                                } // end if there is a session match
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A server tunnel is pending while peer-to-peer is disabled; direct sessions
                    // are refused.
                    case PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY:
                        switch (currentEvent) {
                            case mySignetChanged:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                            case assistRequestFailed:
                            case recycle:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case serverConnected:
                            case clientConnected:
                                // don't want a second connection
                                log(Level.FINE, "Session {0} reject peer to peer connection", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case offLine:
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                // Starts a speculative client, if allowed, in the combined pending
                                // state, and asks the counterparty to try peer-to-peer as well.
                                attemptPeerToPeerConnection(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                                askCounterPartyToAttemptPeerToPeer();
                                break;
                            case serverTunnelFailed:
                                // if the pendingTunnel was valid.
                                if (Objects.equals(event.session, pendingTunnel)) {
                                    dropPendingTunnel();
                                    cleanupTransientCounterParties();
                                    // After the tunnel fails, a new core-only client tunnel is
                                    // tried, or otherwise an assist; both give up into
                                    // WAIT_CORE_ONLY when their conditions fail.
                                    if (isShouldStartTunnel()) {
                                        startClientTunnelConnectionCoreOnly();
                                    } else {
                                        askForConnectionAssistCoreOnly();
                                    } // end else                                    
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropPendingTunnel();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case replicatorDisconnected:
                                dropPendingTunnel();
                                cleanupTransientCounterParties();
                                // The tunnel is dropped and the entry waits without a connection
                                // attempt of its own.
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                                break;
                            case destroy:
                                // Here destroy runs without dropping the pending tunnel first;
                                // destroy's own dropPendingConnection drops it.
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                if (Objects.equals(event.flowID, pendingFlowID)) {
                                    dropPendingTunnel();
                                    cleanupTransientCounterParties();
                                    if (isShouldStartTunnel()) {
                                        startClientTunnelConnectionCoreOnly();
                                    } else {
                                        askForConnectionAssistCoreOnly();
                                    } // end else
                                } else {
                                    log(Level.FINE, "Ignoring stale server poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Connected through a server tunnel while peer-to-peer is disabled; direct
                    // sessions are refused.
                    case SERVER_TUNNEL_CONNECTED_CORE_ONLY:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case counterPartySignetChanged:
                            case timeout:
                            case clientFailed:
                            case serverFailed:
                            case connectionAssist:
                            case pingACK:
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if should send next payload
                                break;
                            case receivedConnectCommand:
                                // The tunnel is dropped without purging, and a fresh core-only
                                // server tunnel is built for the command.
                                dropActiveSession();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // The queue is emptied before a newer server tunnel replaces the
                                // active one.
                                purgePayloadQueue();
                                switchActiveSession(event);
                                break;
                            case serverConnected:
                            case clientConnected:
                                // don't want a second connection
                                log(Level.FINE, "Session {0} reject peer to peer connection", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                // Starts a speculative client if allowed and asks the counterparty
                                // to try a direct connection too.
                                attemptPeerToPeerConnection(ConnectionState.SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION);
                                askCounterPartyToAttemptPeerToPeer();
                                break;
                            case serverTunnelFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    // Lost tunnel: a core-only client tunnel is tried next, or
                                    // otherwise an assist.
                                    if (isShouldStartTunnel()) {
                                        startClientTunnelConnectionCoreOnly();
                                    } else {
                                        askForConnectionAssistCoreOnly();
                                    } // end else
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel  failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case replicatorDisconnected:
                                dropActiveSession();
                                purgePayloadQueue();
                                // Without a replicator the tunnel is dropped and the entry waits
                                // core-only.
                                setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                                break;
                            case manuallyAttemptConnection:
                                pingCounterParty(); // will throw an ack or nak to keep sending
                                break;
                            case destroy:
                                dropActiveSession();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    if (isShouldStartTunnel()) {
                                        startClientTunnelConnectionCoreOnly();
                                    } else {
                                        askForConnectionAssistCoreOnly();
                                    } // end else
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session
                                    log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    if (isShouldStartTunnel()) {
                                        startClientTunnelConnectionCoreOnly();
                                    } else {
                                        askForConnectionAssistCoreOnly();
                                    } // end else
                                } // end if I get the same session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A server tunnel is active and a speculative peer-to-peer client is pending.
                    case SERVER_TUNNEL_CONNECTED_PENDING_CLIENT_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case clientTunnelConnected:
                            case peerToPeerEnabled:
                            case manuallyAttemptConnection:
                            case serverFailed:
                            case pingACK:
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                                // Restarts the speculative client in place, as in the client
                                // tunnel variant.
                                dropPendingConnection();
                                attemptPeerToPeerConnection(connectionState);
                                break;
                            case peerToPeerDisabled:
                                // Only the speculative client is dropped; the server tunnel
                                // continues core-only.
                                dropPendingClient();
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                if (queuePayload(event)) {
                                    sendNextPayload();
                                } // end if we can keep sending
                                break;
                            case receivedConnectCommand:
                                // Drops the active tunnel; the speculative client stays pending
                                // alongside the new server tunnel.
                                dropActiveSession();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION_PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                switchActiveSession(event);
                                break;
                            case serverConnected:
                                switchActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                switchActiveSession(event);
                                break;
                            case transactionFailed:
                                if (Objects.equals(event.session, activeSession)) {
                                    testConnection(event);
                                } // end if payload failure occurs within current session
                                break;
                            case offLine:
                                dropPendingConnection();
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case serverTunnelFailed:
                                // Matched against the active tunnel; the client attempt continues
                                // alone.
                                if (Objects.equals(event.session, activeSession)) {
                                    log(Level.FINE, "Session {0} server tunnel failed", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale server tunnel failed");
                                } // end else
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                dropActiveSession();
                                dropPendingConnection();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case replicatorDisconnected:
                                log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                                dropActiveSession();
                                purgePayloadQueue();
                                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                break;
                            case clientFailed:
                                // When the speculative client fails, the server tunnel carries on.
                                if (Objects.equals(event.session, pendingClient)) {
                                    log(Level.FINE, "Pending client failed or was dropped");
                                    dropPendingClient();
                                    setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                } else {
                                    log(Level.FINE, "Ignoring stale client failed");
                                } // end else
                                break;
                            case destroy:
                                // Drops everything pending and active before ending the entry.
                                dropPendingConnection();
                                dropActiveSession();
                                purgePayloadQueue();
                                destroy();
                                break;
                            case payloadSent:
                                payloadSent();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Dropping tunnel and switching to pending client connection");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            case dropPeerToPeerSession:
                                dropPendingClient();
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case pingNAK:
                                if (Objects.equals(event.session, activeSession)) {
                                    // ping was sent on the active session
                                    log(Level.FINE, "Session {0} pingNAK", event.session.getSessionID());
                                    dropActiveSession();
                                    purgePayloadQueue();
                                    setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                                } // end if the session is the active session
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A jittered delay is running before a direct client start.
                    case DELAY_STARTING_CLIENT_CONNECTION:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case transactionFailed:
                            case peerToPeerEnabled:
                            case counterPartySignetChanged:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case recycle:
                                break;
                            case peerToPeerDisabled:
                                // Peer-to-peer was turned off during the delay, so a core-only
                                // tunnel or an assist is tried straight away.
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    askForConnectionAssistCoreOnly();
                                } // end else
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                // A connect command from the counterparty takes priority over this
                                // side's own delayed start.
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case timeout:
                                // The scheduled delay has elapsed, so the direct client start is
                                // tried.
                                conditionallyStartClientConnection();
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case destroy:
                                destroy();
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // A jittered delay is running before a core-only client tunnel start.
                    case DELAY_STARTING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case recycle:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case serverConnected:
                            case clientConnected:
                                // don't want a second connection
                                log(Level.FINE, "Session {0} reject peer to peer connection", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                // The pending delay is reused; its timeout will now start a direct
                                // client instead of a tunnel.
                                setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_CONNECTION);
                                break;
                            case timeout:
                                // The delay has elapsed; startClientTunnelConnectionCoreOnly
                                // re-checks quarantine and the counterparty's state.
                                startClientTunnelConnectionCoreOnly();
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case destroy:
                                destroy();
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // An assist request to the replicator is outstanding or deferred.
                    case WAITING_FOR_CONNECTION_ASSIST:
                        switch (currentEvent) {
                            case replicatorConnected:
                                // A returning replicator re-sends the request, counting it as
                                // another consecutive assist.
                                askForConnectionAssist();
                                break;
                            case mySignetChanged:
                            case counterPartySignetChanged:
                                // The outstanding request is withdrawn and a direct client start
                                // is tried instead.
                                cancelAssistRequest();
                                log(Level.FINE, "Conditionally starting a client connection because counterParty signet changed");
                                conditionallyStartClientConnection();
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                // The outstanding request is cancelled because the counterparty is
                                // already connecting to this side.
                                cancelAssistRequest();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                // Each connected event cancels the outstanding request, which also
                                // resets the consecutive-assist count for human-or-thing
                                // counterparties.
                                cancelAssistRequest();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                cancelAssistRequest();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                cancelAssistRequest();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED);
                                break;
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                cancelAssistRequest();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_CONNECTED);
                                break;
                            case transactionFailed:
                            case peerToPeerEnabled:
                            case clientTunnelFailed:
                            case replicatorDisconnected:
                            case payloadSent:
                            case poisonTunnel:
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case timeout:
                                // A timeout, including the one delayAssistRequest schedules, sends
                                // the request without incrementing the consecutive count.
                                sendAssistRequest();
                                break;
                            case noNetwork:
                                log(Level.FINER, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case manuallyAttemptConnection:
                                log(Level.FINE, "Manual attempt to conditionally start a client connection");
                                cancelAssistRequest();
                                // A manual attempt cancels the request and tries a direct client
                                // start.
                                conditionallyStartClientConnection();
                                break;
                            case destroy:
                                cancelAssistRequest();
                                destroy();
                                break;
                            case assistRequestFailed:
                                if (Transporter.getInstance().isReplicatorConnected()) {
                                    askForConnectionAssist();
                                } // end if the replicator is connected
                                break;
                            case connectionAssist:
                                // see if I am supposed to attempt connections
                                log(Level.FINE, "Received a connection assist");
                                // An assist from the counterparty triggers a direct client start,
                                // if this endpoint type starts clients; the outstanding request is
                                // not cancelled here.
                                conditionallyStartClientConnection();
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Core-only variant of the assist wait; direct sessions are refused.
                    case WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY:
                        switch (currentEvent) {
                            case replicatorConnected:
                                askForConnectionAssistCoreOnly();
                                break;
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case transactionFailed:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case replicatorDisconnected:
                            case payloadSent:
                            case poisonTunnel:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                cancelAssistRequest();
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION_CORE_ONLY);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                cancelAssistRequest();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case serverConnected:
                            case clientConnected:
                                log(Level.FINE, "Session {0} reject peer to peer connections", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case clientTunnelConnected:
                                log(Level.FINE, "Session {0} client tunnel connected", event.session.getSessionID());
                                cancelAssistRequest();
                                setActiveSession(event);
                                setConnectionState(ConnectionState.CLIENT_TUNNEL_CONNECTED_CORE_ONLY);
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST);
                                break;
                            case timeout:
                                // Re-sends the request without incrementing the consecutive count.
                                sendAssistRequest();
                                break;
                            case noNetwork:
                                log(Level.FINER, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case manuallyAttemptConnection:
                                log(Level.FINE, "Manual attempt to conditionally start a client connection");
                                cancelAssistRequest();
                                // A manual attempt cancels the request, then tries a core-only
                                // tunnel or asks again.
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    askForConnectionAssistCoreOnly();
                                } // end else
                                break;
                            case destroy:
                                cancelAssistRequest();
                                destroy();
                                break;
                            case assistRequestFailed:
                                if (Transporter.getInstance().isReplicatorConnected()) {
                                    askForConnectionAssistCoreOnly();
                                } // end if the replicator is connected
                                break;
                            case connectionAssist:
                                // see if I am supposed to attempt connections
                                log(Level.FINE, "Received a connection assist");
                                // Only a tunnel start is tried; if one may not be started, the
                                // entry keeps waiting.
                                if (isShouldStartTunnel()) {
                                    startClientTunnelConnectionCoreOnly();
                                } // end if I should start a tunnel
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // No network is available.
                    case NO_NETWORK:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                                // Network return is inferred from replicatorConnected or
                                // mySignetChanged. Human-or-thing pairs restart with the jittered
                                // delay, other pairs at once.
                                resetBacklog();
                                if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                                    delayStartingClientConnection();
                                } else {
                                    conditionallyStartClientConnection();
                                } // end else
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.NO_NETWORK_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                // Connect commands are refused outright while there is no network.
                                rejectPendingServerTunnel();
                                break;
                            case serverTunnelConnected:
                            case serverConnected:
                            case clientTunnelConnected:
                            case clientConnected:
                                event.session.destroy();
                                break;
                            case transactionFailed:
                            case offLine:
                            case peerToPeerEnabled:
                            case counterPartySignetChanged:
                                break;
                            // Unlisted events, destroy among them, are only logged at FINE in this
                            // state.
                            default:
                                log(Level.FINE, "Unexpected event {0}, no network", event.eventType);
                                break;
                        } // end switch
                        break;
                    case NO_NETWORK_CORE_ONLY:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                                // Only human-or-thing pairs restart, and they use the
                                // non-core-only client tunnel start; other pairs stay here.
                                if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                                    resetBacklog();
                                    startClientTunnelConnection();
                                } // end if I'm a human or thing and the counter party is a human or thing
                                break;
                            case peerToPeerDisabled:
                            case transactionFailed:
                            case offLine:
                            case counterPartySignetChanged:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                rejectPendingServerTunnel();
                                break;
                            case serverTunnelConnected:
                            case serverConnected:
                            case clientTunnelConnected:
                            case clientConnected:
                                event.session.destroy();
                                break;
                            case peerToPeerEnabled:
                                // Only the state family changes; connecting still waits for
                                // replicatorConnected or mySignetChanged.
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            default:
                                log(Level.FINE, "Unexpected event {0}, no network", event.eventType);
                                break;
                        } // end switch
                        break;
                    // The counterparty is neither normal nor adding. Nothing new is started,
                    // connect commands are refused and sessions are destroyed.
                    case ZEROIZING:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case peerToPeerDisabled: // we are not allowing new connections if in a zeroization state
                            case queuePayloadContainer:
                            case offLine:
                            case peerToPeerEnabled:
                            case counterPartySignetChanged:
                            case noNetwork:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                rejectPendingServerTunnel();
                                break;
                            case serverTunnelConnected:
                            case serverConnected:
                            case clientTunnelConnected:
                            case clientConnected:
                                event.session.destroy();
                                break;
                            case destroy:
                                destroy();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                // Only a poison for the active session's flow drops it; the queues
                                // are not purged here.
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    dropActiveSession();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // The entry has been destroyed.
                    case DESTROYED:
                        switch (currentEvent) {
                            case replicatorConnected:
                            case mySignetChanged:
                            case peerToPeerDisabled:
                            case queuePayloadContainer:
                            case offLine:
                            case peerToPeerEnabled:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case noNetwork:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                pendingFlowID = event.flowID;
                                rejectPendingServerTunnel();
                                break;
                            case serverTunnelConnected:
                            case serverConnected:
                            case clientTunnelConnected:
                            case clientConnected:
                                event.session.destroy();
                                // A late session is destroyed and transient-counterparty cleanup
                                // runs again, which may purge this entry from the transporter once
                                // more.
                                cleanupTransientCounterParties();
                                break;
                            case destroy:
                                destroy();
                                break;
                            case poisonTunnel:
                                // stale event, perhaps?
                                boolean activeSessionInValid = activeSession == null;
                                FlowID validFlowID = activeSessionInValid ? null : activeSession.getFlowID();
                                if (Objects.equals(event.flowID, validFlowID)) {
                                    log(Level.FINE, "Poisoning tunnel");
                                    dropActiveSession();
                                    purgePayloadQueue();
                                } else {
                                    log(Level.FINE, "Ignoring stale poison tunnel");
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // The counterparty is quarantined.
                    case QUARANTINE:
                        switch (currentEvent) {
                            case mySignetChanged:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                            case payloadSent:
                            case assistRequestFailed:
                            case recycle:
                            case poisonTunnel:
                                break;
                            case peerToPeerDisabled:
                                setConnectionState(ConnectionState.QUARANTINE_CORE_ONLY);
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                // A connect command is honoured even in quarantine and leads to
                                // the non-core-only pending server tunnel state.
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientTunnelConnected:
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case destroy:
                                destroy();
                                break;
                            case release:
                                // Retries the direct client start; startClientConnection re-checks
                                // quarantine and comes back to QUARANTINE if it still holds.
                                conditionallyStartClientConnection();
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                    // Quarantine while peer-to-peer is disabled; connect commands and server
                    // sessions still lead into the non-core-only states.
                    case QUARANTINE_CORE_ONLY:
                        switch (currentEvent) {
                            case mySignetChanged:
                            case counterPartySignetChanged:
                            case clientTunnelFailed:
                            case serverTunnelFailed:
                            case replicatorDisconnected:
                            case manuallyAttemptConnection:
                            case clientFailed:
                            case serverFailed:
                            case payloadSent:
                            case assistRequestFailed:
                            case recycle:
                            case poisonTunnel:
                                break;
                            case queuePayloadContainer:
                                savePayloadToStorage(event.payloadContainer, true);
                                break;
                            case receivedConnectCommand:
                                pendingTransactionID = event.transactionID;
                                pendingDatabaseVersionContainer = event.databaseVersionContainer;
                                startServerTunnelConnection(event.flowID);
                                setConnectionState(ConnectionState.PENDING_SERVER_TUNNEL_CONNECTION);
                                break;
                            case serverTunnelConnected:
                                log(Level.FINE, "Session {0} server tunnel connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_TUNNEL_CONNECTED);
                                break;
                            case serverConnected:
                                log(Level.FINE, "Session {0} server connected", event.session.getSessionID());
                                setActiveSession(event);
                                setConnectionState(ConnectionState.SERVER_CONNECTED);
                                break;
                            case clientTunnelConnected:
                            case clientConnected:
                                log(Level.FINE, "Session {0} client connected", event.session.getSessionID());
                                event.session.destroy();
                                break;
                            case offLine:
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.OFF_LINE);
                                break;
                            case peerToPeerEnabled:
                                setConnectionState(ConnectionState.QUARANTINE);
                                break;
                            case noNetwork:
                                log(Level.FINE, "No network detected");
                                cleanupTransientCounterParties();
                                setConnectionState(ConnectionState.NO_NETWORK);
                                break;
                            case destroy:
                                destroy();
                                break;
                            case release:
                                resetBacklog();
                                // Only the side that prefers tunnel clients starts a core-only
                                // tunnel after release; the other side waits for the counterparty.
                                if (preferTunnelClientConnections) {
                                    startClientTunnelConnectionCoreOnly();
                                } else {
                                    setConnectionState(ConnectionState.WAIT_CORE_ONLY);
                                } // end else
                                break;
                            default:
                                log(Level.WARNING, "Unexpected event received {0}", event.eventType);
                                break;
                        } // end switch
                        break;
                } // end switch
            } // end if not in zeroization mode
        } catch (Exception ex) {
            // After destroy has run, caught exceptions are dropped without any log.
            if (keepRunning) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                log(Level.SEVERE, "Fault in event handler: event = {0}, stackTrace = {1}", new Object[]{event, sw.toString()});
                ex.printStackTrace();
            } // end if
        } // end catch block
        // Runs after the try block, so both handled and faulted events are recorded, each with the
        // state it left.
        if (Constants.RECORD_EVENT_HISTORY) {
            eventHistory.put(event, connectionState);
        } // end if
    } // end method

    /**
     * Writes a ping payload straight onto the active session and does nothing without one. It
     * stores the session's flow in pendingFlowID; the answer is handled outside this class.
     */
    private void pingCounterParty() {
        if (activeSession != null) {
            pendingFlowID = activeSession.getFlowID();
            Payload payload = Payload.ping(MY_ENDPOINT_ID, counterPartyID, "");
            Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, counterParty.getSignet(), payload.toString());
            activeSession.write(packet);
        } // end if
    } // end method

    /**
     * Sends a negative connect reply through tag switching, addressed by pendingTransactionID and
     * pendingFlowID, then clears all three pending command fields. Callers in passive states copy
     * the event's fields in first so that the reply carries them.
     */
    private void rejectPendingServerTunnel() {
        Payload payload = Payload.connectReply(pendingTransactionID, false);
        Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, pendingFlowID, counterParty.getSignet(), payload.toString());
        if (!Transporter.getInstance().sendViaTagSwitch(packet, null)) {
            log(Level.WARNING, "Unable to send reject connection reply");
        } // end if
        pendingTransactionID = null;
        pendingDatabaseVersionContainer = null;
        pendingFlowID = null;
    } // end method

    /**
     * Pings the counterparty through the transporter with a six-second reply window, on humans and
     * things only, and allows one ping at a time. The result is turned into a pingACK or pingNAK
     * event that goes back through handleFibEntryEvent.
     */
    private void testConnection(FibEntryEvent event) {
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            if (!doingPing) {
                doingPing = true;
                log(Level.FINE, "Testing peer to peer connection");
                Transporter.getInstance().ping(counterPartyID, new ReplyHandler() {

                    // Both handlers read activeSession when the reply arrives rather than when the
                    // ping was sent; the state handlers then compare that session with the one
                    // they hold.
                    @Override
                    public void ack(Payload payload) {
                        log(Level.FINE, "Peer to peer connection is good");
                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.pingACK(counterPartyID, event.transactionID, activeSession));
                        doingPing = false;
                    } // end method

                    @Override
                    public void nak() {
                        log(Level.FINE, "Peer to peer connection is bad");
                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.pingNAK(counterPartyID, event.transactionID, activeSession));
                        doingPing = false;
                    } // end method
                }, TimeUnit.SECONDS.toMillis(6L), "testConnection");
            } else {
                log(Level.FINE, "Ignoring attempt to start another ping, already pinging");
            } // end else
        } // end if I'm a human or thing            
    } // end method

    /**
     * Called for each payloadSent event. It confirms the in-flight container, deletes its stored
     * copies, updates counters and byte backlog, and starts the next send while a session exists.
     */
    private void payloadSent() {
        if (activeSession != null) {
            activeSession.clearWriteTimeout();
        } // end if
        if (activePayloadContainer != null) {
            if (activePayloadContainer.isPayload()) {
                // Bundles and batch data count as several packets, taken from the payload's second
                // long value; every other payload counts as one.
                switch (activePayloadContainer.payload.command) {
                    case hyperSpaceConduitBatchData:
                    case payloadBundle:
                        addPacketsSent(activePayloadContainer.payload.getLongValue2());
                        break;
                    default:
                        incrementPacketsSent();
                        break;
                } // end switch

                // Stored files of the sent container and of every bundle member are deleted only
                // now that the send is confirmed, so a purge before this point leaves them on disk
                // to be fetched again.
                deletePayloadContainer(activePayloadContainer);
                bundledPayloadContainers.forEach(this::deletePayloadContainer);
                bundledPayloadContainers.clear();
                // For a bundle, this subtracts the length of the bundle string rather than the sum
                // of its members' lengths.
                totalBytesInBacklog = Math.max(0, totalBytesInBacklog - activePayloadContainer.getPayloadString().length());
            } else if (activePayloadContainer.isTagSwitchPacket() && Constants.I_AM_A_HUMAN_OR_THING) {
                // A sent tag-switch packet is also reported as a payloadSent event addressed to
                // the packet's destination ID.
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.payloadSent(activePayloadContainer.tagSwitchPacket.getDestinationID(), null));
                incrementPacketsSent();
            } // end if                                        
            activePayloadContainer = null;
        } // end if
        if (activeSession != null) {
            // May run several times in a row, since each confirmed send starts the next one.
            sendNextPayload(); // could be several in a row
        } // end if there is an active session
    } // end method

    private String getQueueVirtualDirectory() {
        return queueVirtualDirectory;
    } // end method

    /**
     * Joins the queue directory and a file name, e.g. queue/abc/8 with '/' as the separator.
     */
    public String getVirtualPath(String fileName) {
        return getQueueVirtualDirectory() + File.separator + fileName;
    } // end method

    /**
     * Sets lastFileNumber to the largest numeric file name in the queue directory and deletes
     * files whose names are not numbers. For example, files 3, 7 and x give 7, x is removed, and
     * the next saved payload becomes file 8. An empty directory leaves the number at 0, so the
     * first file is named 1.
     */
    private void restoreLastFileNumber() {
        SecureFileSystem.getVirtualFiles(getQueueVirtualDirectory()).forEach(virtualPath -> {
            File file = new File(virtualPath);
            String fileNameString = file.getName();
            try {
                long number = Long.parseLong(fileNameString);
                if (number > lastFileNumber) {
                    lastFileNumber = number;
                } // end if          
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Detected illegal file name {0} in payload queue", fileNameString);
                SecureFileSystem.deleteVirtualFile(virtualPath);
            } // end catch
        });
    } // end method

    /**
     * Persists a payload only when both ends are humans or things and the command is one of the
     * listed kinds; other containers are not written. dropTransactions decides whether
     * request-type commands are NAKed, and callers in disconnected states pass true.
     */
    private void savePayloadToStorage(PayloadContainer payloadContainer, boolean dropTransactions) {
        if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing && payloadContainer.isPayload()) {
            switch (payloadContainer.payload.getCommand()) {
                case addMessageViewer:
                case deleteEndpoint:
                case putSignet:
                case requestIntroduction:
                case acceptConversation:
                case rejectConversation:
                    // these are the only PayloadContainer types that are stored in the file system
                    try {
                        // With lastFileNumber at 7 the payload goes to file 8 and the counter
                        // becomes 8. The number is used up even when the save fails;
                        // payloadFileName then goes back to null, so later deletes skip the
                        // container.
                        payloadContainer.payloadFileName = String.valueOf(++lastFileNumber);
                        String virtualPath = getVirtualPath(payloadContainer.payloadFileName);
                        if (SecureFileSystem.savePayloadStringToVirtualFile(payloadContainer.getPayloadString(), virtualPath)) {
                            log(Level.FINE, "Stored payload {0}", payloadContainer.payloadFileName);
                        } else {
                            payloadContainer.payloadFileName = null;
                        } // end else

                    } catch (Exception ex) {
                        log(Level.WARNING, "Could not persist payload ->{0}: {1}", new Object[]{payloadContainer.payload.getCommand(), ex.toString()});
                        payloadContainer.payloadFileName = null;
                    } // end catch
                    break;
            } // end switch
            // The NAK check applies to every payload command, whether or not it was written.
            if (dropTransactions) {
                nakTransaction(payloadContainer);
            } // end if drop transactions                
        } // end if
    } // end method

    /**
     * Removes the stored copy of a payload container that has a file name, on humans and things
     * only: a file for a human-or-thing counterparty, or the transporter's stored copy for a
     * replicator counterparty. Containers without a file name are left alone.
     */
    private void deletePayloadContainer(PayloadContainer payloadContainer) {
        if (Constants.I_AM_A_HUMAN_OR_THING && payloadContainer.isPayload() && payloadContainer.payloadFileName != null) {
            if (counterPartyIsHumanOrThing) {
                if (SecureFileSystem.deleteVirtualFile(getVirtualPath(payloadContainer.payloadFileName))) {
                    log(Level.FINE, "Deleted stored payload {0}", payloadContainer.payloadFileName);
                } // end if file deleted
            } else if (counterPartyIsReplicator) {
                Transporter.getInstance().deleteReplicatorPayloadContainer(payloadContainer);
            } // end else if counter party is a replicator                
        } // end if                  
    } // end method

    /**
     * Returns the oldest persisted payload for this counterparty, or null when there is none, the
     * directory is unreadable, or this endpoint is not a human or thing. Replicator counterparties
     * use the transporter's own store instead.
     */
    private PayloadContainer fetchPayloadContainerFromStorage() {
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            if (counterPartyIsHumanOrThing) {
                List<String> virtualPaths = SecureFileSystem.getVirtualFiles(getQueueVirtualDirectory());
                if (!virtualPaths.isEmpty()) {
                    // Starts at the largest long so that any numeric name is smaller; for example,
                    // files 4, 9 and 12 select 4.
                    long nextFileNumber = Long.MAX_VALUE;
                    String nextVirtualPath = null;
                    for (String virtualPath : virtualPaths) {
                        File file = new File(virtualPath);
                        String fileNameString = file.getName();
                        try {
                            long number = Long.parseLong(fileNameString);
                            if (number < nextFileNumber) {
                                nextFileNumber = number;
                                nextVirtualPath = virtualPath;
                            } // end if                    
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Detected illegal file name {0} in payload queue", fileNameString);
                            SecureFileSystem.deleteVirtualFile(virtualPath);
                        } // end catch
                    } // end for
                    if (nextVirtualPath != null) {
                        PayloadContainer payloadContainer = null;
                        try {
                            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(nextVirtualPath);
                            if (payload != null) {
                                payloadContainer = new PayloadContainer(payload);
                                payloadContainer.payloadFileName = String.valueOf(nextFileNumber);
                                log(Level.FINE, "fetched stored payload {0}", nextVirtualPath);
                                // Reading a stored revoke payload puts the counterparty back into
                                // the deleting state, as queuePayload does for a new one.
                                if (isRevokeRelationship(payload)) {
                                    counterParty.setEndpointState(EndpointState.deleting);
                                } // end if
                                return payloadContainer;
                            } // end if                            
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Fault reading payload object", ex);
                        } // end catch
                        // Reached only when the file could not be read or held no payload. The
                        // file is removed, so the next fetch moves on to the following number.
                        SecureFileSystem.deleteVirtualFile(nextVirtualPath);
                    } // end if                
                } // end if
            } else if (counterPartyIsReplicator) {
                // For replicator counterparties the transporter keeps the stored payloads.
                return Transporter.getInstance().fetchReplicatorPayloadContainerFromStorage();
            } // end else if the counter party is a replicator            
        } // end if    
        return null;
    } // end method

    long getTotalBytesInBacklog() {
        return totalBytesInBacklog;
    } // end method

    /**
     * Deletes the whole queue directory for human-or-thing counterparties; a result above 0 counts
     * as deleted for the log line.
     */
    private void deletePayloadQueue() {
        if (counterPartyIsHumanOrThing) {
            if (SecureFileSystem.deleteVirtualDirectory(getQueueVirtualDirectory()) > 0) {
                log(Level.FINEST, "Deleted payload queue");
            } // end if            
        }
    } // end method

    /**
     * Reads the current counterParty reference, which may be older than the factory's copy.
     */
    private boolean isDeleting() {
        return EndpointState.deleting.equals(counterParty.getEndpointState());
    } // end method

    /**
     * True when the payload deletes this endpoint, or this endpoint's federation; every other
     * command gives false.
     */
    private boolean isRevokeRelationship(Payload payload) {
        boolean equals;
        switch (payload.getCommand()) {
            case deleteEndpoint:
                equals = MY_ENDPOINT_ID.equals(payload.getEndpointID());
                break;
            case deleteFederation:
                equals = EndpointFactory.getMyFederationID().equals(payload.getFederationID());
                break;
            default:
                equals = false;
                break;
        } // end switch                    
        return equals;
    } // end method

    /**
     * Places an incoming container on its priority queue and returns whether the caller should
     * call sendNextPayload. A revoke payload replaces everything queued, and while the
     * counterparty is being deleted other payloads are refused. Between humans or things, a queued
     * payload that the new one can replace is updated in place. Containers that are neither
     * payloads nor tag-switch packets are not queued, yet still return true.
     */
    private boolean queuePayload(FibEntryEvent event) {
        boolean addPayload = true;
        LinkedList<PayloadContainer> selectedQueue = determineQueueToSavePayloadTo(event.payloadContainer);
        if (event.payloadContainer.isPayload()) {
            Payload payload = event.payloadContainer.payload;
            String payloadString = event.payloadContainer.getPayloadString();
            if (isRevokeRelationship(payload)) {
                counterParty.setEndpointState(EndpointState.deleting);
                purgePayloadQueue();
                savePayloadToStorage(event.payloadContainer, false);
                expeditePayloadContainers.addLast(event.payloadContainer);
                // After the purge the backlog restarts from this payload's length.
                totalBytesInBacklog = event.payloadContainer.getPayloadString().length() + ((activePayloadContainer != null) ? activePayloadContainer.getPayloadString().length() : 0);
                return true;
            } else if (isDeleting()) {
                return false;
            } // end if
            int payloadLength = payloadString.length();
            if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                // the more recent replaceable payload wins
                for (PayloadContainer container : selectedQueue) {
                    if (container.isPayload()) {
                        if (container.isReplaceableBy(payload)) {
                            totalBytesInBacklog = Math.max(0, totalBytesInBacklog - container.getPayloadString().length());
                            container.payload = payload; // only the payload and payloadString change in this container
                            container.setPayloadString(payloadString);
                            totalBytesInBacklog = totalBytesInBacklog + payloadLength;
                            log(Level.FINE, "Replacing older {0} with newer payload", payload.getCommand());
                            addPayload = false;
                            // A persisted container is saved again under a new, higher file
                            // number, so after a restart it is fetched after payloads stored since
                            // its first save.
                            if (container.payloadFileName != null) {
                                deletePayloadContainer(container);
                                savePayloadToStorage(container, false);
                            } // end if
                            break;
                        } // end if
                    } // end if
                } // end for
            } // end if                    
            // New payloads are saved first, for the eligible commands, then appended; the peak
            // backlog tracks the queued entry count.
            if (addPayload) {
                savePayloadToStorage(event.payloadContainer, false);
                selectedQueue.addLast(event.payloadContainer);
                totalBytesInBacklog = totalBytesInBacklog + payloadLength;
                long backlog = getTotalQueueSize();
                if (backlog > peakPayloadBacklog) {
                    peakPayloadBacklog = backlog;
                } // end if
            } // end if
        } else if (event.payloadContainer.isTagSwitchPacket()) {
            // Tag-switch packets are queued without persistence or byte accounting.
            selectedQueue.addLast(event.payloadContainer);
        } // end else if
        return addPayload;
    } // end method

    /**
     * Priority 0 goes to the expedite queue, 1 to the priority queue, and any other value to bulk.
     * Tag-switch packets use their own priority field; payloads use getPayloadPriority.
     */
    LinkedList<PayloadContainer> determineQueueToSavePayloadTo(PayloadContainer payloadContainer) {
        if (payloadContainer.isTagSwitchPacket()) {
            return switch (payloadContainer.tagSwitchPacket.priority) {
                case 0 ->
                    expeditePayloadContainers;
                case 1 ->
                    priorityPayloadContainers;
                default ->
                    payloadContainers;
            } // end switch
                    ;
        } else {
            return switch (payloadContainer.payload.getPayloadPriority()) {
                case 0 ->
                    expeditePayloadContainers;
                case 1 ->
                    priorityPayloadContainers;
                default ->
                    payloadContainers;
            } // end switch
                    ;
        } // end else
    } // end method

    LinkedList<PayloadContainer> determineQueueToGetPayloadFrom() {
        // Weighted rotation: within each period the expedited and priority queues are served first,
        // then the bulk queue gets a turn and the counters reset.
        if (patternLengthCounter++ < PRIORITY_PATTERN_LENGTH) {
            if (expeditedLengthCounter++ < EXPEDITED_PATTERN_LENGTH) {
                if (!expeditePayloadContainers.isEmpty()) {
                    return expeditePayloadContainers;
                } else if (!priorityPayloadContainers.isEmpty()) {
                    // An empty expedite queue hands the turn to priority without using up the
                    // expedite budget.
                    expeditedLengthCounter = Math.max(0, expeditedLengthCounter - 1);
                    return priorityPayloadContainers;
                } // end else
            } else {
                expeditedLengthCounter = 0;
                if (!priorityPayloadContainers.isEmpty()) {
                    return priorityPayloadContainers;
                } else if (!expeditePayloadContainers.isEmpty()) {
                    // An empty priority queue hands the turn to expedite, which counts toward the
                    // budget.
                    expeditedLengthCounter++;
                    return expeditePayloadContainers;
                } // end else                
            } // end else
        } // end if
        // Reached on the eighth selection of a period, or whenever the preferred queues were
        // empty. The period restarts with bulk first; when every queue is empty the empty bulk
        // queue is returned and callers check isEmpty.
        patternLengthCounter = 0;
        expeditedLengthCounter = 0;
        if (!payloadContainers.isEmpty()) {
            return payloadContainers;
        } else if (!expeditePayloadContainers.isEmpty()) {
            return expeditePayloadContainers;
        } else if (!priorityPayloadContainers.isEmpty()) {
            return priorityPayloadContainers;
        } // end else
        return payloadContainers;
    } // end method

    /**
     * Counts queued containers in all three queues, excluding the in-flight one.
     */
    private int getTotalQueueSize() {
        return expeditePayloadContainers.size() + payloadContainers.size() + priorityPayloadContainers.size();
    } // end method

    /**
     * Bundling needs a known counterparty above API version 50183 and at least three queued
     * containers. Replicator-to-replicator, human-or-thing-to-replicator and
     * replicator-to-human-or-thing pairs are excluded; for example, a replicator sending to an MCP
     * does bundle.
     */
    private boolean shouldAttemptBundling() {
        if (counterParty == null) {
            return false;
        } // end if
        if (counterParty.getApiVersion() <= 50183L) {
            return false; // counter party does not support payload bundles
        } // end if
        if (getTotalQueueSize() < 3) {
            return false; // must be at least 3 payloads in the queue
        } // end if
        if (Constants.I_AM_A_REPLICATOR && counterPartyIsReplicator) {
            return false;
        } // end if
        if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsReplicator) {
            return false;
        } // end if
        return !Constants.I_AM_A_REPLICATOR || !counterPartyIsHumanOrThing;
    } // end method

    /**
     * Starts the next send if the entry is connected, a container is waiting and none is in
     * flight. When the memory queues are empty it first pulls one stored payload from disk. If
     * nothing could be sent and the queues were empty, it reports completion and finishes a
     * pending endpoint add or delete.
     */
    private void sendNextPayload() {
        // Measured before the storage fetch, so it describes the queues as this call found them.
        boolean queuesEmpty = getTotalQueueSize() == 0;
        // Only one stored payload is pulled per call; the next one comes after this one is
        // confirmed.
        if (isConnected() && queuesEmpty && activePayloadContainer == null) {
            PayloadContainer payloadContainer = fetchPayloadContainerFromStorage();
            if (payloadContainer != null) {
                LinkedList<PayloadContainer> selectedQueue = determineQueueToSavePayloadTo(payloadContainer);
                selectedQueue.addLast(payloadContainer);
                totalBytesInBacklog += payloadContainer.getPayloadString().length();
                long backlog = getTotalQueueSize();
                if (backlog > peakPayloadBacklog) {
                    peakPayloadBacklog = backlog;
                } // end if
            } // end if
        } // end if
        // Selecting a queue advances the rotation counters even when nothing is then sent.
        LinkedList<PayloadContainer> selectedQueue = determineQueueToGetPayloadFrom();
        if (selectedQueue == expeditePayloadContainers) {
            log(Level.FINEST, "Selected expedited queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
        } else if (selectedQueue == priorityPayloadContainers) {
            log(Level.FINEST, "Selected priority queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
        } else {
            log(Level.FINEST, "Selected bulk queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
        } // end else
        if (isConnected() && !(selectedQueue.isEmpty()) && activePayloadContainer == null) {
            if (isCounterPartyValid()) {
                if (Constants.I_AM_A_HUMAN_OR_THING) {
                    // Listeners are told only about changes above about ten percentage points. For
                    // example, going from 0.25 to 0.30 sends nothing, while 0.25 to 0.36 sends an
                    // event and stores 0.36.
                    double percentage = sessionTotal / (sessionTotal + getTotalQueueSize());
                    double count = Math.abs(lastPercentage - percentage);
                    if (count > 0.09999) {
                        lastPercentage = percentage;
                        if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.backlogChanged(counterParty, false, lastPercentage, getConnectionType()));
                        } // end if                        
                    } // end if
                } // end if                
                if (shouldAttemptBundling()) {
                    ArrayList<Payload> payloadsToBundle = new ArrayList<>();
                    long totalSize = 0L;
                    // Takes containers across the queues in rotation order until the queues are
                    // empty or about 1 MiB (1,048,576 characters) is collected. With payloads of
                    // 400,000, 400,000 and 300,000 characters, the first two are taken (800,000);
                    // the third would reach 1,100,000, so it is pushed back and waits for a later
                    // send.
                    while ((getTotalQueueSize() > 0) && (totalSize < 1048576L)) {
                        PayloadContainer payloadContainer = selectedQueue.removeFirst();
                        if (payloadContainer.isPayload() && Payload.Command.hyperSpaceConduitBatchData.equals(payloadContainer.payload.getCommand())) {
                            selectedQueue.addFirst(payloadContainer); // put it back in the queue
                            break; // hyper space data cannot be bundled
                        } // end if hyper space data     
                        int payloadLength = payloadContainer.getPayloadString().length();
                        if (payloadLength + (totalSize) > 1048576L) {
                            selectedQueue.addFirst(payloadContainer); // put it back on the top of the queue                       
                            break;
                        } // end if
                        // Members are remembered so that payloadSent can delete their stored files
                        // once the bundle is confirmed.
                        payloadsToBundle.add(payloadContainer.payload);
                        bundledPayloadContainers.add(payloadContainer);
                        totalSize = totalSize + payloadLength;
                        // Re-selecting after each member advances the rotation counters for every
                        // member, just as single sends do.
                        selectedQueue = determineQueueToGetPayloadFrom();
                        if (selectedQueue == expeditePayloadContainers) {
                            log(Level.FINEST, "Selected expedited queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
                        } else if (selectedQueue == priorityPayloadContainers) {
                            log(Level.FINEST, "Selected priority queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
                        } else {
                            log(Level.FINEST, "Selected bulk queue, {0}/{1}", new Object[]{patternLengthCounter, expeditedLengthCounter});
                        } // end else
                    } // end while                    
                    // Even a single taken payload is wrapped in a bundle. When none were taken,
                    // the first container was pushed back and is sent alone.
                    if (!payloadsToBundle.isEmpty()) {
                        Payload payloadBundle = Payload.payloadBundle(payloadsToBundle, totalSize);
                        LOG.log(Level.FINE, "Bundled {0} payloads containing {1} bytes", new Object[]{payloadsToBundle.size(), totalSize});
                        // The bundle goes to the head of whichever queue the last selection chose
                        // and is taken off again just below.
                        selectedQueue.addFirst(new PayloadContainer(payloadBundle));
                    } // end if
                } // end if
                activePayloadContainer = selectedQueue.removeFirst();
                Packet packet = null;
                if (activePayloadContainer.isPayload()) {
                    // Payloads are wrapped in a packet carrying the counterparty's signet, the
                    // payload's priority and its content tracking UUID; tag-switch packets are
                    // sent as they are.
                    packet = new Packet(MY_ENDPOINT_ID, counterPartyID, counterParty.getSignet(), activePayloadContainer.getPayloadString());
                    packet.priority = activePayloadContainer.payload.getPayloadPriority();
                    packet.contentTrackingUUID = activePayloadContainer.payload.contentTrackingUUID;
                } else if (activePayloadContainer.isTagSwitchPacket()) {
                    packet = activePayloadContainer.tagSwitchPacket;
                } // end else                                    
                if (packet != null) {
                    // Direct client and server sessions take the packet's string form; tunnel
                    // sessions take the Packet object.
                    switch (getConnectionType()) {
                        case client:
                        case server:
                            activeSession.write(packet.toString());
                            break;
                        case clientTunnel:
                        case serverTunnel:
                            activeSession.write(packet);
                            log(Level.FINER, "Tunneling payload");
                            break;
                    } // end switch
                } else {
                    log(Level.WARNING, "Unable to form packet");
                } // end else
            } // end if
        } else {
            // With nothing left to send, progress is reset and reported as complete before the
            // endpoint state is settled.
            if (queuesEmpty) {
                if (Constants.I_AM_A_HUMAN_OR_THING) {
                    sessionTotal = 0;
                    lastPercentage = -1;
                    if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                        Transporter.getInstance().queueEndpointChangeEvent(EventContainer.backlogChanged(counterParty, true, 1.0, getConnectionType()));
                    } // end if                                        
                } // end if                                
                if (isCounterPartyValid()) {
                    // A drained queue completes a pending delete or add: deleting hands the
                    // endpoint to handleDeleteEndpoint, and adding moves it to normal and
                    // publishes it only if that state change succeeds.
                    switch (counterParty.getEndpointState()) {
                        case deleting:
                            EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                            break;
                        case adding:
                            if (counterParty.setEndpointState(EndpointState.normal)) {
                                EndpointFactory.handlePutEndpoint(counterParty);
                            } // end if
                            break;
                    } // end switch
                } else {
                    // A counterparty the factory no longer knows, or one in a state other than
                    // normal, adding or deleting, ends this entry once the queue has drained.
                    destroy();
                } // end else
            } // end if queues empty
        } // end else
    } // end method

    /**
     * Ordinary queued payloads have no miviViaSession and never match.
     */
    public boolean hasAnyPayloadsFor(MiviViaSession session) {
        // Scans all three queues but not the in-flight container; session must not be null.
        for (PayloadContainer payloadContainer : payloadContainers) {
            if (session.equals(payloadContainer.miviViaSession)) {
                return true;
            } // end if
        } // end for
        for (PayloadContainer payloadContainer : expeditePayloadContainers) {
            if (session.equals(payloadContainer.miviViaSession)) {
                return true;
            } // end if
        } // end for
        for (PayloadContainer payloadContainer : priorityPayloadContainers) {
            if (session.equals(payloadContainer.miviViaSession)) {
                return true;
            } // end if
        } // end for                
        return false;
    } // end method

    /**
     * NAKs the transactions the transporter associates with this counterparty, forgets the
     * in-flight container and bundle members, and deletes stored files only for containers still
     * waiting in the queues. Everything queued is discarded and the byte backlog goes to 0.
     */
    private void purgePayloadQueue() {
        Transporter.getInstance().nakAssociatedTransactions(counterPartyID);
        if (activePayloadContainer != null) {
            activePayloadContainer = null;
        } // end if        
        bundledPayloadContainers.clear();
        expeditePayloadContainers.forEach(pc -> {
            if (pc.payloadFileName != null) {
                deletePayloadContainer(pc);
            } // end if
        });
        expeditePayloadContainers.clear();
        priorityPayloadContainers.forEach(pc -> {
            if (pc.payloadFileName != null) {
                deletePayloadContainer(pc);
            } // end if
        });
        priorityPayloadContainers.clear();
        payloadContainers.forEach(pc -> {
            if (pc.payloadFileName != null) {
                deletePayloadContainer(pc);
            } // end if
        });
        payloadContainers.clear();
        totalBytesInBacklog = 0;
    } // end method

    /**
     * Only the listed request commands are NAKed through the transporter; every other command is
     * left alone.
     */
    private void nakTransaction(PayloadContainer payloadContainer) {
        Payload.Command command = payloadContainer.payload.getCommand();
        switch (command) {
            case ping:
            case lookup:
            case getBackupSet:
            case getConversations:
            case getMessage:
            case getEndpoints:
                log(Level.FINE, "NAK transaction for command [{0}], no connection", command.name());
                Transporter.getInstance().nakTransaction(payloadContainer.payload);
                break;
        } // end switch
    } // end method

    /**
     * Replaces any pending tunnel with a new server tunnel built from the pending transaction and
     * database version fields, which callers set beforehand. pendingFlowID is set after the drop,
     * which would otherwise clear it.
     */
    private void startServerTunnelConnection(FlowID flowID) {
        log(Level.FINE, "Received tunnelServer connect command, flowID {0}", flowID);
        dropPendingTunnel();
        pendingTunnel = new MiviViaTunnelServer(counterPartyID, pendingDatabaseVersionContainer, pendingTransactionID, flowID);
        pendingFlowID = flowID;
    } // end method

    /**
     * Zeroes the progress state; on humans and things, listeners are told the backlog is complete.
     */
    private void resetBacklog() {
        sessionTotal = 0;
        lastPercentage = -1;
        if (Constants.I_AM_A_HUMAN_OR_THING && Transporter.getInstance().isEndpointConnectionChangeListeners()) {
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.backlogChanged(counterParty, true, 1.0, getConnectionType()));
        } // end if                    
    } // end method

    /**
     * Schedules a jittered direct client start, except for replicator-to-human-or-thing and
     * MCP-to-replicator pairs, which go to WAIT. For example, a Gaussian draw of 1.0 gives 600 ms
     * on the preferring side and 2000 ms on the other; a draw of -1.0 gives 300 ms or 500 ms.
     */
    private void delayStartingClientConnection() {
        if ((Constants.I_AM_A_REPLICATOR && counterPartyIsHumanOrThing) || (Constants.I_AM_AN_MCP && counterPartyIsReplicator)) {
            setConnectionState(ConnectionState.WAIT);
        } else {
            setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_CONNECTION);
            double delay = (preferPeerToPeerClientConnections)
                    ? 450.0 + (random.nextGaussian() * 150.0)
                    : 1250.0 + (random.nextGaussian() * 750.0);
            long randomDelay = (long) delay;
            Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.MILLISECONDS.toMillis(randomDelay));
        } // end else
    } // end method

    /**
     * Schedules a jittered core-only tunnel start when a tunnel may be started, using the same
     * delay formula as the direct start, and otherwise waits in WAIT_CORE_ONLY.
     */
    private void delayStartingClientTunnelConnectionCoreOnly() {
        if (isShouldStartTunnel()) {
            setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY);
            double delay = (preferPeerToPeerClientConnections)
                    ? 450.0 + (random.nextGaussian() * 150.0)
                    : 1250.0 + (random.nextGaussian() * 750.0);
            long randomDelay = (long) delay;
            Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.MILLISECONDS.toMillis(randomDelay));
        } else {
            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
        } // end else
    } // end method

    /**
     * Same as delayStartingClientConnection, with means 2000 ms longer; a draw of 1.0 gives 2600
     * ms or 4000 ms.
     */
    private void delayStartingNewClientConnection() {
        if ((Constants.I_AM_A_REPLICATOR && counterPartyIsHumanOrThing) || (Constants.I_AM_AN_MCP && counterPartyIsReplicator)) {
            setConnectionState(ConnectionState.WAIT);
        } else {
            setConnectionState(ConnectionState.DELAY_STARTING_CLIENT_CONNECTION);
            double delay = (preferPeerToPeerClientConnections)
                    ? 2450.0 + (random.nextGaussian() * 150.0)
                    : 3250.0 + (random.nextGaussian() * 750.0);
            long randomDelay = (long) delay;
            Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.MILLISECONDS.toMillis(randomDelay));
            log(Level.FINE, "Delaying for {0} milliseconds", randomDelay);
        } // end else
    } // end method

    /**
     * Starts a speculative peer-to-peer client and enters nextState, but only when the transporter
     * has peer-to-peer enabled or the counterparty is a replicator; otherwise neither the state
     * nor the pending client changes.
     */
    private void attemptPeerToPeerConnection(ConnectionState nextState) {
        if (Transporter.getInstance().isPeerToPeerEnabled() || counterPartyIsReplicator) {
            log(Level.FINE, "Starting speculative client connection");
            setConnectionState(nextState);
            pendingClient = new MiviViaPeerToPeerClient(this, counterPartyID);
        } // end if                        
    } // end method

    /**
     * Refreshes counterParty from the factory and returns its quarantine flag; an unknown endpoint
     * counts as not quarantined.
     */
    private boolean isShouldQuarantine() {
        Endpoint endpoint = EndpointFactory.getEndpoint(counterPartyID);
        if (endpoint != null) {
            counterParty = endpoint;
            return counterParty.isQuarantined();
        } // end if
        return false;
    } // end method

    /**
     * True only in the two quarantine states; getConnectionType uses it to report quarantine.
     */
    boolean isQuarantined() {
        return switch (connectionState) {
            case QUARANTINE, QUARANTINE_CORE_ONLY ->
                true;
            default ->
                false;
        } // end switch
                ;
    } // end method

    /**
     * Starts a direct client only when the counterparty is valid: humans and things always do,
     * replicators only toward replicators or MCPs, and MCPs never. Every other case goes to WAIT.
     */
    private void conditionallyStartClientConnection() {
        if (isCounterPartyValid()) {
            log(Level.FINER, "Conditionally starting client connection");
            switch (Constants.MY_ENDPOINT_TYPE) {
                case human:
                case thing:
                    startClientConnection();
                    break;
                case mcp:
                    setConnectionState(ConnectionState.WAIT);
                    break;
                case replicator:
                    if (counterPartyIsReplicatorOrMCP) {
                        startClientConnection();
                    } else {
                        setConnectionState(ConnectionState.WAIT);
                    } // end if
                    break;
            } // end switch
        } else {
            log(Level.FINER, "Need to wait for the counterParty to do something");
            setConnectionState(ConnectionState.WAIT);
        } // end if
    } // end method

    /**
     * Drops the pending client and tunnel, then runs transient-counterparty cleanup, which may
     * purge this entry from the transporter.
     */
    private void dropPendingConnection() {
        dropPendingClient();
        dropPendingTunnel();
        cleanupTransientCounterParties();
    } // end method

    /**
     * Destroys and forgets the speculative client, if there is one.
     */
    private void dropPendingClient() {
        if (pendingClient != null) {
            pendingClient.destroy();
            pendingClient = null;
        } // end if
    } // end method

    /**
     * Destroys and forgets the pending tunnel together with its flow; with no pending tunnel,
     * pendingFlowID is left as it is.
     */
    private void dropPendingTunnel() {
        if (pendingTunnel != null) {
            pendingTunnel.destroy();
            pendingTunnel = null;
            pendingFlowID = null;
        } // end if
    } // end method

    /**
     * Core-only twin of askForConnectionAssist, ending in WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY
     * or WAIT_CORE_ONLY.
     */
    private void askForConnectionAssistCoreOnly() {
        if (isShouldAskForAssist()) {
            log(Level.FINE, "Asked for connection assist");
            consecutiveConnectionAssists++;
            if (consecutiveConnectionAssists < MAX_CONSECUTIVE_ASSISTS) {
                sendAssistRequest();
            } else {
                delayAssistRequest();
            } // end else
            setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY);
        } else {
            setConnectionState(ConnectionState.WAIT_CORE_ONLY);
        } // end else
    } // end method

    /**
     * The count is always at least MAX_CONSECUTIVE_ASSISTS here, so min(count, 180) yields 180
     * seconds every time; the timeout then re-sends the request from the waiting state.
     */
    private void delayAssistRequest() {
        log(Level.INFO, "Delaying connection assist, {0} consecutive assists", consecutiveConnectionAssists);
        Transporter.getInstance().scheduleDelay(counterPartyID, TimeUnit.SECONDS.toMillis(Math.min(consecutiveConnectionAssists, 180)));
    } // end method

    /**
     * Registers a connection-assist request with the connected replicator, with a five-second
     * reply window. A false reply or a timeout routes assistRequestFailed back to this entry.
     * Without a replicator ID nothing is sent and no failure event follows.
     */
    private void sendAssistRequest() {
        if (isShouldAskForAssist()) {
            Payload payload = Payload.assistRequest(AssistanceType.connection, MY_ENDPOINT_ID, counterPartyID, MiviVia.getSystemCurrentTimeMillis(), null);
            EndpointID replicatorEndpointID = Transporter.getInstance().getReplicatorEndpointID();
            if (replicatorEndpointID != null) {
                Transporter.getInstance().sendRequest(replicatorEndpointID, payload, TimeUnit.SECONDS.toMillis(5L), new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        if (!payload.getBooleanValue()) {
                            log(Level.FINE, "Failed to register connection assist, status is false");
                            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.assistRequestFailed(counterPartyID));
                        } else {
                            log(Level.FINE, "Registered connection assist");
                        } // end if 
                    } // end method

                    @Override
                    public void nak() {
                        log(Level.FINE, "Failed to register connection assist, timeout");
                        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.assistRequestFailed(counterPartyID));
                    } // end method
                }); // end handler
            } // end if    
        } // end if
    } // end method

    /**
     * On a human-or-thing pair with a connected replicator and a valid counterparty, counts the
     * request and either sends it or defers it, then waits in WAITING_FOR_CONNECTION_ASSIST.
     * Otherwise it goes to WAIT.
     */
    private void askForConnectionAssist() {
        if (isShouldAskForAssist()) {
            log(Level.FINE, "Asked for connection assist");
            consecutiveConnectionAssists++;
            if (consecutiveConnectionAssists < MAX_CONSECUTIVE_ASSISTS) {
                sendAssistRequest();
            } else {
                delayAssistRequest();
            } // end else
            setConnectionState(ConnectionState.WAITING_FOR_CONNECTION_ASSIST);
        } else {
            setConnectionState(ConnectionState.WAIT);
        } // end else
    } // end method

    /**
     * Sends the counterparty an assist carrying this endpoint's signet, which lets it try a direct
     * connection to this side.
     */
    private void askCounterPartyToAttemptPeerToPeer() {
        Transporter.getInstance().send(counterPartyID, Payload.assist(AssistanceType.connection, counterPartyID, MY_ENDPOINT_ID,
                EndpointFactory.getMyEndpoint().getSignet(), null, null, MiviVia.getSystemCurrentTimeMillis(), false));
    } // end method

    /**
     * Requires a human-or-thing pair, a connected replicator and a valid counterparty; the
     * validity check also refreshes counterParty.
     */
    private boolean isShouldStartTunnel() {
        return ((Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing
                && Transporter.getInstance().isReplicatorConnected()) && isCounterPartyValid());
    } // end method

    /**
     * Uses the same conditions as isShouldStartTunnel.
     */
    private boolean isShouldAskForAssist() {
        return ((Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing
                && Transporter.getInstance().isReplicatorConnected()) && isCounterPartyValid());
    } // end method

    /**
     * For a valid counterparty, deletes it and purges this entry when it is transient: any
     * counterparty on an MCP or replicator, or a replicator or MCP on a human or thing.
     * Human-or-thing pairs are kept. For an invalid counterparty, marks it deleting, removes its
     * queue directory and purges this entry.
     */
    private void cleanupTransientCounterParties() {
        if (isCounterPartyValid()) {
            if (Constants.I_AM_AN_MCP || Constants.I_AM_A_REPLICATOR
                    || (Constants.I_AM_A_HUMAN_OR_THING && (counterPartyIsReplicator || counterPartyIsMCP))) {
                log(Level.FINER, "Delete transient counterParty");
                counterParty.setEndpointState(EndpointState.deleting);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterParty.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
                Transporter.getInstance().purgeFibEntry(counterPartyID, this);
            } // end if 
        } else {
            counterParty.setEndpointState(EndpointState.deleting);
            log(Level.FINE, "fibEntry is no longer valid, request to purge", counterPartyID);
            deletePayloadQueue();
            Transporter.getInstance().purgeFibEntry(counterPartyID, this);
        } // end else
    } // end method

    /**
     * Installs the event's session as the active one. It forgets the pending session references
     * and connect-command data without destroying them, destroys any previous active session,
     * performs first-connection work, notifies listeners when anything changed, and starts
     * draining the queues. Any session installed this way resets the consecutive-assist count.
     */
    private void setActiveSession(FibEntryEvent event) {
        consecutiveConnectionAssists = 0;
        MiviViaSession nextSession = event.session;
        if (nextSession != null) {
            boolean notify = false;
            pendingTunnel = null;
            pendingClient = null;
            pendingTransactionID = null;
            pendingDatabaseVersionContainer = null;
            MiviViaSession lastSession = activeSession;
            activeSession = nextSession;
            if (lastSession != null) {
                lastSession.destroy();
                notify = true;
            } // end if
            // First connection since the last drop: replicators tell the MCP about human-or-thing
            // counterparties, and human-or-thing pairs validate the database state against the
            // event's version container.
            if (!connected) {
                connected = true;
                if (Constants.I_AM_A_REPLICATOR && counterPartyIsHumanOrThing) {
                    Payload payload = Payload.endpointConnected(counterParty);
                    Transporter.getInstance().sendToMCP(payload);
                } else if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                    AutonomicSynchronizer.getInstance().validateDatabaseState(counterParty, event.databaseVersionContainer);
                } // end if
                notify = true;
            } // end if
            if (notify) {
                if (metaData != null) {
                    metaData.setLastConnected();
                } // end if
                log(Level.FINE, "Now connected via {0} connection", getConnectionType());
                if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                    Transporter.getInstance().queueEndpointChangeEvent(EventContainer.connected(counterParty, true, getConnectionType()));
                } // end if                    
            } // end if
            // Sends queued or stored payloads over the new session right away.
            sendNextPayload();
        } else {
            log(Level.WARNING, "Attempt to add a null connection");
        } // end if
    } // end method

    /**
     * Replaces an existing active session, purging its queue first, repeating the connect
     * notifications and draining again. With no active session it hands the event to
     * setActiveSession, so callers can use it in either case.
     */
    private void switchActiveSession(FibEntryEvent event) {
        MiviViaSession nextSession = event.session;
        consecutiveConnectionAssists = 0;
        if (activeSession != null) {
            log(Level.FINE, "Switching active connection from {0} to {1} connection", new Object[]{getConnectionType(), nextSession.getConnectionType()});
            // Queued payloads are discarded and their transactions NAKed before the new session is
            // installed.
            purgePayloadQueue();
            pendingTunnel = null;
            pendingClient = null;
            MiviViaSession lastSession = activeSession;
            activeSession = nextSession;
            lastSession.destroy();
            if (metaData != null) {
                metaData.setLastConnected();
            } // end if
            if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                Transporter.getInstance().queueEndpointChangeEvent(EventContainer.connected(counterParty, true, getConnectionType()));
            } // end if                            
            if (Constants.I_AM_A_REPLICATOR && counterPartyIsHumanOrThing) {
                Payload payload = Payload.endpointConnected(counterParty);
                Transporter.getInstance().sendToMCP(payload);
            } else if (Constants.I_AM_A_HUMAN_OR_THING && counterPartyIsHumanOrThing) {
                AutonomicSynchronizer.getInstance().validateDatabaseState(counterParty, event.databaseVersionContainer);
            } // end if            
            sendNextPayload();
        } else {
            setActiveSession(event);
        } // end else
    } // end method

    /**
     * Withdraws the assist request at the replicator and resets the count, for human-or-thing
     * counterparties only.
     */
    private void cancelAssistRequest() {
        if (counterPartyIsHumanOrThing) {
            Payload payload = Payload.cancelAssistRequest(AssistanceType.connection, MY_ENDPOINT_ID, counterPartyID, MiviVia.getSystemCurrentTimeMillis());
            Transporter.getInstance().sendToReplicator(payload);
            consecutiveConnectionAssists = 0;
        } // end if

    } // end method

    /**
     * Marks the entry disconnected, runs transient-counterparty cleanup, and destroys the active
     * session. Listeners hear about the disconnect only when the entry had been connected.
     */
    private void dropActiveSession() {
        boolean notify = false;
        if (connected) {
            connected = false;
            log(Level.FINE, "No longer connected");
            notify = true;
        } // end if        
        cleanupTransientCounterParties();
        if (activeSession != null) {
            MiviViaSession lastSession = activeSession;
            activeSession = null;
            lastSession.destroy();
        } // end if        
        if (notify) {
            if (Transporter.getInstance().isEndpointConnectionChangeListeners()) {
                Transporter.getInstance().queueEndpointChangeEvent(EventContainer.connected(counterParty, false, ConnectionType.none));
            } // end if        
        } // end if
    } // end method

    /**
     * This refreshes counterParty from the factory. Only an endpoint in the normal, adding or
     * deleting state counts as valid.
     */
    private boolean isCounterPartyValid() {
        // When the factory has no endpoint, counterParty keeps its old reference and the result is
        // false.
        Endpoint endpoint = EndpointFactory.getEndpoint(counterPartyID);
        if (endpoint != null) {
            counterParty = endpoint;
            return counterParty.isNormalOrAdding() || EndpointState.deleting.equals(counterParty.getEndpointState());
        } // end if
        log(Level.FINE, "Counter party is not valid");
        return false;
    } // end method

    /**
     * Quarantined counterparties go to QUARANTINE. Normal or adding ones get a new peer-to-peer
     * client in PENDING_CLIENT_CONNECTION, and any other state, such as deleting, leads to
     * ZEROIZING.
     */
    private void startClientConnection() {
        if (isShouldQuarantine()) {
            log(Level.FINE, "Quarantine counterParty");
            setConnectionState(ConnectionState.QUARANTINE);
        } else {
            if (counterParty.isNormalOrAdding()) {
                setConnectionState(ConnectionState.PENDING_CLIENT_CONNECTION);
                log(Level.FINE, "Starting client connection");
                pendingClient = new MiviViaPeerToPeerClient(this, counterPartyID);
            } else {
                setConnectionState(ConnectionState.ZEROIZING);
                log(Level.FINE, "Failed to start connection, counterParty is zeroizing");
            } // end else
        } // end if
    } // end method

    /**
     * Core-only client tunnel start. The state is set before the tunnel is created, and the
     * tunnel's flow is kept in pendingFlowID so that poison events can be matched against it.
     */
    private void startClientTunnelConnectionCoreOnly() {
        if (isShouldQuarantine()) {
            log(Level.FINE, "Quarantine counterParty");
            dropPendingTunnel();
            setConnectionState(ConnectionState.QUARANTINE_CORE_ONLY);
        } else {
            if (counterParty.isNormalOrAdding()) {
                setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION_CORE_ONLY);
                log(Level.FINE, "Starting client tunnel");
                dropPendingTunnel();
                pendingTunnel = new MiviViaTunnelClient(counterPartyID);
                pendingFlowID = pendingTunnel.getFlowID();
            } else {
                setConnectionState(ConnectionState.ZEROIZING);
                log(Level.FINE, "Failed to start connection, counterParty is zeroizing");
            } // end else
        } // end if
    } // end method

    /**
     * Same as the core-only start, but it enters the plain PENDING_CLIENT_TUNNEL_CONNECTION and
     * QUARANTINE states.
     */
    private void startClientTunnelConnection() {
        if (isShouldQuarantine()) {
            log(Level.FINE, "Quarantine counterParty");
            dropPendingTunnel();
            setConnectionState(ConnectionState.QUARANTINE);
        } else {
            if (counterParty.isNormalOrAdding()) {
                setConnectionState(ConnectionState.PENDING_CLIENT_TUNNEL_CONNECTION);
                log(Level.FINE, "Starting client tunnel");
                dropPendingTunnel();
                pendingTunnel = new MiviViaTunnelClient(counterPartyID);
                pendingFlowID = pendingTunnel.getFlowID();
            } else {
                setConnectionState(ConnectionState.ZEROIZING);
                log(Level.FINE, "Failed to start connection, counterParty is zeroizing");
            } // end else
        } // end if
    } // end method

    /**
     * Synchronized, and guarded by keepRunning so that only the first call does anything. It
     * enters DESTROYED, drops the active and pending sessions and runs transient cleanup. Between
     * replicators and MCPs it also writes the event history to a file in the working directory.
     */
    synchronized void destroy() {
        if (keepRunning) {
            setConnectionState(ConnectionState.DESTROYED);
            log(Level.FINE, "Destroy called");
            keepRunning = false;
            dropActiveSession();
            dropPendingConnection();
            cleanupTransientCounterParties();
            if ((Constants.I_AM_A_REPLICATOR && counterPartyIsMCP)
                    || (Constants.I_AM_AN_MCP && counterPartyIsReplicator)) {
                // dump the event history to a file for debugging
                try (FileOutputStream fos = new FileOutputStream((new Date(System.currentTimeMillis())) + " - " + counterParty.getEndpointID().getFileName())) {
                    // One line per event: the event's text, an arrow and the resulting state name,
                    // in history order; a failing write is printed and the remaining entries are
                    // still attempted.
                    eventHistory.forEach((event, state) -> {
                        try {
                            fos.write(event.toString().getBytes());
                            fos.write(" --> ".getBytes());
                            fos.write(state.name().getBytes());
                            fos.write("\n".getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } // end catch
                    }); // end method                    
                } catch (IOException e) {
                    e.printStackTrace();
                } // end catch
            } // end if
        } // end if
    } // end method    

    boolean isAlive() {
        return keepRunning;
    } // end method

    /**
     * True only for a disconnected entry with a human-or-thing counterparty that was created
     * before metric. For example, created at 1,000 with metric 5,000 it is expired; connected
     * entries never are.
     */
    boolean isExpired(long metric) {
        return ((!connected) && (counterPartyIsHumanOrThing)) ? (fibCreationTime < metric) : false;
    } // end method

    /**
     * Only humans and things need a touch, once more than TIME_BETWEEN_EACH_TOUCH has passed since
     * the last connection; without metadata the answer is false.
     */
    boolean isNeedTouch(long now) {
        if (metaData != null) {
            return (Constants.I_AM_A_HUMAN_OR_THING) ? (now - metaData.whenLastConnected) > Constants.TIME_BETWEEN_EACH_TOUCH : false;
        } // end if
        return false;
    } // end method

    ConnectionType getConnectionType() {
        try {
            // Returns none without a session and quarantine in a quarantine state; otherwise it
            // asks the session, and any exception from that also yields none.
            return (activeSession != null) ? (isQuarantined()) ? ConnectionType.quarantine : activeSession.getConnectionType() : ConnectionType.none;
        } catch (Exception ex) {
            return ConnectionType.none;
        } // end catch
    } // end method

    MiviViaSession getActiveSession() {
        return activeSession;
    } // end method

    boolean isConnected() {
        return connected;
    } // end method

    /**
     * These counters do nothing when metaData is null.
     */
    void incrementPacketsReceived() {
        if (metaData != null) {
            metaData.incrementTotalPacketsReceived();
        } // end if
    } // end method

    void addPacketsReceived(long packetsReceived) {
        if (metaData != null) {
            metaData.addPacketsReceived(packetsReceived);
        } // end if
    } // end method

    void incrementPacketsSent() {
        if (metaData != null) {
            metaData.incrementTotalPacketsSent();
        } // end if
    } // end method

    void addPacketsSent(long packetsSent) {
        if (metaData != null) {
            metaData.addPacketsSent(packetsSent);
        } // end if
    } // end method

    /**
     * Only empties the queues and NAKs the associated transactions; the state is left to the
     * caller.
     */
    private void startZeroizationMode() {
        purgePayloadQueue();
        log(Level.FINE, "Start zeroizer mode");
    } // end method

    /**
     * Queued containers plus one for the container in flight; for example, three queued and one in
     * flight give 4.
     */
    long getTotalBacklog() {
        if (activePayloadContainer != null) {
            return getTotalQueueSize() + 1;
        } else {
            return getTotalQueueSize();
        } // end else
    } // end method

    /**
     * Builds a statistics snapshot. Address lookups that fail leave the addresses null, and uptime
     * is in whole seconds since the last connection while connected, e.g. 90,500 ms gives 90.
     * Without metadata the packet counts are reported as -1.
     */
    NetworkStatistics getNetworkStatistics() {
        String endpointType = EndpointType.unknown.name();
        if (counterParty != null) {
            endpointType = counterParty.getEndpointType().name();
        } // end if
        InetAddress localInetAddress = null;
        try {
            if (activeSession != null) {
                localInetAddress = activeSession.getLocalInetAddress();
            } // end if
        } catch (Exception ignored) {
        } // end catch
        InetAddress remoteInetAddress = null;
        try {
            if (activeSession != null) {
                remoteInetAddress = activeSession.getRemoteInetAddress();
            } // end if
        } catch (Exception ignored) {
        } // end catch
        long upTime = 0;
        if (metaData != null) {
            if (connected) {
                upTime = TimeUnit.MILLISECONDS.toSeconds(MiviVia.getSystemCurrentTimeMillis() - metaData.whenLastConnected);
            } // end if
            return new NetworkStatistics(counterPartyID, endpointType, upTime, metaData.totalPacketsSent,
                    metaData.totalPacketsReceived, getTotalBacklog(), getConnectionType(), isAssistRequested(), peakPayloadBacklog, localInetAddress, remoteInetAddress);
        } // end if
        return new NetworkStatistics(counterPartyID, endpointType, upTime, -1, -1, getTotalBacklog(),
                getConnectionType(), isAssistRequested(), peakPayloadBacklog, localInetAddress, remoteInetAddress);
    } // end method

    /**
     * True only in the two states that wait for a connection assist.
     */
    boolean isAssistRequested() {
        if (connectionState != null) {
            return (ConnectionState.WAITING_FOR_CONNECTION_ASSIST.equals(connectionState)
                    || ConnectionState.WAITING_FOR_CONNECTION_ASSIST_CORE_ONLY.equals(connectionState));
        } else {
            return false;
        } // end else
    } // end method

    /**
     * Clears the metadata counters, when metadata exists, and the peak backlog.
     */
    void clearNetworkStatistics() {
        if (metaData != null) {
            metaData.clearNetworkStatistics();
        } // end if
        peakPayloadBacklog = 0;
    } // end method

} // end class
