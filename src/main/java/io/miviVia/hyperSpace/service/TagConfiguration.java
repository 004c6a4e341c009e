/*
 * Turns a list of tags into this service's network settings: excluded addresses, per-domain
 * included addresses (proxy devices), DNS servers, DNS search domains and two flags. The public
 * constructor walks each tag's attributes, keeps only tags whose tagFlavor attribute matches, and
 * sends each attribute key to a parser. Address strings are read as IP literals or CIDR blocks, or
 * else resolved through DNS, and IPv6 results are dropped. Once all tags are read, any proxy
 * device equal to an excluded address is removed. The proxy device map is guarded by a lock, while
 * the other lists are plain fields filled during construction.
 */
package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import io.miviVia.MiviVia;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TagConfiguration {
    private static final Logger LOG = Logger.getLogger(TagConfiguration.class.getSimpleName());
    private static final String EXCLUDE_ADDRESSES = "excludeAddresses";
    private static final String INCLUDE_ADDRESSES = "includeAddresses";
    static final String ENABLE_SERVICE_TO_SERVICE_CONDUITS = "enableServiceToServiceConduits";
    private static final String NAT = "NAT";
    private static final String DNS_SEARCH_DOMAINS = "dnsSuffix";
    private static final String DNS_SERVERS = "dnsServers";
    /**
     * Holds the list passed to the constructor, including tags skipped for a wrong flavor or
     * missing attributes; it stays an empty list when the constructor got null or an empty list.
     * toString prints its names, but equals and hashCode ignore it.
     */
    public List<Tag> tags = new ArrayList<>();
    /**
     * Address blocks from the excludeAddresses attribute of every tag, IPv4 only and without
     * duplicates; isExcludedAddress reads it without locking.
     */
    public final ArrayList<IPAddress> excludeAddresses = new ArrayList<>();
    /**
     * Maps a domain name to one IPv4 address block in insertion order; writes go through
     * putIfAbsent, so the first address stored for a name wins. Every access must hold
     * proxyDevicesLock.
     */
    private final LinkedHashMap<String, IPAddress> proxyDevices = new LinkedHashMap<>();
    private final ReentrantLock proxyDevicesLock = new ReentrantLock();
    /**
     * Set by the attribute of the last matching tag processed, so a later tag overwrites an
     * earlier one.
     */
    public boolean enableServiceToServiceConduits = false;
    /**
     * Defaults to whether this agent is a federation agent; the NAT attribute can change it only
     * on such an agent.
     */
    public boolean originNatEnabled = AgentConfiguration.FEDERATION_AGENT;
    /**
     * IPv4 DNS server blocks only, deduplicated by equality in first-seen order.
     */
    public final ArrayList<IPAddress> dnsServers = new ArrayList<>();
    public final ArrayList<String> dnsSearchDomains = new ArrayList<>();

    private TagConfiguration() {
    }

    public boolean isDNSSearchDomains() {
        return !dnsSearchDomains.isEmpty();
    }

    public boolean isDNSServers() {
        return !dnsServers.isEmpty();
    }

    /**
     * Exact lookup by domain name; returns null when the name was never included or was removed.
     */
    public IPAddress getProxyDevice(String domainName) {
        try {
            proxyDevicesLock.lock();
            return proxyDevices.get(domainName);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    public boolean containsProxyDeviceName(String domainName) {
        try {
            proxyDevicesLock.lock();
            return proxyDevices.containsKey(domainName);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    public boolean containsProxyDeviceAddress(IPAddress ipAddress) {
        try {
            proxyDevicesLock.lock();
            return proxyDevices.containsValue(ipAddress);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    public boolean hasProxyDevices() {
        try {
            proxyDevicesLock.lock();
            return !proxyDevices.isEmpty();
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    public void putProxyDeviceIfAbsent(String domainName, IPAddress ipAddress) {
        try {
            proxyDevicesLock.lock();
            proxyDevices.putIfAbsent(domainName, ipAddress);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    public IPAddress removeProxyDevice(String domainName) {
        try {
            proxyDevicesLock.lock();
            return proxyDevices.remove(domainName);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    /**
     * Copies under the lock so callers can iterate without holding it and without seeing later
     * changes.
     */
    public ArrayList<IPAddress> getProxyDeviceAddresses() {
        try {
            proxyDevicesLock.lock();
            return new ArrayList<>(proxyDevices.values());
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    public LinkedHashMap<String, IPAddress> getProxyDevicesSnapshot() {
        try {
            proxyDevicesLock.lock();
            return new LinkedHashMap<>(proxyDevices);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    /**
     * A tag counts only if its tagFlavor attribute equals the hyperspace flavor string; a null
     * attribute map yields false instead of an exception.
     */
    static boolean isCorrectTagFlavor(Tag tag) {
        return tag.attributes != null &&
                "io.miviVia.hyperspace".equals(tag.attributes.get("tagFlavor"));
    }

    /**
     * Rebuilds a TagID from the text form of this node's federation ID on every call and compares
     * it with the tag's ID.
     */
    static boolean isHyperSpaceFederationTag(Tag tag) {
        TagID federationTagID = TagID.fromString(MiviVia.getInstance().getMyFederationID().toString());
        return tag.tagID.equals(federationTagID);
    }

    public boolean isProxyDevice(IPAddress ipAddress) {
        try {
            proxyDevicesLock.lock();
            for (IPAddress proxyIPAddress : proxyDevices.values()) {
                if (proxyIPAddress.contains(ipAddress)) {
                    return true;
                }
            }
        } finally {
            proxyDevicesLock.unlock();
        }
        return false;
    }

    /**
     * Same containment test as isProxyDevice, but over excludeAddresses and without locking.
     */
    public boolean isExcludedAddress(IPAddress ipAddress) {
        for (IPAddress excludeAddress : excludeAddresses) {
            if (excludeAddress.contains(ipAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With null or empty input every field keeps its default. Tags with no attributes or another
     * flavor are logged and skipped. When two tags set the same flag, the last one processed wins,
     * while list-valued attributes accumulate across tags.
     */
    public TagConfiguration(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        this.tags = tags;
        for (Tag tag : tags) {
            if (tag.attributes == null) {
                LOG.log(Level.WARNING, "No attributes found on tag {0}", tag.tagName);
                continue;
            }
            if (!isCorrectTagFlavor(tag)) {
                LOG.log(Level.WARNING, "Tag {0} is not a hyperSpace tag", tag.tagName);
                continue;
            }
            tag.attributes.forEach((key, value) -> {
                switch (key) {
                    case EXCLUDE_ADDRESSES:
                        // A value that is not a JSON array throws here, and this case does not
                        // catch it, so the exception leaves the constructor; each element goes
                        // through processExcludeAddress.
                        JSONArray array = new JSONArray(value);
                        for (int i = 0; i < array.length(); i++) {
                            processExcludeAddress(tag, array.getString(i));
                        }
                        break;
                    case INCLUDE_ADDRESSES:
                        try {
                            JSONObject map = new JSONObject(value);
                            map.keySet().forEach(k -> processIncludeAddress(tag, k, map.getString(k)));
                        } catch (Exception ex) {
                            LOG.log(Level.WARNING, "Tag " + tag.tagName + " has malformed " + INCLUDE_ADDRESSES + " [" + value + "]", ex);
                        }
                        break;
                    case ENABLE_SERVICE_TO_SERVICE_CONDUITS:
                        // parseBoolean gives false for anything other than "true" in any letter
                        // case, so a malformed value turns the flag off; the same holds for NAT.
                        enableServiceToServiceConduits = Boolean.parseBoolean(value);
                        if (enableServiceToServiceConduits) {
                            LOG.log(Level.FINE, "Tag {0} enableServerToServerConduits", tag.tagName);
                        }
                        break;
                    case NAT:
                        // On agents that are not federation agents the value is ignored and
                        // originNatEnabled keeps its default of false.
                        if (AgentConfiguration.FEDERATION_AGENT) {
                            originNatEnabled = Boolean.parseBoolean(value);
                        }
                        break;
                    case DNS_SEARCH_DOMAINS:
                        JSONArray searchDomainsArray = new JSONArray(value);
                        for (int i = 0; i < searchDomainsArray.length(); i++) {
                            try {
                                String searchDomain = searchDomainsArray.getString(i);
                                LOG.log(Level.FINE, "Tag {0} includes search domain {1}", new Object[]{tag.tagName, searchDomain});
                                // Duplicates across tags are skipped by a linear scan, keeping
                                // first-seen order; an element that cannot be read as a string is
                                // logged and skipped without stopping the loop.
                                if (!dnsSearchDomains.contains(searchDomain)) {
                                    dnsSearchDomains.add(searchDomain);
                                }
                            } catch (Exception ex) {
                                LOG.log(Level.WARNING, "Tag " + tag.tagName + " has malformed search domain", ex);
                            }
                        }
                        break;
                    case DNS_SERVERS:
                        // As with exclusions, a value that is not an array throws out of the
                        // constructor.
                        JSONArray dnsServersArray = new JSONArray(value);
                        for (int i = 0; i < dnsServersArray.length(); i++) {
                            processDNSServer(tag, dnsServersArray.getString(i));
                        }
                        break;
                    default:
                        LOG.log(Level.FINER, "Tag {0}, Ignoring unknown tag attribute [{1}]", new Object[]{tag.tagName, key});

                }
            });
        }
        // Runs once after all tags are read, so an exclusion from any tag removes a matching
        // include from any other tag, whatever their order.
        removeExcludedAddressesFromProxyDevices();
    }

    private void removeExcludedAddressesFromProxyDevices() {
        Map<String, IPAddress> toRemove = new HashMap<>();
        try {
            proxyDevicesLock.lock();
            excludeAddresses.forEach(excludeAddress -> proxyDevices.forEach((domainName, includedAddress) -> {
                if (excludeAddress.equals(includedAddress)) {
                    toRemove.put(domainName, includedAddress);
                }
            }));
            toRemove.forEach(proxyDevices::remove);
        } finally {
            proxyDevicesLock.unlock();
        }
    }

    private void processIncludeAddress(Tag tag, String domainName, String includeAddress) {
        try {
            IPAddressString ipAddressString = new IPAddressString(includeAddress);
            if (ipAddressString.isValid()) {
                IPAddress ipAddress = normalizeHostPrefixIfMissing(ipAddressString, includeAddress);
                LOG.log(Level.FINE, "Tag {0} includes address {1}:{2}", new Object[]{tag.tagName, domainName, ipAddress});
                addUniqueAddress(domainName, ipAddress);
                return;
            }

            InetAddress[] resolvedAddresses = InetAddress.getAllByName(includeAddress);
            for (InetAddress inetAddress : resolvedAddresses) {
                IPAddress ipAddress = toHostPrefixAddress(inetAddress);
                LOG.log(Level.FINE, "Tag {0} includes dns address {1}:{2} -> {3}",
                        new Object[]{tag.tagName, domainName, includeAddress, ipAddress});
                addUniqueAddress(domainName, ipAddress);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Tag " + tag.tagName + " has malformed includeAddress [" + includeAddress + "]", ex);
        }
    }

    /**
     * Follows the same literal-or-resolve path as processIncludeAddress, but every resolved IPv4
     * address is added to excludeAddresses, not only the first.
     */
    private void processExcludeAddress(Tag tag, String excludeAddress) {
        try {
            IPAddressString ipAddressString = new IPAddressString(excludeAddress);
            if (ipAddressString.isValid()) {
                IPAddress ipAddress = normalizeHostPrefixIfMissing(ipAddressString, excludeAddress);
                LOG.log(Level.FINE, "Tag {0} excludes address {1}", new Object[]{tag.tagName, ipAddress});
                addUniqueAddress(excludeAddresses, ipAddress);
                return;
            }

            InetAddress[] resolvedAddresses = InetAddress.getAllByName(excludeAddress);
            for (InetAddress inetAddress : resolvedAddresses) {
                IPAddress ipAddress = toHostPrefixAddress(inetAddress);
                LOG.log(Level.FINE, "Tag {0} excludes dns address {1} -> {2}",
                        new Object[]{tag.tagName, excludeAddress, ipAddress});
                addUniqueAddress(excludeAddresses, ipAddress);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Tag " + tag.tagName + " has malformed excludeAddress [" + excludeAddress + "]", ex);
        }
    }

    /**
     * Same literal-or-resolve path again, adding each IPv4 result to dnsServers.
     */
    private void processDNSServer(Tag tag, String dnsServer) {
        try {
            IPAddressString ipAddressString = new IPAddressString(dnsServer);
            if (ipAddressString.isValid()) {
                IPAddress ipAddress = normalizeHostPrefixIfMissing(ipAddressString, dnsServer);
                LOG.log(Level.FINE, "Tag {0} includes dns server {1}", new Object[]{tag.tagName, ipAddress});
                addUniqueAddress(dnsServers, ipAddress);
                return;
            }

            InetAddress[] resolvedAddresses = InetAddress.getAllByName(dnsServer);
            for (InetAddress inetAddress : resolvedAddresses) {
                IPAddress ipAddress = toHostPrefixAddress(inetAddress);
                LOG.log(Level.FINE, "Tag {0} includes dns server name {1} -> {2}",
                        new Object[]{tag.tagName, dnsServer, ipAddress});
                addUniqueAddress(dnsServers, ipAddress);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Tag " + tag.tagName + " has malformed dnsServer [" + dnsServer + "]", ex);
        }
    }

    /**
     * IPv6 blocks are dropped here, so proxy devices only ever hold IPv4.
     */
    private void addUniqueAddress(String domainName, IPAddress ipAddress) {
        if (ipAddress.isIPv6()) {
            LOG.log(Level.WARNING, "Tag {0} includes ipv6 address {1}: filtering it out", ipAddress);
            return;
        }
        putProxyDeviceIfAbsent(domainName, ipAddress);
    }

    /**
     * Drops IPv6 and appends only when no equal block is present, so the list keeps first-seen
     * order.
     */
    private static void addUniqueAddress(ArrayList<IPAddress> addresses, IPAddress ipAddress) {
        if (ipAddress.isIPv6()) {
            LOG.log(Level.WARNING, "Tag {0} includes ipv6 address {1}: filtering it out", ipAddress);
            return;
        }
        if (!addresses.contains(ipAddress)) {
            addresses.add(ipAddress);
        }
    }

    private static IPAddress normalizeHostPrefixIfMissing(IPAddressString ipAddressString, String rawAddress) {
        IPAddress ipAddress = ipAddressString.getAddress();
        if (ipAddress == null || rawAddress.contains("/") || ipAddress.isMultiple()) {
            return ipAddress;
        }
        return ipAddress.toPrefixBlock(ipAddress.isIPv4() ? 32 : 128);
    }

    /**
     * Picks the family from the raw byte length: 4 bytes gives /32, any other length /128.
     */
    private static IPAddress toHostPrefixAddress(InetAddress inetAddress) {
        boolean isIPv4Address = inetAddress.getAddress().length == 4;
        String hostAddress = stripZoneID(inetAddress.getHostAddress());
        return new IPAddressString(hostAddress + "/" + (isIPv4Address ? 32 : 128)).getAddress();
    }

    /**
     * Cuts an IPv6 scope suffix, so fe80::1%eth0 becomes fe80::1 before the /128 text is built;
     * text with no '%', or with '%' as its first character, is returned unchanged.
     */
    private static String stripZoneID(String hostAddress) {
        int zoneIDIndex = hostAddress.indexOf('%');
        return zoneIDIndex > 0 ? hostAddress.substring(0, zoneIDIndex) : hostAddress;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Tag tag : tags) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(tag.tagName);
        }
        // Reads proxy devices through a snapshot, so the lock is held only while copying.
        return "TagConfiguration{" +
                "tags=[" + sb + "]" +
                ", " + EXCLUDE_ADDRESSES + "=" + excludeAddresses +
                ", " + INCLUDE_ADDRESSES + "=" + getProxyDevicesSnapshot() +
                ", enableServerToServerConduits=" + enableServiceToServiceConduits +
                ", originNatEnabled=" + originNatEnabled +
                ", " + DNS_SERVERS + "=" + dnsServers +
                ", dnsSearchDomains=" + dnsSearchDomains +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        TagConfiguration that = (TagConfiguration) o;
        // tags is not compared, so instances built from different tags with the same settings are
        // equal; proxy devices are compared through two snapshots, each taken under its own
        // instance's lock.
        return enableServiceToServiceConduits == that.enableServiceToServiceConduits &&
                originNatEnabled == that.originNatEnabled &&
                Objects.equals(excludeAddresses, that.excludeAddresses) &&
                Objects.equals(getProxyDevicesSnapshot(), that.getProxyDevicesSnapshot()) &&
                Objects.equals(dnsSearchDomains, that.dnsSearchDomains) &&
                Objects.equals(dnsServers, that.dnsServers);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(
                excludeAddresses,
                getProxyDevicesSnapshot(),
                enableServiceToServiceConduits,
                originNatEnabled,
                dnsSearchDomains,
                dnsServers);
    }
}
