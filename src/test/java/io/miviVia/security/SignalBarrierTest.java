/*
 * Checks SignalBarrier: a signal is kept until awaited, a signal from another thread wakes a
 * waiter, and an await with no signal times out with 0.
 */
package io.miviVia.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SignalBarrierTest {
    @Test
    void signalBeforeAwaitDoesNotBlock() throws InterruptedException {
        SignalBarrier barrier = new SignalBarrier();
        barrier.signal();
        // A positive return is time left over, showing the await ended early; the 10 second bound
        // keeps a failure from hanging the test.
        assertTrue(barrier.awaitNanos(TimeUnit.SECONDS.toNanos(10)) > 0);
    }

    @Test
    void signalFromAnotherThreadWakesWaiter() throws InterruptedException {
        SignalBarrier barrier = new SignalBarrier();
        Thread.ofPlatform().start(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException ignored) {
            }
            // Runs even if the sleep was interrupted, so the waiter is signalled either way.
            barrier.signal();
        });
        assertTrue(barrier.awaitNanos(TimeUnit.SECONDS.toNanos(10)) > 0);
    }

    @Test
    void timeoutWithoutSignalReturnsZero() throws InterruptedException {
        assertEquals(0, new SignalBarrier().awaitNanos(TimeUnit.MILLISECONDS.toNanos(20)));
    }
}
