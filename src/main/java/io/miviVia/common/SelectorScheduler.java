package io.miviVia.common;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link ScheduledExecutorService} backed by a {@link Selector} on a single platform thread.
 *
 * <p>The selector's blocking wakeup mechanism (kernel poll) replaces polling intervals,
 * giving accurate, low-latency scheduling:
 * <ul>
 *   <li>{@link #schedule(Callable, long, TimeUnit)} — one-shot, deadline-sorted heap</li>
 *   <li>{@link #scheduleAtFixedRate} / {@link #scheduleWithFixedDelay} — re-enqueued one-shot ticks</li>
 *   <li>{@link #execute(Runnable)} / {@link #submit(Callable)} — immediate single-shot</li>
 * </ul>
 *
 * <p>Tasks submitted after {@link #shutdown()} or {@link #shutdownNow()} are rejected with
 * {@link RejectedExecutionException}.
 */
public final class SelectorScheduler extends AbstractExecutorService implements ScheduledExecutorService {

    /**
     * Nothing in this class registers a channel; the selector serves only as a timed sleep that
     * enqueue, cancel and shutdown can interrupt with wakeup().
     */
    private final Selector selector;

    /** Min-heap sorted by deadline. Lock orders all mutations. */
    private final PriorityQueue<SelectorTask<?>> taskQueue =
            new PriorityQueue<>(Comparator.comparingLong(t -> t.deadlineNanos));

    /**
     * Guards taskQueue, and is the lock behind terminatedCondition.
     */
    private final ReentrantLock queueLock = new ReentrantLock();

    /** Signalled when {@link #terminated} flips to {@code true}. */
    private final Condition terminatedCondition = queueLock.newCondition();

    /** Set once {@link #shutdown()} or {@link #shutdownNow()} has been called. */
    private volatile boolean shutdown = false;

    /** Set to {@code true} after the worker loop exits. */
    private volatile boolean terminated = false;

    public SelectorScheduler() {
        this("SelectorScheduler", true);
    }
    public SelectorScheduler(String threadName, boolean daemon) {
        try {
            this.selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException("Failed to open Selector for SelectorScheduler", e);
        }
        // Every task runs on this one thread, one after another, so a slow task delays all later
        // deadlines.
        Thread.ofPlatform()
                .name(threadName)
                .daemon(daemon)
                .priority(Thread.NORM_PRIORITY)
                .start(this::loop);
    }

    // ── ScheduledExecutorService ──────────────────────────────────────────────

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        if (command == null) throw new NullPointerException("command must not be null");
        if (unit == null) throw new NullPointerException("unit must not be null");
        SelectorTask<Void> task = new SelectorTask<>(() -> {
            command.run();
            return null;
        }, Math.max(0, unit.toNanos(delay)));
        enqueue(task);
        return task;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        if (callable == null) throw new NullPointerException("callable must not be null");
        if (unit == null) throw new NullPointerException("unit must not be null");
        SelectorTask<V> task = new SelectorTask<>(callable, Math.max(0, unit.toNanos(delay)));
        enqueue(task);
        return task;
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (command == null) throw new NullPointerException("command must not be null");
        if (unit == null) throw new NullPointerException("unit must not be null");
        // A non-positive period is rejected. The RepeatingTask constructor enqueues the first
        // tick, so a RejectedExecutionException after shutdown is thrown from here.
        if (period <= 0) throw new IllegalArgumentException("period must be positive");
        return new RepeatingTask(command, Math.max(0, unit.toNanos(initialDelay)), unit.toNanos(period), false);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if (command == null) throw new NullPointerException("command must not be null");
        if (unit == null) throw new NullPointerException("unit must not be null");
        if (delay <= 0) throw new IllegalArgumentException("delay must be positive");
        return new RepeatingTask(command, Math.max(0, unit.toNanos(initialDelay)), unit.toNanos(delay), true);
    }

    // ── ExecutorService ───────────────────────────────────────────────────────

    @Override
    public void execute(Runnable command) {
        // Immediate work is a zero-delay schedule, so it passes through the same heap and shutdown
        // check.
        schedule(command, 0, TimeUnit.NANOSECONDS);
    }

    @Override
    public void shutdown() {
        // Queued tasks are not canceled here; the loop still runs them before exiting.
        shutdown = true;
        selector.wakeup();   // unblock select() so the loop can drain and exit
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        List<Runnable> pending = new ArrayList<>();
        queueLock.lock();
        try {
            // Each unfinished task is marked canceled and its latch released, so blocked get()
            // calls throw CancellationException. The returned runnables call the callable again
            // but do not complete the original future.
            for (SelectorTask<?> task : taskQueue) {
                if (!task.isDone()) {
                    task.canceled = true;
                    task.completionLatch.countDown();          // release any waiting get() callers
                    pending.add(task.asRunnable());
                }
            }
            taskQueue.clear();
        } finally {
            queueLock.unlock();
        }
        selector.wakeup();
        return pending;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Blocks until all tasks have completed after {@link #shutdown()} or {@link #shutdownNow()}
     * has been called, the timeout expires, or the current thread is interrupted.
     *
     * @return {@code true} if the scheduler terminated cleanly, {@code false} on timeout
     * @throws InterruptedException if the current thread is interrupted while waiting
     * @throws NullPointerException if {@code unit} is {@code null}
     */
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Fast path without the lock; terminated is volatile.
        if (terminated) return true;
        queueLock.lock();
        try {
            // Deadline and remaining time are nanoTime differences, the only meaningful way to
            // compare nanoTime values.
            long deadlineNanos = System.nanoTime() + unit.toNanos(timeout);
            while (!terminated) {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0) return false;
                // Spurious or early wakeups loop back and recompute the remaining time.
                terminatedCondition.awaitNanos(remainingNanos);
            }
            return true;
        } finally {
            queueLock.unlock();
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    /**
     * Atomically checks {@link #shutdown} under {@code queueLock} before enqueuing.
     * Closes the race where shutdown() lands between the first check and the offer.
     */
    private void enqueue(SelectorTask<?> task) {
        // The unlocked check only skips the lock once shut down. The check under the lock is the
        // one that closes the race with shutdown.
        if (shutdown) {
            rejectTask(task);
            return;
        }
        queueLock.lock();
        try {
            if (shutdown) {
                rejectTask(task);
                return;
            }
            taskQueue.offer(task);
        } finally {
            queueLock.unlock();
        }
        // Wakes the worker so a task earlier than the current sleep target is not held back until
        // the old deadline.
        selector.wakeup();
    }

    /**
     * Marks a task as canceled so any threads waiting on it are released immediately
     * rather than blocking until their timeout expires, then throws {@link RejectedExecutionException}.
     */
    private static void rejectTask(SelectorTask<?> task) {
        task.canceled = true;
        task.completionLatch.countDown();
        throw new RejectedExecutionException("SelectorScheduler has been shut down");
    }

    private void loop() {
        try {
            // Runs cycles until shutdown, then keeps running while any non-canceled task remains.
            // That includes delayed tasks, so the thread stays alive until their deadlines pass.
            while (!shutdown) {
                runCycle();
            }
            // After shutdown(), drain tasks that were submitted before the shutdown flag was set.
            while (hasPendingTasks()) {
                runCycle();
            }
        } finally {
            // Runs even if the loop throws, so awaitTermination callers are always released.
            try { selector.close(); } catch (IOException ignored) {}
            queueLock.lock();
            try {
                // Set and signalled under the lock so awaitTermination cannot see false and then
                // miss the signal.
                terminated = true;
                terminatedCondition.signalAll();
            } finally {
                queueLock.unlock();
            }
        }
    }

    /** Runs one select + fire cycle. No-op if the selector has been closed externally. */
    private void runCycle() {
        long sleepMs = computeSleepMs();
        try {
            if (sleepMs < 0) {
                // A timeout of 0 means no timeout for Selector.select; only wakeup() ends this
                // wait.
                selector.select(0);        // block indefinitely
            } else if (sleepMs == 0) {
                selector.selectNow();      // drain pending, return immediately
            } else {
                selector.select(sleepMs);  // block until next deadline or wakeup
            }
        } catch (ClosedSelectorException ignored) {
            return;
        } catch (IOException ignored) {
            // Ignored; expired tasks are still fired below
        }
        selector.selectedKeys().clear();
        // Tasks are fired after every return from select, whether it timed out, was woken or threw
        // an IOException.
        fireExpiredTasks();
    }

    /** Returns {@code true} if any non-canceled task is still waiting to fire. */
    private boolean hasPendingTasks() {
        queueLock.lock();
        try {
            for (SelectorTask<?> t : taskQueue) {
                if (!t.canceled) return true;
            }
            return false;
        } finally {
            queueLock.unlock();
        }
    }

    // ── Sleep / fire ──────────────────────────────────────────────────────────

    /**
     * Returns milliseconds until the next task deadline.
     *  -1 — no tasks, block indefinitely
     *   0 — a task is already past its deadline, use selectNow()
     *  >0 — sleep exactly this many milliseconds
     */
    private long computeSleepMs() {
        queueLock.lock();
        try {
            while (!taskQueue.isEmpty() && taskQueue.peek().canceled) taskQueue.poll();
            if (taskQueue.isEmpty()) return -1;
            long remainingNanos = taskQueue.peek().deadlineNanos - System.nanoTime();
            // Truncates to whole milliseconds. For example, 1.9 ms left gives a 1 ms sleep and
            // then another short cycle, while 0.4 ms left gives 0, so selectNow runs repeatedly
            // until the task is due.
            return Math.max(0, remainingNanos / 1_000_000);
        } finally {
            queueLock.unlock();
        }
    }

    /** Pops all tasks whose deadline has passed and executes them. Never holds the lock during execution. */
    private void fireExpiredTasks() {
        // One timestamp serves the whole batch; a deadline that passes while the heap is being
        // scanned waits for the next cycle.
        long nowNanos = System.nanoTime();
        List<SelectorTask<?>> toFire = new ArrayList<>(8);
        queueLock.lock();
        try {
            while (!taskQueue.isEmpty()) {
                SelectorTask<?> head = taskQueue.peek();
                if (head.canceled)               { taskQueue.poll(); continue; }
                if (head.deadlineNanos > nowNanos) break;
                taskQueue.poll();
                toFire.add(head);
            }
        } finally {
            queueLock.unlock();
        }
        // Tasks run in deadline order with the lock released, so other threads can enqueue or
        // cancel while a task runs.
        for (SelectorTask<?> task : toFire) {
            task.execute();
        }
    }

    // ── Task types ────────────────────────────────────────────────────────────

    /**
     * A single one-shot task.  Used both as the public {@link ScheduledFuture} returned to callers
     * (held in the heap until its deadline fires) and as the internal "tick" carrier for repeating
     * tasks (enqueued once per execution).
     *
     * <p>Thread-safety: {@code canceled} and {@code done} are {@code volatile}; the
     * {@link CountDownLatch} provides the happens-before guarantee for {@link #result} / {@link #failure}.
     */
    private final class SelectorTask<V> implements ScheduledFuture<V> {

        final long             deadlineNanos;
        private final Callable<V>        callable;

        volatile boolean canceled = false;
        volatile boolean done     = false;

        private V         result  = null;
        private Throwable failure = null;

        /** Counted down once when the task finishes or is canceled. */
        final CountDownLatch completionLatch = new CountDownLatch(1);

        SelectorTask(final Callable<V> callable, final long delayNanos) {
            // The deadline is fixed here as an absolute nanoTime value, and the heap orders tasks
            // by it.
            this.deadlineNanos = System.nanoTime() + delayNanos;
            this.callable      = callable;
        }

        /** Used by {@link RepeatingTask} to enqueue a tick at an explicit absolute deadline. */
        SelectorTask(final Callable<V> callable, final long absoluteDeadlineNanos, final boolean absolute) {
            // The boolean parameter only selects this overload; its value is never read.
            this.deadlineNanos = absoluteDeadlineNanos;
            this.callable      = callable;
        }

        /** Executes the callable and stores the result or failure. Called by the scheduler loop. */
        void execute() {
            // A task canceled after leaving the heap is skipped; cancel has already released its
            // latch.
            if (canceled) return;
            try {
                result = callable.call();
            } catch (Throwable t) {
                failure = t;
            } finally {
                // The latch is released last; its countDown/await pair publishes result and
                // failure to the waiting thread.
                done = true;
                completionLatch.countDown();
            }
        }

        /** Converts to a {@link Runnable} for {@link #shutdownNow()} to return. */
        Runnable asRunnable() {
            // Exceptions from the returned runnable are swallowed.
            return () -> { try { callable.call(); } catch (Exception ignored) {} };
        }

        // ── ScheduledFuture ──────────────────────────────────────────────────

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Returns false once finished or already canceled. mayInterruptIfRunning is ignored,
            // because a running task is never interrupted.
            if (done || canceled) return false;
            canceled = true;
            completionLatch.countDown();   // release any threads blocked in get()
            selector.wakeup();             // trigger loop cleanup without waiting for deadline
            return true;
        }

        @Override
        public boolean isCancelled() {
            return canceled;
        }

        @Override
        public boolean isDone() {
            return done || canceled;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            completionLatch.await();
            return resultOrThrow();
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!completionLatch.await(timeout, unit)) {
                throw new TimeoutException("Task did not complete within "
                        + unit.toMillis(timeout) + " ms");
            }
            return resultOrThrow();
        }

        private V resultOrThrow() throws ExecutionException {
            // A cancellation outranks any stored result or failure.
            if (canceled) throw new CancellationException();
            if (failure != null) throw new ExecutionException(failure);
            return result;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
        }
    }

    /**
     * A repeating task that re-enqueues a {@link SelectorTask} tick after each execution.
     *
     * <p>In both modes the next tick is enqueued after the command completes.
     * For {@code fixedRate}: the next deadline is the previous deadline plus the period.
     * For {@code fixedDelay}: the next deadline is the period after the command completes.
     */
    private final class RepeatingTask implements ScheduledFuture<Void> {

        private final Runnable   command;
        private final long             periodNanos;
        private final boolean          fixedDelay;

        private volatile boolean canceled = false;
        /** What a run threw; it ends the task, and get reports it. */
        private volatile Throwable failure;

        /** Absolute deadline for the next tick. */
        private final AtomicLong nextDeadlineNanos = new AtomicLong();

        RepeatingTask(final Runnable command, final long initialDelayNanos,
                      final long periodNanos, final boolean fixedDelay) {
            this.command     = command;
            this.periodNanos = periodNanos;
            this.fixedDelay  = fixedDelay;
            // The first deadline is absolute. Example with period 10 ms and a command taking 3 ms,
            // starting at 0: fixed-rate ticks fall at 10, 20, 30, while fixed-delay ticks fall at
            // 13, 26, 39.
            nextDeadlineNanos.set(System.nanoTime() + initialDelayNanos);
            scheduleNextTick();
        }

        private void scheduleNextTick() {
            if (canceled) return;
            // Every run is a fresh one-shot tick. A tick still queued when this task is canceled
            // later runs as a no-op.
            SelectorTask<Void> tick = new SelectorTask<>(this::tick, nextDeadlineNanos.get(), true);
            SelectorScheduler.this.enqueue(tick);
        }

        private Void tick() {
            if (canceled) return null;
            try {
                command.run();
            } catch (Throwable t) {
                failure = t;
                canceled = true;
                return null;
            }
            if (!canceled) {
                if (fixedDelay) {
                    // Next tick fires `period` after this one completes.
                    nextDeadlineNanos.set(System.nanoTime() + periodNanos);
                } else {
                    // Next tick fires `period` after the previous deadline (fixed-rate).
                    nextDeadlineNanos.addAndGet(periodNanos);
                }
                try {
                    scheduleNextTick();
                } catch (RejectedExecutionException ignored) {
                    canceled = true;   // scheduler was shut down while this tick was running
                }
            }
            return null;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (canceled) return false;
            canceled = true;
            return true;   // current in-flight tick will see canceled=true and stop re-scheduling
        }

        @Override public boolean isCancelled() { return canceled && failure == null; }
        @Override public boolean isDone()      { return canceled; }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            while (!canceled) Thread.sleep(50);
            if (failure != null) throw new ExecutionException(failure);
            throw new CancellationException();
        }

        @Override
        public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            long deadlineNs = System.nanoTime() + unit.toNanos(timeout);
            while (!canceled && System.nanoTime() < deadlineNs) Thread.sleep(1);
            if (!canceled) throw new TimeoutException();
            if (failure != null) throw new ExecutionException(failure);
            throw new CancellationException();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Reports the delay until the next tick's deadline.
            return unit.convert(nextDeadlineNanos.get() - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
        }
    }
}
