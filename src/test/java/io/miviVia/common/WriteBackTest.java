/*
 * Checks that WriteBack keeps working after its handler throws, on a single-thread scheduled
 * executor: the first run throws, and a later writeBack call must still get a run.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WriteBackTest {
    @Test
    void writeBackIsScheduledAgainAfterTheHandlerThrows() throws InterruptedException {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            CountDownLatch first = new CountDownLatch(1);
            // The handler counts this latch down on every run, so it reaches zero only when a
            // second run happens.
            CountDownLatch second = new CountDownLatch(2);
            WriteBack writeBack = new WriteBack(executor, 0, 10, TimeUnit.MILLISECONDS, () -> {
                second.countDown();
                if (first.getCount() > 0) {
                    first.countDown();
                    throw new IllegalStateException("disk full");
                }
            });
            writeBack.writeBack();
            assertTrue(first.await(5, TimeUnit.SECONDS));
            writeBack.writeBack();
            assertTrue(second.await(5, TimeUnit.SECONDS));
        } finally {
            // shutdownNow stops the executor thread even when an assertion fails.
            executor.shutdownNow();
        }
    }
}
