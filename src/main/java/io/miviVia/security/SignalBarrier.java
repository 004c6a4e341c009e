package io.miviVia.security;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot signal: await returns once signal has been called, also when signal came first.
 */
final class SignalBarrier {
    private final CountDownLatch latch = new CountDownLatch(1);

    void signal() {
        latch.countDown();
    }

    /**
     * Waits until signalled or until the timeout runs out.
     *
     * @return the nanoseconds left of the timeout (at least 1) when signalled, 0 when it ran out
     */
    long awaitNanos(long nanosTimeout) throws InterruptedException {
        long deadline = System.nanoTime() + nanosTimeout;
        if (!latch.await(nanosTimeout, TimeUnit.NANOSECONDS)) {
            return 0;
        }
        // A signalled result is never 0, so callers can tell it apart from a timeout even when the
        // deadline passed just as the latch opened.
        return Math.max(1, deadline - System.nanoTime());
    }
}
