/*
 * Opens one outbound peer-to-peer session to a single counterparty: the constructor starts a
 * platform thread whose run method dials each of the signet's network addresses at once through
 * Netty bootstraps, keeping each pending ChannelFuture in a shared list. The first channel to
 * become active wins through the connected flag, sends the prepared connect packet and gets a
 * short read-idle timer; any channel that activates later is closed. The session counts as
 * connected only once the counterparty answers with its own connect packet from the expected
 * source ID; after that, inbound strings go to the host stack and keep-alive dots flow both ways.
 * Most failure paths end in destroy, which closes channels, releases any peer-to-peer token and
 * reports clientFailed.
 */
package io.miviVia.networking;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.notification.Notification;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseVersionContainer;
import io.miviVia.vortex.agents.Reason;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client side of a peer-to-peer connection; runs the sentinel checks on the counterParty's replies.
 */
@ChannelHandler.Sharable
final class MiviViaPeerToPeerClient extends SimpleChannelInboundHandler<String> implements MiviViaSession, Runnable {

    /**
     * Supplied at construction and reloaded from the Transporter on each writer-idle event;
     * destroy and shouldSuspendAddress both accept null here.
     */
    private FibEntry fibEntry;
    private final EndpointID counterPartyID;
    /**
     * Cleared by destroy so run's wait loop stops polling and channelRead0's catch blocks skip a
     * second destroy.
     */
    private boolean keepRunning = true;
    /**
     * Makes destroy run its body once; channel events arriving afterwards see it and just close
     * their context.
     */
    private boolean destroyed = false;
    /**
     * Atomic because channelActive may run for several address attempts; only the first
     * compareAndSet adopts its channel, and run's wait loop watches it.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * One entry per connection attempt still in play; attempts are removed when they fail, so an
     * empty list ends run's wait early.
     */
    private final CopyOnWriteArrayList<ChannelFuture> futures = new CopyOnWriteArrayList<>();
    private final static EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    /**
     * Built in run before any connect is started, written once by the winning channelActive, then
     * set to null.
     */
    private String connectCommandString;
    private static final Logger LOG = Logger.getLogger(MiviViaPeerToPeerClient.class.getSimpleName());
    private final long sessionID;
    /**
     * Context of the winning channel; null means nothing to write to, and destroy clears it so
     * write and isConnected treat the session as gone.
     */
    private ChannelHandlerContext myContext;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;
    /**
     * Pipeline names let setActiveKeepAliveTimer remove the connect timer by name before adding
     * the active one.
     */
    private static final String ACTIVE_IDLE_STATE_HANDLER = "activeKeepAliveTimer";
    private static final String CONNECT_IDLE_STATE_HANDLER = "connectKeepAliveTimer";
    /**
     * 60 s plus 5 s gives 65,000 ms; an idle timeout or exception within this long after the
     * fibEntry's last connection suspends the remote address.
     */
    private static final long STARTUP_WINDOW = TimeUnit.SECONDS.toMillis(60L) +
            TimeUnit.SECONDS.toMillis(5L);
    /**
     * Set only after getPeerToPeerToken grants a token, so destroy releases a token only when one
     * was taken.
     */
    private boolean gotToken = false;

    /**
     * waitForConnect lasts until the counterparty's connect packet arrives from the expected
     * source; this is separate from the connected flag, which only records that a channel became
     * active.
     */
    private enum State {
        waitForConnect,
        connected
    }
    private State state = State.waitForConnect;

    /**
     * Starting the thread in init as the last step means all fields are assigned before run can
     * read them.
     */
    MiviViaPeerToPeerClient(final FibEntry fibEntry, final EndpointID counterPartyID) {
        this.fibEntry = fibEntry;
        this.counterPartyID = counterPartyID;
        sessionID = Utils.getSessionID();
        init();
    }

    private void init() {
        // The priority is set on the thread after start has returned it, so run may already be
        // executing at default priority.
        Thread.ofPlatform().name("MiviViaClient - " + counterPartyID).start(this).setPriority(6);
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.client;
    }

    /**
     * Every log line is prefixed with the session ID and counterparty ID; callers pass an already
     * formatted message.
     */
    private void log(Level level, String message) {
        LOG.log(level, "{0} client-{1} {2} ", new Object[]{sessionID, counterPartyID, message});
    }

