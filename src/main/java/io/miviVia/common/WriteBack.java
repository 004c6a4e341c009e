/*
 * Coalesces repeated write-back requests into a single delayed call of the handler's doWriteBack
 * on the given scheduler. writeBack schedules flush after the delay, and each request that arrives
 * before it runs cancels and reschedules it, up to maxPostponements times. One ReentrantLock
 * guards the future, the counter and the running flag that writeBack, flush and shutdown share.
 * After shutdown, further requests are ignored.
 */
package io.miviVia.common;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class WriteBack {
    ScheduledExecutorService executor;

    // the scheduled future when writes are waiting to time out
    private ScheduledFuture<?> writeBackFuture;
    private final long maxPostponements;
    private long writeBackPostponementCount = 0L;

    private final long delayTime;
    private final TimeUnit delayTimeUnits;

    private final ReentrantLock lock = new ReentrantLock();

    private final WriteBackHandler writeBackHandler;

    /**
     * Cleared only by shutdown under the lock. writeBack checks it again after locking, so a
     * request racing with shutdown cannot schedule a new flush.
     */
    private boolean keepRunning = true;

    public WriteBack(final ScheduledExecutorService executor,
                     final long maxPostponements,
                     final long delayTime,
                     final TimeUnit delayTimeUnits,
                     final WriteBackHandler writeBackHandler) {

        this.executor = executor;
        this.maxPostponements = maxPostponements;
        this.delayTime = delayTime;
        this.delayTimeUnits = delayTimeUnits;
        this.writeBackHandler = writeBackHandler;
    }

    /**
     * Exposes the internal reentrant lock so callers can keep flush from running while they work.
     * Each call needs a matching unlock.
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void writeBack() {
        if (keepRunning) {
            try {
                lock.lock();
                if (!keepRunning) {
                    return;
                }

                if (writeBackFuture != null) {
                    // we have already postponed the write-back, cancel the prev write-back and reschedule...
                    if (writeBackPostponementCount < maxPostponements) {
                        // With maxPostponements 2 and a 5 s delay, requests at 0 s, 1 s, 2 s and 3
                        // s first set the flush for 5 s, then move it to 6 s and 7 s. The fourth
                        // request leaves it at 7 s because the count is already 2.
                        writeBackPostponementCount++;
                        writeBackFuture.cancel(false);
                        scheduleWriteBack();
                    }
                } else {
                    //...otherwise, this is a completely new request
                    scheduleWriteBack();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private void scheduleWriteBack() {
        writeBackFuture = executor.schedule(this::flush, delayTime, delayTimeUnits);
    }

    public void flush() {
        try {
            lock.lock();
            flushLocked();
        } finally {
            lock.unlock();
        }
    }

    private void flushLocked() {
        try {
            writeBackHandler.doWriteBack();
        } finally {
            // Reset in finally so that even after a handler exception, the next request schedules
            // a fresh flush.
            writeBackPostponementCount = 0L;
            writeBackFuture = null;
        }
    }

    public void shutdown() {
        try {
            lock.lock();
            if (keepRunning) {
                keepRunning = false;
                ScheduledFuture<?> future = writeBackFuture;
                if ((future != null) && !future.isDone()) {
                    // Flushes here only if the queued task never started. If cancel fails, the
                    // task is already running or finished and does its own write-back.
                    if(future.cancel(false)) {
                        flushLocked();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
