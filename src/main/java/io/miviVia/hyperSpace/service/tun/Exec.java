/*
 * Runs external commands one at a time under a shared lock, waiting with a timeout that grows with
 * the number of consecutive failures held in a shared static counter. A success resets the
 * counter. Timeouts, launch errors and non-zero exits raise it through failureDetected, and once
 * it exceeds three the service reboots with the last exit code. Some non-zero exits are examined
 * on virtual threads that read the process output before counting the failure. exec discards
 * output; execAndGetResponse returns the output lines of a successful run.
 */
package io.miviVia.hyperSpace.service.tun;

import io.netty.util.internal.PlatformDependent;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.HyperSpace;
import io.miviVia.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import static java.lang.System.lineSeparator;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

public final class Exec {

    private static final Logger LOG = Logger.getLogger(Exec.class.getSimpleName());
    /**
     * Serialises all command runs from both entry points.
     */
    private static final ReentrantLock execLock = new ReentrantLock();
    /**
     * Shared by both entry points and by the output-checking threads, which update it after the
     * lock has been released.
     */
    private static int consecutiveFailures = 0;
    private static final int MAX_CONSECUTIVE_FAILURES = 3;

    public static void exec(String ... command) {
        if (LOG.isLoggable(FINE)) {
            LOG.log(FINE, "Executing [{0}]", String.join(" ", command));
        }
        try {
            execLock.lock();
            // Standard error is merged into standard output, so one stream carries all of the
            // command's text.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            /// need to wait for the exec to finish
            if (process.waitFor(2 + (consecutiveFailures  * 4), TimeUnit.SECONDS)) {
                // Reached only when the process ended within 2 + 4 × failures seconds: 2 s with no
                // failures, 14 s after three.
                int exitValue = process.exitValue();
                if (exitValue != 0) {
                    // On Windows, exit code 1 is judged on a virtual thread from the first output
                    // line, so exec returns without waiting for that verdict.
                    if (exitValue == 1 && PlatformDependent.isWindows()) {
                        /*
                        On Windows an exit value of '1' is checked against the first output line; if it reports that
                        the entry already exists, a warning is logged instead of counting it as a failure.
                         */
                        //noinspection resource
                        Thread.ofVirtual().name("Checking error text from command [" + String.join(" ", command)).start(
                            () -> {
                                InputStream inputStream = process.getInputStream();
                                try {
                                    // Only output already buffered is examined; if none is
                                    // available, the run counts as a failure.
                                    if (inputStream != null && inputStream.available() > 0) {
                                        Scanner scanner = new Scanner(process.getInputStream());
                                        if (scanner.hasNextLine()) {
                                            String line = scanner.nextLine();
                                            if (line.contains("exist") || line.contains("already in the list")) {
                                                LOG.log(
                                                    WARNING,
                                                    "Ignoring process fault: Command [{0}] -> [{1}]",
                                                    new Object[]{String.join(" ", command), line}
                                                );
                                                return;
                                            }
                                        }
                                    }
                                    // Reached when there is no output or the first line does not
                                    // match, so the run counts as a failure with code 1.
                                    failureDetected(command, 1, false);
                                } catch (IOException ignored) { }
                            }
                        );
                    } else if (Utils.isLinux()) {
                        processLinuxExecutionError(command, process, exitValue);
                    } else {
                        failureDetected(command, exitValue, false);
                    }
                } else {
                    // Any clean exit restarts the count, so the timeout returns to 2 seconds.
                    consecutiveFailures = 0;
                }
            } else {
                // A timeout is counted with code -1 and the timeout flag set.
                failureDetected(command, -1, true);
            }
        } catch (Exception e) {
            // Launch errors and interruptions while waiting count as failures with code -1.
            failureDetected(command, -1, false);
        } finally {
            execLock.unlock();
        }
    }

    /**
     * Reads all buffered output lines, logs them with the command, then counts the failure with
     * the real exit code. The counting happens on the virtual thread, after the caller has
     * returned.
     */
    private static void processLinuxExecutionError(String[] command, Process process, int exitValue) {
        // Logs the command output asynchronously before counting the failure.
        //noinspection resource
        Thread.ofVirtual().name("Checking error text from command [" + String.join(" ", command)).start(
            () -> {
                InputStream inputStream = process.getInputStream();
                try {
                    if (inputStream != null && inputStream.available() > 0) {
                        Scanner scanner = new Scanner(process.getInputStream());
                        StringBuilder sb = new StringBuilder();
                        while(scanner.hasNextLine()) {
                            sb.append(scanner.nextLine()).append(lineSeparator());
                        }
                        LOG.log(WARNING, "Output from {0} -> {1}", new Object[]{String.join(" ", command), sb});
                    }
                    failureDetected(command, exitValue, false);
                } catch (IOException ignored) { }
            }
        );
    }

    public static ArrayList<String> execAndGetResponse(String ... command) {
        if (LOG.isLoggable(FINE)) {
            LOG.log(FINE, "Executing [{0}]", String.join(" ", command));
        }
        // Stays empty on a non-zero exit, a timeout or an exception.
        ArrayList<String> result = new ArrayList<>();
        try {
            execLock.lock();
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            /// need to wait for the exec to finish
            if (process.waitFor(2 + (consecutiveFailures * 4), TimeUnit.SECONDS)) {
                int exitValue = process.exitValue();
                if (exitValue != 0) {
                    // Used here for any non-zero exit on every platform, without the Windows
                    // "already exists" exception made in exec.
                    processLinuxExecutionError(command, process, exitValue);
                } else {
                    consecutiveFailures = 0;
                    InputStream inputStream = process.getInputStream();
                    // Output is read only after a clean exit and only if bytes are already
                    // available.
                    if (inputStream != null && inputStream.available() > 0) {
                        Scanner scanner = new Scanner(process.getInputStream());
                        while(scanner.hasNextLine()) {
                            result.add(scanner.nextLine());
                        }
                    }
                }
            } else {
                failureDetected(command, -1, true);
            }
        } catch (Exception e) {
            failureDetected(command, -1, false);
        } finally {
            execLock.unlock();
        }
        if (LOG.isLoggable(FINE)) {
            LOG.log(FINE, "Result is [{0}]", String.join(System.lineSeparator(), result));
        }
        return result;
    }

    private static void failureDetected(String[] command, int exitValue, boolean timeout) {
        // Pre-increment: the fourth consecutive failure makes the count 4, which exceeds 3 and
        // triggers the reboot. Timeouts and exceptions pass -1 as the exit code.
        if ((++consecutiveFailures > MAX_CONSECUTIVE_FAILURES)) {
            LOG.log(
                SEVERE,
                "To many faults detected while trying to execute commands, rebooting with exit code {0}",
                exitValue
            );
            // When reached from exec or execAndGetResponse, the lock is still held during this
            // pause, so other commands wait until the reboot call is made.
            TimeUtils.sleep(5, TimeUnit.SECONDS);
            HyperSpace.getInstance().reboot(exitValue);
        } else {
            LOG.log(WARNING, "Executing [" + String.join(" ", command) + "] returned non-zero exit code (" + exitValue + "), consecutive failures [" + consecutiveFailures + "], timeout [" + timeout + "]");
        }
    }
}
