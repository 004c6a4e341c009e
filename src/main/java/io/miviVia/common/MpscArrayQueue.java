package io.miviVia.common;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

/**
 * Bounded Multiple Producers Single Consumer Array Queue.
 *
 * <p>The Queue expects a single consumer and multiple producers.</p>
 *
 * <p>No support for null elements.</p>
 *
 * <p>Not implemented:
 * <ul>
 * <li>Iterator, interface Queue</li>
 * <li>Collection methods except
 *   <ul>
 *   <li>boolean offer(E e)</li>
 *   <li>E peek()</li>
 *   <li>E poll()</li>
 *   <li>boolean isEmpty()</li>
 *   <li>int size()</li>
 *   <li>void clear()</li>
 *   </ul>
 * </li>
 * </ul>
 * </p>
 */
public final class MpscArrayQueue<E> extends MpscPad3 {
	// The underlying array
	private final Object[] buffer;
	// Mask for the index
	private final int   mask;
	
	// VarHandle for the buffer
	private static final VarHandle BUFFER;
	// VarHandle for the producer index
	private static final VarHandle PRODUCER_INDEX;
	// VarHandle for the consumer index
	private static final VarHandle CONSUMER_INDEX;
	
	static {
		try {
			final MethodHandles.Lookup lookup = MethodHandles.lookup();
			BUFFER = MethodHandles.arrayElementVarHandle(Object[].class);
			// Each field is looked up in the class that declares it. The padding classes around
			// those classes keep the two indices on separate cache lines.
			PRODUCER_INDEX = lookup.findVarHandle(MpscProducerFields.class, "producerIndex", long.class);
			CONSUMER_INDEX = lookup.findVarHandle(MpscConsumerFields.class, "consumerIndex", long.class);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Creates a new MpscArrayQueue with the specified capacity.
	 *
	 * @param capacity the capacity of the queue. Must be >= 1.
	 */
	public MpscArrayQueue(final int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("capacity must be >= 1, was " + capacity);
		}
		// Rounds up to a power of two so that index & mask replaces modulo. For example, capacity
		// 5 becomes 8 with mask 7, and index 13 maps to slot 5.
		final int actualCapacity = nextPowerOfTwo(capacity);
		this.buffer = new Object[actualCapacity];
		this.mask = actualCapacity - 1;
	}

	/**
	 * Adds the specified element to the tail of the queue.
	 * <p>Multi-producer safe.</p>
	 *
	 * @param element the element to add
	 * @return true if the element was added, false if the queue is full
	 * @throws NullPointerException if the element is null
	 */
	public boolean offer(final E element) {
		Objects.requireNonNull(element, "element must not be null");
		
		// Loop until we successfully claim a slot
		while (true) {
			// Get current producer index with acquire semantics
			final long pIndex = (long) PRODUCER_INDEX.getAcquire(this);
			// Get current consumer index with acquire semantics
			final long cIndex = (long) CONSUMER_INDEX.getAcquire(this);
			
			// Check if queue is full
			if (pIndex - cIndex >= this.buffer.length) {
				return false;
			}
			
			// Try to claim a slot by incrementing producer index
			if (PRODUCER_INDEX.compareAndSet(this, pIndex, pIndex + 1) == true) {

				// Store element at claimed position with release semantics
				BUFFER.setRelease(this.buffer, (int) (pIndex & this.mask), element);
				
				return true;
			}
		}
	}

	/**
	 * Removes and returns the element at the head of the queue.
	 * <p>Single-consumer safe (only one thread should call this method).</p>
	 *
	 * @return the element or null if queue is empty
	 */
	@SuppressWarnings("unchecked")
	public E poll() {
		// Consumer can read consumerIndex without memory fence since it's single-writer
		final long cIndex = this.consumerIndex;
		int slot = (int) (cIndex & this.mask);
		
		// Load element with acquire semantics to see producer's write
		E element = (E) BUFFER.getAcquire(this.buffer, slot);

		// A null slot while the producer index has passed cIndex means the slot is claimed but not
		// yet written, so the consumer waits instead of reporting empty.
		if (element == null) {
			// Element not visible yet, check if queue is truly empty
			if ((long) PRODUCER_INDEX.getAcquire(this) == cIndex) {
				// Queue is empty
				return null;
			}
			// Queue not empty, but producer hasn't written yet - spin wait
			do {
				Thread.onSpinWait();
				element = (E) BUFFER.getAcquire(this.buffer, slot);
			} while (element == null);
		}

		// Clear the slot (no need for volatile since only consumer reads it)
		BUFFER.set(this.buffer, slot, null);
		// Advance consumer index with release semantics
		CONSUMER_INDEX.setRelease(this, cIndex + 1);
		
		return element;
	}

	/**
	 * Returns the element at the head of the queue without removing it.
	 * <p>Single-consumer safe.</p>
	 *
	 * @return the element or null if queue is empty
	 */
	@SuppressWarnings("unchecked")
	public E peek() {
		// Same visibility handling as poll, but the slot and the index are left unchanged.
		final int slot = (int) (this.consumerIndex & this.mask);
		// Load element with acquire semantics
		E element = (E) BUFFER.getAcquire(this.buffer, slot);
		
		if (element == null) {
			// Element not visible yet, check if queue is truly empty
			if ((long) PRODUCER_INDEX.getAcquire(this) == this.consumerIndex) {
				// Queue is empty
				return null;
			}
			// Queue not empty, but producer hasn't written yet - spin wait
			do {
				Thread.onSpinWait();
				element = (E) BUFFER.getAcquire(this.buffer, slot);
			} while (element == null);
		}
		
		return element;
	}
	
	/**
	 * Polls for an element, spinning and parking if necessary.
	 * 
	 * @param spinIterations number of spin iterations before parking
	 * @param parkNanos time to park in nanoseconds
	 * @return the element or null if empty after timeout
	 */
	public E pollWait(final int spinIterations, final long parkNanos) {
		// Tries once, then spins, then parks once and makes a final poll. It can still return
		// null.
		E element = poll();
		if (element != null) {
			return element;
		}
		
		// Spin for a while
		for (int i = 0; i < spinIterations; i++) {
			Thread.onSpinWait();
			element = poll();
			if (element != null) {
				return element;
			}
		}
		
		// Park for a short time
		LockSupport.parkNanos(parkNanos);
		return poll();
	}
	
	/**
	 * Returns the current size of the queue.
	 * <p>This is a snapshot and may be inaccurate due to concurrent modifications.</p>
	 *
	 * @return the current queue size
	 */
	public int size() {
		// Load both indices with appropriate semantics
		final long cIndex = (long) CONSUMER_INDEX.getAcquire(this);
		final long pIndex = (long) PRODUCER_INDEX.getAcquire(this);
		
		// Return clamped size
		return Math.clamp(pIndex - cIndex, 0, this.buffer.length);
	}
	
	/**
	 * Checks if the queue is empty.
	 * <p>This is a snapshot and may be inaccurate due to concurrent modifications.</p>
	 *
	 * @return true if the queue is empty
	 */
	public boolean isEmpty() {
		return (long) PRODUCER_INDEX.getAcquire(this) == (long) CONSUMER_INDEX.getAcquire(this);
	}

	/**
	 * Returns the capacity of this queue.
	 *
	 * @return the queue capacity
	 */
	public int capacity() {
		return this.buffer.length;
	}

	/**
	 * Clears all elements from the queue.
	 * <p>NOT multi-producer safe, NOT single-consumer safe.</p>
	 * <p>Should only be called when no other threads are accessing the queue.</p>
	 */
	public void clear() {
		// Simply poll all elements
		while (poll() != null) {
			// Keep polling until empty
		}
	}

	/**
	 * Calculates the next power of two greater than or equal to v.
	 * Uses bit manipulation for efficiency.
	 *
	 * @param v the value to round up
	 * @return the next power of two
	 */
	private static int nextPowerOfTwo(final int v) {
		// Special case for 1
		return v == 1 ? 1 : 1 << (32 - Integer.numberOfLeadingZeros(v - 1));
	}
}
