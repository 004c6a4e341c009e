/*
 * Maintains macOS per-domain resolver files so that lookups under the tunnel's search domains use
 * the tunnel's DNS servers. Callers add or remove servers and search domains, and any call that
 * changes the in-memory sets runs applyDNSConfiguration. That method writes one file per search
 * domain, deletes files for domains that left the set, and runs the cache flush only when some
 * file actually changed. A marker first line identifies files this class owns, and managedDomains
 * records the domains it currently owns, so files it did not write are never overwritten or
 * deleted. Every entry point is synchronized, and the private helpers run under that lock.
 */
package io.miviVia.hyperSpace.service.tun.macOS;

import inet.ipaddr.IPAddress;

import java.io.IOException;
import java.net.IDN;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MacOSResolverManager {
    private static final Logger LOG = Logger.getLogger(MacOSResolverManager.class.getSimpleName());
    private static final Path DEFAULT_RESOLVER_DIRECTORY = Path.of("/etc/resolver");
    /**
     * A file counts as owned only when its content starts with this line.
     */
    static final String MANAGED_MARKER = "# HyperSpace managed native tunnel resolver";
    /**
     * Cap on nameserver lines written per file; any servers beyond it are left out.
     */
    static final int MAX_NAMESERVERS = 3;

    private final Path resolverDirectory;
    private final Runnable resolverCacheFlush;
    private final Set<IPAddress> dnsServers = new LinkedHashSet<>();
    private final Set<String> dnsSearchDomains = new LinkedHashSet<>();
    /**
     * Domains whose resolver file currently holds this class's content, either written here or
     * found identical. These are the files removed later.
     */
    private final Set<String> managedDomains = new LinkedHashSet<>();

    MacOSResolverManager() {
        this(DEFAULT_RESOLVER_DIRECTORY, MacOSResolverManager::flushMacOSResolverCaches);
    }

    /**
     * Both the directory and the flush action can be supplied, so the logic can run against
     * another directory without touching system caches.
     */
    MacOSResolverManager(Path resolverDirectory, Runnable resolverCacheFlush) {
        this.resolverDirectory = resolverDirectory;
        this.resolverCacheFlush = resolverCacheFlush;
    }

    synchronized void addDNSServers(List<IPAddress> ipAddresses) {
        boolean changed = false;
        for (IPAddress ipAddress : ipAddresses) {
            if (ipAddress != null) {
                changed |= dnsServers.add(ipAddress.withoutPrefixLength());
            }
        }
        if (changed) {
            applyDNSConfiguration();
        }
    }

    synchronized void deleteDNSServers(List<IPAddress> ipAddresses) {
        boolean changed = false;
        for (IPAddress ipAddress : ipAddresses) {
            if (ipAddress != null) {
                changed |= dnsServers.remove(ipAddress.withoutPrefixLength());
            }
        }
        if (changed) {
            applyDNSConfiguration();
        }
    }

    synchronized void addDNSSearchDomains(List<String> domains) {
        boolean changed = false;
        for (String domain : domains) {
            // Invalid names are logged and ignored. Names equal after normalization, such as
            // Corp.Example and corp.example., add nothing new.
            Optional<String> normalizedDomain = normalizeDomain(domain);
            if (normalizedDomain.isPresent()) {
                changed |= dnsSearchDomains.add(normalizedDomain.get());
            } else {
                LOG.log(Level.WARNING, "Ignoring invalid native macOS DNS search domain [{0}]", domain);
            }
        }
        if (changed) {
            applyDNSConfiguration();
        }
    }

    synchronized void deleteDNSSearchDomains(List<String> domains) {
        boolean changed = false;
        for (String domain : domains) {
            // Normalizes the input the same way as add, so it matches the stored form; names that
            // fail are skipped without a warning.
            Optional<String> normalizedDomain = normalizeDomain(domain);
            if (normalizedDomain.isPresent()) {
                changed |= dnsSearchDomains.remove(normalizedDomain.get());
            }
        }
        if (changed) {
            applyDNSConfiguration();
        }
    }

    synchronized void cleanup() {
        boolean changed = false;
        // Visits both managed and still-requested domains, so a marked file is deleted even if it
        // is not in managedDomains; files without the marker stay.
        Set<String> domainsToRemove = new LinkedHashSet<>(managedDomains);
        domainsToRemove.addAll(dnsSearchDomains);
        for (String domain : domainsToRemove) {
            changed |= deleteResolverIfManaged(domain);
            managedDomains.remove(domain);
        }
        // In-memory state is cleared even where a file could not be removed.
        dnsServers.clear();
        dnsSearchDomains.clear();
        if (changed) {
            resolverCacheFlush.run();
        }
    }

    private void applyDNSConfiguration() {
        boolean changed = false;
        // With no servers there is nothing to point at, so every owned file is removed.
        if (dnsServers.isEmpty()) {
            changed |= deleteManagedResolvers(List.copyOf(managedDomains));
            if (changed) {
                resolverCacheFlush.run();
            }
            return;
        }
        // Servers without search domains give no file names, so owned files are removed and a
        // warning is logged.
        if (dnsSearchDomains.isEmpty()) {
            changed |= deleteManagedResolvers(List.copyOf(managedDomains));
            LOG.log(Level.WARNING, "Native macOS DNS servers configured without search domains; /etc/resolver split DNS files were not installed");
            if (changed) {
                resolverCacheFlush.run();
            }
            return;
        }
        try {
            // If the directory cannot be created, nothing is written or deleted this round.
            Files.createDirectories(resolverDirectory);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to create native macOS resolver directory " + resolverDirectory, e);
            return;
        }
        for (String domain : dnsSearchDomains) {
            changed |= writeResolverIfManaged(domain);
        }
        // Iterates over a copy because entries are removed from managedDomains inside the loop;
        // domains dropped from the search set lose their files here.
        for (String domain : List.copyOf(managedDomains)) {
            if (!dnsSearchDomains.contains(domain)) {
                changed |= deleteResolverIfManaged(domain);
                managedDomains.remove(domain);
            }
        }
        if (changed) {
            resolverCacheFlush.run();
        }
    }

    private boolean deleteManagedResolvers(Collection<String> domains) {
        boolean changed = false;
        for (String domain : domains) {
            changed |= deleteResolverIfManaged(domain);
            managedDomains.remove(domain);
        }
        return changed;
    }

    private boolean writeResolverIfManaged(String domain) {
        Path resolverFile = resolverFile(domain);
        String resolverContent = buildResolverFile(domain, dnsServers);
        try {
            // Returns true only when the file was written. An unmarked existing file is left alone
            // and its domain is not marked as owned. An identical file is adopted without a
            // rewrite, so no cache flush follows.
            if (Files.exists(resolverFile)) {
                String existingContent = Files.readString(resolverFile);
                // Only files carrying our marker line are ours to replace
                if (!existingContent.startsWith(MANAGED_MARKER)) {
                    LOG.log(Level.WARNING, "Refusing to overwrite unmanaged native macOS resolver file {0}", resolverFile);
                    return false;
                }
                if (existingContent.equals(resolverContent)) {
                    managedDomains.add(domain);
                    return false;
                }
            }
            Files.writeString(resolverFile, resolverContent);
            managedDomains.add(domain);
            LOG.log(Level.INFO, "Installed native macOS resolver for {0} using {1}", new Object[]{domain, dnsServers});
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to write native macOS resolver file " + resolverFile, e);
            return false;
        }
    }

    private boolean deleteResolverIfManaged(String domain) {
        Path resolverFile = resolverFile(domain);
        try {
            // Returns true only when a marked file was deleted; missing, unmarked or unreadable
            // files count as no change.
            if (!Files.exists(resolverFile)) {
                return false;
            }
            String existingContent = Files.readString(resolverFile);
            if (!existingContent.startsWith(MANAGED_MARKER)) {
                LOG.log(Level.WARNING, "Refusing to delete unmanaged native macOS resolver file {0}", resolverFile);
                return false;
            }
            Files.delete(resolverFile);
            LOG.log(Level.INFO, "Deleted native macOS resolver for {0}", domain);
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to delete native macOS resolver file " + resolverFile, e);
            return false;
        }
    }

    private Path resolverFile(String domain) {
        // The normalized domain is the file name, so corp.example maps to
        // /etc/resolver/corp.example with the default directory.
        return resolverDirectory.resolve(domain);
    }

    static String buildResolverFile(String domain, Collection<IPAddress> dnsServers) {
        StringBuilder builder = new StringBuilder();
        builder.append(MANAGED_MARKER).append(System.lineSeparator());
        builder.append("# Rewritten while the native macOS tunnel is active.").append(System.lineSeparator());
        int serverCount = 0;
        for (IPAddress dnsServer : dnsServers) {
            if (serverCount >= MAX_NAMESERVERS) {
                break;
            }
            builder.append("nameserver ").append(dnsServer.withoutPrefixLength()).append(System.lineSeparator());
            serverCount++;
        }
        builder.append("search ").append(domain).append(System.lineSeparator());
        builder.append("options timeout:1 attempts:2").append(System.lineSeparator());
        return builder.toString();
    }

    static Optional<String> normalizeDomain(String domain) {
        if (domain == null) {
            return Optional.empty();
        }
        // Trims, lowercases, and strips any number of leading and trailing dots, so "
        // ..Corp.Example. " becomes corp.example; a blank result is rejected.
        String normalizedDomain = domain.trim().toLowerCase(Locale.ROOT);
        while (normalizedDomain.startsWith(".")) {
            normalizedDomain = normalizedDomain.substring(1);
        }
        while (normalizedDomain.endsWith(".")) {
            normalizedDomain = normalizedDomain.substring(0, normalizedDomain.length() - 1);
        }
        if (normalizedDomain.isBlank()) {
            return Optional.empty();
        }
        try {
            // IDN conversion with STD3 rules turns Unicode labels into ASCII form and throws on
            // invalid ones, which maps to an empty result.
            normalizedDomain = IDN.toASCII(normalizedDomain, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        // 253 characters is the DNS limit for a whole name, checked after conversion.
        if (normalizedDomain.length() > 253) {
            return Optional.empty();
        }
        // The -1 limit keeps empty labels, so a..b is rejected. Each label must be 1 to 63
        // letters, digits or inner hyphens, which also keeps slashes out of the file name.
        for (String label : normalizedDomain.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
                return Optional.empty();
            }
            for (int index = 0; index < label.length(); index++) {
                char character = label.charAt(index);
                if (!Character.isLetterOrDigit(character) && character != '-') {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(normalizedDomain);
    }

    private static void flushMacOSResolverCaches() {
        // Flushes the directory-service cache, then sends SIGHUP to mDNSResponder.
        runQuietly("/usr/bin/dscacheutil", "-flushcache");
        runQuietly("/usr/bin/killall", "-HUP", "mDNSResponder");
    }

    private static void runQuietly(String... command) {
        // Failures are only logged at FINE level and never thrown, so a missing or slow tool does
        // not stop DNS updates.
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            // Waits at most two seconds before killing the process forcibly.
            if (!process.waitFor(Duration.ofSeconds(2).toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                LOG.log(Level.FINE, "Timed out running [{0}]", String.join(" ", command));
                return;
            }
            if (process.exitValue() != 0) {
                LOG.log(Level.FINE, "Command [{0}] returned {1}", new Object[]{String.join(" ", command), process.exitValue()});
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Unable to run [" + String.join(" ", command) + "]", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        } finally {
            // Destroys the process on every path out of the method.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
