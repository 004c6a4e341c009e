/*
 * Provides a session to a counterparty that runs through the replicator with tag-switched packets
 * instead of its own socket. The constructor sends a connect packet at once. A positive ack
 * reports clientTunnelConnected and starts a periodic watchdog, while a nak, a rejection, or a
 * missing endpoint or signet destroys the tunnel. write stamps the flow ID on each packet and sets
 * a deadline that clearWriteTimeout cancels. The watchdog destroys the tunnel once the deadline
 * passes, unless the replicator's fib entry still holds a payload for it. destroy reports
 * clientTunnelFailed and asks the replicator to drop the flow.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MiviViaTunnelClient implements MiviViaSession {
    private final static Logger LOG = Logger.getLogger(MiviViaTunnelClient.class.getSimpleName());
    private final static EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    private final EndpointID counterPartyID;
    private boolean destroyed = false;
    private boolean keepRunning = true;
    private final long sessionID;
    /**
     * Gives the anonymous reply handler and the watchdog lambda a reference to this session for
     * events and payload lookups.
     */
    private final MiviViaTunnelClient instance;
    /**
     * Unique to this session; it is carried by the connect packet, by every written packet and by
     * the final dropTunnel request.
     */
    private final FlowID flowID = new FlowID();
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Absolute deadline in milliseconds for the replicator to acknowledge the last write; 0 means
     * no write is outstanding.
     */
    private long writeTimeout;

    public MiviViaTunnelClient(EndpointID counterPartyID) {
        instance = this;
        this.counterPartyID = counterPartyID;
        sessionID = Utils.getSessionID();
        // init runs inside the constructor, so the session can already be destroyed, or handed to
        // routeFibEntryEvent, before the constructor returns.
        init();
    }

    private void init() {
        if (counterPartyID != null) {
            Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
            if(counterParty != null) {
                Signet signet = counterParty.getSignet();
                if (signet != null) {
                    log(Level.FINE, "Sending tunnel connect command");
                    DatabaseVersionContainer databaseVersionContainer = AutonomicSynchronizer.getInstance().getDatabaseVersionContainer(counterPartyID);
                    final Payload payload = Payload.connect(databaseVersionContainer, true);
                    Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, flowID, signet, payload.toString());
                    // The reply handler is called later with the destination's answer. ack carries
                    // a boolean accept or refuse, and nak means the tag switch itself failed.
                    Transporter.getInstance().sendTagSwitchedTransaction(packet, payload.getTransactionID(), new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            if (payload.getBooleanValue()) {
                                Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientTunnelConnected(counterPartyID, instance));
                                // The check runs every TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK
                                // milliseconds, and a write sets its deadline the same interval
                                // ahead. With an interval W, a write at time T sets a deadline of
                                // T+W, and an unacknowledged write is noticed between W and 2W
                                // after it was sent.
                                scheduledFuture = Transporter.getInstance().getExecutorService().scheduleAtFixedRate(() -> {
                                    if (keepRunning && writeTimeout > 0 && MiviVia.getSystemCurrentTimeMillis() > writeTimeout) {
                                        EndpointID replicatorID = ReplicatorConnectionAgent.getInstance().getReplicatorID();
                                        if (replicatorID != null) {
                                            FibEntry fibEntry = Transporter.getInstance().getFibEntry(replicatorID);
                                            // While the replicator still has this tunnel's payload
                                            // queued, the delay is on the replicator side, so the
                                            // tunnel is kept and checked again next period.
                                            if (fibEntry != null && fibEntry.hasAnyPayloadsFor(instance)) {
                                                log(Level.INFO, "Waiting for replicator to send my payload");
                                                return;
                                            }
                                        }
                                        log(Level.WARNING, "Timeout waiting for write ACK from replicator");
                                        destroy();
                                    }
                                }, Constants.TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK, Constants.TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK, TimeUnit.MILLISECONDS);
                            } else {
                                log(Level.INFO, "Attempt to connect to destination rejected");
                                destroy();
                            }
                        }

                        @Override
                        public void nak() {
                            log(Level.INFO, "Unable to tag switch connect to destination");
                            destroy();
                        }
                    });
                } else if (keepRunning) {
                    log(Level.WARNING, "Unable to start tunnel, no signet for destination");
                    destroy();
                }
            } else {
                log(Level.WARNING, "No endpoint found");
                destroy();
            }
        } else {
            log(Level.WARNING, "Counter party is null");
            destroy();
        }
    }

    private void log(Level level, String message) {
        LOG.log(level, "clientTunnel-{0} {1} ", new Object[]{counterPartyID, message});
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

    private void log(Level level, String message, Throwable thrown) {
        if (LOG.isLoggable(level)) {
            log(level, MessageFormat.format(":{0} {1}", message, thrown));
        }
    }


    @Override
    public synchronized void destroy() {
        if (!destroyed) {
            log(Level.INFO, "Destroy tunnel");
            destroyed = true;
            keepRunning = false;
            if(scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.clientTunnelFailed(counterPartyID, this));
            Payload payload = Payload.dropTunnel(MY_ENDPOINT_ID, counterPartyID, flowID);
            Transporter.getInstance().sendToReplicator(payload);
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.clientTunnel;
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public void write(Packet packet) {
        // Writes after destroy are silently dropped.
        if(! destroyed) {
            packet.setFlowID(flowID);
            if(! Transporter.getInstance().sendViaTagSwitch(packet, this)) {
                log(Level.WARNING, "Failed to tag switch packet");
                destroy();
            } else {
                // Each successful send replaces the deadline, so only the most recent write is
                // being timed.
                writeTimeout = MiviVia.getSystemCurrentTimeMillis() + Constants.TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK;
            }
        }
    }

    @Override
    public void write(String text) {
        // A tunnel only carries Packets that the replicator can tag-switch; raw text has no flow
        // to travel on.
        throw new MiviViaException("Unsupported operation on a tunnel");
    }

    @Override
    public boolean isConnected() {
        // Reports the transporter's connection to the counterparty, not the state of this tunnel.
        return Transporter.getInstance().isConnected(counterPartyID);
    }

    @Override
    public EndpointID getCounterPartyID() {
        return counterPartyID;
    }

    @Override
    public InetAddress getLocalInetAddress() {
        // A tunnel has no socket of its own, so neither address exists.
        return null;
    }

    @Override
    public InetAddress getRemoteInetAddress() {
        return null;
    }

    @Override
    public FlowID getFlowID() {
        return flowID;
    }

    @Override
    public void clearWriteTimeout() {
        // Cancels the watchdog's deadline until the next write sets it again.
        writeTimeout = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MiviViaTunnelClient that = (MiviViaTunnelClient) o;
        return sessionID == that.sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
