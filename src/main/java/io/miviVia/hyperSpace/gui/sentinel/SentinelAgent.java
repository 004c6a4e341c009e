/*
 * Watches the running application and its host for security and health conditions, records each
 * change as a sentinel event, saves the unexpired events to a secure file and tells listeners when
 * the list changes. One single-threaded scheduler runs the debugger and uptime check every three
 * minutes, a daily trim of expired events, and the two WriteBack jobs that persist and notify.
 * Reports from SystemStatusMonitor restore saved events after login, start firewall tests on
 * virtual threads, and announce recovery after systemOffline. Most conditions keep a boolean flag,
 * so an event is recorded when a state changes rather than on every check.
 */
package io.miviVia.hyperSpace.gui.sentinel;

import io.miviVia.common.WriteBack;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.FirewallTestResults;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.json.JSONArray;
import io.miviVia.networking.ReplicatorDiscoveryHint;

import java.awt.Desktop;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SentinelAgent implements SystemStatusReportListener {

    private final static Logger LOG = Logger.getLogger(SentinelAgent.class.getSimpleName());

    private static final String SENTINEL_EVENT_FILE_NAME = "io.miviVia.hyperSpace.sentinelEvents";

    /**
     * Both limits are in milliseconds, the same unit the ECM task passes to secondsToHMS for the
     * uptime value: five days is 432,000,000 ms and three days is 259,200,000 ms.
     */
    private static final long MAXIMUM_ALLOWED_UPTIME = TimeUnit.DAYS.toMillis(5L);
    private static final long UPTIME_WARNING = TimeUnit.DAYS.toMillis(3L);
    /**
     * Copy-on-write lists let the scheduler thread, firewall test threads and outside callers
     * iterate without locking; each add or remove copies the backing array.
     */
    private final CopyOnWriteArrayList<SentinelEvent> sentinelEvents = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SentinelAgentChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Shared by the ECM check, event aging and both WriteBack instances.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private boolean keepRunning = true;
    private boolean isDebuggerEnabled = false;
    private boolean isDebuggerConnected = false;
    /**
     * The two uptime flags are only ever set to true in this class, so each uptime event is
     * recorded at most once per run.
     */
    private boolean isUptimeWarningTriggered = false;
    private boolean isMaximumUptimeTriggered = false;
    private boolean isEmailValidationTriggered = false;
    private boolean isLoadBalancerTriggered = false;
    private boolean isNoIPAddressesTriggered = false;
    /**
     * Starts at offLine, so the first report carrying any other hint counts as a change in
     * isShouldCheckFirewall and triggers a firewall test.
     */
    private ReplicatorDiscoveryHint lastReplicatorDiscoveryHint = ReplicatorDiscoveryHint.offLine;
    private boolean backgroundServiceOffline = false;
    private FirewallTestResults lastFirewallTestResults;
    /**
     * Set by the first report that is both initialized and logged in; until then, persistence is
     * deferred and firewall checks are skipped.
     */
    private boolean sentinelEventsRestored = false;

    private static class SingletonHelper {
        private static final SentinelAgent INSTANCE = new SentinelAgent();
    }

    public static SentinelAgent getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Lets the persistence lambda below reach the WriteBack it belongs to; the constructor fills
     * it in after init().
     */
    private final AtomicReference<WriteBack> writeBackRef = new AtomicReference<>();

    /**
     * Persistence job: serializes only the unexpired events into a JSON array and writes it to the
     * secure sentinel file.
     */
    private final WriteBack writeBack = new WriteBack(executorService, 10, 1L, TimeUnit.MINUTES, () -> {
        if (sentinelEventsRestored) {
            final var array = new JSONArray();
            sentinelEvents.forEach(sentinelEvent -> {
                if (!sentinelEvent.isExpired()) {
                    array.put(sentinelEvent.toJson());
                }
            });

            ServerCommand.writeSecureFile(SENTINEL_EVENT_FILE_NAME, array.toString(0));
        } else {
            // Until restoreSentinelEvents has added the saved events to the list, the write is not
            // done; instead a virtual thread waits five seconds and requests the write-back again,
            // repeating until the flag is set.
            Thread.ofVirtual().name("postpone write back").start(() -> {
                TimeUtils.sleep(5, TimeUnit.SECONDS);
                writeBackRef.get().writeBack();
            });
        }
    });

    /**
     * Listener notification goes through a second WriteBack on the same executor, requested
     * together with the persistence one on every add and delete.
     */
    private final WriteBack notifyWriteBack = new WriteBack(executorService, 5L, 50L, TimeUnit.MILLISECONDS, this::notifyListeners);

    /**
     * Cleared by the sleep listener and set again on wake; isShouldCheckFirewall skips new tests
     * while it is false.
     */
    private final AtomicBoolean awake = new AtomicBoolean(true);

    /**
     * init() starts the scheduled jobs and records the Startup event before any desktop listener
     * is registered, so monitoring runs even without a desktop.
     */
    private SentinelAgent() {
        init();
        writeBackRef.set(writeBack);

        // When no desktop is supported, awake stays true for the whole run, so sleep never holds
        // back firewall tests.
        final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null) {
            LOG.log(Level.INFO, "Desktop is available, registering power policy listener");
            desktop.addAppEventListener(new SystemSleepListener() {
                @Override
                public void systemAboutToSleep(SystemSleepEvent e) {
                    LOG.log(Level.INFO, "System is about to sleep");
                    awake.set(false);
                }

                @Override
                public void systemAwoke(SystemSleepEvent e) {
                    LOG.log(Level.INFO, "System woke up");
                    awake.set(true);
                }
            });
        } else {
            LOG.log(Level.INFO, "Desktop is not available");
        }
    }

    private void startECM() {
        // First run after one minute, then three minutes after each run ends. Events fire only
        // when the observed state differs from the stored flag: a debugger connected on two
        // consecutive runs yields one critical event, and its later disconnection yields one
        // information event.
        executorService.scheduleWithFixedDelay(() -> {
            LOG.log(Level.FINE, "Running ECM");
            if (Debugger.isDebuggerEnabled()) {
                if (!isDebuggerEnabled) {
                    isDebuggerEnabled = true;
                    recordEvent(new SentinelEvent(SentinelEventType.threat, "Debugger enabled"));
                }
            } else {
                if (isDebuggerEnabled) {
                    isDebuggerEnabled = false;
                    recordEvent(new SentinelEvent(SentinelEventType.information, "Debugger disabled"));
                }
            }

            if (Debugger.isDebuggerConnected()) {
                if (!isDebuggerConnected) {
                    isDebuggerConnected = true;
                    recordEvent(new SentinelEvent(SentinelEventType.critical, "Debugger connected"));
                }
            } else {
                if (isDebuggerConnected) {
                    isDebuggerConnected = false;
                    recordEvent(new SentinelEvent(SentinelEventType.information, "Debugger disconnected"));
                }
            }

            long uptime = UpTime.getSystemUptime();
            String uptimeString = TimeUtils.secondsToHMS(uptime, TimeUnit.MILLISECONDS);
            LOG.log(Level.FINER, "System uptime: " + uptimeString);

            // At 4 days of uptime the first test fails and the warning fires once; at 6 days the
            // critical event fires once. If uptime is first seen above 5 days, only the critical
            // event is recorded, and the warning branch stays blocked afterwards by
            // isMaximumUptimeTriggered.
            if (uptime > MAXIMUM_ALLOWED_UPTIME && !isMaximumUptimeTriggered) {
                isMaximumUptimeTriggered = true;
                recordEvent(new SentinelEvent(SentinelEventType.critical, "Maximum uptime exceeded, reboot now" + " [" + uptimeString + "]"));
            } else if (uptime > UPTIME_WARNING && !isUptimeWarningTriggered && !isMaximumUptimeTriggered) {
                isUptimeWarningTriggered = true;
                recordEvent(new SentinelEvent(SentinelEventType.warning, "You need to reboot soon" + " [" + uptimeString + "]"));
            }
        }, 1, 3, TimeUnit.MINUTES);
    }

    /**
     * addIfAbsent ignores a listener that is already registered, so it is not called twice per
     * change.
     */
    public void addListener(SentinelAgentChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SentinelAgentChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Run by notifyWriteBack, not directly by recordEvent or deleteSentinelEvent.
     */
    private void notifyListeners() {
        LOG.log(Level.FINE, "Notifying {0} listeners", listeners.size());
        listeners.forEach(SentinelAgentChangeListener::electronicCounterMeasuresChanged);
    }

    /**
     * No trim happens here, so expired events that the daily job has not yet removed are still
     * counted.
     */
    public long getTotalCriticalEventCount() {
        return sentinelEvents.stream()
                .filter(sentinelEvent -> sentinelEvent.sentinelEventType == SentinelEventType.critical)
                .count();
    }

    public long getTotalWarningEventCount() {
        return sentinelEvents.stream()
                .filter(sentinelEvent -> sentinelEvent.sentinelEventType == SentinelEventType.warning)
                .count();
    }

    /**
     * Appends each unexpired saved event to whatever the list already holds, such as Startup or
     * events recorded before login. A malformed element is logged and skipped; content that does
     * not parse as an array is logged and leaves the list unchanged.
     */
    private void restoreSentinelEvents() {
        LOG.log(Level.INFO, "Restoring sentinel events");
        String content = ServerCommand.readSecureFile(SENTINEL_EVENT_FILE_NAME);
        if (content != null && !content.isEmpty()) {
            try {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    try {

                        SentinelEvent sentinelEvent = SentinelEvent.fromJson(array.getJSONObject(i));
                        if (!sentinelEvent.isExpired())
                            sentinelEvents.add(sentinelEvent);
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Error parsing sentinel event [" + array.getString(i) + "]", ex);
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Error reading sentinel events -> [" + content + "]", ex);
            }
        }
    }

    /**
     * Registering with the monitor is what later restores saved events and starts firewall checks
     * through systemStatusReportUpdated.
     */
    private void init() {
        LOG.log(Level.INFO, "Starting electronic counter measures");

        startECM();
        recordEvent(new SentinelEvent(SentinelEventType.information, "Startup"));

        final SystemStatusMonitor systemStatusMonitor = SystemStatusMonitor.getInstance();
        systemStatusMonitor.addListener(this);
        startEventAging();
    }

    private void startEventAging() {
        executorService.scheduleWithFixedDelay(this::trimExpiredEvents, 1, 1, TimeUnit.DAYS);
    }

    /**
     * Expired events are collected first and then removed one by one through deleteSentinelEvent,
     * so each removal requests both write-backs. Being synchronized, the daily job and
     * getSentinelEvents cannot trim at the same time.
     */
    private synchronized void trimExpiredEvents() {
        final ArrayList<SentinelEvent> expiredEvents = new ArrayList<>();
        sentinelEvents.forEach(sentinelEvent -> {
            if (sentinelEvent.isExpired()) {
                expiredEvents.add(sentinelEvent);
                LOG.log(Level.FINER, "Event expired: " + sentinelEvent);
            }
        });

        if (!expiredEvents.isEmpty()) {
            expiredEvents.forEach(this::deleteSentinelEvent);
            LOG.log(Level.INFO, "Removed " + expiredEvents.size() + " expired events");
        }
    }

    /**
     * Trims first, then returns a copy, so callers never see expired events and cannot change the
     * internal list.
     */
    public List<SentinelEvent> getSentinelEvents() {
        trimExpiredEvents();
        return new ArrayList<>(sentinelEvents);
    }

    /**
     * Passes the latest test results, which stay null until the first firewall test has run, to
     * the FirewallTestResults constructor.
     */
    public FirewallTestResults getFirewallTestResults() {
        return new FirewallTestResults(lastFirewallTestResults);
    }

    public boolean isFirewallDetected() {
        return isEmailValidationBlocked() || isLoadBalancerBlocked();
    }

    /**
     * True only when a test has run, found IP addresses, and reported the email validation port
     * unreachable; with no addresses the port is not judged.
     */
    public boolean isEmailValidationBlocked() {
        return lastFirewallTestResults != null && isHasIPAddresses() && !lastFirewallTestResults.emailValidationPortIsReachable;
    }

    public boolean isLoadBalancerBlocked() {
        return lastFirewallTestResults != null && isHasIPAddresses() && !lastFirewallTestResults.loadBalancerPortIsReachable;
    }

    /**
     * Before any test result exists this returns true, so the two blocked checks are governed by
     * their own null test.
     */
    public boolean isHasIPAddresses() {
        if (lastFirewallTestResults == null) {
            return true;//assume is true until we find out otherwise
        }
        return lastFirewallTestResults.hasIPAddresses;
    }

    /**
     * Every added event requests both the persistence and the notification write-backs.
     */
    public void recordEvent(SentinelEvent sentinelEvent) {
        sentinelEvents.add(sentinelEvent);
        writeBack.writeBack();
        notifyWriteBack.writeBack();
    }

    /**
     * Null or unknown events are logged and ignored without triggering a write or notification.
     */
    public void deleteSentinelEvent(SentinelEvent sentinelEvent) {
        if (sentinelEvent == null) {
            LOG.log(Level.WARNING, "Event to be deleted is null");
            return;
        }
        if (sentinelEvents.remove(sentinelEvent)) {
            writeBack.writeBack();
            notifyWriteBack.writeBack();
        } else {
            LOG.log(Level.WARNING, "Event to be deleted not found in the system");
        }
    }

    /**
     * Only the first call acts: it shuts down the persistence WriteBack, then shutdownNow stops
     * the shared scheduler, interrupting running jobs and dropping scheduled ones.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            LOG.info("Shutting down electronic counter measures");
            writeBack.shutdown();
            keepRunning = false;
            executorService.shutdownNow();
        }
    }

    /**
     * The order of checks matters: never test before restore; while an email or load balancer
     * alert is active, test on every report even during sleep; otherwise test only when awake and
     * the discovery hint has changed. For example, a hint moving away from offLine tests once, and
     * the same hint on the next report does not.
     */
    private boolean isShouldCheckFirewall(SystemStatusReport report) {
        if (!sentinelEventsRestored) {
            return false; //wait until the users session is restored
        }

        if (isEmailValidationTriggered || isLoadBalancerTriggered) {
            return true;//has something already been detected? keep trying to find it
        }

        if (!awake.get()) {
            return false;//we might be about to sleep or sleeping, don't test the firewall
        }

        if (!Objects.equals(lastReplicatorDiscoveryHint, report.replicatorDiscoveryHint)) {
            lastReplicatorDiscoveryHint = report.replicatorDiscoveryHint;
            return true;
        }

        return false;
    }

    @Override
    public void systemStatusReportUpdated(SystemStatusReport report) {
        // Reports that carry a zeroization hint are ignored completely, including restore and
        // firewall checks.
        if (report.zeroizationHint != null) {
            return; //we're zeroizing everything
        }


        if (!sentinelEventsRestored && report.isInitialized && report.isLoggedIn) {
            sentinelEventsRestored = true;
            restoreSentinelEvents();
        }

        if (isShouldCheckFirewall(report)) {
            checkFirewall();
        }

        // systemOffline sets this flag, so the first report after it records a single Background
        // Service Online event.
        if (backgroundServiceOffline) {
            backgroundServiceOffline = false;
            recordEvent(new SentinelEvent(SentinelEventType.information, "Background Service Online"));
        }
    }

    private void checkFirewall() {
        // The test runs on a virtual thread so report handling is not blocked. Its result is
        // stored even when null, which makes both blocked checks false and isHasIPAddresses true
        // again.
        Thread.ofVirtual().name("Test Firewall").start(() -> {
            try {
                FirewallTestResults firewallTestResults = lastFirewallTestResults = ServerCommand.testFirewall();
                if (firewallTestResults != null) {
                    // With addresses present, each port alert flips both ways: a warning when a
                    // port becomes unreachable and information when it recovers. Without
                    // addresses, only the no-IP alert is raised and the port flags keep their last
                    // values.
                    if (firewallTestResults.hasIPAddresses) {
                        if (isNoIPAddressesTriggered) {
                            isNoIPAddressesTriggered = false;//turn off alert
                            recordEvent(new SentinelEvent(SentinelEventType.information, "IP addresses detected"));
                        }
                        if (!firewallTestResults.emailValidationPortIsReachable) {
                            if (!isEmailValidationTriggered) {
                                isEmailValidationTriggered = true;
                                recordEvent(new SentinelEvent(SentinelEventType.warning, "Email validation is not reachable"));
                            }
                        } else {
                            if (isEmailValidationTriggered) {
                                isEmailValidationTriggered = false;//turn off alert
                                recordEvent(new SentinelEvent(SentinelEventType.information, "Email validation is reachable"));
                            }
                        }

                        if (!firewallTestResults.loadBalancerPortIsReachable) {
                            if (!isLoadBalancerTriggered) {
                                isLoadBalancerTriggered = true;
                                recordEvent(new SentinelEvent(SentinelEventType.warning, "Load balancer is not reachable"));
                            }
                        } else {
                            if (isLoadBalancerTriggered) {
                                isLoadBalancerTriggered = false;//turn off alert
                                recordEvent(new SentinelEvent(SentinelEventType.information, "Load balancer is reachable"));
                            }
                        }

                    } else {
                        LOG.log(Level.INFO, "Cannot test firewall because there are no IP Addresses");
                        if (!isNoIPAddressesTriggered) {
                            isNoIPAddressesTriggered = true;
                            recordEvent(new SentinelEvent(SentinelEventType.warning, "No IP addresses detected"));
                        }
                    }
                }
            } catch (Exception e) {
            }
        });
    }


    @Override
    public void systemOffline() {
        // Records a warning on every call; the flag set after it lets the next status report
        // announce that the service is back online.
        recordEvent(new SentinelEvent(SentinelEventType.warning, "Background Service Offline"));
        backgroundServiceOffline = true;
    }
}
