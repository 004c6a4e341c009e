/*
 * Tries to open a relationship with one counterparty by sending a requestRelationship packet
 * straight to its salutation port, falling back to other routes when that fails. The constructor
 * starts a virtual thread that dials every known address of the counterparty at once, with this
 * one shared handler on every channel. The first channel to become active sends the packet, and
 * every channel is closed after its first reply. A reply that names the expected endpoint sets
 * complete, and a rejection or bad reply sets fraudDetected. Meanwhile run polls these flags and,
 * if the direct attempt does not complete, queues a discovery event, tag-switches the request
 * through the Transporter or purges the cache.
 */
package io.miviVia.salutation;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.DiscoveryEvent;
import io.miviVia.networking.FlowID;
import io.miviVia.networking.MCPConnectionAgent;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadContainer;
import io.miviVia.networking.ReplicatorConnectionAgent;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.notification.Notification;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.Reason;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sharable because run hands this same instance to the Bootstrap for every address, so several
 * channels call these handler methods on one object.
 */
@ChannelHandler.Sharable
final class SalutationPeerToPeerClient extends SimpleChannelInboundHandler<String> implements ReplyHandler, Runnable, MiviViaSession {
    private final static Logger LOG = Logger.getLogger(SalutationPeerToPeerClient.class.getSimpleName());
    /**
     * SECONDS.toSeconds(500) is simply 500; it is passed to IdleStateHandler as a read-idle time
     * in seconds.
     */
    private final static long TIME_TO_WAIT_FOR_REPLY = TimeUnit.SECONDS.toSeconds(500);

    private final Signet counterPartySignet;
    private final boolean stripEndpoint;
    private final EndpointID counterPartyID;
    private final boolean inviteToJoinMyFederation;
    private final ConversationID conversationID;
    private boolean destroyed = false;
    /**
     * Atomic because several connect attempts may become active at nearly the same time;
     * compareAndSet in channelActive lets only the first one through.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private boolean complete;
    private boolean fraudDetected;
    /**
     * Pending and open channels. Failed connects remove themselves, and the wait loop in run stops
     * once this is empty.
     */
    private final CopyOnWriteArrayList<ChannelFuture> futures = new CopyOnWriteArrayList<>();
    /**
     * Built in run before any connect starts, so it is set by the time channelActive writes it.
     */
    private Packet packet;
    private final long sessionID;
    private ChannelHandlerContext myContext;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;;

    SalutationPeerToPeerClient(Signet counterPartySignet, boolean stripEndpoint, boolean inviteToJoinMyFederation, ConversationID conversationID) {
        this.counterPartySignet = counterPartySignet;
        this.counterPartyID = counterPartySignet.getEndpointID();
        this.stripEndpoint = stripEndpoint;
        this.inviteToJoinMyFederation = inviteToJoinMyFederation;
        this.conversationID = conversationID;
        sessionID = Utils.getSessionID();
        // Starts the connection work at once, so creating the object is enough to begin the
        // attempt.
        init();
    }

    private void init() {
        Thread.ofVirtual().name("Salutation Client - " + counterPartyID).start(this);
    }

