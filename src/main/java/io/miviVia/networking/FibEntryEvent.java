/*
 * Describes one thing that happened to, or must be handled by, the FIB entry for a single
 * counterparty. The constructors are private, so every event comes from a static factory named
 * after its EventType, and each factory fills only the extras that type needs: a session, a
 * payload container, database versions, a transaction ID or a flow ID. FibGroupDispatcher queues
 * these events and passes each one, except shutdown, to the FibEntry it finds for counterPartyID.
 * toString prints the capture time and only the fields that are set.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.vortex.agents.DatabaseVersionContainer;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FibEntryEvent {

	/**
	 * The shutdown factory builds its event with a null counterparty, and the dispatcher consumes
	 * that event itself instead of passing it to an entry.
	 */
	enum EventType {

		clientConnected,
		serverConnected,
		clientTunnelConnected,
		serverTunnelConnected,
		clientFailed,
		serverFailed,
		clientTunnelFailed,
		serverTunnelFailed,
		destroy,
		poisonTunnel,
		connectionAssist,
		manuallyAttemptConnection,
		counterPartySignetChanged,
		mySignetChanged,
		replicatorConnected,
		replicatorDisconnected,
		noNetwork,
		expired,
		payloadSent,
		shutdown,
		startupFib,
		queuePayloadContainer,
		timeout,
		peerToPeerEnabled,
		peerToPeerDisabled,
		offLine,
		receivedConnectCommand,
		pingACK,
		pingNAK,
		extendedStartupFib,
		recycle,
		assistRequestFailed,
		transactionFailed,
		dropPeerToPeerSession,
		release,
		zeroize;

	}

	/**
	 * Taken from the system clock before any constructor body runs, so it records when the event
	 * was created, not when it was processed.
	 */
	final long timeStamp = MiviVia.getSystemCurrentTimeMillis();

	final EventType eventType;

	/**
	 * Null for events not tied to one session, such as timeout or offLine.
	 */
	final MiviViaSession session;

	final EndpointID counterPartyID;

	/**
	 * This field and the three below stay null unless a factory sets them, and toString skips any
	 * that are null.
	 */
	PayloadContainer payloadContainer;

	TransactionID transactionID;

	DatabaseVersionContainer databaseVersionContainer;

	FlowID flowID = null;

	/**
	 * SimpleDateFormat keeps mutable state, so the shared instance is used only inside a block
	 * synchronized on itself.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ");

	@Override
	public String toString() {
		var sb = new StringBuilder();
		synchronized (SIMPLE_DATE_FORMAT) {
			sb.append(SIMPLE_DATE_FORMAT.format(new Date(timeStamp)));
		}
		// For a pingACK this gives "EventType: pingACK, session: <id>, counterPartyID: <id>,
		// transactionID: <id>" after the bracketed time.
		sb.append("EventType: ").append(eventType);
		if (session != null) {
			sb.append(", session: ").append(session.getSessionID());
		}
		if (counterPartyID != null) sb.append(", counterPartyID: ").append(counterPartyID);
		if (payloadContainer != null) {
			// Only the container's two type flags are printed, not its contents.
			sb.append(", payloadContainer: isPayload=").append(payloadContainer.isPayload()).
					append(", isTagSwitch=").append(payloadContainer.isTagSwitchPacket());
		}
		if (transactionID != null) sb.append(", transactionID: ").append(transactionID);
		// ov and dv are the origin and destination versions.
		if (databaseVersionContainer != null) sb.append(", databaseVersionContainer: ov=").
				append(databaseVersionContainer.originVersion).append(", dv=").
				append(databaseVersionContainer.destinationVersion);
		if (flowID != null) sb.append(", flowID: ").append(flowID);
		return sb.toString();
	}

	/**
	 * Used by the factory for queued payload containers.
	 */
	private FibEntryEvent(EndpointID counterPartyID, EventType eventType, MiviViaSession session,
						  PayloadContainer payloadContainer) {
		this.counterPartyID = counterPartyID;
		this.eventType = eventType;
		this.session = session;
		this.payloadContainer = payloadContainer;
	}

	/**
	 * Used by serverConnected, serverTunnelConnected and receivedConnectCommand, which carry
	 * database versions.
	 */
	private FibEntryEvent(EndpointID counterPartyID, EventType eventType, MiviViaSession session,
						  DatabaseVersionContainer databaseVersionContainer) {
		this.counterPartyID = counterPartyID;
		this.eventType = eventType;
		this.session = session;
		this.databaseVersionContainer = databaseVersionContainer;
	}

	/**
	 * The plain constructor; factories that need a transaction ID or flow ID set those fields
	 * after it returns.
	 */
	private FibEntryEvent(EndpointID counterPartyID, EventType eventType, MiviViaSession session) {
		this.counterPartyID = counterPartyID;
		this.eventType = eventType;
		this.session = session;
	}

	/**
	 * This factory and the others that take only a counterparty build an event with no session and
	 * no extra data.
	 */
	static FibEntryEvent zeroize(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.zeroize, null);
	}

	static FibEntryEvent release(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.release, null);
	}

	static FibEntryEvent dropPeerToPeerSession(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.dropPeerToPeerSession, session);
	}

	/**
	 * pingACK and pingNAK both carry the session and the transaction ID.
	 */
	static FibEntryEvent pingACK(EndpointID counterPartyID, TransactionID transactionID, MiviViaSession session) {
		final var fibEntryEvent = new FibEntryEvent(counterPartyID, EventType.pingACK, session);
		fibEntryEvent.transactionID = transactionID;
		return fibEntryEvent;
	}

	static FibEntryEvent pingNAK(EndpointID counterPartyID, TransactionID transactionID, MiviViaSession session) {
		final var fibEntryEvent = new FibEntryEvent(counterPartyID, EventType.pingNAK, session);
		fibEntryEvent.transactionID = transactionID;
		return fibEntryEvent;
	}

	/**
	 * The only factory that sets three extras, database versions, flow ID and transaction ID,
	 * while leaving the session null.
	 */
	static FibEntryEvent receivedConnectCommand(EndpointID counterPartyID, TransactionID transactionID,
												DatabaseVersionContainer databaseVersionContainer, FlowID flowID) {
		final var fibEntryEvent = new FibEntryEvent(counterPartyID, EventType.receivedConnectCommand, null,
				databaseVersionContainer);
		fibEntryEvent.flowID = flowID;
		fibEntryEvent.transactionID = transactionID;
		return fibEntryEvent;
	}

	static FibEntryEvent offLine(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.offLine, null);
	}

	static FibEntryEvent peerToPeerEnabled(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.peerToPeerEnabled, null);
	}

	static FibEntryEvent peerToPeerDisabled(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.peerToPeerDisabled, null);
	}

	static FibEntryEvent timeout(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.timeout, null);
	}

	/**
	 * The container travels in the event, and the session is left null.
	 */
	static FibEntryEvent queuePayloadContainer(EndpointID counterPartyID, PayloadContainer payloadContainer) {
		return new FibEntryEvent(counterPartyID, EventType.queuePayloadContainer, null, payloadContainer);
	}

	static FibEntryEvent startupFib(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.startupFib, null);
	}

	static FibEntryEvent extendedStartupFib(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.extendedStartupFib, null);
	}

	/**
	 * Built with a null counterparty because the dispatcher acts on a shutdown event before any
	 * FibEntry lookup.
	 */
	static FibEntryEvent shutdown() {
		return new FibEntryEvent(null, EventType.shutdown, null);
	}

	static FibEntryEvent payloadSent(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.payloadSent, session);
	}

	static FibEntryEvent expired(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.expired, null);
	}

	static FibEntryEvent noNetwork(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.noNetwork, null);
	}

	static FibEntryEvent replicatorDisconnected(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.replicatorDisconnected, null);
	}

	static FibEntryEvent replicatorConnected(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.replicatorConnected, null);
	}

	static FibEntryEvent mySignetChanged(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.mySignetChanged, null);
	}

	static FibEntryEvent counterPartySignetChanged(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.counterPartySignetChanged, null);
	}

	static FibEntryEvent manuallyAttemptConnection(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.manuallyAttemptConnection, null);
	}

	static FibEntryEvent connectionAssist(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.connectionAssist, null);
	}

	/**
	 * Carries a flow ID alongside the counterparty, with no session.
	 */
	static FibEntryEvent poisonTunnel(EndpointID counterPartyID, FlowID flowID) {
		final var fibEntryEvent = new FibEntryEvent(counterPartyID, EventType.poisonTunnel, null);
		fibEntryEvent.flowID = flowID;
		return fibEntryEvent;
	}

	static FibEntryEvent destroy(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.destroy, null);
	}

	static FibEntryEvent recycle(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.recycle, null);
	}

	static FibEntryEvent clientConnected(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.clientConnected, session);
	}

	/**
	 * The server-side connected events carry database versions, while clientConnected and
	 * clientTunnelConnected carry only the session.
	 */
	static FibEntryEvent serverConnected(EndpointID counterPartyID, MiviViaSession session,
										 DatabaseVersionContainer databaseVersionContainer) {
		return new FibEntryEvent(counterPartyID, EventType.serverConnected, session, databaseVersionContainer);
	}

	static FibEntryEvent clientTunnelConnected(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.clientTunnelConnected, session);
	}

	static FibEntryEvent serverTunnelConnected(EndpointID counterPartyID, MiviViaSession session,
											   DatabaseVersionContainer databaseVersionContainer) {
		return new FibEntryEvent(counterPartyID, EventType.serverTunnelConnected, session, databaseVersionContainer);
	}

	/**
	 * The four client/server failure events carry the session, as transactionFailed below does.
	 */
	static FibEntryEvent clientFailed(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.clientFailed, session);
	}

	static FibEntryEvent serverFailed(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.serverFailed, session);
	}

	static FibEntryEvent clientTunnelFailed(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.clientTunnelFailed, session);
	}

	static FibEntryEvent serverTunnelFailed(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.serverTunnelFailed, session);
	}

	/**
	 * Carries no session, unlike transactionFailed.
	 */
	static FibEntryEvent assistRequestFailed(EndpointID counterPartyID) {
		return new FibEntryEvent(counterPartyID, EventType.assistRequestFailed, null);
	}

	static FibEntryEvent transactionFailed(EndpointID counterPartyID, MiviViaSession session) {
		return new FibEntryEvent(counterPartyID, EventType.transactionFailed, session);
	}

}
