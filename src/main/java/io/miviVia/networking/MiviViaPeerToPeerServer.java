/*
 * Handles one inbound peer-to-peer connection as a Netty handler that receives text messages.
 * channelActive installs a 3-second read timer. The first line other than "." is then checked as a
 * connect packet on the executor, off the event loop: outcast status, known endpoint,
 * relationship, destination, peer-to-peer token, fib entry and signet. Once the checks pass, the
 * session switches to longer keep-alive timers, replies with its own connect packet and reports
 * serverConnected. After that, every line goes to the host stack. destroy is the single teardown
 * path: it closes the channel, releases the token and reports serverFailed.
 */
package io.miviVia.networking;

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
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.Reason;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MiviViaPeerToPeerServer extends SimpleChannelInboundHandler<String> implements MiviViaSession {
    public static final Logger LOG = Logger.getLogger(MiviViaPeerToPeerServer.class.getSimpleName());
    private static final String ACTIVE_IDLE_STATE_HANDLER = "activeKeepAliveTimer";
    private static final String CONNECT_IDLE_STATE_HANDLER = "connectKeepAliveTimer";
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    private final long sessionID;
    /**
     * Set once by destroy and never cleared; read on the event loop and in the handshake task to
     * ignore late events.
     */
    private boolean destroyed = false;
    /**
     * Cleared by destroy so that the catch blocks do not start a second teardown.
     */
    private boolean keepRunning = true;
    /**
     * The handshake task still pending or running; channelRead0 uses it to allow only one
     * handshake at a time, and destroy interrupts it.
     */
    private Future<?> connectionFuture;

    /**
     * waitForConnect until a valid connect packet is accepted, then connected; destroyed is only
     * set at the end of destroy.
     */
    private enum State {
        waitForConnect,
        connected,
        destroyed
    }
    private State state = State.waitForConnect;
    private EndpointID counterPartyID;
    /**
     * Set by channelActive and nulled by destroy; write and isConnected treat null as no live
     * channel.
     */
    private ChannelHandlerContext myContext;
    /**
     * Fetched during the handshake, refreshed on each write-idle tick, and fetched lazily on
     * receive if still null; used to count received packets and to decide whether to send
     * keep-alives.
     */
    private FibEntry fibEntry;
    private InetAddress localInetAddress;
    private InetAddress remoteInetAddress;
    /**
     * True only when this session took a peer-to-peer token, so destroy releases exactly what was
     * acquired.
     */
    private boolean gotToken = false;

    public MiviViaPeerToPeerServer() {
        sessionID = Utils.getSessionID();
    }

    /**
     * Prefixes each line with the session ID, and with the counterparty once the handshake has
     * parsed its source ID.
     */
    private void log(Level level, String message) {
        if (LOG.isLoggable(level)) {
            if (counterPartyID != null) {
                LOG.log(level, "{0} server-{1} {2} ", new Object[]{sessionID, counterPartyID, message});
            } else {
                LOG.log(level, "{0} server {1} ", new Object[]{sessionID, message});
            }
        }
    }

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
     * The throwable is formatted into the text with toString, so its stack trace is not handed to
     * the logger.
     */
    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }


    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.server;
    }

    /**
     * Running it a second time does nothing, which matters because closing the channel makes Netty
     * call channelInactive, and that calls destroy again. The handshake task is interrupted before
     * the channel closes. The token is released and serverFailed is sent only if the counterparty
     * is known, that is, once the connect packet has been parsed.
     */
    @Override
    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            keepRunning = false;
            if (connectionFuture != null && !connectionFuture.isDone()) {
                connectionFuture.cancel(true);
            }
            if (myContext != null) {
                myContext.close();
            }
            myContext = null;
            log(Level.FINE, "Destroyed");
            if (counterPartyID != null) {
                if (gotToken) {
                    Transporter.getInstance().releasePeerToPeerToken(counterPartyID);
                }
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverFailed(counterPartyID, this));
            } else {
                log(Level.FINE, "No associated counterPartyID in destroy");
            }
            state = State.destroyed;
        }
    }

    /**
     * Length is counted in characters while bytesBeforeUnwritable counts bytes, so the warning is
     * a hint only; the text is written in any case. payloadSent is reported at once only if the
     * channel is still writable. Otherwise channelWritabilityChanged reports it after the buffer
     * drains. A write with no context destroys the session.
     */
    @Override
    public void write(String text) {
        if (myContext != null) {
            if (text.length() > myContext.channel().bytesBeforeUnwritable()) {
                LOG.log(Level.WARNING, "Not enough space in the TCP/IP stack for next packet, needed {0}, have {1}", new Object[] {text.length(), myContext.channel().bytesBeforeUnwritable()});
            }
            writeWithoutACK(text);
            if (myContext.channel().isWritable()) {
                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.payloadSent(counterPartyID, this));
            }
        } else {
            log(Level.WARNING, "Context not set on write");
            destroy();
        }
    }

    private void writeWithoutACK(String text) {
        if (myContext != null) {
            // The void promise means no completion future is created and no result comes back to
            // this method.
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

    /**
     * Sends the payloadSent that write held back while the channel was over its write limit,
     * unless the session is already gone.
     */
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel writable {0}", ctx.channel().isWritable());
        if (ctx.channel().isWritable() && !destroyed) {
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.payloadSent(counterPartyID, this));
        }
    }

    private void setConnectKeepAliveTimer(ChannelHandlerContext ctx) {
        // 3 seconds of read idle and no write timer: if no line arrives in that window,
        // userEventTriggered destroys the session with "Failed to receive connect command".
        // addFirst puts the timer ahead of every other handler, so it sees every read.
        ctx.channel().pipeline().addFirst(CONNECT_IDLE_STATE_HANDLER, new IdleStateHandler(3, 0, 0, TimeUnit.SECONDS));
    }

    /**
     * Netty's remove by name throws if the connect timer is absent, so this must follow
     * setConnectKeepAliveTimer exactly once. The new timer closes the session after 60 s without
     * reads and sends a "." after 30 s without writes.
     */
    private void setNormalKeepAliveTimer(ChannelHandlerContext ctx) {
        ctx.channel().pipeline().remove(CONNECT_IDLE_STATE_HANDLER);
        ctx.channel().pipeline().addFirst(ACTIVE_IDLE_STATE_HANDLER, new IdleStateHandler(60, 30, 0, TimeUnit.SECONDS));
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        myContext = ctx;
        // The addresses are captured before the offline check, so the getters and later logs have
        // them even for a session destroyed at once.
        localInetAddress = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
        remoteInetAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
        if (Transporter.getInstance().isOffLineEnabled()) {
            destroy();
            log(Level.FINE, "Offline when server connected");
            return;
        }
        setConnectKeepAliveTimer(ctx);
        log(Level.FINER, "Channel active");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log(Level.FINEST, "Channel inactive");
        destroy();
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            if (destroyed) {
                ctx.close();
                log(Level.WARNING, "Destroyed when I received sessionIdle");
            } else {
                IdleState idleState = ((IdleStateEvent) evt).state();
                // Reader idle comes from whichever timer is installed: 3 s while waiting for
                // connect, 60 s once connected. Either way the session ends.
                if (IdleState.READER_IDLE == idleState) {
                    if (State.connected.equals(state)) {
                        log(Level.WARNING, "Keep alive timeout");
                    } else {
                        log(Level.WARNING, "Failed to receive connect command");
                    }
                    destroy();
                } else if (IdleState.WRITER_IDLE == idleState) {
                    if (State.connected.equals(state)) {
                        fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                        if (fibEntry != null && fibEntry.isAlive()) {
                            log(Level.FINEST, "Tx DOT");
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
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String message) {
        if (destroyed) {
            ctx.close();
            log(Level.WARNING, "I was destroyed when I received a message");
            return;
        }
        // A "." is a keep-alive in either state; receiving it only resets the read idle timer.
        if (".".equals(message)) {
            log(Level.FINEST, "RX DOT");
        } else {
            try {
                // A line that arrives while a handshake task is still running is dropped. A line
                // after a handshake that left the session open starts a new task. Examples of such
                // handshakes are an outcast, a tolerated zombie, or a payload whose command is not
                // connect.
                if (state == State.waitForConnect) {
                    if (connectionFuture != null && !connectionFuture.isDone()) {
                        log(Level.WARNING, "Connect still in progress, ignoring line");
                        return;
                    }
                    // The handshake runs on the executor, off the event loop, because it may poll
                    // for up to 500 ms. Exceptions thrown inside the task are caught and logged
                    // within the task, not by the catch blocks below.
                    connectionFuture = Transporter.getInstance().getExecutorService().submit(() -> {
                      try {
                        Packet packet = Packet.fromJSON(new JSONObject(message));
                        // Stored before any check, so that later logs and destroy's serverFailed
                        // event name this counterparty even when the connection is rejected.
                        counterPartyID = packet.getSourceID();
                        if (EndpointFactory.isOutcast(counterPartyID)) {
                            MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelRejectedConnection(counterPartyID, Reason.outcast));
                            // Replies "-" and leaves the channel open; with no further lines, the
                            // 3-second connect timer then destroys the session.
                            writeWithoutACK("-\n");
                            return;
                        }
                        Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
                        if (counterParty == null) {
                            log(Level.WARNING, "CounterParty is null");
                            // An unknown source endpoint triggers a recovery attempt for it, and
                            // this connection is dropped.
                            SalutationManager.getInstance().attemptCohortRecoveryOf(counterPartyID);
                            destroy();
                            return;
                        }
                        // A zombie is a peer with no relationship to this endpoint, or a packet
                        // addressed to another endpoint. The log prints which of the two
                        // conditions failed, as two booleans.
                        if (!EndpointFactory.doIHaveARelationshipWith(counterPartyID) || !MY_ENDPOINT_ID.equals(packet.getDestinationID())) {
                            log(Level.WARNING, "Sentinel detected ZOMBIE =====> {0}/{1}",
                                    new Object[]{!EndpointFactory.doIHaveARelationshipWith(counterPartyID), !MY_ENDPOINT_ID.equals(packet.getDestinationID())});
                            MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.sentinelRejectedConnection(counterPartyID, Reason.zombie));
                            // Human or thing endpoints reply "*" and leave the session to the
                            // connect timer; other endpoints close immediately.
                            if (Constants.I_AM_A_HUMAN_OR_THING) {
                                writeWithoutACK("*\n");
                            } else {
                                log(Level.WARNING, "Ignoring zombie, rejecting connection");
                                destroy();
                            }
                        } else {
                            PayloadContainer payloadContainer = packet.getPayloadContainer();
                            if (payloadContainer != null) {
                                Payload payload = payloadContainer.payload;
                                // Runs for any decoded payload, before the command check, so the
                                // 60/30 timer is already in place even if the command is not
                                // connect.
                                setNormalKeepAliveTimer(ctx);
                                if (payload.getCommand() == Payload.Command.connect) {
                                    if (Constants.I_AM_A_HUMAN_OR_THING) {
                                        // Only human or thing endpoints are limited by tokens; if
                                        // none is available the connection is refused and gotToken
                                        // stays false.
                                        if (Transporter.getInstance().getPeerToPeerToken(counterPartyID)) {
                                            gotToken = true;
                                        } else {
                                            log(Level.INFO, "Peer to peer limit exceeded");
                                            destroy();
                                            return;
                                        }
                                    }
                                    fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                                    if (fibEntry == null) {
                                        // A human or thing counterparty must already have a fib
                                        // entry. For others, the entry is polled without sleeping
                                        // for up to 500 ms: a start at time T retries until T+500,
                                        // and the session is dropped if it never appears.
                                        if (counterParty.isHumanOrThing()) {
                                            log(Level.WARNING, "No fib Entry for this counterParty {0}", counterPartyID);
                                            destroy();
                                            return;
                                        } else {
                                            // Poll briefly for the fib entry to appear
                                            long timeout = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.MILLISECONDS.toMillis(500);
                                            while (MiviVia.getSystemCurrentTimeMillis() < timeout) {
                                                fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                                                if (fibEntry != null) {
                                                    break;
                                                }
                                            }
                                            if (fibEntry == null) {
                                                log(Level.WARNING, "No fib Entry for this counterParty after waiting");
                                                destroy();
                                                return;
                                            }
                                        }
                                    }
                                    // The signet is needed to build the reply packet below;
                                    // without it no connect reply can be sent.
                                    Signet signet = io.miviVia.security.SecurityManager.getInstance().getSignet(packet);
                                    if (signet == null) {
                                        log(Level.WARNING, "No signet for counterParty");
                                        destroy();
                                        return;
                                    }
                                    log(Level.FINER, "received connect command");
                                    // The state is set before the reply is written, so the peer's
                                    // next lines take the host-stack path instead of starting
                                    // another handshake.
                                    state = State.connected;
                                    writeWithoutACK(new Packet(MY_ENDPOINT_ID, counterPartyID, signet, Payload.connect(null, false).toString()).toString());
                                    log(Level.FINER, "sending connectCommand, now connected");
                                    // Passes on the database version container carried in the
                                    // peer's connect payload.
                                    Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverConnected(counterPartyID, this, payload.getDatabaseVersionContainer()));
                                }
                            } else {
                                log(Level.WARNING, "Guardian was unable to extract a payload from the packet, probably a crypto error");
                                destroy();
                            }
                        }
                      } catch (Exception ex) {
                          log(Level.WARNING, "Unexpected fault", ex);
                          if (keepRunning) {
                              destroy();
                          }
                      }
                    });
                } else {
                    log(Level.FINEST, "Rx Packet");
                    // Every post-handshake line is queued with its counterparty and this session.
                    // If the fib entry is still null, this packet only triggers the lookup and is
                    // not counted.
                    Transporter.getInstance().queuePacketToHostStack(new PacketContainer(counterPartyID, this, message));
                    if (fibEntry != null) {
                        fibEntry.incrementPacketsReceived();
                    } else {
                        fibEntry = Transporter.getInstance().getFibEntry(counterPartyID);
                    }
                }
            } catch (JSONException ex) {
                log(Level.WARNING, "JSON Exception", ex);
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

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log(Level.WARNING, "Fault detected in active session", cause);
        destroy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaPeerToPeerServer that = (MiviViaPeerToPeerServer) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