    @Override
    public void run() {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint().strip(stripEndpoint);
        Payload payload = Payload.requestRelationship(myEndpoint, inviteToJoinMyFederation, conversationID);
        packet = new Packet(myEndpoint.getEndpointID(), counterPartySignet, payload);
        // A direct attempt runs only when peer-to-peer is enabled or the endpoint is stripped.
        // Otherwise complete stays false and the code below goes straight to the fallback routes.
        if (SalutationManager.getInstance().isPeerToPeerEnabled() || stripEndpoint) {
            LinkedList<InetAddress> networkAddresses = counterPartySignet.getNetworkAddresses();
            // The returned list is only logged. The connect loop below iterates networkAddresses.
            List<InetAddress> trimmed = Navigator.getInstance().selectCounterPartyAddresses(counterPartyID, networkAddresses, counterPartySignet.getBasePort());
            if (!trimmed.isEmpty()) {
                log(Level.FINER, "Navigator trimmed the following address from the connection attempt {0}", trimmed);
            }
            if (networkAddresses.isEmpty()) {
                log(Level.FINER, "Navigator could not find any IP Addresses to use");
            } else {
                int basePort = counterPartySignet.getBasePort();
                networkAddresses.forEach(inetAddress -> {
                    Bootstrap client = Transporter.getInstance().createClient(this);
                    // The port comes from the counterparty's base port, using the IPv4 or IPv6
                    // rule depending on the address family.
                    int salutationPort = inetAddress instanceof Inet4Address ? Navigator.getInstance().getSalutationIPV4Port(basePort) : Navigator.getInstance().getSalutationIPV6Port(basePort);
                    ChannelFuture channelFuture = client.connect(inetAddress, salutationPort);
                    futures.add(channelFuture);
                    channelFuture.addListener(connectResult -> {
                        if (connectResult.isSuccess()) {
                            log(Level.FINE, "Salutation client connected to {0}:{1}", new Object[]{inetAddress, salutationPort});
                        } else {
                            // A failure after another channel has already connected is logged as
                            // ignored instead of as a failure.
                            if (!connected.get()) {
                                log(Level.FINE, "Salutation client failed to connect to {0}:{1}", new Object[]{inetAddress, salutationPort});
                            } else {
                                log(Level.FINE, "Ignoring salutation client to {0}:{1}, already connected", new Object[]{inetAddress, salutationPort});
                            }
                            futures.remove(channelFuture);
                        }
                    });
                });
                // Polls every 50 ms until the reply completes, the deadline passes, fraud is
                // flagged or every connect future has been dropped. For example, if all three of
                // three connects fail, futures empties and the loop ends at the next check, well
                // before the deadline. An interrupt is swallowed and polling continues.
                long connectionTimeout = MiviVia.getSystemCurrentTimeMillis() + Constants.TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE;
                while (!complete && MiviVia.getSystemCurrentTimeMillis() < connectionTimeout && !fraudDetected && !futures.isEmpty()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Fallbacks are tried in order. A replicator only reports the failure, queuing an MCP
        // event when the counterparty's application type is io.miviVia.mcp. A stripped endpoint
        // restarts replicator discovery. Otherwise, without fraud, the packet is resent by tag
        // switching with this object as its ReplyHandler. With fraud, the counterparty is purged
        // from the salutation cache.
        if (!complete) {
            log(Level.FINER, "Navigator: peer to peer salutation to {0} did not complete", counterPartyID);
            if (Constants.I_AM_A_REPLICATOR) {
                if ("io.miviVia.mcp".equals(counterPartySignet.getApplicationType())) {
                    MCPConnectionAgent.getInstance().queueEvent(DiscoveryEvent.salutationFailed);
                    log(Level.FINER, "Failed MCP connection to {0}", counterPartyID);
                } else {
                    log(Level.FINER, "Failed replicator connection to {0}", counterPartyID);
                }
            } else if (stripEndpoint) {
                ReplicatorConnectionAgent.getInstance().queueEvent(DiscoveryEvent.salutationFailed);
                log(Level.FINER, "Restarted replicator discovery");
            } else if (!fraudDetected) {
                log(Level.FINER, "Tag switching salutation request");
                // A fresh FlowID goes on the packet before it is resent by tag switching.
                packet.setFlowID(new FlowID());
                Transporter.getInstance().sendTagSwitchedTransaction(packet, payload.getTransactionID(), this);
            } else {
                log(Level.FINE, "Guardian detected potential fraud while attempting to connect to {0}", counterPartyID);
                SalutationManager.getInstance().purgeCache(counterPartyID);
            }
        }
    }

    private void distributeToFederation() {
        // A stripped endpoint's signet is not passed on to the federation.
        if (!stripEndpoint) {
            Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.putSignets(Collections.singletonList(counterPartySignet), inviteToJoinMyFederation));
        }
    }

    @Override
    public void ack(Payload payload) {
        log(Level.FINER, "Got ACK to request for relationship via tunnel");
        if (payload.isRejectSalutation()) {
            log(Level.INFO, "Salutation rejected from {0}, reason {1}", new Object[]{counterPartyID, payload.getReason()});
            SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, payload.getReason());
        } else {
            Endpoint counterParty = payload.getEndpoint();
            EndpointFactory.handlePutEndpoint(counterParty);
            log(Level.FINE, "Now associated with {0}", counterParty.getEndpointID());
            distributeToFederation();
        }
    }

    @Override
    public void nak() {
        log(Level.FINER, "Got NAK to request for relationship via tunnel");
        Payload assistRequest = Payload.assistRequest(AssistanceType.salutation, EndpointFactory.getMyEndpointID(), counterPartyID, MiviVia.getSystemCurrentTimeMillis(), conversationID);
        EndpointID replicatorID = Transporter.getInstance().getReplicatorEndpointID();
        if (replicatorID != null) {
            if (Transporter.getInstance().sendRequest(replicatorID, assistRequest, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                @Override
                public void ack(Payload payload) {
                    if (payload.getBooleanValue()) {
                        log(Level.FINE, "Asked for salutation assist");
                    } else {
                        log(Level.FINE, "Unable to ask for salutation assist, status = false");
                        SalutationManager.getInstance().purgeCache(counterPartyID);
                    }
                }

                @Override
                public void nak() {
                    log(Level.FINE, "Unable to ask for salutation assist, timeout");
                    SalutationManager.getInstance().purgeCache(counterPartyID);
                }
            })) {
                log(Level.FINE, "Asking for salutation assistance");
            } else {
                log(Level.FINE, "Unable to ask for salutation assistance, send request failed");
                SalutationManager.getInstance().purgeCache(counterPartyID);
            }
        } else {
            log(Level.FINE, "Unable to ask for salutation assistance, no replicator");
        }
    }

