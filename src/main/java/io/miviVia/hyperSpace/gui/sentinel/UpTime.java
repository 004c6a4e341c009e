package io.miviVia.hyperSpace.gui.sentinel;

import java.util.concurrent.TimeUnit;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;

/**
 * The operating system's uptime, as the service reports it in io.miviVia.common.UpTime.
 */
final class UpTime {
    /**
     * One SystemInfo is created when the class loads, and its operating system handle is shared by
     * all calls.
     */
    private static final OperatingSystem OPERATING_SYSTEM = new SystemInfo().getOperatingSystem();

    private UpTime() {
    }

    /**
     * @return milliseconds since the operating system booted
     */
    static long getSystemUptime() {
        // OSHI reports whole seconds, so the result moves in steps of 1000. An uptime of 12
        // seconds gives 12000.
        return TimeUnit.SECONDS.toMillis(OPERATING_SYSTEM.getSystemUptime());
    }
}
