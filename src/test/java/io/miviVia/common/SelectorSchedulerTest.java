/*
 * Checks that a repeating task on SelectorScheduler which throws on its first run ends its future
 * with that very exception rather than cancelling it.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SelectorSchedulerTest {

    @Test
    void aRepeatingTaskThatThrowsEndsWithItsFailure() {
        SelectorScheduler scheduler = new SelectorScheduler("SelectorSchedulerTest", true);
        IllegalStateException failure = new IllegalStateException("run failed");
        try {
            ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> { throw failure; }, 0, 10, TimeUnit.MILLISECONDS);
            // The five-second bound keeps a future that never completes from hanging the test, and
            // get wraps the task's exception in an ExecutionException.
            ExecutionException thrown = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
            assertSame(failure, thrown.getCause());
            assertFalse(future.isCancelled());
        } finally {
            // shutdownNow sits in finally so the scheduler stops even when an assertion fails.
            scheduler.shutdownNow();
        }
    }
}
