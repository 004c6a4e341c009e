/*
 * Manages one tunnel session over a replicator flow. The constructor runs the setup in order: find
 * the counterparty's signet, send a connect reply on the flow, announce the tunnel with a FIB
 * entry event, then schedule a periodic deadline check. If any step before the schedule fails, it
 * calls destroy and returns early. Each successful write sets writeTimeout, clearWriteTimeout
 * resets it to zero, and the periodic task destroys the session once a set deadline has passed.
 * destroy acts only once: it cancels the check, reports the tunnel as failed, and asks the
 * replicator to drop the tunnel.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server side of a tunnel through a replicator: answers the counterparty's tag-switched connect
 * command on the counterparty's flow, then carries tag-switched packets on that flow.
 */
public final class MiviViaTunnelServer implements MiviViaSession {
    private final static Logger LOG = Logger.getLogger(MiviViaTunnelServer.class.getSimpleName());
    private final static EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    private final EndpointID counterPartyID;
    private final FlowID flowID;
    private final long sessionID;
    /**
     * Set once by destroy. After that, writes are dropped without error and the timeout task does
     * nothing.
     */
    private boolean destroyed = false;
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Epoch-millis deadline for the replicator to take the last write; zero when none is pending.
     */
    private long writeTimeout;

    public MiviViaTunnelServer(EndpointID counterPartyID, DatabaseVersionContainer databaseVersionContainer,
                               TransactionID transactionID, FlowID flowID) {
        this.counterPartyID = counterPartyID;
        this.flowID = flowID;
        sessionID = Utils.getSessionID();
        Endpoint counterParty = EndpointFactory.getEndpoint(counterPartyID);
        // Without a signet the connect reply cannot be built, so nothing is sent. destroy still
        // reports the failure and sends dropTunnel.
        if (counterParty == null || counterParty.getSignet() == null) {
            log(Level.WARNING, "No signet for counterParty");
            destroy();
            return;
        }
        Packet packet = new Packet(MY_ENDPOINT_ID, counterPartyID, flowID, counterParty.getSignet(),
                Payload.connectReply(transactionID, true).toString());
        if (!Transporter.getInstance().sendViaTagSwitch(packet, this)) {
            log(Level.INFO, "Unable to send connect reply");
            destroy();
            return;
        }
        Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverTunnelConnected(counterPartyID, this, databaseVersionContainer));
        // The period equals the ack wait T, so a missed ack is noticed between T and 2T after the
        // write, depending on when the next check runs.
        scheduledFuture = Transporter.getInstance().getExecutorService().scheduleAtFixedRate(() -> {
            // A zero writeTimeout means no write is waiting for an ack.
            if (!destroyed && writeTimeout > 0 && MiviVia.getSystemCurrentTimeMillis() > writeTimeout) {
                log(Level.WARNING, "Timeout waiting for write ACK from replicator");
                destroy();
            }
        }, Constants.TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK, Constants.TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK, TimeUnit.MILLISECONDS);
    }

    private void log(Level level, String message) {
        LOG.log(level, "serverTunnel-{0} {1} ", new Object[]{counterPartyID, message});
    }

    @Override
    public synchronized void destroy() {
        if (!destroyed) {
            log(Level.INFO, "Destroy tunnel");
            destroyed = true;
            // Null when the constructor stopped before scheduling.
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }
            // The tunnel is reported as failed before the replicator is asked to drop it.
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.serverTunnelFailed(counterPartyID, this));
            Transporter.getInstance().sendToReplicator(Payload.dropTunnel(MY_ENDPOINT_ID, counterPartyID, flowID));
        }
    }

    @Override
    public void write(Packet packet) {
        if (!destroyed) {
            // Stamps this session's flow on every outgoing packet, replacing any flow it carried.
            packet.setFlowID(flowID);
            if (Transporter.getInstance().sendViaTagSwitch(packet, this)) {
                // Each successful send moves the deadline forward, so only the latest write is
                // timed.
                writeTimeout = MiviVia.getSystemCurrentTimeMillis() + Constants.TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK;
            } else {
                log(Level.WARNING, "Failed to tag switch packet");
                destroy();
            }
        }
    }

    @Override
    public void write(String text) {
        // Tunnels carry packets only, so any text write throws.
        throw new MiviViaException("Unsupported operation on a tunnel");
    }

    @Override
    public long getSessionID() {
        return sessionID;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.serverTunnel;
    }

    @Override
    public boolean isConnected() {
        // Reflects the Transporter's connection state for the counterparty, not whether this
        // tunnel was destroyed.
        return Transporter.getInstance().isConnected(counterPartyID);
    }

    @Override
    public EndpointID getCounterPartyID() {
        return counterPartyID;
    }

    @Override
    public InetAddress getLocalInetAddress() {
        // The tunnel has no socket of its own, so both address getters return null.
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
        writeTimeout = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Identity comes from the sessionID, not from the counterparty or the flow.
        return sessionID == ((MiviViaTunnelServer) o).sessionID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionID);
    }
}
