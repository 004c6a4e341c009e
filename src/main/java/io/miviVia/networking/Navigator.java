/*
 * Keeps per-endpoint knowledge of addresses to avoid, resolves geographic locations for addresses,
 * and publishes navigator policy changes. Geolocation goes through an LRU cache whose loader,
 * lookupLocation, reads an in-memory IP database file on an MCP or sends an asynchronous lookup
 * projection on other roles; replies are filled back into the cache by putGeoLocation. The
 * singleton's constructor starts a background thread that registers for endpoint changes,
 * schedules the daily database refresh on an MCP, and then drains an event queue, passing policy
 * changes to SalutationManager, Transporter and the registered listeners. Zombie and suspended
 * address sets feed selectCounterPartyAddresses, and suspended sets are dropped when signets
 * change. The port getters add fixed offsets to a base port.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.GeoLocation;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.location.IPResult;
import io.miviVia.networking.location.IPToLocation;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.MiviViaThreadFactory;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResult;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Navigator handles location determination,
 * policies including zombie detection, and knowledge for matching addresses.
 */
public final class Navigator implements EndpointChangeListener {

    private static final Logger LOG = Logger.getLogger(Navigator.class.getSimpleName());

    /**
     * Source of the zipped database that downloadBinFile fetches; the zip must contain an entry
     * named BIN_FILE_NAME.
     */
    public static final String BIN_FILE_URL  = "https://www.ip2location.com/download?token=YOUR_IP2LOCATION_TOKEN&file=DB5BINIPV6";
    /**
     * System property that, when set, gives the full path of the database file, and so also the
     * directory that bin.zip goes into.
     */
    public static final String BIN_FILE_NAME_KEY = "binFileName";
    /**
     * Serves both as the default file name and as the name of the entry copied out of the
     * downloaded zip.
     */
    private static final String BIN_FILE_NAME = "IPV6-COUNTRY-REGION-CITY-LATITUDE-LONGITUDE.BIN";

    /**
     * Starts offline and changes only in setNavigatorPolicy; the event thread reads it when it
     * handles a policyChanged event.
     */
    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;

    /**
     * Addresses per endpoint that are kept out of connection attempts until purge or
     * flushKnowledgeBase; each value is a concurrent set, so adds from several threads need no
     * lock.
     */
    private final ConcurrentMap<EndpointID, Set<InetAddress>> zombies = new ConcurrentHashMap<>();
    /**
     * Like zombies, but an endpoint's entry is dropped when that endpoint's signet changes, and
     * every entry goes when this endpoint's own signet changes.
     */
    private final ConcurrentMap<EndpointID, Set<InetAddress>> suspendedAddresses = new ConcurrentHashMap<>();

    /**
     * Once true, setNavigatorPolicy no longer changes the policy and calls
     * MiviVia.mandatorySoftwareUpdateRequired for each request instead.
     */
    private boolean mandatoryUpdateRequired = false;

    private final CopyOnWriteArrayList<NavigatorPolicyChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Hands events from queueEvent to the single event thread started by init, so listeners are
     * notified off the caller's thread and in queue order.
     */
    private final BlockingQueue<NavigatorEvent> eventQueue = new LinkedBlockingQueue<>();

    private final int basePort;

    /**
     * Loader-backed cache: a miss calls lookupLocation, so every address lookup in this class goes
     * through it.
     */
    private final ConcurrentLRUCache<InetAddress, GeoLocation> locationCache;

    /**
     * Static and shared by the loader; loadBinFileIntoMemory and lookupLocation read and replace
     * it under updateBinFileLock, and it is null before the first load and after shutdown.
     */
    private static IPToLocation ipToLocation;
    /**
     * Own location on a replicator or MCP, filled lazily by getMyGeoLocation; it stays null while
     * resolution keeps failing, so each call tries again.
     */
    private GeoLocation myGeoLocation;
    private static final ReentrantLock updateBinFileLock = new ReentrantLock();

    /**
     * Single thread that runs only the periodic database check that init schedules on an MCP.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new MiviViaThreadFactory("Navigator"));

    /**
     * Cleared by shutdown or by the event thread on a shutdown event; both the event loop and the
     * periodic check test it.
     */
    private boolean keepRunning = true;

    /**
     * Set on the event thread at start-up; endpointChanged compares against it to tell this
     * endpoint's own signet changes from a counterparty's.
     */
    private EndpointID myEndpointID;

    private String getBinFileName(){
        // With no BIN_FILE_NAME_KEY property set, the file sits in the parent directory of
        // MiviVia's user home.
        return System.getProperty(BIN_FILE_NAME_KEY, MiviVia.getUserHome().getParent() + File.separator + BIN_FILE_NAME);
    }

