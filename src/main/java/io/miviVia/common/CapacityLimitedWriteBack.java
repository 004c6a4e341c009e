package io.miviVia.common;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Batches write-backs. The first one schedules a delayed flush and later ones restart that delay.
 * A flush runs at once when the count reaches its maximum or the total capacity goes above its
 * maximum.
 */
public final class CapacityLimitedWriteBack {
	ScheduledExecutorService executor;
	private ScheduledFuture<?> writeBackFuture;
	private final long maximumNumberOfWriteBacks;
	private final long maximumCapacity;
	private final long delayTime;
	private final TimeUnit delayTimeUnits;
	private long actualCapacity              = 0;
	private long actualNumberOfWriteBacks    = 0;
	private final ReentrantLock lock               = new ReentrantLock();
	private final CapacityLimitedWriteBackHandler writeBackHandler;
	private volatile boolean keepRunning       = true;

	/**
	 * Create an instance of a capacity-limited write back
	 * <p>
	 * This will hold the write back for a period of time or until
	 * the capacity limit or the number of write-backs has been reached
	 *
	 * @param executor                Executor service to use
	 * @param maximumNumberOfWriteBacks Maximum number of write-backs before we do the actual write-back
	 * @param maximumCapacity         Maximum capacity of write-backs before we do the actual write-back
	 * @param delayTime               Time to wait before forcing the write-back
	 * @param delayTimeUnits          Time units of the time to wait
	 * @param writeBackHandler        Handler to do the write back
	 */
	public CapacityLimitedWriteBack(ScheduledExecutorService executor,
									long maximumNumberOfWriteBacks, long maximumCapacity,
									long delayTime, TimeUnit delayTimeUnits,
									CapacityLimitedWriteBackHandler writeBackHandler) {

		this.executor                  = executor;
		this.maximumNumberOfWriteBacks = maximumNumberOfWriteBacks;
		this.maximumCapacity           = maximumCapacity;
		this.delayTime                 = delayTime;
		this.delayTimeUnits            = delayTimeUnits;
		this.writeBackHandler          = writeBackHandler;
	}

	/**
	 * Exposes the same reentrant lock that writeBack and flush take, so a caller holding it keeps
	 * both of them out.
	 */
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * Indicates that the underlying has been written to
	 *
	 * @param capacity Capacity written since the last time this method was called
	 */
	public void writeBack(int capacity) {
		writeBack(capacity, delayTime, delayTimeUnits);
	}

	/**
	 * Indicates that the underlying has been written to
	 *
	 * @param capacity	  Capacity Written since the last time this method was called
	 * @param scheduleDelay Override the default schedule delay value
	 * @param scheduleUnit  Override the default schedule units
	 */
	public void writeBack(int capacity,
						  long scheduleDelay, TimeUnit scheduleUnit) {

		// A negative delay becomes zero, and a null unit falls back to the default unit.
		scheduleDelay = Math.max(0, scheduleDelay);
		scheduleUnit  = scheduleUnit == null ? delayTimeUnits : scheduleUnit;

		// After shutdown every writeBack call is ignored.
		if (keepRunning) {
			try {
				lock.lock();
				if (!keepRunning) {
					return;
				}

				// A pending future means a batch is open. Cancelling with false lets a flush that
				// has already started finish.
				if (writeBackFuture != null) {
					writeBackFuture.cancel(false);

					actualNumberOfWriteBacks += 1;
					actualCapacity += capacity;

					// The count check uses >= but the capacity check uses >. With maximumCapacity
					// 100, a total of 100 reschedules and 101 flushes.
					if (actualNumberOfWriteBacks >= maximumNumberOfWriteBacks ||
							actualCapacity > maximumCapacity) {

						flush();
					} else {
						scheduleWriteBack(scheduleDelay, scheduleUnit);
					}
				} else {
					// Opens a new batch, counting this call as the first write-back.
					scheduleWriteBack(scheduleDelay, scheduleUnit);
					actualNumberOfWriteBacks = 1;
					actualCapacity           = capacity;
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private void scheduleWriteBack(long scheduleDelay, TimeUnit scheduleUnit) {
		writeBackFuture = executor.schedule(this::flush, scheduleDelay, scheduleUnit);
	}

	/**
	 * Force the storage to persist
	 */
	public void flush() {
		// The lock is reentrant, so writeBack can call this while already holding it.
		try {
			lock.lock();
			writeBackHandler.doWriteBack(actualNumberOfWriteBacks, actualCapacity);
			actualNumberOfWriteBacks = 0;
			actualCapacity           = 0;
			// Clearing the future makes the next writeBack start a new batch.
			writeBackFuture       = null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stop any flushing to the storage and do a final flush
	 */
	public synchronized void shutdown() {
		try {
			lock.lock();
			if (keepRunning) {
				keepRunning = false;
				// Flushes only if a batch is still pending. An idle instance shuts down without
				// calling the handler.
				ScheduledFuture<?> future = writeBackFuture;
				if (future != null && !future.isDone()) {
					future.cancel(true);
					flush();
				}
			}
		} finally {
			lock.unlock();
		}
	}
}
