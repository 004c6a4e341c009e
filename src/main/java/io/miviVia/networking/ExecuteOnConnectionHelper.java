/*
 * Runs one Runnable when a given endpoint connects, or another if that does not happen in time.
 * The constructor registers a Transaction in the Transporter's transaction table, with this helper
 * as its reply handler, and subscribes to connection changes. A matching connect event acks that
 * transaction, and ack then unsubscribes and runs onConnection. A nak unsubscribes and runs
 * onTimeout unless the helper was destroyed, and cancel unsubscribes and closes the transaction
 * without running either runnable.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExecuteOnConnectionHelper implements ReplyHandler, EndpointConnectionChangeListener {

	private static final Logger LOG = Logger.getLogger(ExecuteOnConnectionHelper.class.getSimpleName());

	private final EndpointID destinationID;

	private final Transaction transaction;

	private final Runnable onConnection;

	private final Runnable onTimeout;

	/**
	 * Set by destroy or cancel, so each of them acts at most once, later connect events are
	 * ignored and onTimeout is suppressed.
	 */
	private boolean destroyed = false;

	public ExecuteOnConnectionHelper(EndpointID destinationID, long timeout,
									 Runnable onConnection, Runnable onTimeout) {
		this.destinationID = destinationID;
		this.onConnection = onConnection;
		this.onTimeout = onTimeout;
		TransactionID transactionID = new TransactionID();
		this.transaction = new Transaction(transactionID, this, timeout,
				Transporter.getInstance().getExecutorService(), destinationID);
		Transporter.getInstance().transactions.put(transactionID, this.transaction);
		Transporter.getInstance().addEndpointConnectionChangeListener(this);
		LOG.log(Level.FINE, "Delaying execution of runnable to {0} till connected", destinationID);
	}

	/**
	 * Marks this helper destroyed and fails its pending transaction without running the timeout runnable.
	 */
	public synchronized void destroy() {
		if (!destroyed) {
			// Set before the nak, so if that nak reaches nak() below, the timeout runnable is
			// skipped.
			destroyed = true;
			LOG.log(Level.INFO, "Helper destroyed {0}", destinationID);
			transaction.nak();
		}
	}

	public synchronized void cancel() {
		if (!destroyed) {
			destroyed = true;
			LOG.log(Level.INFO, "Helper canceled {0}", destinationID);
			Transporter.getInstance().removeEndpointConnectionChangeListener(this);
			transaction.closeTransaction();
		}
	}

	@Override
	public void ack(Payload ignored) {
		// The listener is removed before the runnable runs, so further connect events for the same
		// endpoint no longer reach the transaction.
		Transporter.getInstance().removeEndpointConnectionChangeListener(this);
		this.onConnection.run();
		LOG.log(Level.INFO, "Executed runnable on connection to {0}", destinationID);
	}

	@Override
	public void nak() {
		LOG.log(Level.INFO, "Unable to start runnable on connection to {0}, timeout", destinationID);
		Transporter.getInstance().removeEndpointConnectionChangeListener(this);
		if (!destroyed) {
			this.onTimeout.run();
		}
	}

	@Override
	public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
		if (endpoint.getEndpointID().equals(destinationID)) {
			// Disconnect events for this endpoint, and any event after destroy or cancel, are
			// ignored.
			if (isConnected && !destroyed) {
				transaction.ack(null);
			}
		}
	}

	@Override
	public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete,
									   ConnectionType connectionType) {}

}
