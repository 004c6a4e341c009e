package io.miviVia.common;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.locks.LockSupport;

/**
 * Lock-free Single-Producer / Single-Consumer bounded ring buffer.
 *
 * <h2>Threading contract</h2>
 * <ul>
 *   <li><b>Producer thread</b> only: {@link #offer}</li>
 *   <li><b>Consumer thread</b> only: {@link #poll}, {@link #peek}, {@link #pollWait}</li>
 *   <li>{@link #size} and {@link #isEmpty} are safe from either thread (approximate for the non-participating role).</li>
 * </ul>
 *
 * <h2>Performance design choices</h2>
 * <ul>
 *   <li><b>Producer-side limit cache</b> — the producer caches the highest index it may write
 *       ({@code producerLimit}).  In steady state it never touches {@code consumerIndex} on
 *       the hot path; only when the producer would exceed the cached limit does it do one
 *       {@code acquire} load to refresh the estimate and possibly make room.</li>
 *   <li><b>Acquire-read + release-store</b> — producer reads {@code consumerIndex} with {@code acquire}
 *       once per limit refresh; consumer reads the buffer slot with {@code acquire}
 *       every poll.  Both sides write their own index with {@code setRelease} (a release-only store
 *       that avoids the expensive {@code lock xchg} / {@code mfence} of a full fence, while ensuring
 *       prior writes are visible to the other thread before the index bump is seen).</li>
 *   <li><b>False-sharing isolation</b> — seven {@code long} padding fields (56 bytes) sit between
 *       the producer-mutable block {@code {producerIndex, producerLimit}} and the consumer-mutable
 *       {@code consumerIndex}, which are then separated further from the immutable fields
 *       {@code {buffer, mask}}.  This reduces false sharing in multi-threaded use.</li>
 * </ul>
 *
 * <h2>Memory ordering</h2>
 * {@link #offer offer} writes with {@code setRelease} (not a full fence) into a plain array.
 * {@link #poll poll} reads with {@code getAcquire}, clears with plain {@code set}, then advances
 * {@code consumerIndex} with a {@code setRelease}.  This is sufficient for SPSC because there is
 * exactly one producer — we do not need total ordering across producers.
 *
 * <h2>Throughput guidance</h2>
 * For event-loop handoff use {@link #pollWait} to spin briefly before parking.
 */
public final class SpscArrayQueue<E> extends SpscPad3 {

    private final Object[] buffer;
    private final int      mask;

    private static final VarHandle BUFFER;
    private static final VarHandle PRODUCER_INDEX;
    private static final VarHandle CONSUMER_INDEX;