    private String getBinZipFileName(){
        // The zip is kept beside the bin file, so BIN_FILE_NAME_KEY also moves it to that directory.
        return Path.of(getBinFileName()).resolveSibling("bin.zip").toString();
    }

    /**
     * Replaces the database in steps: it saves the download as bin.zip, copies the BIN_FILE_NAME
     * entry out of it over the bin file, then reloads it. An IOException at any step is logged and
     * ends the sequence, so a failed download leaves the previous file and the loaded database as
     * they were.
     */
    private void downloadBinFile(){
        try {
            LOG.log(Level.INFO, "Downloading location BinFile");

            Path zipFilePathName = Path.of(getBinZipFileName());
            try (InputStream in = new URL(BIN_FILE_URL).openStream()) {
                long startTime = MiviVia.getSystemCurrentTimeMillis();
                // REPLACE_EXISTING lets a zip left by an earlier download be overwritten.
                Files.copy(in, zipFilePathName, StandardCopyOption.REPLACE_EXISTING);
                LOG.log(Level.INFO, "Took {0} ms to download location BinFile", (MiviVia.getSystemCurrentTimeMillis() - startTime));
            }

            // Opening the zip as a file system lets its entry be copied with Files.copy like an
            // ordinary path; the try closes it before the reload.
            try (FileSystem fileSystem = FileSystems.newFileSystem(zipFilePathName, (ClassLoader) null)) {
                Path fileToExtractPathName = fileSystem.getPath(BIN_FILE_NAME);
                Path outputFilePathName = Path.of(getBinFileName());
                Files.copy(fileToExtractPathName, outputFilePathName, StandardCopyOption.REPLACE_EXISTING);
                LOG.log(Level.INFO, "Decompressed location BinFile from zip file");
            }

            loadBinFileIntoMemory();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Fault attempting to download location binFile", e);
        }
    }

