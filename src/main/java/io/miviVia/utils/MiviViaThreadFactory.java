/*
 * Supplies platform threads for executors, each named with the given prefix plus a counter
 * starting at one, placed in one thread group fixed at construction, made non-daemon, set to the
 * chosen priority, and given a handler that logs any uncaught exception at SEVERE.
 */
package io.miviVia.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MiviViaThreadFactory implements ThreadFactory {
    private static final Logger LOG = Logger.getLogger(MiviViaThreadFactory.class.getSimpleName() );
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final int threadPriority;

    public MiviViaThreadFactory(String prefix) {
        this(prefix, Thread.NORM_PRIORITY);
        Executors.defaultThreadFactory();
    }

    public MiviViaThreadFactory(String prefix, int priority) {
        SecurityManager securityManager = System.getSecurityManager();
        // The group is taken once here, from the security manager when one is installed or else
        // from the constructing thread, so every thread this factory makes shares it.
        this.group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = prefix + "-thread-";
        this.threadPriority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic, so concurrent calls still get distinct numbers
        // (prefix-thread-1, prefix-thread-2, …); a stack size of 0 asks for the platform default.
        Thread thread = Thread.ofPlatform().group(group).name(namePrefix + threadNumber.getAndIncrement()).stackSize(0).unstarted(runnable);
        // A new thread inherits daemon status from the thread calling newThread, so it is cleared
        // here to keep the JVM alive while these threads run.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }

        if (thread.getPriority() != threadPriority) {
            thread.setPriority(threadPriority);
        }

        thread.setUncaughtExceptionHandler((t,ex)->LOG.log(Level.SEVERE, "Uncaught exception in thread [" + thread.getName() + "]", ex));

        return thread;
    }
}