    private void log(Level level, String message) {
        // The message is passed as parameter {2}, so braces inside it are not read again as a
        // pattern.
        LOG.log(level, "{0} Salutation client-{1} {2} ", new Object[]{sessionID, counterPartyID, message});
    }

    private void log(Level level, String message, Object param1) {
        // The isLoggable check skips MessageFormat work when the level is off.
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, param1));
        }
    }

    private void log(Level level, String message, Object[] params) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(message, params));
        }
    }

    private void log(Throwable thrown) {
        if (LOG.isLoggable(Level.FINEST)) {
            log(Level.FINEST, MessageFormat.format("{0} {1}", "JSON error trying to process requestRelationshipReply", thrown));
        }
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.client;
    }

    @Override
    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            myContext = null;
            // Closes every channel still tracked, whether or not it connected. The destroyed flag
            // makes later calls do nothing.
            futures.forEach(future -> future.channel().close());
            futures.clear();
            log(Level.FINE, "Destroyed");
        }
    }

    @Override
    public void write(String text) {
        if (myContext != null) {
            // voidPromise avoids allocating a future, so a failed write is not reported back here.
            myContext.writeAndFlush(text, myContext.voidPromise());
        }
    }

    @Override
    public void write(Packet packet) {
        write(packet.toString());
    }

    @Override
    public boolean isConnected() {
        if (myContext != null) {
            return myContext.channel().isActive();
        }
        return false;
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

    private void setResponseTime(ChannelHandlerContext ctx) {
        // Added first in the pipeline. After 500 seconds with no read, an IdleStateEvent reaches
        // userEventTriggered, which closes the channel.
        ctx.channel().pipeline().addFirst("responseTime", new IdleStateHandler(TIME_TO_WAIT_FOR_REPLY, 0, 0, TimeUnit.SECONDS));
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Only the first active channel records the context and addresses and sends the packet.
        // Any later one, or any channel after destroy, is closed at once.
        if (connected.compareAndSet(false, true) && !destroyed) {
            myContext = ctx;
            localInetAddress = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
            remoteInetAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
            write(packet.toString());
            setResponseTime(ctx);
            log(Level.FINE, "Sent requestRelationship via {0}", ctx.channel().remoteAddress());
        } else {
            futures.remove(ctx.close());
            log(Level.FINER, "Navigator abandon connection via {0}, already connected", ctx.channel().remoteAddress());
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String text) {
        log(Level.FINER, "Processing salutation response [{0}]", text);
        try {
            // The single characters "+", "-" and "*" are short rejections meaning invalid email,
            // outcast and zombie. Any other text is treated as a JSON reply packet.
            switch (text) {
                case "+" -> {
                    fraudDetected = true;
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.invalidEmail));
                    SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, Reason.invalidEmail);
                }
                case "-" -> {
                    fraudDetected = true;
                    MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelAbandonedConnection(Reason.outcast));
                    SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, Reason.outcast);
                }
                case "*" -> {
                    SocketAddress socketAddress = ctx.channel().remoteAddress();
                    // A zombie address is recorded and reported only when the remote address is
                    // known and the endpoint is not stripped. The warning is logged in every case.
                    if (socketAddress != null && !stripEndpoint) {
                        InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
                        Navigator.getInstance().recordZombie(counterPartyID, inetAddress);
                        SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, Reason.zombie);
                    }
                    log(Level.WARNING, "Sentinel detected possible Zombie: Wrong endpoint at IP address {0}", ctx.channel().remoteAddress());
                }
                default -> processSalutationReply(text);
            }
        } catch (Exception ex) {
            log(ex);
            fraudDetected = true;
        } finally {
            // Each channel carries one exchange, so it is closed after any reply, including the
            // JSON case whose parsing is still running on another thread.
            futures.remove(ctx.close());
        }
    }

    private void processSalutationReply(String text) {
        // Parsing runs on its own platform thread, at one step above normal priority, so the Netty
        // event loop is not held up. Results reach run only through complete and fraudDetected.
        Thread thread = new Thread(() -> {
            try {
                Packet replyPacket = Packet.fromJSON(new JSONObject(text));
                PayloadContainer payloadContainer = replyPacket.getPayloadContainer();
                if (payloadContainer != null) {
                    Payload replyPayload = payloadContainer.payload;
                    if (Payload.Command.requestRelationshipReply.equals(replyPayload.getCommand())) {
                        if (replyPayload.isRejectSalutation()) {
                            log(Level.WARNING, "Request for relationship was rejected, reason [{0}]", replyPayload.getReason());
                            fraudDetected = true;
                            SalutationManager.getInstance().handleNotifySalutationRejected(counterPartySignet != null ? counterPartySignet.getFederationID() : null, counterPartyID, replyPayload.getReason());
                        } else {
                            Endpoint counterParty = replyPayload.getEndpoint();
                            // An endpoint ID that differs from the expected one sets neither flag.
                            // In that case run keeps waiting until the deadline or until futures
                            // empties, then takes a fallback route.
                            if (counterParty.getEndpointID().equals(counterPartyID)) {
                                log(Level.FINE, "Got requestRelationshipReply");
                                EndpointFactory.handlePutEndpoint(counterParty);
                                // Setting complete ends the wait loop in run and skips all
                                // fallbacks.
                                complete = true;
                                distributeToFederation();
                            } else {
                                log(Level.WARNING, "Sentinel detected wrong counterPartyID {0}, might be able to tunnel", counterParty.getEndpointID());
                            }
                        }
                    } else {
                        log(Level.WARNING, "Sentinel detected unexpected salutation command: {0}", replyPayload.getCommand());
                        fraudDetected = true;
                    }
                } else {
                    fraudDetected = true;
                    log(Level.WARNING, "Guardian was unable to extract payloadContainer form packet");
                }
            } catch (Exception e) {
                // The response text goes in as a parameter; its braces must not be parsed as a pattern
                log(Level.WARNING, "Fault while processing salutation response [{0}] {1}", new Object[]{text, e});
            }
        }, "Salutation " + sessionID + ": " + counterPartyID);
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.start();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel inactive");
        // Closing the inactive channel keeps futures from holding it.
        futures.remove(ctx.close());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            log(Level.FINER, "Timed out waiting to complete salutation");
            // Only IdleStateEvent, from the handler added in setResponseTime, closes the channel;
            // other events are ignored.
            futures.remove(ctx.close());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log(Level.WARNING, "Fault detected", cause);
        futures.remove(ctx.close());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SalutationPeerToPeerClient that = (SalutationPeerToPeerClient) o;
        // Identity is the session ID alone, so two clients for the same counterparty are still
        // different sessions.
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
