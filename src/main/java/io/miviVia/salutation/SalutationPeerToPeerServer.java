/*
 * Handles one accepted salutation connection: it reads a single JSON packet, checks it, and either
 * hands the request to SalutationManager or answers with a one-character rejection and closes.
 * channelActive records the socket addresses and installs a read timeout, then channelRead0 parses
 * the packet on the Transporter executor rather than the Netty event loop. An accepted
 * requestRelationship swaps the read timeout for a write timeout and passes this session to the
 * manager, which replies later through write. The myContext, sourceID and destroyed fields are
 * shared by these paths, and every write ends the session once the flush completes.
 */
package io.miviVia.salutation;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadContainer;
import io.miviVia.networking.Transporter;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.notification.Notification;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.Reason;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a channel that is accepted from the SalutationServer.
 *
 * In this case, writing to the peer-to-peer channel simple writes back.
 */
public class SalutationPeerToPeerServer extends SimpleChannelInboundHandler<String> implements MiviViaSession {

    public static final Logger LOG = Logger.getLogger(SalutationPeerToPeerServer.class.getSimpleName());

    /**
     * Read once when the class is initialised; incoming packets must name this exact ID as their
     * destination or they are answered as zombie salutations.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();

    /**
     * Taken from Utils.getSessionID in the constructor; it prefixes every log line and is the only
     * field compared by equals and hashCode.
     */
    private final long sessionID;

    /**
     * Guards destroy so the channel close and the manager removal run at most once, although
     * channelInactive, timeouts, exceptions, failed reads and the write listener may each call
     * destroy.
     */
    private boolean destroyed=false;
    /**
     * Set in channelActive and cleared in destroy; while it is null, write only logs a warning.
     */
    private ChannelHandlerContext myContext;
    /**
     * Stays null until an accepted, non-outcast requestRelationship arrives; it switches the log
     * prefix and is the key destroy passes to removeServerConnection.
     */
    private EndpointID sourceID;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;

    private void log(Level level, String msg) {
        if (LOG.isLoggable(level)) {
            // Adds the peer ID to the log prefix once it is known, so lines written before and
            // after acceptance can be told apart.
            if (sourceID != null) {
                LOG.log(level, "{0} Salutation server-{1} {2} ", new Object[]{sessionID, sourceID, msg});
            } else {
                LOG.log(level, "{0} Salutation server {1} ", new Object[]{sessionID, msg});
            }
        }
    }

    private void log(Level level, String msg, Object param1) {
        if (LOG.isLoggable(level)) {
            // The overloads format their parameters first and then go through the two-argument
            // log, so every message gets the session prefix; the isLoggable check skips the
            // formatting work when the level is off.
            log(level, MessageFormat.format(msg, param1));
        }
    }

