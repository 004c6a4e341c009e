/*
 * Keeps the system hosts file in step with hyperSpace's own names. A WriteBack task, run on a
 * single-thread scheduler backed by virtual threads, reads the hosts file with every line ending
 * in ".hs" removed. It then builds entries for the local tunnel address and for each conduit and
 * its proxy devices, appends them, and rewrites the file through a temporary file that replaces
 * the original. The task is requested once when the singleton is created and again on each
 * updateDNSEntries call.
 */
package io.miviVia.hyperSpace.service.dns;

import inet.ipaddr.IPAddress;

import io.netty.util.internal.PlatformDependent;
import io.miviVia.common.WriteBack;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.hyperSpace.service.HostNameUtils;
import io.miviVia.hyperSpace.service.HyperSpaceConduit;
import io.miviVia.hyperSpace.service.HyperSpaceConduitManager;
import io.miviVia.hyperSpace.service.TunnelManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

public class DNSManager {

    private static final Logger LOG = Logger.getLogger(DNSManager.class.getSimpleName());

    /**
     * Single thread, so the rebuild task that WriteBack schedules never runs alongside another
     * rebuild.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());
    /**
     * Rebuild task: check write access, read the native lines, build the hyperSpace lines, then
     * save both together as the new file content.
     */
    private final WriteBack writeBack = new WriteBack(executor, 10, 250, MILLISECONDS, () -> {
        LOG.log(INFO, "Starting DNS update ...");
        if (isNotWriteable()) {
            LOG.log(WARNING, "Etc hosts is not writable!");
            /*
                This means that the hyperSpace service is not running as admin or the location of /etc/host is not what
                we expect. Either way at this moment we cant do anything about this.
             */
            return;
        }
        // The native lines exclude earlier ".hs" lines, so stale hyperSpace names are dropped and
        // only the freshly built set is written back.
        ArrayList<String> residualEntries = getNativeEntries();
        // A null result means the read failed, unlike an empty file, so the file is left untouched
        // instead of being overwritten with hyperSpace entries alone.
        if (residualEntries == null) {
            LOG.log(WARNING, "Etc hosts could not be read, DNS update skipped");
            return;
        }
        String myHostName = HostNameUtils.extractMyHyperNetName().trim() + ".hs";
        ArrayList<String> hyperSpaceEntries = buildHyperSpaceDNSEntries(
            TunnelManager.getInstance().getIPv4Address().withoutPrefixLength().toString(),
            myHostName,
            HyperSpaceConduitManager.getInstance().getConduitsByEndpointID().values()
        );
        if (!hyperSpaceEntries.isEmpty()) {
            residualEntries.addAll(hyperSpaceEntries);
            saveEntries(residualEntries);
            LOG.log(INFO, "Saved {0} hyperSpace DNS entries", hyperSpaceEntries.size());
        }
        LOG.log(INFO, "Finished DNS update");
    });

    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialisation guarantees it is created once.
     */
    private static class SingletonHelper {
        private static final DNSManager INSTANCE = new DNSManager();
    }

    public static DNSManager getInstance() {
        return DNSManager.SingletonHelper.INSTANCE;
    }

    private DNSManager() {
        init();
    }

    /**
     * Requests the first rebuild at creation, so the hosts file is aligned without waiting for a
     * conduit change.
     */
    private void init() {
        writeBack.writeBack();
    }

    private ArrayList<String> getNativeEntries() {
        try {
            return readHostsEntries(true);
        } catch (IOException e) {
            LOG.log(SEVERE, e.getMessage(), e);
            return null;
        }
    }

    public void updateDNSEntries() {
        writeBack.writeBack();
    }

    /**
     * Builds the complete set of entries owned by hyperSpace.
     */
    static ArrayList<String> buildHyperSpaceDNSEntries(String myIPAddress, String myHostName, Collection<HyperSpaceConduit> conduits) {
        // LinkedHashSet keeps insertion order, with the local entry first, and drops identical
        // lines, e.g. two conduits mapping the same name to the same address yield one line.
        Set<String> entries = new LinkedHashSet<>();
        addHostsEntry(entries, myIPAddress, myHostName);
        conduits.forEach(conduit -> {
            addConduitDNSEntry(entries, conduit);
            // Proxy devices are optional; a conduit without a tag configuration contributes only
            // its own entry.
            if (conduit.tagConfiguration != null) {
                addProxyDeviceDNSEntries(entries, conduit.tagConfiguration.getProxyDevicesSnapshot());
            }
        });
        return new ArrayList<>(entries);
    }

    /**
     * A conduit with a null or blank name, or without a counterparty address, is logged and
     * skipped. Its name is used as given, without the ".hs" normalisation applied to proxy
     * devices.
     */
    private static void addConduitDNSEntry(Set<String> entries, HyperSpaceConduit conduit) {
        String dnsEntryName = conduit.dnsEntryName;
        if (dnsEntryName == null) {
            LOG.log(WARNING, "dnsEntryName is null!");
            return;
        }
        if (dnsEntryName.trim().isEmpty()) {
            LOG.log(WARNING, "dnsEntryName is empty");
            return;
        }
        if (conduit.counterPartyIPv4Address == null) {
            LOG.log(WARNING, "counterPartyIPv4Address is null for {0}", dnsEntryName);
            return;
        }
        addHostsEntry(entries, conduit.counterPartyIPv4Address.withoutPrefixLength().toString(), dnsEntryName);
    }

