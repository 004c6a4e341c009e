package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;
import inet.ipaddr.ipv4.IPv4Address;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.dns.DNSManager;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.tag.Tag;

import java.net.Inet4Address;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HyperSpaceConduit {
    private static final Logger LOG = Logger.getLogger(HyperSpaceConduit.class.getSimpleName());
    private static final String TAGS = "a", FEDERATION_ID = "b", ENDPOINT_ID = "c", CONNECTED = "d", DESTINATION_ADDRESSES = "e", STATE = "f", HOST_NAME = "g", APPLICATION_TYPE = "h", HYPERSPACE_IP = "i";
    @Field(description = "Conduit tags", key = TAGS)
    public CopyOnWriteArrayList<Tag> tags = new CopyOnWriteArrayList<>();// Tags associated with this conduit
    public TagConfiguration tagConfiguration; // Configuration parameters derived from the tags
    @Field(description = "Destination federation ID", key = FEDERATION_ID)
    public FederationID destinationFederationID;
    @Field(description = "Destination endpoint ID", key = ENDPOINT_ID)
    public EndpointID destinationEndpointID; // Identifier of the remote HyperSpace endpoint
    private boolean keepRunning = false; // Flag to signal shutdown
    @Field(description = "Destination addresses", example = "10.0.0.1", key = DESTINATION_ADDRESSES)
    private final CopyOnWriteArrayList<IPAddress> destinationAddresses = new CopyOnWriteArrayList<>();// Collection of destination IP addresses associated with this conduit
    private final ArrayList<IPAddress> dnsServers = new ArrayList<>(); // Collection of registered DNS servers
    private final ArrayList<String> dnsSearchDomains = new ArrayList<>(); // Collection of registered DNS search domains
    public IPv4Address counterPartyIPv4Address; // The IPv4 address correlated with the remote endpoint's ID
    public byte[] counterPartyIPv4AddressByteArray; // The raw address representation of the peer's IP address
    private final ReentrantLock lock = new ReentrantLock(); // Lock to ensure thread safety for concurrent event handling
    @Field(description = "Connected state", example = "true", key = CONNECTED)
    private boolean currentConnectedState = false; // Current known connected state of the remote endpoint
    @Field(description = "DNS entry name", example = "device.local", key = HOST_NAME)
    public String dnsEntryName;
    @Field(description = "Application type", example = "hyperSpace", key = APPLICATION_TYPE)
    public String applicationType;
    @Field(description = "HyperSpace IP", example = "192.168.1.1", key = HYPERSPACE_IP)
    public String hyperSpaceIPString;

    /**
     * Defines the finite state machine (FSM) states for managing the HyperSpace Conduit.
     * <p>
     * This enum tracks the operational lifecycle of a conduit, handling network instability,
     * configuration changes, and handshake protocols.
     */
    public enum State {
        /** The initial state or the state after a disconnection. In this state, the conduit
         * waits for connectivity to the remote endpoint.*/
        disconnected,

        /** A ping has been sent to the remote endpoint, and the conduit is awaiting confirmation.*/
        waitForPingReply,

        /** The primary operational state. The remote endpoint is reachable.*/
        active,

        /** A temporary state entered when a Peer-to-Peer (P2P) connection is established.
         * <p>
         * In this state, the conduit strips its HyperSpace destination addresses. It does <b>not</b>
         * terminate the conduit or trigger a dispose event.
         * <p>
         * <b>Transitions:</b>
         * <ul>
         * <li>Entered from <code>active</code> or <code>waitForPingReply</code> upon {@link EventType#prePeerToPeer}.</li>
         * <li>Exits to <code>disconnected</code> upon {@link EventType#postPeerToPeer} to
         *     trigger a re-connection handshake.</li>
         * </ul>*/
        idle,

        /** A shutdown protocol has begun. All routes are removed, and the state is fixed.
         * No further events will be processed.*/
        shutdown,

        /** The conduit is temporarily paused.*/
        suspended
    }

    // Events that can trigger state changes within the FSM
    enum EventType {
        prePeerToPeer,  // Indicates that the endpoints have set up a P2P network connection
        postPeerToPeer, // Indicates that the endpoints P2P network connection might have been torn down
        pingReply,      // A ping reply was received from the endpoint
        timeout,        // The ping has taken longer than allowed
        sendPing,       // Triggers the reachability check
        disconnect,     // The endpoint disconnected
        update,         // Something changed, update routing tables
        created,        // A conduit was created
        endpointConnected, // The remote endpoint is connected
        replicatorConnected, // The replicator connected
        shutdown,
        suspend,
        resume
    }

    // Current operational state of the finite state machine
    @Field(description = "Conduit state", example = "active", key = STATE)
    public State currentState = State.disconnected;

    /**
     * Utility logging method that prepends the DNS entry name of the conduit to the message.
     * @param loggingLevel The severity level (INFO, WARNING, etc.).
     * @param message The log message string.
     */
    private void log(Level loggingLevel, String message) {
        LOG.log(loggingLevel, "[{0}]: {1} ", new Object[]{dnsEntryName, message});
    }

    private void log(Level loggingLevel, String message, Object param1) {
        if (LOG.isLoggable(loggingLevel)) {
            // Formatting is skipped when the level is disabled, avoiding the MessageFormat cost on
            // hot paths.
            log(loggingLevel, MessageFormat.format(message, param1));
        }
    }

    private void log(Level loggingLevel, String message, Object[] params) {
        if (LOG.isLoggable(loggingLevel)) {
            log(loggingLevel, MessageFormat.format(message, params));
        }
    }

    private void log(Level loggingLevel, String message, Throwable thrown) {
        if (LOG.isLoggable(loggingLevel)) {
            log(loggingLevel, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }

    /**
     * Used only by fromJSON. init() is not run, so keepRunning stays false, the counterparty
     * address fields stay null, and tagConfiguration is set only if tags are present.
     */
    private HyperSpaceConduit() {
    }

    /**
     * Standard constructor for creating a new conduit instance.
     * @param tags properties that will apply
     * @param destinationEndpoint the remote endpoint that is reachable through the conduit
     */
    public HyperSpaceConduit(List<Tag> tags, Endpoint destinationEndpoint) {
        this.tags.addAll(tags);
        this.destinationFederationID = destinationEndpoint.getFederationID();
        this.destinationEndpointID = destinationEndpoint.getEndpointID();
        this.dnsEntryName = DNSManager.getInstance().extractDNSEntryNameFrom(destinationEndpoint);
        this.applicationType = destinationEndpoint.getApplicationType();
        init();
    }

    /**
     * Initializes the counterparty address and the tag configuration.
     */
    private void init() {
        keepRunning = true;
        log(Level.INFO, "Initializing HyperSpace conduit {0}", destinationEndpointID);
        counterPartyIPv4Address = AddressConverter.endpointIDToIPV4Address(destinationEndpointID);
        counterPartyIPv4AddressByteArray = counterPartyIPv4Address.getBytes();
        hyperSpaceIPString = counterPartyIPv4Address.withoutPrefixLength().toString();
        tagConfiguration = new TagConfiguration(tags);
        log(Level.INFO, "{0}: Remote address is {1}, {2}", new Object[]{dnsEntryName, counterPartyIPv4Address, tagConfiguration});
    }

    /**
     * Updates properties associated with this conduit.
     * Some property effects do not require an update.
     * @param tags a list of updated properties
     */
    void setTags(List<Tag> tags) {
        try {
            lock.lock();
            // Order-insensitive comparison. A list that differs only by duplicates or order counts
            // as unchanged and triggers no update. An empty list clears the tags but keeps the
            // previous tagConfiguration and fires no update.
            if (!this.tags.containsAll(tags) || !tags.containsAll(this.tags)) {
                this.tags.clear();
                this.tags.addAll(tags);
                if (!this.tags.isEmpty()) {
                    tagConfiguration = new TagConfiguration(tags);
                    log(Level.FINE, "TagConfiguration updated {0}", tagConfiguration);
                    // Runs the event inline under the held lock. It recomputes routes only when
                    // the conduit is active.
                    handleEvent(EventType.update);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Compares two tags and updates tags if they have changes that might affect how traffic is routed towards this endpoint.
     * @param tag tag to compare
     * @return true if the tag is not present on this conduit, false otherwise.
     */
    boolean checkTagForChanges(Tag tag) {
        try {
            lock.lock();
            // check if the tag exists and if it has changed
            if (tags.contains(tag)) {
                // Tag.equals identifies the same tag; isDifferent then detects changed content.
                // The loop returns after the first changed match.
                for (Tag t : tags) {
                    if (t.equals(tag)) {
                        // found the tag, now check if there are differences
                        if (t.isDifferent(tag)) {
                            // changed tag, need to update myself
                            tags.remove(t);
                            // Removing and re-adding through the copy-on-write list is what lets
                            // this loop keep iterating over its snapshot while the list is
                            // modified.
                            tags.add(tag);
                            log(Level.INFO, "Tag [{0}] changed", tag.tagName);
                            // update changed tag configuration parameter
                            tagConfiguration = new TagConfiguration(tags);
                            handleEvent(EventType.update);
                            return false; // we had to update the conduit
                        }
                    }
                }
            } else {
                log(Level.INFO, "Tag {0} is not present on this conduit", tag.tagName);
                // true means the tag is new to this conduit. false covers both "changed and
                // applied" and "unchanged".
                return true;
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a serialized representation of this object as a JSON object.
     * @return JSON representation of this object.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (!tags.isEmpty()) {
            JSONArray tagArray = new JSONArray();
            tags.forEach(tag -> tagArray.put(tag.toJSON()));
            result.put(TAGS, tagArray);
        }
        result.put(FEDERATION_ID, destinationFederationID.toString());
        result.put(ENDPOINT_ID, destinationEndpointID.toString());
        result.put(CONNECTED, currentConnectedState);
        JSONArray array = new JSONArray();
        destinationAddresses.forEach(ipAddress -> array.put(ipAddress.toAddressString().toString()));
        result.put(DESTINATION_ADDRESSES, array);
        result.put(STATE, currentState.name());
        result.put(HOST_NAME, dnsEntryName);
        result.put(APPLICATION_TYPE, applicationType);
        result.put(HYPERSPACE_IP, hyperSpaceIPString);
        return result;
    }

    /**
     * Restores a HyperSpace Conduit from a JSON object
     * @param json JSON representation of a conduit
     * @return a HyperSpaceConduit
     */
    public static HyperSpaceConduit fromJSON(JSONObject json) {
        // Keys may arrive in any order. That is why TAGS builds its configuration from its own
        // array alone, and unknown keys are skipped by the default branch.
        HyperSpaceConduit result = new HyperSpaceConduit();
        json.keySet().forEach(key -> {
            switch (key) {

                case TAGS: {
                    JSONArray tagArray = json.getJSONArray(key);
                    for (int i = 0; i < tagArray.length(); i++) {
                        result.tags.add(Tag.fromJSON(tagArray.getJSONObject(i)));
                    }
                    if (!result.tags.isEmpty()) {
                        result.tagConfiguration = new TagConfiguration(result.tags);
                    }
                    break;
                }
                case FEDERATION_ID: {
                    result.destinationFederationID = FederationID.fromString(json.getString(key));
                    break;
                }
                case ENDPOINT_ID: {
                    result.destinationEndpointID = EndpointID.fromString(json.getString(key));
                    break;
                }
                case DESTINATION_ADDRESSES: {
                    JSONArray array = json.getJSONArray(key);
                    // Duplicates are collapsed. An unparseable address is logged and skipped
                    // rather than failing the whole restore.
                    HashSet<IPAddress> ipAddresses = new HashSet<>();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            IPAddressString ipAddressString = new IPAddressString(array.getString(i));
                            ipAddresses.add(ipAddressString.getAddress());
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Got exception when restoring destination address " + array.getString(i), ex);
                        }
                    }
                    result.destinationAddresses.addAll(ipAddresses);
                    break;
                }
                case STATE: {
                    // An unknown state name makes valueOf throw, and the whole restore fails.
                    result.currentState = State.valueOf(json.getString(key));
                    break;
                }
                case CONNECTED: {
                    result.currentConnectedState = json.getBoolean(key);
                    break;
                }
                case HOST_NAME: {
                    result.dnsEntryName = json.getString(key);
                    break;
                }
                case APPLICATION_TYPE: {
                    result.applicationType = json.getString(key);
                    break;
                }
                case HYPERSPACE_IP: {
                    result.hyperSpaceIPString = json.getString(key);
                    break;
                }
                default: {

                }
            }
        });
        return result;
    }

    /**
     * Checks if the remote endpoint is in a connected state.
     * @return true if the remote endpoint is connected, false if it is not
     */
    public boolean isConnected() {
        try {
            lock.lock();
            return currentConnectedState;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true if the current state of the remote endpoint is 'active'
     * @return true if the current state is 'active', false if not
     */
    public boolean isActive() {
        return State.active.equals(currentState);
    }

    /**
     * Introduce a new event to handle.
     *
     * @param eventType the event type that describes what happened.
     */
    private void dispatchEvent(EventType eventType) {
        // Runs the event on a new virtual thread so the caller never blocks on the lock. Order
        // between two dispatched events is not guaranteed, since each thread competes for the lock
        // independently.
        Thread.ofVirtual().name("handle event").start(() -> {
            handleEvent(eventType);
        });
    }

    void suspend() {
        dispatchEvent(EventType.suspend);
    }

    void resume() {
        dispatchEvent(EventType.resume);
    }

    /**
     * Refreshes the cached connected flag and, only when the peer is reachable, queues a sendPing.
     * In disconnected, sendPing leads to waitForPingReply, so this is how the re-handshake is
     * restarted after a timeout, postPeerToPeer or resume.
     */
    private void checkConnection() {
        currentConnectedState = MiviVia.getInstance().isConnected(destinationEndpointID);
        if (currentConnectedState) {
            dispatchEvent(EventType.sendPing);
        }
    }

    /**
     * Sends a ping to the remote endpoint, to make sure the other end is there.
     */
    private void sendPing() {
        log(Level.FINE, "{0}: SendPing", destinationEndpointID);
        checkConnection();
        // When the peer is not connected, the timeout is handled inline and the ping below is
        // still sent. From waitForPingReply the timeout moves the state to disconnected, so a
        // later ack arriving there is ignored.
        if (!isConnected()) { // remote device does not seem to be available
            LOG.log(Level.INFO, "{0}: Not connected, cannot send ping", destinationEndpointID);
            handleEvent(EventType.timeout);
        }
        // The reply handler waits 10 seconds (10 * 1000 = 10000 ms) before calling nak.
        MiviVia.getInstance().ping(destinationEndpointID, new ReplyHandler() {

            @Override
            public void ack(Payload payload) {
                log(Level.FINE, "{0}: Got Ping Reply", destinationEndpointID);
                dispatchEvent(EventType.pingReply);
            }

            @Override
            public void nak() {
                log(Level.WARNING, "{0}: Got ping timeout", destinationEndpointID);
                // The timeout is delayed by 100 ms on its own thread and dropped once shutdown has
                // cleared keepRunning, so a late NAK cannot drive the state machine after
                // shutdown.
                Thread.ofVirtual().name("NAK").start(() -> {
                    TimeUtils.sleep(100, TimeUnit.MILLISECONDS);
                    if (keepRunning)
                        handleEvent(EventType.timeout);
                });

            }
        }, TimeUnit.SECONDS.toMillis(10), "HyperSpace Check");
    }

    /**
     * Cleanup this conduit, by purging all associated destination addresses.
     */
    private void reset() {
        // Returns destination addresses to the manager before forgetting them. An empty set skips
        // the manager call entirely.
        if (!destinationAddresses.isEmpty()) {
            log(Level.FINE, "{0}: Reset", destinationEndpointID);
            HyperSpaceConduitManager.getInstance().purgeAddresses(destinationAddresses);
            destinationAddresses.clear();
        }
    }

    /**
     * A same-state transition is a silent no-op, so it produces no log line.
     */
    private void changeState(EventType eventType, State nextState) {
        if(nextState!=currentState){
            log(Level.INFO, "{0}: Current State [{1}] -> Event [{2}] -> Next State [{3}]", new Object[]{destinationEndpointID, currentState, eventType, nextState});
            currentState = nextState;
        }
    }

    /**
     * This bulky method orchestrates the connection phases of a HyperSpace Conduit.
     * It follows a finite-state-machine pattern to ensure that routes are only
     * declared once the peer is reachable and that all routes are synched with the
     * local tun interface.
     *
     * @param eventType The event that triggered this handler.
     */
    void handleEvent(EventType eventType) {
        // Every public transition funnels through here under the reentrant lock, so callbacks from
        // sendPing, reset and update run with the lock already held by this thread. Events that
        // must not run inline (ping replies, suspend, resume) go through dispatchEvent instead and
        // queue on the lock from a virtual thread.
        try {
            lock.lock();
            log(Level.INFO, "Current State [{0}] -> Event [{1}]", new Object[]{currentState, eventType});
            switch (currentState) {
                // shutdown is terminal; every event is logged and ignored, including resume.
                case shutdown -> {
                    log(Level.WARNING, "{0}: Ignoring event {1}, shutdown", new Object[]{destinationEndpointID, eventType});
                }
                case disconnected -> {
                    switch (eventType) {
                        case prePeerToPeer -> {
                        }
                        case disconnect -> {
                        }
                        case shutdown -> {
                            reset();
                            changeState(eventType, State.shutdown);
                        }
                        case postPeerToPeer,
                                sendPing,
                                update,
                                created,
                                endpointConnected, replicatorConnected,
                                resume -> {
                            // Nothing happens while the peer is unreachable; the conduit stays
                            // disconnected until a later event finds it connected. If the manager
                            // is suspended, the conduit parks in suspended instead of pinging.
                            if (MiviVia.getInstance().isConnected(destinationEndpointID)) {
                                if (HyperSpaceConduitManager.getInstance().isSuspended()) {
                                    changeState(eventType, State.suspended);
                                    return;
                                }
                                changeState(eventType, State.waitForPingReply);
                                // sendPing runs inline while the lock is held. Its ack is
                                // dispatched asynchronously, so pingReply is processed only after
                                // this handler returns.
                                sendPing(); // this is a check if the endpoint is still alive
                            }
                        }
                        case suspend -> {
                            reset();
                            changeState(eventType, State.suspended);
                        }
                        case pingReply -> {
                        }
                        case timeout -> {
                        }
                    }
                }
                case waitForPingReply -> {
                    switch (eventType) {
                        case prePeerToPeer -> {
                            // The state changes before reset() so that routes are purged for a
                            // conduit already marked idle. The P2P path carries the traffic, and
                            // the conduit is kept rather than disposed.
                            changeState(eventType, State.idle);
                            reset();
                        }
                        case pingReply -> {
                            changeState(eventType, State.active);
                            // Routes are installed only after a ping reply, so destinations are
                            // never declared for an unreachable peer.
                            update();
                        }
                        case timeout -> { // Exception when pinging remote, connection broken ?
                            changeState(eventType, State.disconnected);
                            // Leaves the conduit in disconnected and, if the peer still reports
                            // connected, queues another ping, so a connected peer is retried until
                            // it answers.
                            checkConnection(); // ensure connection state is valid
                        }
                        case disconnect -> {
                            changeState(eventType, State.disconnected);
                            reset();
                        }
                        case shutdown -> {
                            reset();
                            changeState(eventType, State.shutdown);
                        }
                        case suspend -> {
                            reset();
                            changeState(eventType, State.suspended);
                        }
                        case sendPing -> {
                        }
                        case postPeerToPeer -> {
                        }
                        case endpointConnected, replicatorConnected, resume -> {
                        }
                        case created -> {
                        }
                        case update -> {
                        }
                    }
                }
                case active -> {
                    switch (eventType) {
                        // In active, update events recompute routes and DNS state from the current
                        // tags; in every other state they are ignored.
                        case update -> {
                            update();
                        }
                        case prePeerToPeer -> {
                            changeState(eventType, State.idle);
                            reset();
                        }
                        case disconnect -> {
                            changeState(eventType, State.disconnected);
                            reset();
                        }
                        case shutdown -> {
                            reset();
                            changeState(eventType, State.shutdown);
                        }
                        case suspend -> {
                            reset();
                            changeState(eventType, State.suspended);
                        }
                        case postPeerToPeer -> {
                        }
                        case sendPing -> {
                        }
                        case endpointConnected,
                                replicatorConnected,
                                resume -> {
                        }
                        case pingReply -> {
                        }
                        case created -> {
                        }
                        case timeout -> {
                        }
                    }
                }
                case idle -> {
                    switch (eventType) {
                        case disconnect -> {
                            changeState(eventType, State.disconnected);
                            reset();
                        }
                        case shutdown -> {
                            reset();
                            changeState(eventType, State.shutdown);
                        }
                        case suspend -> {
                            reset();
                            changeState(eventType, State.suspended);
                        }
                        case postPeerToPeer -> {
                            // Leaving P2P goes through disconnected, not straight to active, so
                            // routes are re-added only after a fresh ping confirms the peer.
                            changeState(eventType, State.disconnected);
                            checkConnection();
                        }
                        case created -> {
                        }
                        case endpointConnected -> {
                        }
                        case pingReply -> {
                        }
                        case prePeerToPeer -> {
                        }
                        case replicatorConnected -> {
                        }
                        case resume -> {
                        }
                        case sendPing -> {
                        }
                        case timeout -> {
                        }
                        case update -> {
                        }
                    }
                }
                case suspended -> {
                    switch (eventType) {
                        case disconnect -> {
                            reset();
                            changeState(eventType, State.disconnected);
                        }
                        case shutdown -> {
                            reset();
                            changeState(eventType, State.shutdown);
                        }
                        case resume -> {
                            // Resume mirrors the P2P exit: it goes to disconnected and re-checks
                            // the connection rather than restoring the previous state.
                            changeState(eventType, State.disconnected);
                            checkConnection();
                        }
                        case created -> {
                        }
                        case endpointConnected -> {
                        }
                        case pingReply -> {
                        }
                        case postPeerToPeer -> {
                        }
                        case prePeerToPeer -> {
                        }
                        case replicatorConnected -> {
                        }
                        case sendPing -> {
                        }
                        case suspend -> {
                        }
                        case timeout -> {
                        }
                        case update -> {
                        }
                    }

                }
            }
        } finally {
            lock.unlock();
        }
    }

    boolean setDNSEntryName(String dnsEntryName) {
        // Returns true only on an actual change. Null is compared by value through Objects.equals.
        if (!Objects.equals(dnsEntryName, this.dnsEntryName)) {
            this.dnsEntryName = dnsEntryName;
            return true;
        }
        return false;
    }

    boolean isOriginNATEnabled() {
        try {
            lock.lock();
            return tagConfiguration != null && tagConfiguration.originNatEnabled;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Update the forwarding information base and the routing information base, when it was established that the endpoint is connected.
     */
    void update() {
        try {
            lock.lock();
            Endpoint endpoint = MiviVia.getInstance().getEndpoint(destinationEndpointID);
            if (endpoint == null) {// no endpoint, we cannot communicate, so no need to compute routes
                log(Level.WARNING, "{0}: No endpoint while updating destination addresses", destinationEndpointID);
                return;
            }
            setDNSEntryName(DNSManager.getInstance().extractDNSEntryNameFrom(endpoint));
            if (tagConfiguration == null) {
                log(Level.WARNING, "{0}: TagConfiguration is null. Skipping conduit update.", dnsEntryName);
                return;
            }
            // The connected flag is refreshed here as well, so a stale true from an earlier ping
            // does not install routes for a peer that has since dropped.
            currentConnectedState = MiviVia.getInstance().isConnected(destinationEndpointID);
            if (!currentConnectedState) {// HyperSpace is currently not connected, nothing to do
                log(Level.INFO, "{0}: HyperSpace conduit disconnected", dnsEntryName);
                return;
            }
            ConnectionType connectionType = MiviVia.getInstance().getNetworkStatistics(destinationEndpointID).getConnectionType();
            log(Level.INFO, "{0}: HyperSpace conduit connected with connection type [{1}]", new Object[]{destinationEndpointID, connectionType.name()});
            // HyperSpace is active
            HashSet<IPAddress> addressesToAdd = new HashSet<>();
            HashSet<IPAddress> addressesToDelete = new HashSet<>();
            HashSet<IPAddress> allAddresses = new HashSet<>();
            HashSet<String> searchDomainsToAdd = new HashSet<>();
            HashSet<String> searchDomainsToDelete = new HashSet<>();
            HashSet<IPAddress> dnsServersToAdd = new HashSet<>();
            HashSet<IPAddress> dnsServersToDelete = new HashSet<>();
            // The peer's own address is always a destination. Extra addresses are added only on a
            // federation agent: proxy device addresses for a proxy agent, otherwise the endpoint's
            // IPv4 host addresses when origin NAT is on.
            allAddresses.add(counterPartyIPv4Address); // always add the peer's address
            // Add the endpoint network addresses
            if (AgentConfiguration.FEDERATION_AGENT) { // only if this is a federation agent
                if ("io.miviVia.hyperspace.proxyAgent".equals(endpoint.getApplicationType())) {
                    allAddresses.addAll(tagConfiguration.getProxyDeviceAddresses());
                } else if (tagConfiguration.originNatEnabled) {
                    endpoint.getSignet().getNetworkAddresses().forEach(inetAddress -> {
                        if (inetAddress instanceof Inet4Address) { // only IPv4 is supported here
                            IPv4Address iPv4Address = new IPv4Address((Inet4Address) inetAddress, 32); // host prefix
                            if (!tagConfiguration.isExcludedAddress(iPv4Address)) {
                                allAddresses.add(iPv4Address);
                            }
                        }
                    });
                }
            }
            // Computes a set difference against the current destinations. For example, if current
            // is {A,B} and desired is {B,C}, then the add set is {C} and the delete set is {A}.
            allAddresses.forEach(ipAddress -> {
                if (!destinationAddresses.contains(ipAddress))
                    addressesToAdd.add(ipAddress);
            });
            destinationAddresses.forEach(ipAddress -> {
                if (!allAddresses.contains(ipAddress))
                    addressesToDelete.add(ipAddress);
            });
            log(Level.INFO, "{0}: UpdateDestinationAddresses to add {1}, delete {2}", new Object[]{destinationEndpointID, addressesToAdd, addressesToDelete});
            // Local state is updated before the tunnel and manager calls, so the sets reflect
            // intent even if a later call throws.
            destinationAddresses.removeAll(addressesToDelete);
            destinationAddresses.addAll(addressesToAdd);
            // Add routes to the local tun interface
            TunnelManager.addRoutes(new ArrayList<>(addressesToAdd));
            HyperSpaceConduitManager.getInstance().purgeAddresses(new ArrayList<>(addressesToDelete));
            // The routing information base is cleared only when routes were added, so lookups
            // re-resolve toward the new, more specific routes. Deletions alone do not clear it.
            if (!addressesToAdd.isEmpty()) { // refresh to take over new route
                HyperSpaceConduitManager.getInstance().clearRoutingInformationBase();
            }
            // Check for DNS servers to add
            tagConfiguration.dnsServers.forEach(ipAddress -> {
                if (!dnsServers.contains(ipAddress)) {
                    log(Level.FINER, "Need to add dns server {0}", ipAddress);
                    dnsServersToAdd.add(ipAddress);
                } else {
                    log(Level.FINER, "Already know about dns server {0}", ipAddress);
                }
            });
            // Check for DNS servers to delete
            dnsServers.forEach(ipAddress -> {
                if (!tagConfiguration.dnsServers.contains(ipAddress)) {
                    log(Level.FINER, "Need to delete dns server {0}", ipAddress);
                    dnsServersToDelete.add(ipAddress);
                } else {
                    log(Level.FINER, "Keep dns server {0}", ipAddress);
                }
            });
            // Check for DNS search domains to add
            tagConfiguration.dnsSearchDomains.forEach(searchDomain -> {
                if (!dnsSearchDomains.contains(searchDomain)) {
                    log(Level.FINER, "Need to add dns search domain {0}", searchDomain);
                    searchDomainsToAdd.add(searchDomain);
                } else {
                    log(Level.FINER, "Already know about dns search domain {0}", searchDomain);
                }
            });
            // Check for DNS search domains to delete
            dnsSearchDomains.forEach(searchDomain -> {
                if (!tagConfiguration.dnsSearchDomains.contains(searchDomain)) {
                    log(Level.FINER, "Need to delete dns search domain {0}", searchDomain);
                    searchDomainsToDelete.add(searchDomain);
                } else {
                    log(Level.FINER, "Keep dns search domain {0}", searchDomain);
                }
            });
            log(Level.FINE, "DNS Servers: to add {0}, to delete {1}", new Object[]{dnsServersToAdd, dnsServersToDelete});
            log(Level.FINE, "DNS Search Domains: to add {0}, to delete {1}", new Object[]{searchDomainsToAdd, searchDomainsToDelete});
            // update add commands
            if (!dnsServersToAdd.isEmpty()) {
                TunnelManager.addDNSServers(new ArrayList<>(dnsServersToAdd));
            }
            // update delete commands
            if (!dnsServersToDelete.isEmpty()) {
                TunnelManager.deleteDNSServers(new ArrayList<>(dnsServersToDelete));
            }
            dnsServers.removeAll(dnsServersToDelete);
            dnsServers.addAll(dnsServersToAdd);
            // update add commands
            if (!searchDomainsToAdd.isEmpty()) {
                TunnelManager.addDNSSearchDomains(new ArrayList<>(searchDomainsToAdd));
            }
            // update delete commands
            if (!searchDomainsToDelete.isEmpty()) {
                TunnelManager.deleteDNSSearchDomains(new ArrayList<>(searchDomainsToDelete));
            }
            dnsSearchDomains.removeAll(searchDomainsToDelete);
            dnsSearchDomains.addAll(searchDomainsToAdd);
            DNSManager.getInstance().updateDNSEntries(); // trigger update of attached DNS Entries
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the prefix length of the most specific destination address that contains the provided IP address.
     * The method iterates through all destination addresses associated with this conduit and checks if they
     * contain the specified IP address. If a match is found, it compares the network prefix lengths
     * to determine which one is the most specific (i.e., has the longer prefix).
     *
     * @param ipAddress the IP address to check for containment within the destination addresses
     * @return the prefix length of the most specific matching destination address, or -1 if no match is found
     */
    int getBestPrefixLengthThatContainsAddress(IPAddress ipAddress) {
        // Longest-prefix match over this conduit's destinations. The result is -1 when none
        // contains the address, which always loses to any real match, including a /0 (value 0).
        int bestPrefixLength = -1;
        for (IPAddress destinationAddress : destinationAddresses) {
            if (destinationAddress.contains(ipAddress)) {
                int prefixLength = destinationAddress.getNetworkPrefixLength();
                if (prefixLength > bestPrefixLength) {
                    bestPrefixLength = prefixLength;
                }
            }
        }
        return bestPrefixLength;
    }

    /**
     * Determines if traffic directed towards this conduits destination endpoint has to be origin NAT'ed
     *
     * @param destinationIPAddress the destination IP address of the traffic
     * @return true if the traffic has to get NAT'ed, false for direct traffic
     */
    boolean shouldOriginNat(IPAddress destinationIPAddress) {
        if (!isOriginNATEnabled()) {
            // segment does not use NAT, or no tag configuration.
            return false;
        } else {
            if (tagConfiguration.isProxyDevice(destinationIPAddress)) {
                // proxy devices are not origin NAT'ed
                return false;
            }
            // With origin NAT on, traffic is NAT'ed unless it targets the peer's own HyperSpace
            // address or a proxy device.
            return !counterPartyIPv4Address.equals(destinationIPAddress);
        }
    }

    /**
     * Shutdown the conduit, cancel all registered routes.
     */
    void shutdown() {
        try {
            lock.lock();
            // keepRunning makes shutdown idempotent. It is cleared first so that a pending NAK
            // timeout thread drops its event.
            if (keepRunning) {
                keepRunning = false;
                currentConnectedState = false;
                long startTime = System.nanoTime();
                System.out.println("HyperSpaceConduit " + dnsEntryName + " shutting down ...");
                handleEvent(EventType.shutdown);
                // These checks cover conduits restored by fromJSON, where init() never set these
                // fields.
                if ((counterPartyIPv4Address != null) && (tagConfiguration != null)) {
                    DNSManager.getInstance().updateDNSEntries(); // trigger update of attached DNS Entries
                }
                double deltaTime = (System.nanoTime() - startTime) / 1_000_000.0;
                System.out.println("HyperSpace Conduit " + dnsEntryName + " Shutdown in " + deltaTime + " ms");
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on the destination endpoint ID alone, so two conduits for the same
        // endpoint are equal whatever their tags or state.
        if (o == null || getClass() != o.getClass()) return false;
        HyperSpaceConduit that = (HyperSpaceConduit) o;
        return Objects.equals(destinationEndpointID, that.destinationEndpointID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(destinationEndpointID);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