    /**
     * True when the file is absent or when today, in the default time zone, is the 2nd of the
     * month. Since the check runs once a day, an existing file is fetched again about once a
     * month.
     */
    private boolean isBinFileNeedsUpdate(){
        File file = new File(getBinFileName());
        if (!file.exists()) {
            LOG.log(Level.INFO, "Location BinFile is missing, need to read it");
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        if(dayOfMonth == 2){
            LOG.log(Level.INFO, "Second day of month, time to fetch location BinFile");
            return true;
        }

        LOG.log(Level.INFO, "Location BinFile is OK, no need to refresh");
        return false;
    }

    /**
     * Closes any loaded database and then opens the file again, all under the lock that
     * lookupLocation also holds, so no lookup runs against an instance being swapped.
     */
    private void loadBinFileIntoMemory(){
        try {
            updateBinFileLock.lock();

            if(ipToLocation != null){
                LOG.log(Level.INFO, "Closing ipToLocation");
                ipToLocation.close();
            }

            LOG.log(Level.INFO, "Loading location BinFile");

            long startTime = MiviVia.getSystemCurrentTimeMillis();
            ipToLocation = new IPToLocation();
            ipToLocation.open(getBinFileName(), true);
            LOG.log(Level.INFO, "Loaded location BinFile into memory in {0} ms", (MiviVia.getSystemCurrentTimeMillis() - startTime));

        } catch (IOException e) {
            LOG.log(Level.WARNING, "Fault reading location binFile", e);
        } finally {
            // After unlocking, getMyGeoLocation resolves this endpoint's location only if it is
            // still null, so a reload does not replace a location found earlier.
            updateBinFileLock.unlock();
            getMyGeoLocation();
            LOG.log(Level.INFO, "My location is {0}", myGeoLocation);
        }
    }

    /**
     * Launches the navigator.  This is a singleton instance.
     */
    private Navigator() {
        LOG.log(Level.INFO, "Navigator starting up");
        basePort = MiviVia.getBasePort();
        // Sizes the cache as 1% of the JVM's current total memory divided by 64, e.g. 536,870,912
        // bytes gives 5,368,709.12 / 64 = 83,886 entries after the int cast.
        double totalMemory = (double) Runtime.getRuntime().totalMemory();
        int capacity = (int) ((totalMemory * 0.01d) / 64);
        LOG.log(Level.INFO, "Total memory is {0} ==> set location LRU Cache capacity to {1}", new Object[]{totalMemory, capacity});
        // Misses are loaded through lookupLocation.
        locationCache = new ConcurrentLRUCache<>(Navigator::lookupLocation, capacity, 0.75f, capacity, 2);
        // Called after the fields are set; starting the thread afterwards makes those assignments
        // visible to it.
        init();
    }

    /**
     * Starts the event thread and returns at once; the listener registration, the MCP database
     * schedule and the event loop all run on that thread.
     */
    void init() {
        Thread.ofPlatform()
                .name("Navigator event thread")
                .start(() -> {

                    // Assigned before registering below, since endpointChanged compares against
                    // it.
                    myEndpointID = EndpointFactory.getMyEndpointID();

                    EndpointFactory.addEndpointChangeListener(this);

                    // Only an MCP keeps the database locally; other roles resolve locations
                    // through the lookup service in lookupLocation.
                    if (Constants.I_AM_AN_MCP) {
                        File file = new File(getBinFileName());
                        if (file.exists()) {
                            loadBinFileIntoMemory(); //load what we have so we can service requests
                        }
                        // Runs once a day; the first run comes after 200 ms when the file is
                        // missing or it is the 2nd, otherwise after one day, and each run
                        // downloads only if isBinFileNeedsUpdate still returns true.
                        executorService.scheduleAtFixedRate(() -> {
                            LOG.log(Level.INFO, "Periodic check to see if we need to load the location BinFile");
                            if(keepRunning && isBinFileNeedsUpdate()){
                                downloadBinFile();
                            }
                        }, isBinFileNeedsUpdate() ? 200 : TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
                    }

                    // The loop checks keepRunning only between events, and take blocks until the
                    // next one arrives, which is why shutdown queues a shutdown event.
                    while (keepRunning) {
                        // Any exception, including an interrupt while waiting in take, is
                        // swallowed and the loop goes on while keepRunning is true.
                        try {
                            NavigatorEvent event = eventQueue.take();
                            switch (event.eventType) {
                                // Each listener is called inside its own try, so one failing
                                // listener does not stop the others.
                                case peerToPeerTokenCountChange ->
                                        listeners.forEach(listener -> {
                                            try {
                                                listener.peerToPeerTokenCountChanged(event.maximumTokens, event.tokensRemaining);
                                            } catch (Exception ex) {
                                                LOG.log(Level.WARNING, "Fault in notifying peer to peer token count change", ex);
                                            }
                                        });
                                // The subsystems get the current navigatorPolicy field, while
                                // listeners get the value captured in the event; after quick
                                // successive changes these can differ.
                                case policyChanged -> {
                                    SalutationManager.getInstance().setNavigatorPolicy(navigatorPolicy);
                                    Transporter.getInstance().setNavigatorPolicy(navigatorPolicy);
                                    listeners.forEach(listener -> {
                                        try {
                                            listener.navigatorPolicyChanged(event.navigatorPolicy);
                                        } catch (Exception ex) {
                                            LOG.log(Level.WARNING, "Fault in notifying navigator policy change listener", ex);
                                        }
                                    });
                                }
                                case shutdown -> keepRunning = false;
                            }
                        } catch (Exception ignored) {
                            //move on
                        }
                    }

                    LOG.log(Level.INFO, "Navigator event thread exited");
                });
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on first access to this class, so the
     * constructor and its thread start run on the first getInstance call.
     */
    private static class SingletonHelper {
        private static final Navigator INSTANCE = new Navigator();
    }

    /**
     * @return The singleton instance of the Navigator
     */
    public static Navigator getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Only the first call acts, because it clears keepRunning first. The queue is emptied so the
     * shutdown event is handled next and wakes the event thread; then the database is closed, the
     * cache emptied and the periodic check interrupted.
     */
    public void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Navigator shutting down ...");
            eventQueue.clear();
            queueEvent(NavigatorEvent.shutdown());
            if(ipToLocation != null){
                ipToLocation.close();
                ipToLocation = null;
            }
            locationCache.clear();
            executorService.shutdownNow();
        }
    }

    /**
     * @return GeoLocation of this component, resolved at runtime during startup
     *
     */

    public GeoLocation getMyGeoLocation() {
        // A replicator or MCP resolves itself from its own signet addresses through the cache;
        // other roles use the location MiviVia holds.
        if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
            if(myGeoLocation == null){
                myGeoLocation = getGeoLocation(EndpointFactory.getMyEndpoint().getSignet());
            }
            return myGeoLocation;
        }
        return MiviVia.getGeoLocation();
    }

