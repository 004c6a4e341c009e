/*
 * Batches elements and writes each one back through the handler in a single delayed flush on the
 * given scheduler. writeBack queues an element and schedules or postpones a flush, using the same
 * rule as WriteBack. The flush passes every queued element to doWriteBack and then empties the
 * set. One lock guards the set, future, counter and running flag, and cancelWriteBackOf,
 * getElement and contains also work on the set under it.
 */
package io.miviVia.common;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;

public final class WriteBackCollection<E> {
    ScheduledExecutorService executor;

    // the scheduled future when writes are waiting to time out
    private ScheduledFuture<?> writeBackFuture;
    private final long maxPostponements;
    private long writeBackPostponementCount = 0L;

    private final long delayTime;
    private final TimeUnit delayTimeUnits;

    private final ReentrantLock lock = new ReentrantLock();

    private final WriteBackCollectionHandler<E> writeBackCollectionHandler;

    private boolean keepRunning = true;
    /**
     * Holds the elements waiting for the next flush. Equal elements collapse to one entry, so
     * repeated writes of the same element are written back once.
     */
    private final HashSet<E> writeBackSet = new HashSet<>();

    public WriteBackCollection(final ScheduledExecutorService executor,
                               final long maxPostponements,
                               final long delayTime,
                               final TimeUnit delayTimeUnits,
                               final WriteBackCollectionHandler<E> writeBackCollectionHandler) {

        this.executor = executor;
        this.maxPostponements = maxPostponements;
        this.delayTime = delayTime;
        this.delayTimeUnits = delayTimeUnits;
        this.writeBackCollectionHandler = writeBackCollectionHandler;
    }

    public long size() {
        return writeBackSet.size();
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Cancels a pending element if it has not already been removed.
     */
    public void cancelWriteBackOf(E element) {
        // Only drops the element from the set. The scheduled flush still runs and writes whatever
        // remains, which may be nothing.
        try {
            lock();
            writeBackSet.remove(element);
        } finally {
            unlock();
        }
    }

    public void writeBack(E element) {
        if (keepRunning) {
            try {
                lock();
                if (!keepRunning) {
                    return;
                }
                // Removing first makes the newly passed instance replace an equal one that is
                // already queued, because HashSet.add keeps the existing element when an equal one
                // is present.
                writeBackSet.remove(element);
                writeBackSet.add(element);
                // Each request before the flush pushes it back by the full delay until the count
                // reaches maxPostponements. After that, the existing schedule stands.
                if (writeBackFuture != null) {
                    // we have already postponed the write-back, cancel the prev write-back and reschedule...
                    if (writeBackPostponementCount < maxPostponements) {
                        writeBackPostponementCount++;
                        writeBackFuture.cancel(false);
                        scheduleWriteBack();
                    }
                } else {
                    //...otherwise, this is a completely new request
                    scheduleWriteBack();
                }
            } finally {
                unlock();
            }
        }
    }

    /**
     * Runs the selector on the live set while the lock is held, so a flush cannot clear the set
     * during the lookup.
     */
    public E getElement(Object key, WriteBackSelector<E> writeBackSelector) {
        try {
            lock();
            return writeBackSelector.getElement(key, writeBackSet);
        } finally {
            unlock();
        }
    }

    /**
     * Like getElement, but runs a yes/no test of the key against the live set under the lock.
     */
    public boolean contains(Object key, BiPredicate<Object, Set<E>> biPredicate) {
        try {
            lock();
            return biPredicate.test(key, writeBackSet);
        } finally {
            unlock();
        }
    }

    private void scheduleWriteBack() {
        writeBackFuture = executor.schedule(this::flush, delayTime, delayTimeUnits);
    }

    public void flush() {
        try {
            lock();
            flushLocked();
        } finally {
            unlock();
        }
    }

    private void flushLocked() {
        try {
            // Elements reach the handler in HashSet iteration order, which is not insertion order.
            writeBackSet.forEach(writeBackCollectionHandler::doWriteBack);
            // Clearing after the loop means an exception from the handler leaves all elements in the
            // set, while the future reference is still reset so a later write schedules again.
            writeBackSet.clear();
        } finally {
            writeBackPostponementCount = 0L;
            writeBackFuture = null;
        }
    }

    public void shutdown() {
        try {
            lock();
            if (keepRunning) {
                keepRunning = false;
                ScheduledFuture<?> future = writeBackFuture;
                if ((future != null) && !future.isDone()) {
                    // A successful cancel means the queued flush never ran, so the set is written
                    // here before shutdown returns. Otherwise, the running task writes it.
                    if(future.cancel(false)) {
                        flushLocked();
                    }
                }
            }
        } finally {
            unlock();
        }
    }
}
