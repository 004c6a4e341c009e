/*
 * Runs the node's networking as a lazily built singleton. Its constructor starts FIB_GROUPS event
 * dispatchers, one single-thread host-stack lane per group, an event thread and the peer-to-peer
 * server. Outgoing payloads pass through send, queue and Assembler.split, and each FibEntryEvent
 * is routed by the counterparty's hash, so one counterparty always lands on one group. Received
 * lines are hashed the same way to a host-stack lane, where processPacket forwards, filters or
 * hands them to processPayload. That method matches replies against the shared transactions map
 * before it dispatches on the command. Connection and assistance listeners are called only from
 * the thread that drains eventQueue.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.salutation.SalutationPeerToPeerServer;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.tag.TagTarget;
import io.miviVia.utils.MiviViaThreadFactory;
import io.miviVia.utils.Settings;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.sentinel.SentinelGTSManager;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The networking engine: Netty servers and clients, the FIB of per-counterparty state machines,
 * transactions, the host stack that processes received packets, peer-to-peer tokens and the
 * endpoint-change event queue.
 */
public final class Transporter {

    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());

    /**
     * Selects the per-channel handler that createServer installs: MiviViaPeerToPeerServer for
     * miviVia and SalutationPeerToPeerServer for salutation.
     */
    public enum ServerHandlerType {
        miviVia,
        salutation
    }

    /**
     * Read once when the class initialises. It is used to refuse sends to this node and to
     * recognise packets addressed here.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    /**
     * Sizes both fibGroups and hostStack, and both routing methods take floorMod by it. A
     * counterparty therefore has the same index in each array.
     */
    private static final int FIB_GROUPS = Settings.intSetting("fibGroups", "FIB_GROUPS", 4);
    /**
     * Virtual directory for payloads waiting for a replicator. Each file is named by
     * System.nanoTime, so fetchReplicatorPayloadContainerFromStorage treats the smallest number as
     * the oldest.
     */
    private static final String REPLICATOR_QUEUE = "replicatorQueue";
    /**
     * Flows not used for this long are dropped by optimizeFlows.
     */
    private static final long FLOW_IDLE_TIME = TimeUnit.MINUTES.toMillis(10);
    /**
     * Conduit frames of one counterparty are gathered up to this many bytes (frames plus their
     * length fields) before the flush delay runs out.
     */
    private static final int MAXIMUM_CONDUIT_BATCH_BYTES = 64 * 1024;

    /**
     * Entries are added only through createFibEntry's computeIfAbsent and removed only by
     * purgeFibEntry, which checks that the entry being removed is the current one.
     */
    public final ConcurrentHashMap<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();
    /**
     * Filled by sendRequest and sendTagSwitchedTransaction before anything is sent. processPayload
     * reads it to pair an incoming payload with its request by TransactionID.
     */
    public final ConcurrentHashMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * Touched when tagSwitch forwards a packet. Entries are removed when there is no path, on
     * dropTunnel, and by the minute sweep in optimizeFlows.
     */
    private final ConcurrentHashMap<FlowID, Flow> flowTable = new ConcurrentHashMap<>();
    /**
     * Partial reassemblies keyed by AssemblerID. An entry leaves when its payload completes, or
     * through the minute sweep once no fragment has arrived within MAX_INTER_FRAGMENT_INTERVAL.
     */
    private final ConcurrentHashMap<AssemblerID, Assembler> assemblers = new ConcurrentHashMap<>();
    /**
     * One ConduitBatch per destination, created on the first batched frame for that destination.
     */
    private final ConcurrentHashMap<EndpointID, ConduitBatch> conduitBatches = new ConcurrentHashMap<>();

    /**
     * At least four threads, or one per processor if there are more. It runs transaction timeouts,
     * scheduleDelay timers, conduit flush timers and the two minute sweeps. shutdownNow cancels
     * whatever is still pending.
     */
    private final ScheduledExecutorService executorService =
            Executors.newScheduledThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()), new MiviViaThreadFactory("Transporter"));
    /**
     * Each dispatcher orders the FibEntryEvents of the counterparties that hash to its index.
     */
    private final FibGroupDispatcher[] fibGroups = new FibGroupDispatcher[FIB_GROUPS];
    /**
     * Each lane is a single-thread executor, so the packets of one counterparty are processed one
     * at a time and in arrival order.
     */
    private final ExecutorService[] hostStack = new ExecutorService[FIB_GROUPS];
    /**
     * One boss thread accepts connections. workerGroup performs the channel I/O for both accepted
     * and outgoing connections.
     */
    private final EventLoopGroup bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final EventLoopGroup workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    /**
     * The bind futures are kept so that shutdown can close the listening channels.
     */
    private final List<ChannelFuture> serverChannels = new CopyOnWriteArrayList<>();

    /**
     * Unbounded. Only processEvents takes from it, so listener callbacks run one at a time in
     * queue order.
     */
    private final BlockingQueue<EventContainer> eventQueue = new LinkedBlockingQueue<>();

    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> endpointConnectionChangeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AssistanceChangeListener> assistanceChangeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SendEmailListener> sendEmailListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ProcessWebHookListener> processWebHookListeners = new CopyOnWriteArrayList<>();
    /**
     * Readers copy it to a local before the null check. A concurrent set between the check and the
     * call therefore cannot cause a null dereference.
     */
    private volatile HyperSpaceConduitListener hyperSpaceConduitListener;

    /**
     * Peer-to-peer tokens: one per human or thing counterparty holding a session, counted per
     * session so the token returns when the last session of that counterparty releases it.
     */
    private final int maximumPeerToPeerTokens = Settings.intSetting("maximumPeerToPeerTokens", "MAXIMUM_PEER_TO_PEER_TOKENS", 64);
    /**
     * Maps each counterparty to the number of its sessions that hold a token. The map's size is
     * the number of tokens in use. Every change happens under synchronized(peerToPeerTokens), so
     * the capacity check and the update happen together.
     */
    private final Map<EndpointID, Integer> peerToPeerTokens = new ConcurrentHashMap<>();

    /**
     * Starts offLine, so no FIB entry connects until setNavigatorPolicy is called.
     */
    private volatile NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;
    /**
     * Set at the end of the constructor, whether or not the two port binds succeeded.
     */
    private volatile boolean ready = false;
    /**
     * Once false, routeFibEntryEvent and queuePacketToHostStack silently drop new work.
     */
    private volatile boolean keepRunning = true;

    /**
     * Holder-class idiom: the JVM initialises INSTANCE exactly once, on the first getInstance
     * call, and class initialisation makes that safe across threads.
     */
    private static class SingletonHelper {
        private static final Transporter INSTANCE = new Transporter();
    }

    public static Transporter getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * The groups and lanes are created first, so they exist before the event thread or the server
     * can route work to them.
     */
    private Transporter() {
        LOG.log(Level.INFO, "Transporter starting up");
        for (int i = 0; i < FIB_GROUPS; i++) {
            fibGroups[i] = new FibGroupDispatcher(i);
            hostStack[i] = Executors.newSingleThreadExecutor(new MiviViaThreadFactory("HostStack-" + i, Constants.MAXIMUM_PERFORMANCE_THREAD_PRIORITY));
        }
        // Runs processEvents until it takes a shutdown EventContainer.
        Thread.ofPlatform().name("Transporter event thread").start(this::processEvents);
        // The peer-to-peer server listens on base+0 and base+10; each bind is on the wildcard
        // address, so either port accepts both families where the stack is dual.
        ServerBootstrap server = createServer(ServerHandlerType.miviVia);
        Navigator navigator = Navigator.getInstance();
        // Each port is bound on its own. A failed bind is logged and skipped, so the other port
        // can still listen.
        for (int port : new int[]{navigator.getMiviViaIPV4Port(), navigator.getMiviViaIPV6Port()}) {
            // Blocks the constructor, and so the first getInstance call, until the bind has
            // finished.
            ChannelFuture future = server.bind(port).awaitUninterruptibly();
            if (future.isSuccess()) {
                serverChannels.add(future);
                LOG.log(Level.INFO, "Peer to peer server listening on port {0}", port);
            } else {
                LOG.log(Level.SEVERE, "Failed to start peer to peer server on port " + port, future.cause());
            }
        }
        ready = true;
        // Human and thing endpoints find their replicator, replicators their MCP. Started off this
        // thread because the agents call back into the Transporter.
        Thread.ofVirtual().start(() -> {
            // A REST gateway starts no replicator agent, and an MCP starts neither agent.
            if (Constants.I_AM_A_HUMAN_OR_THING && !Constants.I_AM_A_REST_GATEWAY) {
                ReplicatorConnectionAgent.getInstance();
            } else if (Constants.I_AM_A_REPLICATOR) {
                MCPConnectionAgent.getInstance();
            }
        });
        // First run after one minute, then every minute.
        executorService.scheduleAtFixedRate(this::optimizeFlows, 1, 1, TimeUnit.MINUTES);
        // Compares System.currentTimeMillis against Assembler.lastReceived, which uses the same
        // clock. A payload that never gets its last fragment therefore releases its buffer.
        executorService.scheduleAtFixedRate(() -> assemblers.values().removeIf(assembler ->
                System.currentTimeMillis() - assembler.lastReceived > Constants.MAX_INTER_FRAGMENT_INTERVAL), 1, 1, TimeUnit.MINUTES);
    }

    // *****************************
    // LIFECYCLE
    // *****************************

    public boolean isReady() {
        return ready;
    }

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * synchronized together with the keepRunning check makes the body run only once. The order
     * matters: destroy events are routed while keepRunning is still true, because
     * routeFibEntryEvent refuses everything after the flag drops.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            LOG.log(Level.INFO, "Transporter shutting down");
            // Every existing FIB entry receives a destroy event before the groups are told to
            // stop.
            fib.keySet().forEach(counterPartyID -> routeFibEntryEvent(FibEntryEvent.destroy(counterPartyID)));
            keepRunning = false;
            for (FibGroupDispatcher group : fibGroups) {
                // Queued directly on each dispatcher, because routeFibEntryEvent now drops events.
                group.queueFibEntryEvent(FibEntryEvent.shutdown());
            }
            for (ExecutorService lane : hostStack) {
                // shutdown lets the packets already queued on a lane finish and rejects new tasks.
                // queuePacketToHostStack has already stopped submitting, since it checks
                // keepRunning.
                lane.shutdown();
            }
            serverChannels.forEach(future -> future.channel().close());
            // Pending events are discarded without notifying listeners, so the shutdown event is
            // the next one processEvents takes.
            eventQueue.clear();
            eventQueue.offer(EventContainer.shutdown());
            transactions.values().forEach(Transaction::closeTransaction);
            executorService.shutdownNow();
            // No quiet period and at most one second to wait, for both event loop groups.
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Applies a navigator policy to every FIB entry: off-line stops them, core-only allows tunnels
     * only, hybrid and unrestricted allow peer-to-peer. Missing entries are created first.
     */
    public void setNavigatorPolicy(NavigatorPolicy policy) {
        // Written first, so isOffLineEnabled, isPeerToPeerEnabled and createFibEntry below already
        // see the new policy.
        navigatorPolicy = policy;
        LOG.log(Level.FINE, "Navigator policy {0}", policy);
        // Entries are created with startup false, so createFibEntry routes no startup event. Each
        // entry instead receives the policy event from the loop below.
        if (!isOffLineEnabled()) {
            EndpointFactory.getAllOtherEndpoints().forEach(endpoint -> createFibEntry(endpoint, false));
        }
        // Exhaustive switch over all five constants. For example, a change to coreOnly sends
        // peerToPeerDisabled to every entry, including ones that already had it.
        fib.keySet().forEach(counterPartyID -> routeFibEntryEvent(switch (policy) {
            case offLine, mandatoryUpdateRequired -> FibEntryEvent.offLine(counterPartyID);
            case coreOnly -> FibEntryEvent.peerToPeerDisabled(counterPartyID);
            case hybrid, unrestricted -> FibEntryEvent.peerToPeerEnabled(counterPartyID);
        }));
    }

    public boolean isOffLineEnabled() {
        return NavigatorPolicy.offLine.equals(navigatorPolicy) || NavigatorPolicy.mandatoryUpdateRequired.equals(navigatorPolicy);
    }

    public boolean isPeerToPeerEnabled() {
        // A replicator or MCP counts as peer-to-peer whatever the policy. A human or thing does
        // only under hybrid or unrestricted.
        return Constants.I_AM_A_REPLICATOR_OR_MCP || NavigatorPolicy.hybrid.equals(navigatorPolicy)
                || NavigatorPolicy.unrestricted.equals(navigatorPolicy);
    }

    public void startZeroizerMode() {
        // Routes a zeroize event to every current FIB entry; each one is handled on its
        // counterparty's group.
        fib.keySet().forEach(counterPartyID -> routeFibEntryEvent(FibEntryEvent.zeroize(counterPartyID)));
    }

    // *****************************
    // NETTY
    // *****************************

    public ServerBootstrap createServer(ServerHandlerType serverHandlerType) {
        // The child options apply to each accepted connection. The supplier passed to
        // LineChannelInitializer is a constructor reference, so every accepted channel gets a new
        // handler.
        return new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, Constants.WATER_MARK_RANGE)
                .childHandler(new LineChannelInitializer(switch (serverHandlerType) {
                    case miviVia -> MiviViaPeerToPeerServer::new;
                    case salutation -> SalutationPeerToPeerServer::new;
                }));
    }

    /**
     * The handler must be sharable: it is the session object and sees every attempted channel.
     */
    public Bootstrap createClient(ChannelHandler channelHandler) {
        // The supplier returns the same handler for every channel this bootstrap opens. Client
        // channels share workerGroup with the server channels, and a connect attempt gives up
        // after TIME_TO_WAIT_FOR_TCP_CONNECTIONS.
        return new Bootstrap().group(workerGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS)
                .option(ChannelOption.WRITE_BUFFER_WATER_MARK, Constants.WATER_MARK_RANGE)
                .handler(new LineChannelInitializer(() -> channelHandler));
    }

    // *****************************
    // FIB
    // *****************************

    public FibEntry getFibEntry(EndpointID counterPartyID) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key. Callers
        // such as isConnected pass role lookups that may be null.
        return counterPartyID == null ? null : fib.get(counterPartyID);
    }

    /**
     * Events of one counterparty always go to the same group, so they are handled in order.
     */
    public void routeFibEntryEvent(FibEntryEvent event) {
        // floorMod keeps the index non-negative. With 4 groups, a hashCode of -5 gives 3, where -5
        // % 4 would give -1.
        if (event.counterPartyID != null && keepRunning) {
            fibGroups[Math.floorMod(event.counterPartyID.hashCode(), FIB_GROUPS)].queueFibEntryEvent(event);
        }
    }

    /**
     * Returns null for a null ID or for this node. The one-element array lets the mapping lambda
     * report that it ran, so when two threads race, only the one that created the entry routes a
     * startup event.
     */
    private FibEntry createFibEntry(Endpoint counterParty, boolean startup) {
        EndpointID counterPartyID = counterParty.getEndpointID();
        if (counterPartyID == null || counterPartyID.equals(MY_ENDPOINT_ID)) {
            return null;
        }
        boolean[] created = {false};
        FibEntry fibEntry = fib.computeIfAbsent(counterPartyID, id -> {
            created[0] = true;
            return new FibEntry(counterParty);
        });
        if (created[0] && startup && !isOffLineEnabled()) {
            // Without peer-to-peer the new entry gets peerToPeerDisabled. When off line it gets no
            // event and waits for the next setNavigatorPolicy.
            routeFibEntryEvent(isPeerToPeerEnabled() ? FibEntryEvent.startupFib(counterPartyID) : FibEntryEvent.peerToPeerDisabled(counterPartyID));
        }
        return fibEntry;
    }

    public void purgeFibEntry(EndpointID counterPartyID, FibEntry fibEntry) {
        // The two-argument remove succeeds only while the key still maps to this instance. A newer
        // entry created for the same counterparty is left in place.
        if (fib.remove(counterPartyID, fibEntry)) {
            LOG.log(Level.FINE, "Purged fib entry {0}", counterPartyID);
        }
    }

    public void scheduleDelay(EndpointID counterPartyID, long milliseconds) {
        // Negative delays become 0. The timeout is routed like any other event, so it is handled
        // in order with the counterparty's other events.
        executorService.schedule(() -> routeFibEntryEvent(FibEntryEvent.timeout(counterPartyID)), Math.max(0, milliseconds), TimeUnit.MILLISECONDS);
    }

    public void prePeerToPeer(EndpointID counterPartyID) {
        // Reads the volatile once; a null listener means nothing is notified.
        HyperSpaceConduitListener listener = hyperSpaceConduitListener;
        if (listener != null) {
            listener.prePeerToPeer(counterPartyID);
        }
    }

    public void postPeerToPeer(EndpointID counterPartyID) {
        HyperSpaceConduitListener listener = hyperSpaceConduitListener;
        if (listener != null) {
            listener.postPeerToPeer(counterPartyID);
        }
    }

    public void manuallyAttemptConnection(EndpointID endpointID) {
        routeFibEntryEvent(FibEntryEvent.manuallyAttemptConnection(endpointID));
    }

    public void manuallyAttemptConnections() {
        // Each current FIB entry gets its own manuallyAttemptConnection event on its group.
        fib.keySet().forEach(this::manuallyAttemptConnection);
    }

    public void recycleEndpoint(Endpoint endpoint) {
        routeFibEntryEvent(FibEntryEvent.recycle(endpoint.getEndpointID()));
    }

    /**
     * Replicator role: the tag-switching flow table.
     */
    public ConcurrentHashMap<FlowID, Flow> getFlowTable() {
        return flowTable;
    }

    /**
     * Drops flows that have not carried a packet recently, or whose next hop is gone.
     */
    public void optimizeFlows() {
        // Example: if the clock reads 1,000,000 ms, oldest is 400,000, so a flow last used at
        // 399,999 is dropped. A flow is also dropped whenever its next hop is not connected.
        long oldest = MiviVia.getSystemCurrentTimeMillis() - FLOW_IDLE_TIME;
        flowTable.values().removeIf(flow -> flow.lastUsed < oldest || !isConnected(flow.nextHopID));
    }

    // *****************************
    // TRANSACTIONS
    // *****************************

    public void removeTransaction(TransactionID transactionID) {
        // Guards against a null TransactionID, which ConcurrentHashMap.remove would reject.
        if (transactionID != null) {
            transactions.remove(transactionID);
        }
    }

    /**
     * A request timed out: the counterparty's FIB entry tests its current session.
     */
    public void handleFailedRequest(EndpointID counterPartyID) {
        FibEntry fibEntry = getFibEntry(counterPartyID);
        if (fibEntry != null) {
            // When the counterparty has no entry, the failure is ignored.
            routeFibEntryEvent(FibEntryEvent.transactionFailed(counterPartyID, fibEntry.getActiveSession()));
        }
    }

    public void nakTransaction(Payload payload) {
        // A payload with no transaction ID, or one matching no open transaction, is ignored.
        Transaction transaction = payload.getTransactionID() == null ? null : transactions.get(payload.getTransactionID());
        if (transaction != null) {
            transaction.nak();
        }
    }

    public void nakAssociatedTransactions(EndpointID counterPartyID) {
        // Every open transaction with this counterparty gets nak. counterPartyID must not be null,
        // because equals is called on it.
        transactions.values().forEach(transaction -> {
            if (counterPartyID.equals(transaction.counterPartyID)) {
                transaction.nak();
            }
        });
    }

    // *****************************
    // SEND
    // *****************************

    private boolean queue(EndpointID destinationID, PayloadContainer payloadContainer) {
        // Returns false for null or for this node. true means the payload was routed to the
        // destination's group, not that it was delivered.
        if (destinationID == null || destinationID.equals(MY_ENDPOINT_ID)) {
            return false;
        }
        FibEntry fibEntry = fib.get(destinationID);
        if (fibEntry == null) {
            Endpoint endpoint = EndpointFactory.getEndpoint(destinationID);
            // An unknown destination gets a FIB entry created with startup true, so the entry also
            // receives a startup or peerToPeerDisabled event unless the node is off line.
            if (endpoint == null || (fibEntry = createFibEntry(endpoint, true)) == null) {
                LOG.log(Level.FINE, "No route to {0}", destinationID);
                return false;
            }
        }
        // Every fragment goes to the same group in split order, so the receiver gets them in
        // sequence on that counterparty.
        Assembler.split(payloadContainer).forEach(container -> routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(destinationID, container)));
        return true;
    }

    public boolean send(EndpointID destinationID, Payload payload) {
        // The MCP reaches an endpoint it has no link to through that endpoint's replicator
        EndpointInformation endpointInformation = Constants.I_AM_AN_MCP && destinationID != null && !fib.containsKey(destinationID)
                ? SubscriptionManager.getInstance().getEndpointInformation(destinationID) : null;
        // The rerouting applies only on an MCP with no FIB entry for the destination and with a
        // next hop known to SubscriptionManager. Any other case takes the plain queue below.
        if (payload != null && endpointInformation != null && endpointInformation.nextHopID != null) {
            // A reply cannot be replicated: it goes as it is, addressed by its endpointID
            return payload.isTransaction() ? queue(endpointInformation.nextHopID, new PayloadContainer(payload))
                    : send(endpointInformation.nextHopID, Payload.replicatePayload(List.of(destinationID), payload));
        }
        // A null payload returns false without queueing anything.
        return payload != null && queue(destinationID, new PayloadContainer(payload));
    }

    public boolean send(List<EndpointID> destinationIDs, Payload payload) {
        // &= does not short-circuit, so every destination is tried after a failure. An empty list
        // returns true.
        boolean result = true;
        for (EndpointID destinationID : destinationIDs) {
            result &= send(destinationID, payload);
        }
        return result;
    }

    public boolean sendToFederation(FederationID federationID, Payload payload) {
        // Copied because the member list may not be modifiable. List.remove(Object) removes only
        // the first occurrence of this node.
        List<EndpointID> memberIDs = new ArrayList<>(EndpointFactory.getFederationMemberIDs(federationID));
        memberIDs.remove(MY_ENDPOINT_ID);
        return send(memberIDs, payload);
    }

    public boolean sendToFederation(List<FederationID> federationIDs, Payload payload) {
        boolean result = true;
        // As with the endpoint list, every federation is tried and an empty list gives true.
        for (FederationID federationID : federationIDs) {
            result &= sendToFederation(federationID, payload);
        }
        return result;
    }

    public void sendNOOP(FederationID federationID) {
        sendToFederation(federationID, Payload.noop());
    }

    /**
     * Sends now when connected; otherwise waits up to timeout for the connection.
     */
    public void sendOnConnection(EndpointID destinationID, Payload payload, String payloadString, long timeout) {
        // Connection state is checked once here. Otherwise ExecuteOnConnectionHelper gets one
        // action that queues the payload and one that logs the drop when the timeout passes.
        if (isConnected(destinationID)) {
            queue(destinationID, new PayloadContainer(payload, payloadString));
        } else {
            new ExecuteOnConnectionHelper(destinationID, timeout,
                    () -> queue(destinationID, new PayloadContainer(payload, payloadString)),
                    () -> LOG.log(Level.FINE, "Dropped {0} for {1}, not connected", new Object[]{payload.getCommand(), destinationID}));
        }
    }

    /**
     * Registers the transaction before sending; when the payload cannot be queued the
     * transaction is dropped and false is returned, without calling the handler.
     */
    public boolean sendRequest(EndpointID destinationID, Payload payload, long timeout, ReplyHandler replyHandler) {
        // A request must carry its transaction ID, because replies are matched by that ID alone.
        TransactionID transactionID = payload.getTransactionID();
        if (transactionID == null) {
            LOG.log(Level.WARNING, "Request {0} has no transaction ID", payload.getCommand());
            return false;
        }
        Transaction transaction = new Transaction(transactionID, replyHandler, timeout, executorService, destinationID);
        // Registered before sending, so a reply that arrives at once already finds its
        // transaction.
        transactions.put(transactionID, transaction);
        if (send(destinationID, payload)) {
            return true;
        }
        // Closed and removed without calling replyHandler. The caller learns of the failure only
        // from the false result.
        transaction.closeTransaction();
        transactions.remove(transactionID);
        return false;
    }

    public boolean sendReply(EndpointID destinationID, Payload payload) {
        return send(destinationID, payload);
    }

    private EndpointID getCoreID() {
        // Human or thing: the core is the replicator. Replicator: the MCP. MCP: null.
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            return getReplicatorEndpointID();
        }
        return Constants.I_AM_A_REPLICATOR ? getMCPID() : null;
    }

    public boolean isCoreReady() {
        // An MCP is the core, so it is always ready. Other roles need a connected FIB entry for
        // the core.
        return Constants.I_AM_AN_MCP || isConnected(getCoreID());
    }

    public boolean sendRequestToCore(Payload payload, long timeout, ReplyHandler replyHandler) {
        EndpointID coreID = getCoreID();
        // With no core ID nothing is registered and false is returned.
        return coreID != null && sendRequest(coreID, payload, timeout, replyHandler);
    }

    public void ping(EndpointID destinationID, ReplyHandler replyHandler, long timeToWait, String message) {
        // sendRequest does not report its own failure to the handler, so ping calls nak here to
        // make sure the handler always hears an outcome.
        if (!sendRequest(destinationID, Payload.ping(MY_ENDPOINT_ID, destinationID, message), timeToWait, replyHandler)) {
            replyHandler.nak();
        }
    }

    public boolean sendToReplicator(Payload payload) {
        return sendToReplicator(payload, null);
    }

    /**
     * Without a replicator, payloads that need no reply are kept in the replicator queue on disk
     * and sent once one connects.
     */
    public boolean sendToReplicator(Payload payload, String payloadString) {
        // queue is tried only when a replicator is known. It fails when the ID is this node or has
        // no endpoint.
        EndpointID replicatorID = getReplicatorEndpointID();
        if (replicatorID != null && queue(replicatorID, new PayloadContainer(payload, payloadString))) {
            return true;
        }
        // Only a human or thing stores payloads, and only payloads that are not transactions,
        // since a stored request could never be answered within its timeout.
        if (Constants.I_AM_A_HUMAN_OR_THING && !payload.isTransaction()) {
            // The nanoTime name is what fetchReplicatorPayloadContainerFromStorage parses with
            // Long.parseLong to find the oldest file.
            String virtualPath = REPLICATOR_QUEUE + File.separator + System.nanoTime();
            if (SecureFileSystem.savePayloadStringToVirtualFile(payloadString != null ? payloadString : payload.toString(), virtualPath)) {
                LOG.log(Level.FINE, "Stored {0} for the replicator", payload.getCommand());
            }
        }
        // false is returned even when the payload was stored, because it was not sent.
        return false;
    }

    public boolean sendToMCP(Payload payload) {
        return send(getMCPID(), payload);
    }

    /**
     * MCP only: assistance goes to the endpoint through its next hop, the replicator it is
     * connected to.
     */
    public void sendAssist(EndpointID endpointID, Payload payload, long timeout, ReplyHandler replyHandler) {
        EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(endpointID);
        // Without subscription information or a next hop, the payload is addressed to the endpoint
        // itself.
        EndpointID nextHopID = endpointInformation != null && endpointInformation.nextHopID != null ? endpointInformation.nextHopID : endpointID;
        // A reply is awaited only when there is a handler and the payload is a transaction.
        // Anything else is sent without tracking.
        if (replyHandler != null && payload.isTransaction()) {
            if (!sendRequest(nextHopID, payload, timeout, replyHandler)) {
                replyHandler.nak();
            }
        } else {
            send(nextHopID, payload);
        }
    }

    public void sendEmail(EmailDescriptor emailDescriptor) {
        // The request moves up the role chain: a human or thing sends to its replicator, a
        // replicator forwards to the MCP in processCorePayload, and the MCP calls every
        // SendEmailListener.
        if (Constants.I_AM_AN_MCP) {
            sendEmailListeners.forEach(listener -> listener.sendEmail(emailDescriptor));
        } else if (Constants.I_AM_A_REPLICATOR) {
            sendToMCP(Payload.sendEmail(emailDescriptor));
        } else {
            sendToReplicator(Payload.sendEmail(emailDescriptor));
        }
    }

    public void callWebHook(WebHookDescriptor webHookDescriptor) {
        // Same role chain as sendEmail, ending at the MCP's ProcessWebHookListener instances.
        if (Constants.I_AM_AN_MCP) {
            processWebHookListeners.forEach(listener -> listener.processWebHook(webHookDescriptor));
        } else if (Constants.I_AM_A_REPLICATOR) {
            sendToMCP(Payload.callWebHook(webHookDescriptor));
        } else {
            sendToReplicator(Payload.callWebHook(webHookDescriptor));
        }
    }

    /**
     * Human and thing side of tag switching: the packet goes to the replicator as is.
     */
    public boolean sendViaTagSwitch(Packet packet, MiviViaSession session) {
        // A replicator's next hop is the packet's destination itself; any other role uses its
        // replicator. Nothing is stored when that hop is not connected.
        EndpointID replicatorID = Constants.I_AM_A_REPLICATOR ? packet.getDestinationID() : getReplicatorEndpointID();
        if (!isConnected(replicatorID)) {
            return false;
        }
        // The packet is wrapped as it is, and the queue skips Assembler.split, so it is never
        // fragmented.
        routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(replicatorID, new PayloadContainer(packet, session)));
        return true;
    }

    public void sendTagSwitchedTransaction(Packet packet, TransactionID transactionID, ReplyHandler replyHandler) {
        // Registered before sending with the salutation timeout. Unlike sendRequest, a failed send
        // calls nak at once.
        Transaction transaction = new Transaction(transactionID, replyHandler, Constants.TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE,
                executorService, packet.getDestinationID());
        transactions.put(transactionID, transaction);
        if (!sendViaTagSwitch(packet, null)) {
            transaction.nak();
        }
    }

    // *****************************
    // HYPERSPACE CONDUIT
    // *****************************

    public void setHyperSpaceConduitListener(HyperSpaceConduitListener listener) {
        hyperSpaceConduitListener = listener;
    }

    /**
     * Frames to counterparties at MINIMUM_API_VERSION_FOR_HYPERSPACE_CONDUIT_BATCHING or later are
     * gathered into batches; older ones get one payload per frame.
     */
    public boolean sendHyperSpaceConduitData(EndpointID destinationID, byte[] data) {
        // An unconnected destination gets false, and the frame is neither batched nor queued.
        if (!isConnected(destinationID)) {
            return false;
        }
        Endpoint endpoint = EndpointFactory.getEndpoint(destinationID);
        // An unknown endpoint or one below the batching API version gets each frame as its own
        // hyperSpaceConduitData payload.
        if (endpoint == null || endpoint.getApiVersion() < Constants.MINIMUM_API_VERSION_FOR_HYPERSPACE_CONDUIT_BATCHING) {
            return send(destinationID, Payload.hyperSpaceConduitData(data));
        }
        // ConduitBatch::new is a constructor reference that receives destinationID. true is
        // returned once the frame is batched or sent through the fast path.
        conduitBatches.computeIfAbsent(destinationID, ConduitBatch::new).add(data);
        return true;
    }

    /**
     * The bytes are copied; the caller keeps ownership of the buffer.
     */
    public boolean sendHyperSpaceConduitData(EndpointID destinationID, ByteBuf byteBuf) {
        // ByteBufUtil.getBytes copies the readable bytes without moving the buffer's reader index.
        return sendHyperSpaceConduitData(destinationID, ByteBufUtil.getBytes(byteBuf));
    }

    // *****************************
    // HOST STACK
    // *****************************

    /**
     * Packets of one counterparty are processed in order on its lane.
     */
    public void queuePacketToHostStack(PacketContainer packetContainer) {
        if (keepRunning) {
            // Same floorMod index as routeFibEntryEvent. A failure is logged with the
            // counterparty, and the lane goes on with the next packet.
            hostStack[Math.floorMod(packetContainer.counterPartyID.hashCode(), FIB_GROUPS)].execute(() -> {
                try {
                    processPacket(packetContainer);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Fault processing packet from " + packetContainer.counterPartyID, ex);
                }
            });
        }
    }

    private void processPacket(PacketContainer packetContainer) {
        // A line that is not valid JSON throws here, and the lane wrapper catches it.
        Packet packet = Packet.fromJSON(new JSONObject(packetContainer.line));
        // On a replicator, a packet for another node is forwarded. Any other role logs it and
        // drops it.
        if (!MY_ENDPOINT_ID.equals(packet.getDestinationID())) {
            if (Constants.I_AM_A_REPLICATOR) {
                tagSwitch(packet, packetContainer.counterPartyID);
            } else {
                LOG.log(Level.WARNING, "Dropped packet for {0}", packet.getDestinationID());
            }
            return;
        }
        // Only a replicator may hand over packets from someone else.
        FibEntry sessionEntry = fib.get(packetContainer.counterPartyID);
        // Example: a packet claiming source A that arrives on human B's session is dropped. The
        // same packet is accepted on a replicator's session, because that entry is marked as
        // replicator or MCP.
        if (!packetContainer.counterPartyID.equals(packet.getSourceID())
                && (sessionEntry == null || !sessionEntry.counterPartyIsReplicatorOrMCP)) {
            LOG.log(Level.WARNING, "Sentinel dropped packet from {0} on session of {1}", new Object[]{packet.getSourceID(), packetContainer.counterPartyID});
            return;
        }
        PayloadContainer payloadContainer = packet.getPayloadContainer();
        if (payloadContainer == null) {
            LOG.log(Level.WARNING, "Unable to extract payload from {0}", packet.getSourceID());
            return;
        }
        // The source passed on is the packet's own source, not the session counterparty, so
        // replies and handlers address the real origin.
        processPayload(packet.getSourceID(), packet, payloadContainer.payload, packetContainer);
    }

    /**
     * Replicator role: forward a packet along its flow to the destination, or poison the flow
     * back to the sender when there is no path.
     */
    private void tagSwitch(Packet packet, EndpointID fromID) {
        EndpointID destinationID = packet.getDestinationID();
        FlowID flowID = packet.getFlowID();
        if (isConnected(destinationID)) {
            // The flow is created on its first packet with the destination as next hop, and touch
            // refreshes its use for optimizeFlows.
            flowTable.computeIfAbsent(flowID, id -> new Flow(id, packet.getSourceID(), destinationID, destinationID)).touch();
            routeFibEntryEvent(FibEntryEvent.queuePayloadContainer(destinationID, new PayloadContainer(packet)));
        } else {
            // The poison goes to fromID, the session the packet came in on, not to the packet's
            // source.
            flowTable.remove(flowID);
            send(fromID, Payload.poisonTunnel(destinationID, flowID));
        }
    }

    private void processPayload(EndpointID sourceID, Packet packet, Payload payload, PacketContainer packetContainer) {
        // Replies are matched to an open transaction of mine, whatever their command.
        TransactionID transactionID = payload.getTransactionID();
        // Reply matching runs before the command switch. A connect is passed to the FIB entry even
        // when its ID matches an open transaction.
        Transaction transaction = transactionID == null ? null : transactions.get(transactionID);
        if (transaction != null && !Payload.Command.connect.equals(payload.getCommand())) {
            transaction.ack(payload);
            return;
        }
        // True when the session counterparty's entry is marked as replicator or MCP. Lookups and
        // core commands use it to decide whether to forward or handle.
        boolean fromCore = fib.get(packetContainer.counterPartyID) != null && fib.get(packetContainer.counterPartyID).counterPartyIsReplicatorOrMCP;
        switch (payload.getCommand()) {
            // Each bundled payload is processed as if received on its own, so a bundled reply can
            // still complete its transaction.
            case payloadBundle -> payload.getPayloads().forEach(bundled -> processPayload(sourceID, packet, bundled, packetContainer));
            case connect -> routeFibEntryEvent(FibEntryEvent.receivedConnectCommand(sourceID, transactionID,
                    payload.getDatabaseVersionContainer(), packet.getFlowID()));
            // The reply keeps the request's transaction ID and echoes its string value, so the
            // sender's ping handler receives the ack.
            case ping -> sendReply(sourceID, Payload.pingReply(transactionID, MY_ENDPOINT_ID, payload.getStringValue()));
            case hyperSpaceConduitData -> {
                HyperSpaceConduitListener listener = hyperSpaceConduitListener;
                if (listener != null) {
                    listener.processHyperSpaceConduitData(sourceID, payload.getStringByteArray());
                }
            }
            case hyperSpaceConduitBatchData -> {
                HyperSpaceConduitListener listener = hyperSpaceConduitListener;
                FibEntry fibEntry = fib.get(sourceID);
                if (fibEntry != null) {
                    // Counts the frames beyond the first: a batch of 5 frames adds 4 to the
                    // entry's received count.
                    fibEntry.addPacketsReceived(payload.getLongValue2() - 1);
                }
                if (listener != null) {
                    listener.processHyperSpaceConduitBatchData(sourceID,
                            HyperSpaceConduitBatchData.decode(payload.getStringByteArray(), payload.getLongValue2()));
                }
            }
            case payloadFragment -> {
                FragmentInformation information = payload.getFragmentInformation();
                // add returns the whole payload only when the last missing fragment arrives. The
                // assembler is removed before the payload is processed, which lets a reassembled
                // reply match its transaction.
                Payload whole = assemblers.computeIfAbsent(information.assemblerID, id -> new Assembler(information)).add(payload);
                if (whole != null && assemblers.remove(information.assemblerID) != null) {
                    processPayload(sourceID, packet, whole, packetContainer);
                }
            }
            case noop -> LOG.log(Level.FINEST, "NOOP from {0}", sourceID);
            // The FIB event goes to the endpoint named in the payload, not to the sender.
            case poisonTunnel -> routeFibEntryEvent(FibEntryEvent.poisonTunnel(payload.getEndpointID(), payload.getFlowID()));
            case dropTunnel -> {
                // The flow is dropped locally, then poisonTunnel is sent to the payload's
                // endpoint, naming the origin and the flow.
                flowTable.remove(payload.getFlowID());
                send(payload.getEndpointID(), Payload.poisonTunnel(payload.getOriginID(), payload.getFlowID()));
            }
            case requestRelationship -> {
                // A null byte array gives a null email address; otherwise the bytes are decoded
                // with the platform default charset.
                String emailAddress = payload.getStringByteArray() == null ? null : new String(payload.getStringByteArray());
                SalutationManager.getInstance().handleRequestRelationshipTagSwitch(payload.getEndpoint(), payload.getFederationID(),
                        emailAddress, payload.getConversationID(), transactionID, packet.getFlowID());
            }
            case putSignets -> SalutationManager.getInstance().handlePutSignets(payload.getSignets(), payload.getBooleanValue());
            case requestIntroduction -> SalutationManager.getInstance().handleRequestIntroduction(sourceID, payload.getFederationIDs());
            case revokeRelationship -> SalutationManager.getInstance().handleRevokeRelationship(payload.getFederationID(),
                    payload.getBooleanValue(), payload.getLongValue(), false);
            case putEndpoint -> EndpointFactory.handlePutEndpoint(payload.getEndpoint());
            case putSignet -> EndpointFactory.handlePutSignet(payload.getEndpointID(), payload.getSignet());
            case putEndpointHyperContent -> EndpointFactory.handlePutHyperContent(payload.getEndpointID(), payload.getHyperContent(), payload.getLongValue());
            case deleteEndpoint -> EndpointFactory.handleDeleteEndpoint(payload.getEndpointID(), payload.getFederationID(), payload.getLongValue());
            case deleteFederation -> EndpointFactory.handleDeleteFederation(payload.getFederationID(), payload.getLongValue());
            case zeroize -> EndpointFactory.handleZeroize(sourceID, payload.getEndpointID());
            case remoteCommand -> EndpointFactory.handleRemoteCommand(payload.getStringValue(), transactionID);
            // The long value is narrowed to int for the actuator index.
            case setCommandedValue -> EndpointFactory.handleSetCommandedValue(payload.getOriginID(), payload.getActuatorType(),
                    (int) payload.getLongValue(), payload.getStringValue(), payload.getLongValue2(), false);
            case removeCommandedValue -> EndpointFactory.handleRemoveCommandedValue(payload.getOriginID(), payload.getActuatorType(),
                    0, payload.getLongValue(), false);
            case addCoreSensor -> EndpointFactory.handleAddCoreSensor(payload.getSensorSpec());
            case removeCoreSensor -> EndpointFactory.handleRemoveCoreSensor(payload.getSensorSpec());
            case addTag -> {
                if (TagTarget.federation.equals(payload.getTagTarget())) {
                    EndpointFactory.handleAddTag(payload.getTag(), payload.getFederationID(), payload.getLongValue(), false, payload.getBooleanValue());
                } else if (TagTarget.message.equals(payload.getTagTarget())) {
                    MessageFactory.handleAddTag(payload.getTag(), payload.getMessageID(), payload.getLongValue(), false, payload.getBooleanValue());
                } else if (payload.getConversationID() != null) {
                    ConversationFactory.handleAddTag(payload.getTag(), payload.getConversationID(), payload.getLongValue(), payload.getTagTarget(),
                            false, payload.getBooleanValue());
                } else {
                    LOG.log(Level.FINE, "Unhandled addTag target {0}", payload.getTagTarget());
                }
            }
            case deleteTag -> {
                if (TagTarget.federation.equals(payload.getTagTarget())) {
                    EndpointFactory.handleDeleteTag(payload.getTag(), payload.getFederationID(), payload.getLongValue(), false, true, payload.getBooleanValue());
                } else if (TagTarget.message.equals(payload.getTagTarget())) {
                    MessageFactory.handleDeleteTag(payload.getTag(), payload.getMessageID(), payload.getLongValue(), false, false, payload.getBooleanValue());
                } else if (payload.getConversationID() != null) {
                    ConversationFactory.handleDeleteTag(payload.getTag(), payload.getConversationID(), payload.getLongValue(), payload.getTagTarget(),
                            false, false, payload.getBooleanValue());
                } else {
                    LOG.log(Level.FINE, "Unhandled deleteTag target {0}", payload.getTagTarget());
                }
            }
            // ConversationFactory applies the owner and my-federation checks of each command.
            case putConversation, inviteToJoinConversation, acceptConversation, rejectConversation, deleteConversation,
                 putConversationHyperContent, addSubscribersToConversation, deleteSubscribersFromConversation,
                 addMessagesToConversation, deleteMessagesFromConversation, outcastConversation, restoreConversation,
                 setMarkers -> ConversationFactory.handlePayload(sourceID, payload);
            // A vote that names a message goes to MessageFactory; without one it is a conversation
            // vote.
            case castMyVote, putVoteChange -> {
                if (payload.getMessageID() != null) {
                    MessageFactory.handleVotePayload(sourceID, payload);
                } else {
                    ConversationFactory.handlePayload(sourceID, payload);
                }
            }
            case putMessage -> MessageFactory.handlePutMessage(payload.getMessage());
            case getMessage -> sendReply(sourceID, Payload.getMessageReply(sourceID, transactionID, MessageFactory.getMessage(payload.getMessageID())));
            case putMessageHyperContent -> MessageFactory.handlePutHyperContent(payload.getMessageID(), payload.getHyperContent(), payload.getLongValue(), false);
            case outcastMessage -> MessageFactory.outcastMessage(payload.getMessageID(), false);
            // The same handler serves both commands; the boolean is true only for
            // addMessageViewer.
            case addMessageViewer, deleteMessageViewer -> MessageFactory.handleMessageViewer(payload.getMessageID(), payload.getFederationID(),
                    payload.getLongValue(), Payload.Command.addMessageViewer.equals(payload.getCommand()));
            case updateTransferStatus -> MessageFactory.handleUpdateTransferStatus(payload.getFederationID(), payload.getRootChunkID(),
                    payload.getLongValue(), payload.getLongValue2(), payload.getLongValue3());
            case setMediaMarker -> MessageFactory.setMediaMarker(payload.getRootChunkID(), payload.getMediaMarker().marker,
                    payload.getMediaMarker().lastChanged, false);
            case synchronizeState -> AutonomicSynchronizer.getInstance().handleSynchronizeState(payload.getOriginID(), payload.getDatabaseState());
            case addTrustedTag -> ConnectionAgent.getInstance().handleAddTrustedTag(payload.getTagID(), payload.getLongValue(), false);
            case deleteTrustedTag -> ConnectionAgent.getInstance().handleRemoveTrustedTag(payload.getTagID(), payload.getLongValue(), false);
            case putSystemNotification -> MiviVia.getInstance().sendSystemNotification(payload.getOriginID(), payload.getNotification());
            case lookupResults -> {
                // A replicator forwards results from the core when they name another endpoint. Any
                // other case is handled here.
                if (Constants.I_AM_A_REPLICATOR && fromCore && payload.getEndpointID() != null && !MY_ENDPOINT_ID.equals(payload.getEndpointID())) {
                    send(payload.getEndpointID(), payload);
                } else {
                    LookupService.handleLookupResults(payload.getLookupResults());
                }
            }
            // The MCP holds what lookups search: a replicator passes its endpoints' lookups on
            case lookup -> {
                // A replicator forwards lookups from its own endpoints to the MCP. The core
                // handles them with the origin, falling back to the sender when there is no
                // origin.
                if (Constants.I_AM_A_REPLICATOR && !fromCore) {
                    sendToMCP(payload);
                } else {
                    LookupService.handleProcessProjection(payload.getOriginID() != null ? payload.getOriginID() : sourceID,
                            payload.getProjection(), transactionID);
                }
            }
            // Uses the remote address of the session the line came in on, so
            // packetContainer.session must not be null here.
            case gtsInputs -> SentinelGTSManager.getInstance().handleRecordGTSs(packetContainer.session.getRemoteInetAddress(),
                    payload.getWriteTokenToGTSInputs());
            case assist -> {
                // Only connection assistance produces a FIB event; other assistance types are
                // logged.
                if (AssistanceType.connection.equals(payload.getAssistanceType())) {
                    routeFibEntryEvent(FibEntryEvent.connectionAssist(payload.getOriginID()));
                } else {
                    LOG.log(Level.FINE, "Unhandled assist {0}", payload.getAssistanceType());
                }
            }
            case replicatePayload -> {
                Payload replicated = payload.getPayloadValue();
                // A replicator, or the node whose own payload came back, fans the inner payload
                // out to the listed endpoints. Any other receiver processes the inner payload
                // itself.
                if (MY_ENDPOINT_ID.equals(sourceID) || Constants.I_AM_A_REPLICATOR) {
                    send(payload.getEndpointIDs(), replicated);
                } else {
                    processPayload(sourceID, packet, replicated, packetContainer);
                }
            }
            // Any command not matched above goes to the core handlers.
            default -> processCorePayload(sourceID, payload, fromCore);
        }
    }

    /**
     * Commands served by the replicator and MCP roles: the replicator forwards what belongs to
     * the MCP, the MCP handles it.
     */
    private void processCorePayload(EndpointID sourceID, Payload payload, boolean fromCore) {
        // A replicator forwards to the MCP the listed commands that arrive from non-core sessions
        // and logs the rest, whatever its own role in them.
        if (Constants.I_AM_A_REPLICATOR && !fromCore) {
            switch (payload.getCommand()) {
                case consumeTokens, sendEmail, callWebHook, assistRequest, cancelAssistRequest,
                     addTrustedTagMember, removeTrustedTagMember, routedReply, touch -> sendToMCP(payload);
                default -> LOG.log(Level.FINE, "Unhandled command {0} from {1}", new Object[]{payload.getCommand(), sourceID});
            }
            return;
        }
        // A replicator hands a core payload that names another endpoint on to that endpoint
        // instead of acting on it.
        if (Constants.I_AM_A_REPLICATOR && payload.getEndpointID() != null && !MY_ENDPOINT_ID.equals(payload.getEndpointID())) {
            // From the MCP, addressed to one of my endpoints.
            send(payload.getEndpointID(), payload);
            return;
        }
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        switch (payload.getCommand()) {
            case consumeTokens -> subscriptionManager.handleConsumeTokens(payload.getFederationID(), payload.getTokens());
            case touch -> subscriptionManager.handleTouch(payload.getEndpointIDs());
            case endpointConnected -> subscriptionManager.handleEndpointConnected(sourceID, payload.getEndpoint());
            case endpointDisconnected -> subscriptionManager.handleEndpointDisconnected(sourceID, payload.getEndpointID());
            case getNextHop -> subscriptionManager.handleGetNextHop(sourceID, payload.getTransactionID(), payload.getEndpointID());
            case addTrustedTagMember -> subscriptionManager.handleAddTrustedTagMember(payload.getTagID(), payload.getTrustedTagMember());
            case removeTrustedTagMember -> subscriptionManager.handleRemoveTrustedTagMember(payload.getTagID(), payload.getTrustedTagMember());
            case sendEmail -> sendEmail(payload.getEmailDescriptor());
            case callWebHook -> callWebHook(payload.getWebHookDescriptor());
            case assistRequest -> {
                // The request is passed to the assistance listeners through the event thread. The
                // positive reply is sent only when the request is a transaction.
                queueEndpointChangeEvent(EventContainer.addAssistanceRequest(payload.getAssistanceType(), payload.getOriginID(),
                        payload.getEndpointID(), payload.getEndpointIDs(), payload.getFederationID(), payload.getBooleanValue(),
                        payload.getConversationID(), payload.getLongValue()));
                if (payload.isTransaction()) {
                    sendReply(sourceID, Payload.assistRequestReply(payload.getOriginID(), payload.getTransactionID(), true));
                }
            }
            // Cancellation is also delivered to listeners only through the event thread.
            case cancelAssistRequest -> queueEndpointChangeEvent(EventContainer.cancelAssistanceRequest(payload.getAssistanceType(),
                    payload.getOriginID(), payload.getEndpointID(), payload.getLongValue()));
            default -> LOG.log(Level.FINE, "Unhandled command {0} from {1}", new Object[]{payload.getCommand(), sourceID});
        }
    }

    // *****************************
    // STATE AND STATISTICS
    // *****************************

    public boolean isConnected(EndpointID endpointID) {
        // Null-safe: a null ID or a missing entry counts as not connected.
        FibEntry fibEntry = getFibEntry(endpointID);
        return fibEntry != null && fibEntry.isConnected();
    }

    public EndpointID getReplicatorEndpointID() {
        // Null for replicators and MCPs, so the callers that use this fall back to their own null
        // handling.
        return Constants.I_AM_A_HUMAN_OR_THING ? ReplicatorConnectionAgent.getInstance().getReplicatorID() : null;
    }

    public EndpointID getMCPID() {
        return Constants.I_AM_A_REPLICATOR ? MCPConnectionAgent.getInstance().getMCPID() : null;
    }

    public boolean isReplicatorConnected() {
        return isConnected(getReplicatorEndpointID());
    }

    public boolean isMCPConnected() {
        return isConnected(getMCPID());
    }

    public long getReplicatorBacklog() {
        FibEntry fibEntry = getFibEntry(getReplicatorEndpointID());
        // 0 when no replicator or FIB entry exists, so isReplicatorQueueEmpty is then true.
        return fibEntry == null ? 0 : fibEntry.getTotalBacklog();
    }

    public boolean isReplicatorQueueEmpty() {
        return getReplicatorBacklog() == 0;
    }

    public long getTotalBacklog() {
        // Sum over every FIB entry, connected or not.
        return fib.values().stream().mapToLong(FibEntry::getTotalBacklog).sum();
    }

    public List<NetworkStatistics> getNetworkStatistics() {
        return fib.values().stream().map(FibEntry::getNetworkStatistics).toList();
    }

    public NetworkStatistics getNetworkStatistics(EndpointID endpointID) {
        FibEntry fibEntry = getFibEntry(endpointID);
        return fibEntry == null ? null : fibEntry.getNetworkStatistics();
    }

    public void clearNetworkStatistics() {
        fib.values().forEach(FibEntry::clearNetworkStatistics);
    }

    public void clearNetworkStatistics(EndpointID endpointID) {
        FibEntry fibEntry = getFibEntry(endpointID);
        if (fibEntry != null) {
            fibEntry.clearNetworkStatistics();
        }
    }

    public ConnectionType getEndpointConnectionType(EndpointID endpointID) {
        FibEntry fibEntry = getFibEntry(endpointID);
        return fibEntry == null ? ConnectionType.none : fibEntry.getConnectionType();
    }

    /**
     * The best connection any member of the federation has.
     */
    public ConnectionType getFederationConnectionType(FederationID federationID) {
        // Starts at none, and a member without a FIB entry counts as none. An empty federation
        // gives none.
        ConnectionType result = ConnectionType.none;
        for (EndpointID memberID : EndpointFactory.getFederationMemberIDs(federationID)) {
            ConnectionType connectionType = getEndpointConnectionType(memberID);
            // Members reporting none are skipped. The result is replaced whenever
            // result.isBetter(connectionType) holds.
            if (!ConnectionType.none.equals(connectionType) && result.isBetter(connectionType)) {
                result = connectionType;
            }
        }
        return result;
    }

    public List<EndpointID> getActiveConnections() {
        // Builds a list of the counterparties whose entry reports connected at the time of the
        // call.
        return fib.entrySet().stream().filter(entry -> entry.getValue().isConnected()).map(Map.Entry::getKey).toList();
    }

    public long getCurrentEventQueueDepth() {
        // Reports the size of eventQueue at the moment of the call.
        return eventQueue.size();
    }

    /**
     * Nothing is kept to clear: MiviVia.getMaximumEventQueueDepth reads getCurrentEventQueueDepth.
     */
    public void clearMaximumEventQueueDepth() {
    }

    // *****************************
    // PEER-TO-PEER TOKENS
    // *****************************

    public boolean getPeerToPeerToken(EndpointID counterPartyID) {
        boolean granted;
        synchronized (peerToPeerTokens) {
            // A counterparty that already holds a token gets another session count without using a
            // new token. Example with a maximum of 64: while 64 counterparties hold tokens, a 65th
            // is refused, but one of the 64 is still granted.
            granted = peerToPeerTokens.containsKey(counterPartyID) || peerToPeerTokens.size() < maximumPeerToPeerTokens;
            if (granted) {
                peerToPeerTokens.merge(counterPartyID, 1, Integer::sum);
            }
        }
        // Called outside the lock, for a refusal as well as a grant.
        notifyTokenCount();
        return granted;
    }

    public void releasePeerToPeerToken(EndpointID counterPartyID) {
        synchronized (peerToPeerTokens) {
            // Returning null removes the mapping, so the token is freed only when the count falls
            // from 1. An unknown counterparty is left as it is.
            peerToPeerTokens.computeIfPresent(counterPartyID, (id, count) -> count > 1 ? count - 1 : null);
        }
        notifyTokenCount();
    }

    public int getMaximumPeerToPeerTokens() {
        return maximumPeerToPeerTokens;
    }

    public int getRemainingPeerToPeerTokens() {
        // Read without the lock and kept at 0 or above.
        return Math.max(0, maximumPeerToPeerTokens - peerToPeerTokens.size());
    }

    private void notifyTokenCount() {
        // Queues the current maximum and remaining counts as a NavigatorEvent.
        Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(getMaximumPeerToPeerTokens(), getRemainingPeerToPeerTokens()));
    }

    // *****************************
    // REPLICATOR STORAGE
    // *****************************

    public void deleteReplicatorPayloadContainer(PayloadContainer payloadContainer) {
        // payloadFileName is the name set by fetchReplicatorPayloadContainerFromStorage, so the
        // file deleted is the one that was fetched.
        SecureFileSystem.deleteVirtualFile(REPLICATOR_QUEUE + File.separator + payloadContainer.payloadFileName);
    }

    /**
     * The oldest payload stored for the replicator, or null.
     */
    public PayloadContainer fetchReplicatorPayloadContainerFromStorage() {
        String oldest = null;
        for (String virtualPath : SecureFileSystem.getVirtualFiles(REPLICATOR_QUEUE)) {
            String name = new File(virtualPath).getName();
            // Example: files named 500, 120 and 900 give 120. The comparison depends on every name
            // being a decimal long.
            if (oldest == null || Long.parseLong(name) < Long.parseLong(oldest)) {
                oldest = name;
            }
        }
        if (oldest != null) {
            Payload payload = SecureFileSystem.getPayloadFromVirtualFile(REPLICATOR_QUEUE + File.separator + oldest);
            if (payload != null) {
                PayloadContainer payloadContainer = new PayloadContainer(payload);
                // The name is kept on the container so that deleteReplicatorPayloadContainer can
                // remove the file once it is handled.
                payloadContainer.payloadFileName = oldest;
                return payloadContainer;
            }
            // A file that cannot be read is deleted and null is returned, even if newer files
            // remain. The next call picks the next oldest.
            SecureFileSystem.deleteVirtualFile(REPLICATOR_QUEUE + File.separator + oldest);
        }
        return null;
    }

    // *****************************
    // LISTENERS AND EVENTS
    // *****************************

    public void addEndpointConnectionChangeListener(EndpointConnectionChangeListener listener) {
        // addIfAbsent keeps the same listener from being registered twice.
        endpointConnectionChangeListeners.addIfAbsent(listener);
    }

    public void removeEndpointConnectionChangeListener(EndpointConnectionChangeListener listener) {
        endpointConnectionChangeListeners.remove(listener);
    }

    public boolean isEndpointConnectionChangeListeners() {
        // true while at least one connection change listener is registered.
        return !endpointConnectionChangeListeners.isEmpty();
    }

    public void addAssistanceChangeListener(AssistanceChangeListener listener) {
        assistanceChangeListeners.addIfAbsent(listener);
    }

    public void removeAssistanceChangeListener(AssistanceChangeListener listener) {
        assistanceChangeListeners.remove(listener);
    }

    public void addSendEmailListener(SendEmailListener listener) {
        sendEmailListeners.addIfAbsent(listener);
    }

    public void removeSendEmailListener(SendEmailListener listener) {
        sendEmailListeners.remove(listener);
    }

    public void addProcessWebHookListener(ProcessWebHookListener listener) {
        processWebHookListeners.addIfAbsent(listener);
    }

    public void removeProcessWebHookListener(ProcessWebHookListener listener) {
        processWebHookListeners.remove(listener);
    }

    public void queueEndpointChangeEvent(EventContainer eventContainer) {
        // offer on an unbounded LinkedBlockingQueue does not refuse, so every event is queued.
        eventQueue.offer(eventContainer);
    }

    private void processEvents() {
        // Exits only on a shutdown event. Any exception, including an interrupt in take, is
        // logged, and the loop takes the next event.
        while (true) {
            try {
                EventContainer event = eventQueue.take();
                switch (event.eventType) {
                    case shutdown -> {
                        LOG.log(Level.FINE, "Transporter event thread exited");
                        return;
                    }
                    case connected -> notifyListeners(endpointConnectionChangeListeners,
                            listener -> listener.endpointConnected(event.endpoint, event.flag, event.connectionType));
                    case backlogChanged -> notifyListeners(endpointConnectionChangeListeners,
                            listener -> listener.endpointBacklogChanged(event.endpoint, event.flag, event.percentComplete, event.connectionType));
                    // Runs on the event thread with startup true, so the new entry receives its
                    // startup or peerToPeerDisabled event.
                    case createFibEntry -> createFibEntry(event.endpoint, true);
                    case addAssistanceRequest -> notifyListeners(assistanceChangeListeners,
                            listener -> listener.assistanceRequestAdded(event.assistanceType, event.originID, event.destinationID,
                                    event.counterPartyIDs, event.federationID, event.outcast, event.conversationID, event.time));
                    case cancelAssistanceRequest -> notifyListeners(assistanceChangeListeners,
                            listener -> listener.assistanceRequestCancelled(event.assistanceType, event.originID, event.destinationID, event.time));
                    case purgeAssistanceRequests -> notifyListeners(assistanceChangeListeners,
                            listener -> listener.assistanceRequestsPurged(event.originID));
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Fault in Transporter event thread", ex);
            }
        }
    }

    // *****************************
    // FRAGMENTS AND CONDUIT BATCHES
    // *****************************

    /**
     * One fragmented payload being reassembled. Each fragment is placed at its start index, so
     * fragments may arrive in any order; a repeated one is written again and counted once.
     */
    static final class Assembler {
        /**
         * Sized to the whole encoded payload, so each fragment is copied straight to its place.
         */
        private final byte[] bytes;
        private final BitSet received = new BitSet();
        private final long totalFragments;
        /**
         * Volatile because the minute sweep reads it without taking the Assembler's lock.
         */
        private volatile long lastReceived = System.currentTimeMillis();

        Assembler(FragmentInformation information) {
            // toIntExact throws for a total size beyond the int range.
            bytes = new byte[Math.toIntExact(information.totalPayloadSize)];
            totalFragments = information.totalFragments;
        }

        /**
         * A payload whose text is longer than FRAGMENTATION_THRESHOLD UTF-8 bytes becomes fragments
         * of at most FRAGMENT_SIZE bytes that share a new transaction ID and assembler ID (not the
         * payload's own transaction, so a fragment never answers a request); any other payload
         * comes back as it is.
         */
        static List<PayloadContainer> split(PayloadContainer payloadContainer) {
            String payloadString = payloadContainer.getPayloadString();
            // A char needs at most 3 UTF-8 bytes, so when length*3 is within the threshold the
            // encoding is skipped. For a threshold of 1,000, a 300-character string gives 900 and
            // is returned whole. Multiplying as a long avoids overflow.
            byte[] bytes = payloadString.length() * 3L > Constants.FRAGMENTATION_THRESHOLD ? payloadString.getBytes(StandardCharsets.UTF_8) : null;
            if (bytes == null || bytes.length <= Constants.FRAGMENTATION_THRESHOLD) {
                return List.of(payloadContainer);
            }
            TransactionID transactionID = new TransactionID();
            AssemblerID assemblerID = new AssemblerID();
            // Ceiling division: 2,500 bytes at a fragment size of 1,000 gives 3 fragments starting
            // at 0, 1,000 and 2,000, and the last one holds 500 bytes.
            int count = (bytes.length + Constants.FRAGMENT_SIZE - 1) / Constants.FRAGMENT_SIZE;
            List<PayloadContainer> result = new ArrayList<>(count);
            for (int i = 0, start = 0; i < count; i++, start += Constants.FRAGMENT_SIZE) {
                result.add(new PayloadContainer(Payload.payloadFragment(transactionID, new FragmentInformation(assemblerID, bytes.length, count, i, start),
                        Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + Constants.FRAGMENT_SIZE)))));
            }
            return result;
        }

        /**
         * @return the whole payload once the last missing fragment is in, otherwise null
         */
        synchronized Payload add(Payload fragment) {
            FragmentInformation information = fragment.getFragmentInformation();
            byte[] data = fragment.getStringByteArray();
            // A fragment is written at its start index, so it may arrive in any order. A repeat
            // overwrites the same bytes.
            System.arraycopy(data, 0, bytes, Math.toIntExact(information.fragmentStartIndex), data.length);
            received.set(Math.toIntExact(information.fragmentNumber));
            lastReceived = System.currentTimeMillis();
            // Fragment numbers run from 0 to totalFragments-1, so the cardinality reaches
            // totalFragments only when every number has been set once.
            return received.cardinality() == totalFragments ? Payload.fromJSON(new JSONObject(new String(bytes, StandardCharsets.UTF_8))) : null;
        }
    }

    /**
     * Conduit frames for one counterparty, sent as one batch when the controller's flush delay runs
     * out or the batch is full; a frame the controller lets through at once is sent alone.
     */
    private final class ConduitBatch {
        private final EndpointID destinationID;
        private final AdaptiveBatchFlushDelayController controller = new AdaptiveBatchFlushDelayController(1_000, 100, 8_000);
        private final List<byte[]> frames = new ArrayList<>();
        private long totalBytes;
        /**
         * Microseconds from nanoTime, starting when the batch is created, so the first gap is
         * measured from then.
         */
        private long lastFlushMicros = System.nanoTime() / 1_000;
        /**
         * Kept until flush so the controller can record the idle gap that came before this batch.
         */
        private long gapBeforeFirstFrameMicros;
        /**
         * The pending timeout flush for the current batch; add schedules it for the batch's first
         * frame.
         */
        private ScheduledFuture<?> timeout;

        private ConduitBatch(EndpointID destinationID) {
            this.destinationID = destinationID;
        }

        synchronized void add(byte[] frame) {
            long now = System.nanoTime() / 1_000;
            if (frames.isEmpty()) {
                gapBeforeFirstFrameMicros = now - lastFlushMicros;
                // When the controller takes the fast path, the frame is sent alone at once and
                // counts as a flush. No batch or timer is started.
                if (controller.shouldUseLatencyFastPath(frame.length, gapBeforeFirstFrameMicros)) {
                    lastFlushMicros = now;
                    send(destinationID, Payload.hyperSpaceConduitData(frame));
                    return;
                }
                // The delay is read from the controller when each batch starts, so every batch can
                // have a different delay.
                timeout = executorService.schedule(() -> flush(AdaptiveBatchFlushDelayController.FlushReason.timeout),
                        controller.getCurrentDelayMicros(), TimeUnit.MICROSECONDS);
            }
            frames.add(frame);
            // Each frame also counts a 4-byte length. Example: frames of 1,020 bytes add 1,024
            // each, so the 64th brings the total to 65,536 and flushes by capacity.
            totalBytes += Integer.BYTES + frame.length;
            if (totalBytes >= MAXIMUM_CONDUIT_BATCH_BYTES) {
                // A timeout that is already running waits for this lock, then finds no frames and
                // does nothing.
                timeout.cancel(false);
                flush(AdaptiveBatchFlushDelayController.FlushReason.capacity);
            }
        }

        private synchronized void flush(AdaptiveBatchFlushDelayController.FlushReason reason) {
            if (!frames.isEmpty()) {
                // A single frame goes as plain hyperSpaceConduitData. Two or more are encoded as
                // one batch together with the frame count that the receiver uses to decode it.
                send(destinationID, frames.size() == 1 ? Payload.hyperSpaceConduitData(frames.getFirst())
                        : Payload.hyperSpaceConduitBatchData(HyperSpaceConduitBatchData.encode(frames, totalBytes), frames.size()));
                // The controller is told the batch size, the cap, the gap and the reason, and it
                // uses them to set the delay for later batches.
                controller.recordFlush(frames.size(), totalBytes, MAXIMUM_CONDUIT_BATCH_BYTES, gapBeforeFirstFrameMicros, reason);
                frames.clear();
                totalBytes = 0;
                lastFlushMicros = System.nanoTime() / 1_000;
            }
        }
    }

    private static <L> void notifyListeners(Collection<L> listeners, java.util.function.Consumer<L> call) {
        // Each listener is called inside its own try, so one that throws does not stop the others
        // from being notified.
        listeners.forEach(listener -> {
            try {
                call.accept(listener);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Fault in listener", ex);
            }
        });
    }
}