    /**
     * Resolve the GeoLocation from a signet.
     * <p>
     * Note: we only use non-local addresses for geolocation
     * <p>
     * @param signet of the entity
     * @return geoLocation
     */
    public GeoLocation getGeoLocation(Signet signet) {
        GeoLocation result = null;
        if (signet != null) {
            LOG.log(Level.FINE, "Attempting to resolve geolocation from {0}", signet.getNetworkAddresses());
            for (InetAddress inetAddress : signet.getNetworkAddresses()) {
                // Site-local and link-local addresses are skipped, while loopback and other
                // addresses are still tried. The first address whose lookup gives a non-null
                // location wins, so the signet's address order sets priority, and the result is
                // null when every address fails.
                if (!inetAddress.isSiteLocalAddress() && !inetAddress.isLinkLocalAddress()) {
                    // On a non-MCP a cache miss returns null while the lookup service reply is
                    // pending, so the first call for an address can fail and a later one succeed.
                    result = getGeoLocation(inetAddress);
                    if (result != null) {
                        break;
                    }
                    LOG.log(Level.INFO, "Failed to find geoLocation from address {0}", inetAddress);
                }
            }
        } else {
            LOG.log(Level.WARNING, "Failed to get geoLocation, signet is null");
        }
        return result;
    }

