/*
 * Processes FIB entry events for one group on its own thread. The constructor starts a thread that
 * takes events from an unbounded queue in arrival order, looks up the FibEntry for each event's
 * counterparty through the Transporter and hands the event over. A shutdown event ends the loop.
 */
package io.miviVia.networking;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

final class FibGroupDispatcher implements Runnable {

	private static final Logger LOG = Logger.getLogger(FibGroupDispatcher.class.getSimpleName());

	final int groupNumber;

	private boolean keepRunning = true;

	private final LinkedBlockingQueue<FibEntryEvent> eventQueue = new LinkedBlockingQueue<>();

	FibGroupDispatcher(int groupNumber) {
		this.groupNumber = groupNumber;
		// Runs after groupNumber is set so the thread name includes it; the queue already exists
		// through its field initializer.
		init();
	}

	long getEventBacklog() {
		return eventQueue.size();
	}

	private void init() {
		var t = new Thread(this, "FibGroup - " + groupNumber);
		t.setPriority(6);
		t.start();
	}

	/**
	 * Queues the FibEntry event on this FibGroup for asynchronous processing.
	 */
	void queueFibEntryEvent(FibEntryEvent event) {
		// The queue is unbounded, so offer never rejects an event; events queued after shutdown
		// stay unprocessed.
		eventQueue.offer(event);
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "FibGroupDispatcher [" + groupNumber + "] queue event [" + event + "]");
		}
	}

	/**
	 * Thread's asynchronous processing loop
	 */
	@Override
	public void run() {
		while (keepRunning) {
			try {
				final FibEntryEvent event = eventQueue.take();
				if (event.eventType.equals(FibEntryEvent.EventType.shutdown)) {
					keepRunning = false;
					LOG.log(Level.FINE, "Shutting down FibGroupDispatcher {0}", groupNumber);
				}
				else {
					//Fetch the appropriate FibEntry from the counterpartyID!
					FibEntry fibEntry = Transporter.getInstance().getFibEntry(event.counterPartyID);
					// Events whose counterparty has no FibEntry are dropped.
					if (fibEntry != null) fibEntry.handleFibEntryEvent(event);
				}
			}
			catch (Exception ex) {
				// Any exception, including an interrupt during take, is logged, and the loop
				// continues with the next event.
				LOG.log(Level.WARNING, "Fault in FibGroupDispatcher " + groupNumber, ex);
				ex.printStackTrace();
			}
		}
		LOG.log(Level.FINEST, "FibGroupDispatcher {0} exited", groupNumber);
	}
}
