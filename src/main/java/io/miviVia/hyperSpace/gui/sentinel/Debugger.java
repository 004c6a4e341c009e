package io.miviVia.hyperSpace.gui.sentinel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;

/**
 * Detects a Java debugger: the JDWP agent being loaded, and a debugger attached to it.
 */
final class Debugger {

    private Debugger() {
    }

    /**
     * True when the JVM was started with the JDWP agent (-agentlib:jdwp, -Xrunjdwp, -Xdebug).
     */
    static boolean isDebuggerEnabled() {
        // Only the JVM's startup arguments are checked, so an agent loaded while running is not
        // seen here.
        return ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .anyMatch(argument -> argument.contains("jdwp") || argument.startsWith("-Xdebug"));
    }

    /**
     * The JDWP agent runs its command reader thread only while a debugger is attached.
     */
    static boolean isDebuggerConnected() {
        // Passing false twice leaves out monitor and synchronizer details, which keeps the dump
        // cheaper. The thread name must match exactly.
        return Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                .map(ThreadInfo::getThreadName)
                .anyMatch("JDWP Command Reader"::equals);
    }
}
