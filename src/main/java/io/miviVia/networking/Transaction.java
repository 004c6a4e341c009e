/*
 * Tracks one outstanding request with its reply handler and an optional timeout timer on a shared
 * scheduler. The constructor schedules a timeout task; extendTimeout cancels it and reschedules
 * under a new generation number, and claimTimeout lets only the current generation's task fire,
 * clearing future first. A fired timeout reports a failed request, calls the handler's nak and
 * removes the transaction from the Transporter. ack and nak run the handler on a virtual thread
 * and then closeTransaction cancels the timer and removes the transaction; a non-null future marks
 * the transaction as still open.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("rawtypes")
class Transaction {
    final TransactionID transactionID;
    final ReplyHandler replyHandler;
    /**
     * Set to null when executor future is closed and Transaction is destroyed
     */
    ScheduledFuture future;
    private final ScheduledExecutorService executor;
    private final static Logger LOG = Logger.getLogger(Transaction.class.getSimpleName());
    /**
     * Milliseconds; zero or less means no timer is scheduled, future stays null, extendTimeout
     * returns false and closeTransaction does nothing.
     */
    private final long timeout;
    /**
     * Incremented each time extendTimeout reschedules the timer; guarded by this.
     */
    private int generation;
    final EndpointID counterPartyID;
    /**
     * Fixed at construction from the first timeout; extendTimeout does not move it.
     */
    final long expiresAfter;

    public Transaction(TransactionID transactionID, ReplyHandler replyHandler,
                       long timeout, ScheduledExecutorService executor,
                       EndpointID counterPartyID) {
        this.transactionID = transactionID;
        this.replyHandler = replyHandler;
        this.executor = executor;
        this.timeout = timeout;
        this.counterPartyID = counterPartyID;
        this.expiresAfter = MiviVia.getSystemCurrentTimeMillis() + timeout;
        if (timeout > 0) {
            // Holding the lock while assigning future means a very short timeout's task blocks in
            // claimTimeout until future is set, instead of seeing null and skipping the nak.
            synchronized (this) {
                future = executor.schedule(() -> {
                    // Generation 0 belongs to the constructor's task; any extension bumps it, so
                    // this task then claims nothing.
                    if (claimTimeout(0)) {
                        LOG.log(Level.FINE, "Transaction {0} timeout, calling nak", transactionID);
                        transactionTimedOut();
                    }
                }, timeout, TimeUnit.MILLISECONDS);
            }
        } else {
            LOG.log(Level.WARNING, "Transaction {0} has no timeout", transactionID);
        }
    }

    /**
     * Extend the transaction by its timeout.  Return True if the extension was successful and False if
     * the transaction is already closed.
     */
    public synchronized boolean extendTimeout() {
        boolean result = false;
        final ScheduledFuture currentFuture = future;
        // Only a still-pending timer is extended; cancel returns false if the task has already
        // started, and then nothing is rescheduled.
        if (timeout > 0 && currentFuture != null && !(currentFuture.isDone() || currentFuture.isCancelled())) {
            if (currentFuture.cancel(true)) {
                // For example, the first extension makes the generation 1; if the old generation-0
                // task still runs, 0 != 1 and it does nothing.
                final int scheduledGeneration = ++generation;
                future = executor.schedule(() -> {
                    if (claimTimeout(scheduledGeneration)) {
                        LOG.log(Level.FINEST, "Transaction {0} timeout, calling nak", transactionID);
                        transactionTimedOut();
                    }
                }, timeout, TimeUnit.MILLISECONDS);
                LOG.log(Level.FINER, "Extended transaction {0}", transactionID);
                result = true;
            }
        }
        return result;
    }

    private synchronized boolean claimTimeout(int scheduledGeneration) {
        // Returns true to at most one task per transaction, because it nulls future, and only to
        // the most recently scheduled generation.
        if (future == null || scheduledGeneration != generation) {
            return false;
        }
        // Cleared before the nak so that closeTransaction and extendTimeout treat this
        // transaction as already finished.
        future = null;
        return true;
    }

    private void transactionTimedOut() {
        try {
            // Runs on the scheduler thread; a failure anywhere in these three steps is logged with
            // its stack trace and the later steps are skipped.
            Transporter.getInstance().handleFailedRequest(counterPartyID);
            replyHandler.nak();
            Transporter.getInstance().removeTransaction(transactionID);
        } catch (Exception ex) {
            final StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            LOG.log(Level.WARNING, "Exception while processing nak in transaction: " + sw, ex);
        }
    }

    @SuppressWarnings("unchecked")
    void ack(final Payload payload) {
        // The handler runs on a separate virtual thread, so the caller is not blocked;
        // closeTransaction runs even if the handler throws.
        Thread.ofVirtual().start(() -> {
            try {
                replyHandler.ack(payload);
            } catch (Exception ex) {
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LOG.log(Level.WARNING, "Exception while processing ack in transaction: " + sw, ex);
            } finally {
                closeTransaction();
            }
        });
    }

    void nak() {
        Thread.ofVirtual().start(() -> {
            try {
                replyHandler.nak();
            } catch (Exception ex) {
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LOG.log(Level.WARNING, "Exception while processing nak in transaction: " + sw, ex);
            } finally {
                closeTransaction();
            }
        });
    }

    /**
     * Does its work only while future is non-null, so after a claimed timeout or an earlier close
     * it neither cancels nor removes anything.
     */
    void closeTransaction() {
        if (future != null) {
            if (!(future.isDone() || future.isCancelled())) {
                future.cancel(true);
            }
            future = null;
            Transporter.getInstance().removeTransaction(transactionID);
        }
    }
}