    static void addProxyDeviceDNSEntries(Set<String> entries, Map<String, IPAddress> proxyDevices) {
        proxyDevices.forEach((domainName, ipAddress) -> {
            if (domainName == null || domainName.trim().isEmpty()) {
                LOG.log(WARNING, "proxy device dns name is empty");
                return;
            }
            if (ipAddress == null) {
                LOG.log(WARNING, "proxy device ip address is null for {0}", domainName);
                return;
            }
            // Proxy names are trimmed and given the ".hs" suffix before being written.
            addHostsEntry(entries, ipAddress.withoutPrefixLength().toString(), normalizeHyperSpaceDNSName(domainName));
        });
    }

    private static void addHostsEntry(Set<String> entries, String ipAddress, String dnsName) {
        entries.add(ipAddress + " " + dnsName + " " + dnsName.toLowerCase());
    }

    static String normalizeHyperSpaceDNSName(String dnsName) {
        String trimmedDNSName = dnsName.trim();
        // The suffix check ignores case: " cam.HS " becomes "cam.HS", while "cam" becomes
        // "cam.hs".
        if (trimmedDNSName.toLowerCase().endsWith(".hs")) {
            return trimmedDNSName;
        }
        return trimmedDNSName + ".hs";
    }

    /**
     * Makes repeated shutdown calls no-ops after the first one.
     */
    private boolean keepRunning = true;
    public void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            System.out.println("DNS Manager shutting down...");
            // shutdownNow interrupts a rebuild in progress and drops pending ones.
            executor.shutdownNow();
        }
    }

    private boolean isNotWriteable() {
        return !new File(getPathToHostsFile()).canWrite();
    }

    private void saveEntries(ArrayList<String> residualEntries) {
        try {
            saveEntries(Paths.get(getPathToHostsFile()), residualEntries);
        } catch (IOException e) {
            LOG.log(SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Writes to a temporary file in the hosts directory and replaces the original afterwards.
     */
    static void saveEntries(Path hostsFile, List<String> entries) throws IOException {
        // Made absolute so getParent does not return null for a bare file name.
        Path absoluteHostsFile = hostsFile.toAbsolutePath();
        Path parent = absoluteHostsFile.getParent();
        // The temporary file sits in the hosts file's own directory, so the final move stays on
        // one file system and can be atomic.
        Path tempFile = Files.createTempFile(parent, absoluteHostsFile.getFileName().toString(), ".tmp");
        try {
            // Permissions are copied before writing so the replacement keeps the original's access
            // mode. File systems without POSIX attributes keep the temporary file's defaults.
            copyPosixPermissionsIfSupported(absoluteHostsFile, tempFile);
            // SYNC pushes the content to storage before the rename makes it visible.
            Files.writeString(
                tempFile,
                toHostsFileContent(entries),
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.SYNC
            );
            replaceHostsFile(tempFile, absoluteHostsFile);
        } finally {
            // After a successful move the temporary file is gone and this does nothing. After a
            // failure it removes the leftover file.
            Files.deleteIfExists(tempFile);
        }
    }

    private static String toHostsFileContent(List<String> entries) {
        // Adds a trailing separator: ["a", "b"] becomes "a\nb\n" on POSIX, and an empty list
        // becomes a single separator.
        return String.join(System.lineSeparator(), entries) + System.lineSeparator();
    }

    private static void copyPosixPermissionsIfSupported(Path source, Path target) throws IOException {
        try {
            Files.setPosixFilePermissions(target, Files.getPosixFilePermissions(source));
        } catch (UnsupportedOperationException ignored) {
            // POSIX permissions are not supported on this file system.
        }
    }

    private static void replaceHostsFile(Path source, Path target) throws IOException {
        try {
            // If the file system rejects an atomic move, the fallback still replaces the file, but
            // not atomically.
            Files.move(source, target, REPLACE_EXISTING, ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, REPLACE_EXISTING);
        }
    }

    /**
     * Public reader: a read failure yields an empty list rather than an exception.
     */
    public static ArrayList<String> readEntries(boolean filterHS) {
        try {
            return readHostsEntries(filterHS);
        } catch (IOException e) {
            LOG.log(SEVERE, e.getMessage(), e);
            // A hosts file that cannot be read gives an empty list. The rebuild reads through
            // getNativeEntries instead and skips the rewrite in that case.
            return new ArrayList<>();
        }
    }

    /**
     * Each line is trimmed and blank lines are dropped, so native lines come back without
     * indentation or blank lines. With filterHS, the ".hs" test is case-sensitive and applies to
     * comment lines too.
     */
    private static ArrayList<String> readHostsEntries(boolean filterHS) throws IOException {
            return Files
                .readAllLines(Paths.get(getPathToHostsFile()))
                .stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .filter(line -> {
                    if (filterHS) {
                        return !line.endsWith(".hs");
                    }
                    return true;
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Prefers the hyper content text over the endpoint name and replaces spaces with hyphens, e.g.
     * "Living Room" becomes "Living-Room.hs".
     */
    public String extractDNSEntryNameFrom(Endpoint endpoint) {
        HyperContent hyperContent = endpoint.getHyperContent();
        if (hyperContent != null) {
            return hyperContent.getText().replace(" ", "-") + ".hs";
        }
        return endpoint.getEndpointName().replace(" ", "-") + ".hs";
    }

    private static String getPathToHostsFile() {
        return PlatformDependent.isWindows() ? composeWindowsPath() : composePosixPath();
    }

    private static String composePosixPath() {
        return "/etc/hosts";
    }

    private static String composeWindowsPath() {
        // Built from the WINDIR environment variable plus the fixed path below it.
        return getWindowsFolderLocation() + getWindowsRelativePath();
    }

    private static String getWindowsRelativePath() {
        return "/System32/drivers/etc/hosts";
    }

    private static String getWindowsFolderLocation() {
        return System.getenv("WINDIR");
    }
}