    private void log(Level level, String msg, Object[] params) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(msg, params));
        }
    }

    private void log(Level level, String msg, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            // Only the throwable's string form is folded into the message; the logger receives no
            // Throwable, so no stack trace is printed.
            log(level, MessageFormat.format(":{0} {1}", msg, thrown));
        }
    }

    public SalutationPeerToPeerServer() {
        sessionID = Utils.getSessionID();
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.server;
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
    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            if (myContext != null) {
                // Closing the context closes the channel, which later fires channelInactive and
                // calls destroy again; the destroyed flag turns that second call into a no-op.
                myContext.close();
            }
            myContext = null;
            // Runs even when sourceID is still null, which is the case for sessions that never got
            // past the request check.
            SalutationManager.getInstance().removeServerConnection(sourceID);
        }
    }

    @Override
    public void write(String text) {
        if (myContext != null) {
            log(Level.FINER, "Sending reply");
            // The listener runs when the flush finishes, whether it succeeded or failed, so any
            // reply (rejection code or the manager's answer) closes the session.
            myContext.writeAndFlush(text).addListener((ChannelFutureListener) future -> {
                log(Level.FINER, "Completed salutation with {0}", sourceID);
                destroy();
            });
        } else {
            log(Level.WARNING, "Attempt to send with no context");
        }
    }

    @Override
    public void write(Packet packet){
        write(packet.toString());
    }

    /**
     * @return true iff the connection is connected
     */
    @Override
    public boolean isConnected() {
        if ( myContext!=null ) {
            // Reports the channel's own active state, so a context that is set but whose socket
            // has already dropped returns false.
            return myContext.channel().isActive();
        }
        return false;
    }

    /**
     * @return always null
     */
    @Override
    public EndpointID getCounterPartyID() {
        return null;
    }

    /**
     * Sets and timeout to receive the request command
     *
     * @param ctx channel will be bound to user
     */
    private void setTimeToWaitForRequest(ChannelHandlerContext ctx) {
        // Reader-idle timeout in seconds: if no inbound data arrives within
        // TIME_TO_WAIT_TO_RECEIVE_CONNECT_COMMAND, an idle event reaches userEventTriggered. It is
        // added first so that setTimeToWaitForAccept can remove it with removeFirst.
        ctx.channel().pipeline().addFirst("timeToWaitForRequest",
                new IdleStateHandler(
                        Constants.TIME_TO_WAIT_TO_RECEIVE_CONNECT_COMMAND,0,0,TimeUnit.SECONDS));
    }

    /**
     * Sets and timeout to receive the accept command
     *
     * @param ctx channel will be bound to user
     */
    private void setTimeToWaitForAccept(ChannelHandlerContext ctx) {
        // remove the first handler in the pipeline (the request timeout).
        ctx.channel().pipeline().removeFirst();
        // Writer-idle timeout in milliseconds: if nothing is written within
        // TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE ms after the request, meaning the manager never
        // replied, the idle event closes the session.
        ctx.channel().pipeline().addFirst("timeToWaitForAccept",
                new IdleStateHandler(
                        0,Constants.TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE,0,TimeUnit.MILLISECONDS));
    }

    /**
     *
     * @param ctx the <tt>ChannelHandlerContext</tt> in which this handler
     *               belongs to
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        this.myContext=ctx;
        // The casts assume an IP socket channel; the addresses are kept for getLocalInetAddress
        // and getRemoteInetAddress.
        this.localInetAddress = ((InetSocketAddress)ctx.channel().localAddress()).getAddress();
        this.remoteInetAddress = ((InetSocketAddress)ctx.channel().remoteAddress()).getAddress();
        // The request timeout starts at activation, so a peer that connects but never sends
        // anything is dropped.
        setTimeToWaitForRequest(ctx);
        log(Level.FINER, "session started from {0}", ctx.channel().remoteAddress());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINEST,"channel inactive");
        destroy();
    }

    /**
     * Handles a received salutation. It should represent all the rules I expect
     * to receive on a salutation.
     *
     *   Processing runs on the transporter's executor service.
     *
     * @param ctx - context to post response to
     * @param msg the message received
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
        // Parsing and the manager calls run on the executor, so the channel handler returns at
        // once; this lambda can therefore run at the same time as event-loop callbacks such as
        // userEventTriggered.
        Transporter.getInstance().getExecutorService().submit(
                () -> {
                    try {
                        // Malformed JSON or a packet that cannot be built throws here and ends in
                        // the catch below, which destroys the session without sending a reply.
                        JSONObject input = new JSONObject(msg);
                        Packet packet = Packet.fromJSON(input);
                        PayloadContainer payloadContainer = packet.getPayloadContainer();

                        if (payloadContainer != null) {
                            /*
                                Packets not addressed to my current endpoint ID are treated as
                                possible zombie salutations and rejected.
                             */
                            if (MY_ENDPOINT_ID.equals(packet.getDestinationID())) {

                                Payload payload = payloadContainer.payload;
                                // Only requestRelationship is accepted on this channel; any other
                                // command is logged and the connection is closed without a reply.
                                Payload.Command command = payload.getCommand();
                                log(Level.FINEST, "Extracted payload with command {0}", command);

                                if (Payload.Command.requestRelationship
                                        .equals(command)) {

                                    // sanity check, we have a valid email address
                                    Endpoint counterParty = payload.getEndpoint();
                                    // For an invalid email the peer gets "+", the rejection is
                                    // reported with no federation ID, and any existing
                                    // relationship with that federation is revoked. The close
                                    // comes from the write listener, not from an explicit destroy.
                                    if (!counterParty.isEmailValid()) {
                                        write("+\n");
                                        log(Level.WARNING,
                                                "Sentinel detected fraudulent salutation from {0}, " +
                                                        "invalid email address detected",
                                                packet.getSourceID());
                                        SalutationManager.getInstance().handleNotifySalutationRejected(
                                                null,
                                                packet.getSourceID(),
                                                Reason.invalidEmail);
                                        FederationID counterPartyFederationID = counterParty.getFederationID();
                                        if ( EndpointFactory.doIHaveARelationshipWith(counterPartyFederationID)){
                                            SalutationManager.getInstance()
                                                    .revokeRelationship(counterPartyFederationID,false);
                                        }
                                        // Returning here skips the accept timeout and the
                                        // relationship handling, so a rejected peer never reaches
                                        // the manager.
                                        return;
                                    }

                                    // Request received; now wait for the salutation to complete.
                                    setTimeToWaitForAccept(ctx);

                                    FederationID counterPartyFederationID = counterParty.getFederationID();

                                    // If this is federation, check that we are discoverable
                                    boolean federating = payload.getBooleanValue();
                                    // Read for every request but forwarded only when the request
                                    // is not federating.
                                    ConversationID conversationID = payload.getConversationID();

                                    // A federating request is checked against discovery here, then
                                    // handled below as a federation request unless the federation
                                    // is an outcast.
                                    if (federating){
                                        // A federating request while not discoverable produces a
                                        // system notification to this endpoint and a rejection
                                        // report, and then the channel is closed without any reply
                                        // text.
                                        if ( !ConnectionAgent.getInstance().isDiscoverable() ){
                                            MiviVia.getInstance().sendSystemNotification(
                                                    EndpointFactory.getMyEndpointID(),
                                                    Notification.vortexRejectedFederation(
                                                            counterPartyFederationID,
                                                            Reason.discoveryNotEnabled));
                                            SalutationManager.getInstance().handleNotifySalutationRejected(
                                                    counterPartyFederationID,
                                                    packet.getSourceID(),
                                                    Reason.discoveryNotEnabled);
                                            destroy();
                                            return;
                                        }
                                        log(Level.FINE, "{0} would like to federate with this device", packet.getSourceID());
                                    }

                                    log(Level.FINER, "Request is from {0}:{1}",
                                            new Object[]{counterPartyFederationID, counterParty.getEndpointID()});
                                    // The outcast check covers federating and non-federating
                                    // requests alike; a federating request that passes the
                                    // discovery check can still be turned away here.
                                    if (!EndpointFactory.isOutcast(counterPartyFederationID) ) {
                                        // sourceID is set before the manager call, so any later
                                        // log line, timeout message or destroy from this session
                                        // carries the peer's ID.
                                        sourceID = packet.getSourceID(); /* now we know who the source id is which is defined at the packet level */
                                        log(Level.FINER, "Detected new relationship with {0}", counterPartyFederationID);
                                        // The manager receives this session and answers through
                                        // write. Example: federating=true passes conversationID as
                                        // null; federating=false passes the packet's
                                        // conversationID.
                                        SalutationManager.getInstance().handleRequestRelationship(
                                                this, counterParty, federating, federating ? null : conversationID);
                                    } else {
                                        log(Level.FINE,
                                                "Sentinel rejecting requestRelationship from {0} - OUTCAST", counterPartyFederationID);
                                        // Outcasts get "-" and a rejection report with
                                        // Reason.outcast; sourceID stays null, so destroy removes
                                        // nothing keyed by the peer.
                                        write("-\n");
                                        SalutationManager.getInstance().handleNotifySalutationRejected(
                                                counterPartyFederationID,packet.getSourceID(),Reason.outcast);
                                    }
                                } else {
                                    log(Level.WARNING, "Sentinel detected unexpected command: {0}", command);
                                    destroy();
                                }
                            } else {
                                // Addressed to a different endpoint ID
                                write("*\n");
                                // The peer has already been sent "*", and the write listener will
                                // close the session.
                                log(Level.WARNING,
                                        "Sentinel detected possible zombie salutation from {0}, destination is {1}, expected (my endpointID) {2}",
                                        new Object[]{packet.getSourceID(), packet.getDestinationID(), MY_ENDPOINT_ID});
                                SalutationManager.getInstance().handleNotifySalutationRejected(
                                        null,packet.getSourceID(),Reason.zombie);
                            }
                        } else {
                            // A packet with no payload container cannot carry a command, so the
                            // connection is closed without a reply.
                            log(Level.WARNING, "Guardian was unable to extract payload container");
                            destroy();
                        }
                    } catch (Exception ex) {
                        // Logged only at FINEST, so parse failures are normally silent apart from
                        // the connection closing.
                        log(Level.FINEST, "JSON Error", ex);
                        destroy();
                    }
                }
        );
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Every user event ends the session, not only idle-state events; sourceID shows which wait
        // was running, the wait for the request or the wait for the reply.
        if (sourceID != null) {
            log(Level.FINER, "Timeout waiting for salutation to complete for {0}", sourceID);
        } else {
            log(Level.FINER, "Timeout wait for salutation command");
        }
        destroy();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log(Level.WARNING, "Fault detected in session", cause);
        destroy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalutationPeerToPeerServer that = (SalutationPeerToPeerServer) o;
        // Two handlers are equal only when they share a session ID, which keeps hashCode
        // consistent when sessions are stored in hashed collections.
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