    /**
     * For direct client or server links it uses the address of the live connection and returns
     * that lookup even when it is null; for tunnels it uses the signet addresses. No statistics,
     * another connection type or a failed tunnel lookup all give UNKNOWN_GEO_LOCATION.
     */
    public GeoLocation getGeoLocationOfCounterParty(Endpoint endpoint){
        GeoLocation result;
        NetworkStatistics networkStatistics = Transporter.getInstance().getNetworkStatistics(endpoint.getEndpointID());
        if(networkStatistics != null) {
            switch (networkStatistics.getConnectionType()) {
                case client, server -> {
                    result = getGeoLocation(networkStatistics.getRemoteInetAddress());
                    return result;
                }
                case clientTunnel,serverTunnel -> {
                    result = getGeoLocation(endpoint.getSignet());
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return GeoLocation.UNKNOWN_GEO_LOCATION;
    }

    /**
     * Resolve the GeoLocation from an InetAddress.
     * <p>
     * @param inetAddress of the entity
     * @return geoLocation or null if not known.
     *
     */
    public GeoLocation getGeoLocation(InetAddress inetAddress) {
        // A null address gives null without touching the cache.
        if(inetAddress == null){
            return null;
        }
        return locationCache.get(inetAddress);
    }

    /**
     * Called by the lookup service reply handler; null keys and values are ignored and never
     * stored from here.
     */
    private void putGeoLocation(InetAddress inetAddress, GeoLocation geoLocation){
        if(inetAddress != null && geoLocation != null) {
            locationCache.put(inetAddress, geoLocation);
        }
    }

    /**
     * An MCP can always do its own geo location, but a replicator must rely on the central geo location service running on the mcp.
     * <p>
     * @return true if ready to perform geo location lookups
     */
    private static boolean isGeoLookupReady() {
        // Reached only from lookupLocation's non-MCP branch: a replicator needs its MCP connection
        // and any other role needs a replicator connection.
        return Constants.I_AM_A_REPLICATOR ?
                Transporter.getInstance().isMCPConnected() :
                Transporter.getInstance().isReplicatorConnected();
    }

    /**
     * Cache loader. An MCP answers synchronously from the database and returns null before the
     * first load or for a record that is not valid. Any other role sends an asynchronous
     * projection and returns null at once; a reply later stores the location through
     * putGeoLocation.
     */
    private static GeoLocation lookupLocation(InetAddress inetAddress) {
        if(Constants.I_AM_AN_MCP){
            try {
                // Held during the read so loadBinFileIntoMemory cannot close the database in the
                // middle of a lookup.
                updateBinFileLock.lock();
                if(ipToLocation == null){
                    return null;
                }
                IPResult ipResult = ipToLocation.getLocation(inetAddress.getHostAddress());
                // An invalid record means no location; a valid one gives latitude, longitude and
                // elevation taken from the record.
                return ipResult.isValid() ? new GeoLocation(Double.valueOf(ipResult.latitude), Double.valueOf(ipResult.longitude), Long.valueOf(ipResult.elevation)) : null;
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Fault trying to lookupLocation {0}", inetAddress);
            } finally {
                updateBinFileLock.unlock();
            }
        } else if (isGeoLookupReady()) {
            try {
                // Asks for the geoLocation field of any entry whose ipAddress field matches this
                // address's textual form, under an application tag for this kind of request.
                Projection projection = new Projection()
                        .setApplicationDefinedTag("IP->geoLocation")
                        .addProjectionEntry(new ProjectionEntry()
                                .addMatchAnyField(FieldType.ipAddress, Collections.singletonList(inetAddress.getHostAddress()))
                                .addReturnField(FieldType.geoLocation));

                // The reply wait is 5 seconds, passed as 5000 ms; nak does nothing, so a failed
                // lookup stores nothing.
                LookupService.lookup(projection, new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        LookupResults lookupResults = payload.getLookupResults();
                        if (lookupResults != null) {
                            lookupResults.lookupResults.forEach(lookupResult ->
                                    lookupResult.returnValues.forEach((fieldType, list) -> {
                                        if (FieldType.geoLocation.equals(fieldType)) {
                                            // Only the first value of each geoLocation list is
                                            // used, and it is stored for the requested address
                                            // through the singleton, since this method is static.
                                            GeoLocation geoLocation = LookupResult.toGeoLocationValue(list.get(0));
                                            Navigator.getInstance().putGeoLocation(inetAddress, geoLocation);
                                        }
                                    })
                            );
                        }
                    }

                    @Override
                    public void nak() {
                        //Not used
                    }
                }, TimeUnit.SECONDS.toMillis(5));

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to lookup geoLocation for address " + inetAddress, ex);
            }
        } else {
            LOG.log(Level.WARNING, "Failed to lookup geoLocation for address {0}, not ready", inetAddress);
        }
        return null;
    }

    /**
     * @return The white star IPV4 port used by a component.
     */
    public int getMiviViaIPV4Port() {
        // Uses the base port this instance read at start-up; the int overload takes another
        // component's base port.
        return getMiviViaIPV4Port(basePort);
    }

    /**
     * @return The white star IPV4 port used by a component.
     */
    public int getMiviViaIPV4Port(int basePort) {
        // For example, a base port of 9000 and an offset of 2 give 9002.
        return basePort + Constants.WHITE_STAR_IPV4_PORT_OFFSET;
    }

    /**
     * @return The white star IPV6 port used by a component.
     */
    public int getMiviViaIPV6Port() {
        return getMiviViaIPV6Port(basePort);
    }

    /**
     * @return The white star IPV6 port used by a component.
     */
    public int getMiviViaIPV6Port(int basePort) {
        return basePort + Constants.WHITE_STAR_IPV6_PORT_OFFSET;
    }

    /**
     * @return The salutation IPV4 port used by a component.
     */
    public int getSalutationIPV4Port() {
        return getSalutationIPV4Port(basePort);
    }

    /**
     * @return The salutation IPV4 port used by a component.
     */
    public int getSalutationIPV4Port(int basePort) {
        return basePort + Constants.SALUTATION_IPV4_PORT_OFFSET;
    }

    public int getSalutationIPV6Port() {
        return getSalutationIPV6Port(basePort);
    }

    /**
     * @param basePort to use
     * @return The salutation IPV6 port used by a component.
     */
    public int getSalutationIPV6Port(int basePort) {
        return basePort + Constants.SALUTATION_IPV6_PORT_OFFSET;
    }

    /**
     * @return The load balancer IPV4 port, based on the default base port.
     */
    public int getLoadBalancerIPV4Port() {
        // Uses the default base port, not this instance's, unlike getLoadBalancerIPV6Port, which
        // uses basePort.
        return getLoadBalancerIPV4Port(Constants.DEFAULT_BASE_PORT);
    }

    /**
     * @return The V1 load balancer IPV4 port, based on the default base port.
     */
    public int getV1LoadBalancerIPV4Port() {
        return getV1LoadBalancerIPV4Port(Constants.DEFAULT_BASE_PORT);
    }

    /**
     * @return The V1 load balancer IPV4 port.
     */
    public int getV1LoadBalancerIPV4Port(int basePort) {
        // The V1 and V2 load balancer ports use different offsets from the same base.
        return basePort + Constants.LOAD_BALANCER_IPV4_PORT_OFFSET;
    }

    /**
     * @return The V1 load balancer IPV6 port, based on the default base port.
     */
    public int getV1LoadBalancerIPV6Port() {
        return getV1LoadBalancerIPV6Port(Constants.DEFAULT_BASE_PORT);
    }

    /**
     * @return The V1 load balancer IPV6 port.
     */
    public int getV1LoadBalancerIPV6Port(int basePort) {
        return basePort + Constants.LOAD_BALANCER_IPV6_PORT_OFFSET;
    }

    /**
     * @return The load balancer IPV4 port.
     */
    public int getLoadBalancerIPV4Port(int basePort) {
        return basePort + Constants.LOAD_BALANCER_V2_IPV4_PORT_OFFSET;
    }

    /**
     * @return The load balancer IPV6 port used by a component.
     */
    public int getLoadBalancerIPV6Port() {
        return getLoadBalancerIPV6Port(basePort);
    }

    /**
     * @return The load balancer IPV6 port.
     */
    public int getLoadBalancerIPV6Port(int basePort) {
        return basePort + Constants.LOAD_BALANCER_V2_IPV6_PORT_OFFSET;
    }

    /**
     * @return The discovery port, based on the default base port.
     */
    public int getDiscoveryPort() {
        // Discovery is based on the default base port whatever this component's own base port is.
        return getDiscoveryPort(Constants.DEFAULT_BASE_PORT);
    }

    /**
     * @return The discovery port.
     */
    public int getDiscoveryPort(int basePort) {
        return basePort + Constants.DISCOVERY_PORT_OFFSET;
    }

    /**
     * @return The cli port.
     */
    public int getCLIPort() {
        // Always uses this instance's base port; there is no overload that takes one.
        return basePort + Constants.CLI_PORT_OFFSET;
    }

    /**
     * The queue is unbounded, so offer fails only at Integer.MAX_VALUE entries; in that case
     * everything pending is dropped, including this event.
     */
    void queueEvent(NavigatorEvent navigatorEvent) {
        if (!eventQueue.offer(navigatorEvent)) {
            LOG.log(Level.SEVERE, "Navigator event queue is full, clearing queue");
            eventQueue.clear();
        }
    }

    public NavigatorPolicy getNavigatorPolicy() {
        return navigatorPolicy;
    }

    /**
     * Returns the live map, so callers see and can change the recorded zombies directly.
     */
    public ConcurrentMap<EndpointID, Set<InetAddress>> getZombies() {
        return zombies;
    }

    /**
     * Synchronized, so concurrent calls change the policy and queue their events one at a time.
     */
    public synchronized void setNavigatorPolicy(NavigatorPolicy policy) {
        // Example: from offLine, a request for hybrid with a valid email sets hybrid and queues
        // policyChanged(hybrid); a request for mandatoryUpdateRequired sets the flag, stores
        // offLine and queues policyChanged(offLine). A request equal to the current policy is
        // ignored.
        if (!Objects.equals(navigatorPolicy, policy) && !mandatoryUpdateRequired) {
            NavigatorPolicy previousPolicy = navigatorPolicy;
            navigatorPolicy = policy;
            switch (policy) {
                case mandatoryUpdateRequired -> {
                    LOG.log(Level.WARNING, "Navigator enforcing mandatory update requirement");
                    mandatoryUpdateRequired = true;
                    navigatorPolicy = NavigatorPolicy.offLine;
                }
                case unrestricted, coreOnly, hybrid -> {
                    // The online policies need a valid email on this endpoint. Without one,
                    // the previous policy is restored and no event is queued.
                    if (!EndpointFactory.getMyEndpoint().isEmailValid()) {
                        LOG.log(Level.SEVERE, "No email address set when attempting to set navigator policy to {0}", policy);
                        new MiviViaException("Fraud Trace").printStackTrace();
                        // The attempt is also passed to the security manager with the invalidEmail
                        // reason.
                        io.miviVia.security.SecurityManager.getInstance().handleFraud(Reason.invalidEmail);
                        navigatorPolicy = previousPolicy;
                        return;
                    }
                }
            }
            LOG.log(Level.FINE, "Navigator policy set to {0}", navigatorPolicy);
            queueEvent(NavigatorEvent.policyChanged(navigatorPolicy));
        } else if (mandatoryUpdateRequired) {
            MiviVia.mandatorySoftwareUpdateRequired();
        } else {
            LOG.log(Level.FINEST, "Ignoring request to set policy to {0}, already set", policy.name());
        }
    }

    /**
     * Null IDs or addresses are ignored; recording the same address twice keeps one entry, since
     * the values are sets.
     */
    public void recordZombie(EndpointID endpointID, InetAddress inetAddress) {
        if (endpointID == null || inetAddress == null) {
            return;
        }
        LOG.log(Level.INFO, "Recording address {0} as a zombie for {1}", new Object[]{inetAddress, endpointID});
        zombies.computeIfAbsent(endpointID, k -> ConcurrentHashMap.newKeySet()).add(inetAddress);
    }

    /**
     * Record an address as temporarily suspended.  Suspended addresses are restored when the endpoint signet changes.
     * @param endpointID of counterParty
     * @param inetAddress to be suspended
     */
    public void recordSuspendedAddress(EndpointID endpointID, InetAddress inetAddress) {
        if (endpointID == null || inetAddress == null) {
            return;
        }
        LOG.log(Level.INFO, "Address {0} is suspended for endpoint {1}", new Object[]{inetAddress, endpointID});
        suspendedAddresses.computeIfAbsent(endpointID, k -> ConcurrentHashMap.newKeySet()).add(inetAddress);
    }

    /**
     * False for an endpoint with nothing suspended; endpointID must not be null, as
     * ConcurrentHashMap.get rejects null keys.
     */
    public boolean isSuspendedAddress(EndpointID endpointID, InetAddress inetAddress){
        Set<InetAddress> addresses = suspendedAddresses.get(endpointID);
        return addresses != null && addresses.contains(inetAddress);
    }

    /**
     * Drops every suspension for this one counterparty, so all its addresses are tried again.
     */
    private void counterPartySignetChanged(EndpointID endpointID) {
        if (endpointID == null) {
            return;
        }
        LOG.log(Level.FINE, "Restore suspended addresses for endpoint {0}", endpointID);
        suspendedAddresses.remove(endpointID);
    }

    /**
     * A change in this endpoint's own signet drops the suspensions of every endpoint, not just
     * one.
     */
    private void mySignetChanged() {
        suspendedAddresses.clear();
    }

    /**
     * Unlike a signet change, this also forgets the endpoint's zombies.
     */
    public void purge(EndpointID endpointID) {
        if (endpointID == null) {
            return;
        }
        LOG.log(Level.FINE, "Purge knowledge for endpoint {0}", endpointID);
        zombies.remove(endpointID);
        suspendedAddresses.remove(endpointID);
    }

    public void flushKnowledgeBase() {
        LOG.log(Level.FINE, "Purging all knowledge");
        zombies.clear();
        suspendedAddresses.clear();
    }

    /**
     * True only for addresses that are none of site-local, loopback, wildcard, link-local or
     * multicast; used only to rank core addresses.
     */
    private boolean isGlobal(InetAddress address){
        return !address.isSiteLocalAddress() &&
                !address.isLoopbackAddress() &&
                !address.isAnyLocalAddress() &&
                !address.isLinkLocalAddress() &&
                !address.isMulticastAddress();
    }

    /**
     * Returns the core addresses whose family this endpoint also has, ranked for connection
     * attempts, or an empty list if this endpoint has no signet or anything throws.
     */
    public ArrayList<InetAddress> selectCoreAddresses(){
        try {
            LOG.log(Level.FINER, "Selecting core address");
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            Signet signet = myEndpoint.getSignet();
            if (signet == null) {
                LOG.log(Level.WARNING, "For some reason we do not have a signet?");
                return new ArrayList<>();
            }

            List<InetAddress> myAddresses = signet.getNetworkAddresses();

            List<InetAddress> toBeRemoved = new ArrayList<>();
            InetAddress[] addressArray = null;
            try {
                // Resolution failures are swallowed so that the fallback below applies.
                addressArray = InetAddress.getAllByName(MiviVia.getCoreURL());
            } catch (Exception ignored) {
                //ignored
            }
            // The fallback uses one of two fixed addresses, chosen by whether the core URL
            // contains "core".
            if (addressArray == null || addressArray.length == 0){
                addressArray = new InetAddress[1];
                if(MiviVia.getCoreURL().contains("core")){
                    addressArray[0] = InetAddress.getByName("203.0.113.10");
                } else {
                    addressArray[0] = InetAddress.getByName("203.0.113.11");
                }
            }

            ArrayList<InetAddress> coreAddresses = new ArrayList<>(Arrays.asList(addressArray));

            // Drops core addresses of a family this endpoint has none of; e.g. with no IPv6
            // address of its own, every IPv6 core address is removed, and with no own addresses at
            // all, every core address is.
            determineUsableAddresses(toBeRemoved, coreAddresses, myAddresses);

            //Order global addresses first, then IPV4 before IPV6
            coreAddresses.sort((o1, o2) -> {
                if (isGlobal(o1) && !isGlobal(o2)) {
                    return -1;
                }
                if (isGlobal(o2) && !isGlobal(o1)) {
                    return 1;
                }
                if(o1 instanceof Inet4Address &&  o2 instanceof Inet6Address){
                    return -1;
                }
                if(o1 instanceof Inet6Address &&  o2 instanceof Inet4Address){
                    return 1;
                }
                return 0;
            });

            return coreAddresses;
        }catch (Exception ex) {
            LOG.log(Level.WARNING, "No route to core: ex = " + ex);
            ex.printStackTrace();
        }
        return new ArrayList<>();

    }

    /**
     * Trim off ip4 or ip6 addresses
     * @param toBeRemoved to collect bad addresses
     * @param counterPartyAddresses the list of addresses
     * @param myAddresses my own addresses
     */
    private void determineUsableAddresses( List<InetAddress> toBeRemoved, List<InetAddress> counterPartyAddresses, List<InetAddress> myAddresses){
        // Any address that is not an Inet4Address counts as IPv6 here.
        boolean haveV4 = false;
        boolean haveV6 = false;
        for(InetAddress address : myAddresses){
            if(address instanceof Inet4Address){
                haveV4 = true;
            } else {
                haveV6 = true;
            }
        }

        for(InetAddress address : counterPartyAddresses){
            if(address instanceof Inet4Address){
                if(!haveV4){
                    toBeRemoved.add(address);
                }
            } else {
                if(!haveV6){
                    toBeRemoved.add(address);
                }
            }
        }

        LOG.log(Level.FINE, "Determine usable addresses toBeRemoved[{0}], counterPartyAddresses[{1}], myAddresses[{2}]", new Object[]{toBeRemoved, counterPartyAddresses, myAddresses});
        // Changes the list passed in, so callers see the filtered list as well as the filled
        // toBeRemoved.
        counterPartyAddresses.removeAll(toBeRemoved);
    }

    /**
     * Returns the excluded addresses: zombies, suspended ones, this endpoint's own addresses when
     * the base ports match, and those of a family this endpoint lacks; the same call also removes
     * them from counterPartyAddresses. Example: counterparty [A IPv4, B IPv6], zombie {A}, own
     * addresses IPv4 only gives toBeRemoved [A, B] and an empty counterPartyAddresses. The result
     * can hold duplicates, e.g. an address that is both a zombie and suspended.
     */
    public List<InetAddress> selectCounterPartyAddresses(EndpointID counterPartyEndpointID, LinkedList<InetAddress> counterPartyAddresses, int counterPartyBasePort){
        List<InetAddress> toBeRemoved = new ArrayList<>();

        //Remove the addresses we have identified as zombies (aka not going to work) (if any)
        Set<InetAddress> detectedZombies = zombies.get(counterPartyEndpointID);
        if(detectedZombies != null){
            toBeRemoved.addAll(detectedZombies);
            LOG.log(Level.FINE, "Removed the following addresses {0} from connection attempt to {1} because of zombie detection", new Object[]{toBeRemoved, counterPartyEndpointID});
        }

        //Remove the addresses which are suspended (if any)
        Set<InetAddress> suspended = suspendedAddresses.get(counterPartyEndpointID);
        if(suspended != null){
            toBeRemoved.addAll(suspended);
            LOG.log(Level.FINE, "Removed the following addresses {0} from connection attempt to {1} because they were suspended", new Object[]{suspended, counterPartyEndpointID});
        }

        List<InetAddress> myAddresses = EndpointFactory.getMyEndpoint().getSignet().getNetworkAddresses();

        // We have the same base port so prevent self connecting on the same ip address.
        if(counterPartyBasePort == MiviVia.getBasePort()){
            myAddresses.forEach(myAddress -> {
                if (counterPartyAddresses.contains(myAddress)) {
                    toBeRemoved.add(myAddress);
                    LOG.log(Level.FINE, "Remove my address {0} from counterParty because we have the same basePort and both have this ip address", myAddress);
                }
            });
        }

        determineUsableAddresses(toBeRemoved,counterPartyAddresses, myAddresses);

        return toBeRemoved;
    }

    //Navigator listeners get notified of policy changes
    public void addNavigatorPolicyChangeListener(NavigatorPolicyChangeListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it is notified once per
        // event.
        listeners.addIfAbsent(listener);
    }

    public void removeNavigatorPolicyChangeListener(NavigatorPolicyChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void endpointChanged(Endpoint counterParty, ChangeType changeType, ChangeTarget changeTarget) {
        EndpointID counterPartyID = counterParty.getEndpointID();
        if (ChangeType.update.equals(changeType) && ChangeTarget.signet.equals(changeTarget))  {
            if(myEndpointID.equals(counterPartyID)){
                mySignetChanged();
            } else {
                counterPartySignetChanged(counterPartyID);
            }
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // Only a human or thing reacts; other roles keep their suspensions when an endpoint is
        // deleted.
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            //Flush the suspended addresses when a replicator is deleted
            if (endpoint.isReplicator()) {
                LOG.log(Level.FINE, "Replicator deleted: clearing suspended addresses");
                suspendedAddresses.clear();
            }
        }
    }
}
