package io.miviVia.hyperSpace.gui.timeUtils;

import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.util.concurrent.TimeUnit;

/**
 * Sleeping and elapsed-time formatting shared by the service and the GUI.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Sleeps for the given time. An interrupt only ends the sleep early; it is not rethrown.
     */
    public static void sleep(long amount, TimeUnit unit) {
        try {
            unit.sleep(amount);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Formats a duration as hours, minutes and seconds, e.g. 5430 seconds gives "01:30:30".
     */
    public static String secondsToHMS(long amount, TimeUnit unit) {
        // Negative durations show as 00:00:00, and hours do not wrap at 24: 90000 seconds gives
        // "25:00:00".
        long seconds = Math.max(0, unit.toSeconds(amount));
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Time since the tunnel started, or "Not Connected" when the report has no tunnel start time.
     */
    public static String getCoreConnectionTimeAsString(SystemStatusReport report) {
        if (report == null || report.tunnelStartTime <= 0) {
            return "Not Connected";
        }
        // tunnelStartTime is in epoch milliseconds. A clock set backwards shows 00:00:00 through
        // the clamp in secondsToHMS.
        return secondsToHMS(System.currentTimeMillis() - report.tunnelStartTime, TimeUnit.MILLISECONDS);
    }
}