    static {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            BUFFER         = MethodHandles.arrayElementVarHandle(Object[].class);
            PRODUCER_INDEX = lk.findVarHandle(SpscProducerFields.class, "producerIndex", long.class);
            CONSUMER_INDEX = lk.findVarHandle(SpscConsumerFields.class, "consumerIndex", long.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Creates a queue with the given minimum capacity, rounded up to the next power of two.
     *
     * @param capacity minimum capacity; must be ≥ 1
     * @throws IllegalArgumentException if {@code capacity < 1}
     */
    public SpscArrayQueue(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be >= 1, was " + capacity);
        // Rounded up to a power of two, e.g. 5 becomes 8 and 8 stays 8; capacity() reports the
        // rounded size.
        int actualCapacity  = nextPowerOfTwo(capacity);
        this.buffer         = new Object[actualCapacity];
        // With a power-of-two size, index & mask equals index modulo capacity, e.g. capacity 8 and
        // index 13 give slot 5.
        this.mask           = actualCapacity - 1;
        // A new queue lets the producer write indexes 0 to capacity-1 before it ever reads
        // consumerIndex.
        this.producerLimit  = actualCapacity;
    }

    // ── Producer (single thread) ──────────────────────────────────────────────

    /**
     * Attempts to enqueue {@code element}. Returns {@code false} if the queue is full.
     * Must be called from the designated producer thread.
     *
     * <p>Hot path: reads only {@code producerIndex} (plain) and {@code producerLimit} (plain field).
     * Touches {@code consumerIndex} with {@code acquire} only when the cached limit is exhausted.
     *
     * @param element the element to enqueue; must not be {@code null}
     * @throws NullPointerException if {@code element} is {@code null}
     */
    public boolean offer(E element) {
        if (element == null) throw new NullPointerException("element must not be null");
        // A plain read is enough because only this thread writes producerIndex.
        long pIndex = producerIndex;

        if (pIndex >= producerLimit) {
            // Slow path: refresh consumer position estimate.
            long cIndex  = (long) CONSUMER_INDEX.getAcquire(this);
            // Example: with the consumer at index 3 and capacity 8, the limit becomes 11, so
            // indexes up to 10 may be written.
            producerLimit = cIndex + buffer.length;
            if (pIndex >= producerLimit) return false; // genuinely full
        }

        BUFFER.setRelease(buffer, (int)(pIndex & mask), element);
        // Release store: makes the array write visible before the index increment
        // is visible to the consumer, without a full fence (mfence / lock xchg).
        PRODUCER_INDEX.setRelease(this, pIndex + 1);
        return true;
    }

    // ── Consumer (single thread) ──────────────────────────────────────────────

    /**
     * Returns and removes the head element, or {@code null} if empty.
     * Must be called from the designated consumer thread.
     */
    @SuppressWarnings("unchecked")
    public E poll() {
        // A plain read is enough because only the consumer thread writes consumerIndex.
        long cIndex = consumerIndex;
        int  slot   = (int)(cIndex & mask);
        E    e      = (E) BUFFER.getAcquire(buffer, slot);
        // Emptiness is detected from a null slot, not from comparing indexes, which is why offer
        // rejects null elements.
        if (e == null) return null;
        // The slot must be null before the producer can wrap around to it, or a later poll would
        // take the stale element as present.
        BUFFER.set(buffer, slot, null);           // allow GC
        CONSUMER_INDEX.setRelease(this, cIndex + 1); // release store: publishes the slot-clear before the advance
        return e;
    }

    /**
     * Returns the head element without removing it, or {@code null} if empty.
     * Must be called from the designated consumer thread.
     */
    @SuppressWarnings("unchecked")
    public E peek() {
        return (E) BUFFER.getAcquire(buffer, (int)(consumerIndex & mask));
    }

    /**
     * Polls with brief spinning before parking, for event-loop wiring.
     *
     * <ul>
     *   <li>Phase 1: up to {@code spinIterations} tight {@link Thread#onSpinWait} iterations.</li>
     *   <li>Phase 2: {@link LockSupport#parkNanos} for {@code parkNanos} nanoseconds, then one final poll.</li>
     * </ul>
     *
     * Must be called from the designated consumer thread.
     */
    public E pollWait(int spinIterations, long parkNanos) {
        E e = poll();
        if (e != null) return e;

        for (int i = 0; i < spinIterations; i++) {
            Thread.onSpinWait();
            e = poll();
            if (e != null) return e;
        }
        // parkNanos may return early; the final poll runs either way and returns null if the queue
        // is still empty.
        LockSupport.parkNanos(parkNanos);
        return poll();
    }

    // ── Reads from either thread ──────────────────────────────────────────────

    /**
     * Returns the estimated number of elements currently in the queue.
     * May be called from either thread; the result is a snapshot and may be stale.
     */
    public int size() {
        // The consumer index is read first. The producer index only grows and never trails it, so
        // the difference cannot go negative. The clamp caps a stale snapshot at capacity.
        long cIndex = (long) CONSUMER_INDEX.getAcquire(this);
        long pIndex = (long) PRODUCER_INDEX.getAcquire(this);
        return (int) Math.clamp(pIndex - cIndex, 0L, buffer.length);
    }

    /** Returns {@code true} if the queue appears empty at the time of the call. May be called from either thread. */
    public boolean isEmpty() {
        return (long) PRODUCER_INDEX.getAcquire(this) == (long) CONSUMER_INDEX.getAcquire(this);
    }

    /** Returns the capacity (power-of-two ring buffer size). */
    public int capacity() { return buffer.length; }

    /**
     * Clears all elements by polling until empty. Must only be called from the consumer side.
     */
    public void clear() {
        while (poll() != null) {}
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private static int nextPowerOfTwo(int v) {
        if (v == 1) return 1;
        // Example: v = 5 gives v-1 = 4, which has 29 leading zeros, so the result is 1 << 3 = 8.
        return 1 << (32 - Integer.numberOfLeadingZeros(v - 1));
    }
}