    @SuppressWarnings("SameParameterValue")
    private void log(Level level, String message, Object param1) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, param1));
        }
    }

    private void log(Level level, String message, Object[] params) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, params));
        }
    }

    /**
     * The throwable appears through its string form only, as ":message throwable", not as a stack
     * trace.
     */
    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public void run() {
        try {
            log(Level.FINE, "Starting peer-to-peer connection");
            // Paired with postPeerToPeer in the finally block, so it is balanced on every exit,
            // including the early returns and exceptions.
            Transporter.getInstance().prePeerToPeer(counterPartyID);
            final Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
            if (counterParty == null) {
                log(Level.WARNING, "Not associated with counterParty");
                destroy();
                return;
            }
            Signet signet = counterParty.getSignet();
            if (signet == null) {
                log(Level.WARNING, "Guardian found no signet associated with counterParty");
                destroy();
                return;
            }
            final LinkedList<InetAddress> networkAddresses = signet.getNetworkAddresses();

            // navigator trims networkAddresses
            final List<InetAddress> trimmed = Navigator.getInstance().selectCounterPartyAddresses(counterPartyID,
                    networkAddresses, signet.getBasePort());
            if (!trimmed.isEmpty()) {
                log(Level.FINER, "Navigator trimmed the following address from the connection attempt {0}", trimmed);
            }
            // Only human or thing counterparties need a peer-to-peer token; their connect payload
            // also carries the synchronizer's database version container, while other endpoints
            // send a connect with null.
            if (counterParty.isHumanOrThing()) {
                if (!Transporter.getInstance().getPeerToPeerToken(counterPartyID)) {
                    log(Level.INFO, "Peer to peer limit exceeded");
                    destroy();
                    return;
                }
                gotToken = true;
                final DatabaseVersionContainer databaseVersionContainer =
                        AutonomicSynchronizer.getInstance().getDatabaseVersionContainer(counterPartyID);
                connectCommandString = new Packet(MY_ENDPOINT_ID, counterPartyID, signet,
                        Payload.connect(databaseVersionContainer, false).toString()).toString();
            } else {
                connectCommandString = new Packet(MY_ENDPOINT_ID, counterPartyID, signet,
                        Payload.connect(null, false).toString()).toString();
            }

            // The dial port is derived from the endpoint's base port, while the Navigator's
            // address selection above was given the signet's base port.
            final int basePort = counterParty.getBasePort();

            // now we have an eligible set of addresses to try
            networkAddresses.forEach(inetAddress -> {
                final Bootstrap client = Transporter.getInstance().createClient(this);
                final int miviViaPort;
                // IPv4 and IPv6 addresses are mapped to different MiviVia ports from the same base
                // port.
                if (inetAddress instanceof Inet4Address) {
                    miviViaPort = Navigator.getInstance().getMiviViaIPV4Port(basePort);
                } else {
                    miviViaPort = Navigator.getInstance().getMiviViaIPV6Port(basePort);
                }
                log(Level.FINEST, "Navigator starting peer to peer connection via {0}:{1}", new Object[]{inetAddress, miviViaPort});
                final ChannelFuture channelFuture = client.connect(inetAddress, miviViaPort);
                log(Level.FINEST, "Mapping remoteAddress {0} to channel {1}",
                        new Object[]{inetAddress, channelFuture.channel().toString()});
                // Added before the listener is attached so a failure callback can always find and
                // remove it.
                futures.add(channelFuture);

                channelFuture.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        if (future.isSuccess()) {
                            log(Level.FINE, "Connected to {0}:{1}", new Object[]{inetAddress, miviViaPort});
                        } else {
                            log(Level.FINER, "Client failed to connect to {0}:{1}", new Object[]{inetAddress, miviViaPort});
                            // Dropping failed attempts lets the wait loop end as soon as every
                            // address has failed instead of waiting out the full timeout.
                            futures.remove(channelFuture);
                        }
                    }
                });
            });

            // Polls every 50 ms until a channel is active, destroy runs, the time limit passes or
            // no attempts remain.
            long connectionTimeout = MiviVia.getSystemCurrentTimeMillis() + Constants.TIME_TO_WAIT_FOR_PEER_TO_PEER_CONNECTION;
            while (keepRunning && !connected.get() && (MiviVia.getSystemCurrentTimeMillis() < connectionTimeout) && !futures.isEmpty()) {
                TimeUnit.MILLISECONDS.sleep(50);
            }

            // A true flag here only means a channel became active; the connect handshake is still
            // pending and is guarded by the 3-second connect timer.
            if (!connected.get()) {
                log(Level.FINE, "Navigator was unable to connect peer to peer");
                destroy();
            }
        } catch (Exception ex) {
            log(Level.WARNING, "Unexpected fault", ex);
            // Any unexpected exception during setup tears the session down; the finally block
            // still releases the pre-peer-to-peer state.
            destroy();
        } finally {
            Transporter.getInstance().postPeerToPeer(counterPartyID);
        }
    }

    @Override
    @SuppressWarnings("GrazieInspection")
    public void destroy() {
        if (!destroyed) {
            keepRunning = false;
            destroyed = true;
            myContext = null;
            // Closes every remaining attempt, including the active one; close failures are logged
            // and do not stop the rest of the cleanup.
            futures.forEach(future -> {
                try {
                    future.channel().close();
                } catch (Exception ex) {
                    log(Level.WARNING, "Exception closing channel", ex);
                }
            });
            futures.clear();
            log(Level.FINE, "Destroyed");
            // the token is only taken for human or thing counterParties, so release it even if the fibEntry is gone
            if ((fibEntry == null || fibEntry.counterPartyIsHumanOrThing) && gotToken) {
                Transporter.getInstance().releasePeerToPeerToken(counterPartyID);
            }
            // Reported on every first destroy, whether or not the session ever connected, so the
            // FIB learns this client is finished.
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientFailed(counterPartyID, this));
        }
    }

    @Override
    public void write(String text) {
        if (myContext != null) {
            // Only a warning: the text is written anyway, and the check compares a character count
            // with the channel's byte allowance.
            if (text.length() > myContext.channel().bytesBeforeUnwritable()) {
                LOG.log(Level.WARNING, "Not enough space in the TCP/IP stack for next packet, needed {0}, have {1}", new Object[]{text.length(), myContext.channel().bytesBeforeUnwritable()});
            }
            log(Level.FINER, "Sending {0} bytes", text.length());
            writeWithoutACK(text);
            // If the write left the channel unwritable, payloadSent is deferred until
            // channelWritabilityChanged reports it writable again.
            if (myContext.channel().isWritable()) {
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.payloadSent(counterPartyID, this));
            }
        } else {
            log(Level.WARNING, "Context not set on write");
            destroy();
        }
    }

    /**
     * voidPromise gives no completion notice; a write failure surfaces through the pipeline's
     * exceptionCaught instead.
     */
    private void writeWithoutACK(String text) {
        if (myContext != null) {
            myContext.writeAndFlush(text, myContext.voidPromise());
        }
    }

    @Override
    public void write(Packet packet) {
        write(packet.toString());
    }

    @Override
    public boolean isConnected() {
        // Reports the winning channel's activity; before a channel wins or after destroy it is
        // false.
        return myContext != null ? myContext.channel().isActive() : false;
    }

    @Override
    public EndpointID getCounterPartyID() {
        return counterPartyID;
    }

    @Override
    public InetAddress getLocalInetAddress() {
        return localInetAddress;
    }

    @Override
    public InetAddress getRemoteInetAddress() {
        return remoteInetAddress;
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel writable {0}", ctx.channel().isWritable());
        // Signals the FIB that more payloads can be sent once the outbound buffer drains, unless
        // the session is already torn down.
        if (ctx.channel().isWritable() && !destroyed) {
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.payloadSent(counterPartyID, this));
        }
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
        // Only the first channel to activate, and only before destroy, becomes the session
        // channel.
        if (connected.compareAndSet(false, true) && !destroyed) {
            log(Level.FINEST, "Channel active {0}", ctx.channel());
            myContext = ctx;
            // These casts assume the channel uses socket addresses, as a TCP connect to an
            // InetAddress does.
            localInetAddress = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
            remoteInetAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
            // Until the counterparty's connect reply arrives, 3 seconds without any read fires
            // READER_IDLE and destroys the session.
            setConnectKeepAliveTimer(ctx);
            writeWithoutACK(connectCommandString);
            // Dropped after sending since the packet is needed only for the one winning channel.
            connectCommandString = null;
            log(Level.FINEST, "Sent connect command");
            // we're still waiting for the other party to send the connect command
        } else {
            // A channel that activates after another has won, or after destroy, is closed and
            // abandoned.
            futures.remove(ctx.close());
            log(Level.FINER, "Navigator abandon connection via {0}, already connected", ctx.channel().remoteAddress());
        }
    }

    /**
     * Swaps the 3-second connect timer for the steady-state one: 30 s without writing triggers a
     * keep-alive dot, and 60 s without reading ends the session.
     */
    private void setActiveKeepAliveTimer(ChannelHandlerContext ctx) {
        ctx.channel().pipeline().remove(CONNECT_IDLE_STATE_HANDLER);
        // set the active timer
        ctx.channel().pipeline().addFirst(ACTIVE_IDLE_STATE_HANDLER, new IdleStateHandler(
                60, 30, 0, TimeUnit.SECONDS));
    }

    private void setConnectKeepAliveTimer(ChannelHandlerContext ctx) {
        // addFirst places the idle handler at the head of the pipeline so it sees all traffic on
        // the channel.
        ctx.channel().pipeline().addFirst(CONNECT_IDLE_STATE_HANDLER, new IdleStateHandler(
                3, 0, 0, TimeUnit.SECONDS));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINER, "Channel inactive {0}", ctx.channel());
        // Only losing the winning channel ends the session; a losing attempt going inactive is
        // just closed.
        if (ctx == this.myContext) {
            destroy();
        } else {
            futures.remove(ctx.close());
        }
    }

    /**
     * For example, a fibEntry last connected 10,000 ms ago gives 10,000 < 65,000, so the address
     * is suspended; a null fibEntry never suspends.
     */
    private boolean shouldSuspendAddress() {
        if (fibEntry == null) {
            return false;
        }
        return MiviVia.getSystemCurrentTimeMillis() - fibEntry.metaData.whenLastConnected < STARTUP_WINDOW;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            if (destroyed) {
                ctx.close();
                log(Level.WARNING, "Destroyed when I received sessionIdle");
            } else {
                final IdleState idleState = ((IdleStateEvent) evt).state();
                // In waitForConnect this comes from the 3-second connect timer; once connected it
                // comes from the 60-second active timer.
                if (IdleState.READER_IDLE == idleState) {
                    // If reader is idle, then the counterParty didn't answer my Keep-Alives
                    if (State.connected.equals(state)) {
                        if (shouldSuspendAddress()) {
                            log(Level.WARNING, "Suspended address {0} when I received sessionIdle", remoteInetAddress);
                            Navigator.getInstance().recordSuspendedAddress(counterPartyID, remoteInetAddress);
                        }
                        log(Level.WARNING, "Keep alive timeout");
                    } else {
                        log(Level.WARNING, "Failed to receive connect command");
                    }
                    destroy();
                } else if (IdleState.WRITER_IDLE == idleState) {
                    // Refreshed so the keep-alive decision uses the Transporter's current entry
                    // rather than the one given at construction.
                    fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                    if ((fibEntry != null) && (fibEntry.isAlive())) {
                        // Write keepAlive - never do this in waitForConnect state
                        log(Level.FINEST, "Tx DOT");
                        // Keep-alive sent only with the active timer, which is installed after the
                        // handshake; the counterparty's dots are logged by channelRead0's "."
                        // case.
                        writeWithoutACK(".\n");
                    } else {
                        if (fibEntry == null) {
                            log(Level.WARNING, "No associated fibEntry");
                        } else {
                            log(Level.WARNING, "FibEntry is not alive");
                        }
                        destroy();
                    }
                }
            }
        }
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, String message) {
        if (destroyed) {
            ctx.close();
            log(Level.WARNING, "Destroyed when I received a message");
            return;
        }
        // Single-character messages are sentinel signals; anything else is treated as a JSON
        // packet.
        switch (message) {
            case "." -> log(Level.FINEST, "RX DOT");
            case "*" -> {
                // Before the handshake a "*" reply marks the remote address as a zombie unless the
                // counterparty is a replicator; after it, only a system notification is raised,
                // and either way the session ends.
                if (State.waitForConnect.equals(state)) {
                    final SocketAddress socketAddress = ctx.channel().remoteAddress();
                    final Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
                    final boolean isNotReplicator = !(counterParty != null && counterParty.isReplicator());
                    if (socketAddress != null && isNotReplicator) {
                        final InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
                        Navigator.getInstance().recordZombie(counterPartyID, inetAddress);
                    }
                    log(Level.WARNING, "Sentinel detected possible Zombie: Wrong endpoint at IP address {0}", ctx.channel().remoteAddress());
                } else {
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.zombie));
                }
                destroy();
            }
            case "-" -> {
                // Before the handshake a "-" reply raises an outcast notification and deletes the
                // counterparty endpoint locally with its federation ID; after it, the reply is
                // reported as an outcastAttack.
                if (State.waitForConnect.equals(state)) {
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.outcast));
                    EndpointFactory.handleDeleteEndpoint(counterPartyID, EndpointFactory.getFederationID(counterPartyID), MiviVia.getSystemCurrentTimeMillis());
                } else {
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.outcastAttack));
                }
                destroy();
            }
            default -> {
                try {
                    // In waitForConnect the only acceptable packet is a connect command whose
                    // source ID equals counterPartyID; any other outcome destroys the session.
                    if (state == State.waitForConnect) {
                        // extract the payload, and do some sentinel checking.
                        // Client processing is basically, checking endpoint is from the right place
                        final Packet packet = Packet.fromJSON(new JSONObject(message));
                        final PayloadContainer payloadContainer = packet.getPayloadContainer();
                        if (payloadContainer == null) {
                            log(Level.FINE, "Guardian was unable to extract Payload from packet, probably a crypto error");
                            destroy();
                        } else {
                            final Payload payload = payloadContainer.payload;
                            if (Payload.Command.connect.equals(payload.getCommand())) {
                                if (counterPartyID.equals(packet.getSourceID())) {
                                    // The active keep-alive timer is installed before the state
                                    // changes so the short connect timer cannot fire once
                                    // connected.
                                    setActiveKeepAliveTimer(ctx);
                                    state = State.connected;
                                    log(Level.FINER, "Received connect command, now connected");
                                    Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientConnected(counterPartyID, this));
                                } else {
                                    log(Level.WARNING, "Sentinel detected connect from wrong counterParty.  Received {0}", packet.getSourceID());
                                    destroy();
                                }
                            } else {
                                log(Level.WARNING, "Sentinel detected wrong command type {0}", payload.getCommand());
                                destroy();
                            }
                        }
                    } else {
                        log(Level.FINEST, "Rx Packet");
                        // After the handshake every non-sentinel message is handed to the host
                        // stack raw, tagged with this session.
                        Transporter.getInstance().queuePacketToHostStack(new PacketContainer(counterPartyID, this, message));
                        fibEntry.incrementPacketsReceived();
                    }
                } catch (JSONException ex) {
                    log(Level.WARNING, "JSON Exception", ex);
                    // keepRunning is already false when destroy has run, so the teardown is not
                    // repeated.
                    if (keepRunning) {
                        destroy();
                    }
                } catch (Exception ex) {
                    log(Level.WARNING, "Unexpected fault", ex);
                    if (keepRunning) {
                        destroy();
                    }
                }
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // A fault on the winning channel ends the session and may suspend its address; a fault on
        // a losing attempt only closes that channel.
        if (ctx == myContext) {
            log(Level.WARNING, "Fault detected in active session [{0}]: [{1}]", new Object[]{cause.getClass().getName(), cause.getMessage()});

            if (shouldSuspendAddress()) {
                log(Level.WARNING, "Suspended address {0} when I received exception", remoteInetAddress);
                Navigator.getInstance().recordSuspendedAddress(counterPartyID, remoteInetAddress);
            }

            destroy();
        } else {
            log(Level.WARNING, "Fault detected in inactive session {0}: {1}", new Object[]{cause.getClass().getName(), cause.getMessage()});
            futures.remove(ctx.close());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaPeerToPeerClient that = (MiviViaPeerToPeerClient) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
