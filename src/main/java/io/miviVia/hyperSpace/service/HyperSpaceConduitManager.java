/*
 * Routes IPv4 packets between a host TUN device and per-counterparty conduits, and rewrites
 * addresses and checksums so that replies come back to the host under the addresses it used.
 * Outbound packets enter a bounded static queue through queuePacketToCounterParty. One platform
 * thread drains that queue in batches of up to 64. For each packet it tries an eight-slot hot
 * cache first, then the routing information base, whose loader picks the active conduit with the
 * longest matching prefix. Inbound frames are reverse-translated against natRecords and written to
 * the host, and pooled count jobs then carry source-IP statistics to a virtual worker thread.
 * Conduits are indexed both by counterparty endpoint ID and by shared tag; endpoint events and a
 * debounced tag processor keep the two maps in step, and the static keepRunning flag stops every
 * loop after shutdown.
 */
package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;
import inet.ipaddr.ipv4.IPv4Address;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.util.ResourceLeakDetector;
import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.SpscArrayQueue;
import io.miviVia.common.WriteBack;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.Signet;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.dns.DNSManager;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.HyperSpaceConduitBatchData;
import io.miviVia.networking.HyperSpaceConduitListener;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HyperSpaceConduitManager is responsible for managing tunnel connections between endpoints.
 * It also acts as a Network Address Translator (NAT) for packets exchanged between the TUN device
 * and the counter parties.
 */
public class HyperSpaceConduitManager implements EndpointChangeListener, EndpointConnectionChangeListener,
        HyperSpaceConduitListener {
    private static final Logger LOG =
            Logger.getLogger(HyperSpaceConduitManager.class.getSimpleName());
    /**
     * Static run flag checked by the egress loop, the ingress count worker, the restore thread,
     * queuePacketToCounterParty and the tag processor retry; shutdown is the only place that sets
     * it to false, and nothing sets it back.
     */
    private static boolean keepRunning = true;
    /**
     * Soft ceiling for natRecords; a new record schedules trimNATWriteBack, which cuts the table
     * back to this size.
     */
    private static final int MAXIMUM_NAT_RECORDS = 5_000;
    /**
     * Keyed by the int from deriveNATReferenceFromRawIPPacket: the TCP/UDP source port on egress
     * and the destination port on ingress, so a reply's destination port finds the record its
     * request created; for ICMP it is bytes 4 to 7 of the ICMP header in both directions.
     */
    private final ConcurrentHashMap<Integer, NATRecord> natRecords = new ConcurrentHashMap<>();
    // Egress queue for batching outbound packets
    private static final int EGRESS_QUEUE_CAPACITY = computeEgressQueueCapacity();
    /**
     * One packet in this many is timed; the egress loop picks every Nth by counter, the ingress
     * paths pick at random, and the nanosecond getters multiply the sampled sums back up by the
     * same value.
     */
    private static final int TIMING_SAMPLE_RATE =
            Integer.getInteger("io.miviVia.hyperSpace.timingSampleRate", 64);
    /**
     * Spin count handed to egressQueue.pollWait before it parks; together with EGRESS_PARK_NANOS
     * (1 ms by default) this sets how long the egress thread waits for each empty poll.
     */
    private static final int EGRESS_SPIN_ITERATIONS =
            Integer.getInteger("io.miviVia.hyperSpace.egressSpinIterations", 100);
    private static final long EGRESS_PARK_NANOS =
            Long.getLong("io.miviVia.hyperSpace.egressParkNanos", 1_000_000L);
    /**
     * Shared by every producer calling queuePacketToCounterParty; the egress thread started by
     * startEgressQueue is its only consumer.
     */
    private static final SpscArrayQueue<Tun4Packet> egressQueue =
            new SpscArrayQueue<>(EGRESS_QUEUE_CAPACITY);
    /**
     * Counts packets that egressQueue.offer refused because the queue was full; those packets are
     * released and lost.
     */
    private static final LongAdder droppedEgressPackets = new LongAdder();
    private static final LongAdder egressEnqueuedPackets = new LongAdder();
    private static final LongAdder egressProcessedPackets = new LongAdder();
    private static final LongAdder egressProcessedBytes = new LongAdder();
    private static final LongAdder egressProcessNanos = new LongAdder();
    private static final LongAdder egressRouteLookupNanos = new LongAdder();
    private static final LongAdder egressNatNanos = new LongAdder();
    private static final LongAdder egressSendNanos = new LongAdder();
    private static final LongAdder ingressProcessedPackets = new LongAdder();
    private static final LongAdder ingressProcessedBytes = new LongAdder();
    private static final LongAdder ingressProcessNanos = new LongAdder();
    private static final LongAdder ingressConvertNanos = new LongAdder();
    private static final LongAdder ingressSendNanos = new LongAdder();
    /**
     * Baseline for getPerfElapsedMillis; resetPerfCounters moves it forward along with zeroing the
     * counters.
     */
    private static final AtomicLong perfStartNanos = new AtomicLong(System.nanoTime());
    private static final int INGRESS_COUNT_QUEUE_CAPACITY =
            Integer.getInteger("io.miviVia.hyperSpace.ingressCountQueueCapacity", 8192);
    private static final int INGRESS_COUNT_SPIN_ITERATIONS =
            Integer.getInteger("io.miviVia.hyperSpace.ingressCountSpinIterations", 50);
    private static final long INGRESS_COUNT_PARK_NANOS =
            Long.getLong("io.miviVia.hyperSpace.ingressCountParkNanos", 1_000_000L);
    /**
     * Upper bound on idle IngressCountJob objects kept for reuse; releaseIngressCountJob discards
     * any job beyond it.
     */
    private static final int MAX_POOLED_INGRESS_COUNT_JOBS =
            Integer.getInteger("io.miviVia.hyperSpace.maxPooledIngressCountJobs", 1024);
    /**
     * Primary conduit index, with at most one conduit per counterparty endpoint; the routing
     * loader scans its values, and purgeConduit removes from it first.
     */
    private final ConcurrentHashMap<EndpointID, HyperSpaceConduit>
            counterPartyEndpointIDToHyperSpaceConduit = new ConcurrentHashMap<>();
    /**
     * Reverse index from shared tag to conduits; the lists are copy-on-write, so
     * checkMyHyperSpaceTags can remove conduits while iterating a snapshot, and a key is dropped
     * once its list empties.
     */
    private final ConcurrentHashMap<Tag, CopyOnWriteArrayList<HyperSpaceConduit>> tagToHyperSpaceConduits =
            new ConcurrentHashMap<>();
    /**
     * Ingress callbacks offer count jobs here and the Ingress Count Worker thread polls them; when
     * an offer fails the job is processed inline instead.
     */
    private final SpscArrayQueue<IngressCountJob> ingressCountQueue =
            new SpscArrayQueue<>(INGRESS_COUNT_QUEUE_CAPACITY);
    private final ConcurrentLinkedQueue<IngressCountJob> ingressCountJobPool =
            new ConcurrentLinkedQueue<>();
    /**
     * Tracks the pool size separately so releaseIngressCountJob can check the cap without walking
     * the linked queue.
     */
    private final AtomicInteger ingressCountJobPoolSize = new AtomicInteger(0);
    /**
     * Kept so shutdown can interrupt the worker.
     */
    private Thread ingressCountWorkerThread;
    // Direct-mapped hot cache for destination IP → HyperSpaceConduit (power-of-2 size for fast masking)
    private static final int HOT_CACHE_SLOTS = 8;
    private static final int HOT_CACHE_MASK = HOT_CACHE_SLOTS - 1;
    private final int[] hotCacheKeys = new int[HOT_CACHE_SLOTS]; // 0 = empty slot
    private final HyperSpaceConduit[] hotCacheValues = new HyperSpaceConduit[HOT_CACHE_SLOTS];
    /**
     * Destination addresses, packed like hot cache keys, that the egress loop drops without any
     * lookup; the RIB loader adds them, and clearRoutingInformationBase or purgeNotRoutable takes
     * them out.
     */
    private final Set<Integer> notRoutable = ConcurrentHashMap.newKeySet();

    // Default CacheLoader for RIB fallback — only called on cache miss
    private final ConcurrentLRUCache<IPAddress, HyperSpaceConduit> routingInformationBase =
            new ConcurrentLRUCache<>(ipAddress -> {
                // Runs only on a cache miss. Traffic to this node's own tunnel address is never
                // sent to a conduit, and marking it not routable stops later lookups for it.
                if (ipAddress.equals(TunnelManager.getInstance().getIPv4Address())) {
                    LOG.log(Level.INFO, "Packets to my tunnel interface are marked not routable");
                    notRoutable.add(ipAddressToInt(ipAddress));
                    return null;
                }
                // Longest prefix wins among active conduits: if one conduit contains the address
                // at /16 and another at /24, the /24 conduit is returned. Because bestPrefixLength
                // starts at 0, only a positive prefix length can be chosen.
                HyperSpaceConduit bestHyperspaceConduit = null;
                int bestPrefixLength = 0;
                boolean found = false;
                for (var hyperSpaceConduit : counterPartyEndpointIDToHyperSpaceConduit.values()) {
                    int prefixLength = hyperSpaceConduit
                            .getBestPrefixLengthThatContainsAddress(ipAddress);
                    // found is set even for inactive conduits, so an address claimed only by an
                    // inactive conduit stays out of notRoutable and is looked up again on later
                    // packets.
                    if (prefixLength > -1) {
                        found = true;
                    }
                    if (hyperSpaceConduit.isActive() && (prefixLength > bestPrefixLength)) {
                        bestHyperspaceConduit = hyperSpaceConduit;
                        bestPrefixLength = prefixLength;
                    }
                }
                if (bestHyperspaceConduit != null) {
                    LOG.log(Level.FINER, "Caching: {0} -> {1}",
                            new Object[] {ipAddress, bestHyperspaceConduit});
                    return bestHyperspaceConduit;
                }
                LOG.log(Level.FINER, "Unable to map {0} to an active hyperSpace conduit", ipAddress);
                // Only an address that no conduit's prefixes contain at all is blocked for future
                // packets.
                if (!found) {
                    notRoutable.add(ipAddressToInt(ipAddress));
                }
                return null;
            }, 10_000, Runtime.getRuntime().availableProcessors());
    /**
     * Core handle set in init and used for relationships, tags, signets and sending conduit data.
     */
    private MiviVia ws;
    private EndpointID myEndpointID;
    /**
     * Zero core threads with a virtual-thread factory; it runs the two write-backs and both
     * periodic collectors, and shutdownNow in shutdown cancels them all.
     */
    private final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(0, Thread.ofVirtual().factory());

    /**
     * Trim NAT records once their number exceeds the maximum, expired records first
     */
    private final WriteBack trimNATWriteBack =
            new WriteBack(executor, 10L, 100L, TimeUnit.MILLISECONDS, () -> {
                // Trims in two passes: expired records first, then, if the table is still over the
                // cap, arbitrary entries in map iteration order, not oldest first.
                if (natRecords.size() <= MAXIMUM_NAT_RECORDS) {
                    return;
                }
                // One timestamp for the whole pass, so every record is judged against the same
                // instant.
                long now = MiviVia.getSystemCurrentTimeMillis();
                natRecords.forEach((id, record) -> {
                    if (record.isExpired(now)) {
                        // The two-argument remove deletes only if the key still maps to this
                        // record, so a record replaced meanwhile is kept.
                        natRecords.remove(id, record);
                    }
                });
                if (natRecords.size() <= MAXIMUM_NAT_RECORDS) {
                    return;
                }
                // Example: 5,120 records left after the expiry pass gives toRemove = 120; the
                // check lets 120 keys be removed and breaks on the 121st.
                int toRemove = natRecords.size() - MAXIMUM_NAT_RECORDS;
                for (Integer key : natRecords.keySet()) {
                    if (toRemove-- <= 0) {
                        break;
                    }
                    natRecords.remove(key);
                }
            });

    /**
     * Every five minutes, starting five minutes after init, removes expired NAT records even when
     * the table is under its cap.
     */
    private void startNATGarbageCollector() {
        executor.scheduleAtFixedRate(() -> {
            LOG.log(Level.FINER, "Starting NATGarbageCollector");
            var deleteCount = new LongAdder();
            long now = MiviVia.getSystemCurrentTimeMillis();
            // The catch keeps an exception from escaping the task, since scheduleAtFixedRate
            // cancels all later runs of a task that throws.
            try {
                natRecords.forEach((id, record) -> {
                    if (record.isExpired(now)) {
                        natRecords.remove(id);
                        deleteCount.increment();
                    }
                });
                LOG.log(Level.FINER, "Deleted {0} nat records", deleteCount.longValue());
            } catch (Exception e) {
                // suppress
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * TagProcessor watches for tag changes on this node and goes through every tunnel to
     * verify the correct tags are in place. This is to support the ability to push endpoint tags to
     * this endpoint and make changes to tunnels by adding and removing tags that define groups of
     * permitted endpoints that can communicate with each other. So, if tags are revoked or erased,
     * then tunnels should be disabled. Conversely, if an endpoint pushes a tag to this endpoint,
     * then a tunnel to the newly permitted endpoints should be made available.
     */
    private final WriteBack tagProcessor =
            new WriteBack(executor, 10L, 100L, TimeUnit.MILLISECONDS, () -> {
                // Steps run in order: collect and trust my tags, ask the core for missing
                // counterparties, revoke stale trusted tags, detach conduits from dropped tags,
                // re-check shared tags for every endpoint, and flush routes if any conduit was
                // purged.
                LOG.log(Level.INFO, "TagProcessor starting ...");
                try {
                    // Retrieve the tags on this endpoint that have HyperSpace Flavor
                    Set<Tag> myHyperSpaceTags = checkMyHyperSpaceTags();
                    // The lookup map, one list of application types per tag, is built only when
                    // this node has HyperSpace tags; otherwise the missing-counterparty step is
                    // skipped and the later steps still run.
                    if (!myHyperSpaceTags.isEmpty()) {
                        // Tell the core to start some delayed lookups for signets that are interested
                        // in the tags on this endpoint
                        List<Signet> listOfMissingCounterParties =
                                ws.lookupMissingSignetsByApplicationType(
                                        generateLookupMatchMap(myHyperSpaceTags));
                        // A null list means the core cannot answer yet; the run stops and
                        // tagProcessorWriteBack is scheduled three seconds later, which does
                        // nothing once shutdown has cleared keepRunning.
                        if (listOfMissingCounterParties == null) {
                            // core is not ready
                            // The following exits this tag processor and allows the thread to finish and be
                            // recovered
                            // This delayed write back will impose some delay on the operation
                            LOG.log(Level.INFO, "Postpone tag processor");
                            executor.schedule(this::tagProcessorWriteBack, 3, TimeUnit.SECONDS);
                            return;
                        }
                        // This node's own signet can come back in the lookup and is removed so no
                        // relationship to itself is requested.
                        listOfMissingCounterParties.remove(ws.getMySignet());
                        if (!listOfMissingCounterParties.isEmpty()) {
                            LOG.log(Level.INFO, "List of missing counterParties includes [{0}]",
                                    listOfMissingCounterParties);
                            ws.requestRelationship(listOfMissingCounterParties);
                        } else {
                            LOG.log(Level.FINE, "No missing counterParties");
                        }
                    } else {
                        LOG.log(Level.FINE, "No tags found");
                    }
                    // Check if any of the trusted tags are not active any longer
                    // Revoke those tags
                    ws.getTrustedTags().forEach(tagID -> {
                        // A trusted tag ID is revoked when no current HyperSpace tag carries that
                        // ID; if myHyperSpaceTags is empty, every trusted tag is revoked.
                        if (extractTagFromSet(myHyperSpaceTags, tagID) == null) {
                            LOG.log(Level.INFO, "Removing trusted tag {0}", tagID);
                            ws.removeTrustedTag(tagID);
                        }
                    });
                    // Remove any conduits to endpoints that no longer have a HyperSpace tag in common
                    var flushRIB = new AtomicBoolean(false);
                    // The flag is an AtomicBoolean because the lambdas below cannot assign a
                    // local; stale tags are collected here and removed after the walk over
                    // tagToHyperSpaceConduits.
                    var tagsToDelete = new ArrayList<Tag>();
                    tagToHyperSpaceConduits.forEach((tag, conduits) -> {
                        if (!myHyperSpaceTags.contains(tag)) {
                            LOG.log(Level.INFO,
                                    "Tag {0} is no longer valid, removing {1} associated conduits",
                                    new Object[] {tag.tagName, conduits.size()});
                            // Each conduit loses only the stale tag; a conduit left with no tags
                            // is purged, and the relationship is revoked only when its destination
                            // is in a different federation from this node.
                            conduits.forEach(conduit -> {
                                conduit.tags.remove(tag);
                                if (conduit.tags.isEmpty()) {
                                    LOG.log(Level.INFO,
                                            "No more conduits to [{0}], revoking relationship",
                                            conduit.destinationEndpointID);
                                    purgeConduit(conduit.destinationEndpointID);
                                    if (!ws.getMyFederationID().equals(conduit.destinationFederationID)) {
                                        ws.revokeRelationship(conduit.destinationFederationID, false);
                                    }
                                    flushRIB.set(true);
                                }
                            });
                            tagsToDelete.add(tag);
                        } else {
                            LOG.log(Level.FINE, "Tag [{0}] is still valid and has {1} associated conduits",
                                    new Object[] {tag.tagName, conduits.size()});
                        }
                    });
                    tagsToDelete.forEach(tagToHyperSpaceConduits::remove);
                    // Re-evaluate all endpoints to make sure there are valid tags between signets
                    ws.getAllOtherEndpoints().forEach(endpoint -> {
                        // This pass recomputes shared tags from each endpoint's published tags, so
                        // it also catches tags the counterparty dropped, which the previous pass
                        // cannot see.
                        List<Tag> counterPartyTags = getHyperSpaceConduitTagsThatIHaveInCommonWith(endpoint);
                        HyperSpaceConduit hyperSpaceConduit =
                                counterPartyEndpointIDToHyperSpaceConduit.get(endpoint.getEndpointID());
                        if (hyperSpaceConduit != null) {
                            hyperSpaceConduit.setTags(counterPartyTags);
                            if (hyperSpaceConduit.tags.isEmpty()) {
                                purgeConduit(hyperSpaceConduit.destinationEndpointID);
                                flushRIB.set(true);
                                if (!ws.getMyFederationID().equals(hyperSpaceConduit.destinationFederationID)) {
                                    ws.revokeRelationship(hyperSpaceConduit.destinationFederationID, false);
                                }
                            }
                        }
                    });
                    // Make sure the RIB is flushed and rebuilt if changes were made to the conduits
                    if (flushRIB.get()) {
                        // Clearing the RIB also empties notRoutable and the hot cache, so the next
                        // packet to each address is routed again against the remaining conduits.
                        LOG.log(Level.INFO, "Flushing RIB");
                        clearRoutingInformationBase();
                    }
                } catch (Exception e) {
                    // Any failure is logged and the run ends normally, so later write-backs can
                    // still run the processor.
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                }
                LOG.log(Level.FINE, "Done tag processing");
            });

    /**
     * Target of the delayed retry scheduled by the tag processor; after shutdown it does nothing.
     */
    private void tagProcessorWriteBack() {
        if (keepRunning) {
            tagProcessor.writeBack();
        }
    }

    /**
     * Records whether suspendAllConduits was the last call; isSuspended reports it.
     */
    private boolean allConduitsSuspended = false;

    /**
     * Suspend all conduits and mark them as suspended until they are resumed
     */
    public void suspendAllConduits() {
        LOG.log(Level.FINE, "Suspending all conduits");
        // The flag is set before the conduits are walked; suspend is called on each conduit
        // present in the map at that time.
        allConduitsSuspended = true;
        counterPartyEndpointIDToHyperSpaceConduit.forEach((endpointID, conduit) -> conduit.suspend());
    }

    boolean isSuspended() {
        return allConduitsSuspended;
    }

    /**
     * Resume all conduits that might have been suspended
     */
    public void resumeAllConduits() {
        LOG.log(Level.FINE, "Resuming all conduits");
        allConduitsSuspended = false;
        counterPartyEndpointIDToHyperSpaceConduit.forEach((endpointID, conduit) -> conduit.resume());
    }

    /**
     * Lets the egress loop consult the RIB again for these addresses; the RIB itself is left as it
     * is.
     */
    void purgeNotRoutable(List<IPAddress> ipAddresses) {
        for (var addr : ipAddresses) {
            notRoutable.remove(ipAddressToInt(addr));
        }
    }

    public ConcurrentLRUCache<IPAddress, HyperSpaceConduit> getRoutingInformationBase() {
        return routingInformationBase;
    }

    /**
     * Evicts each address from the RIB and then asks TunnelManager to delete the matching routes.
     */
    public void purgeAddresses(List<IPAddress> ipAddresses) {
        ipAddresses.forEach(routingInformationBase::remove);
        TunnelManager.deleteRoutes(ipAddresses);
    }

    /**
     * Rebuilds address objects from the packed ints, for example 0x0A000001 becomes bytes 10, 0,
     * 0, 1, i.e. 10.0.0.1.
     */
    public List<IPAddress> getNotRoutable() {
        List<IPAddress> result = new ArrayList<>(notRoutable.size());
        for (int ip : notRoutable) {
            // Reconstruct a lightweight IPv4Address representation from the encoded int
            byte[] b = new byte[] { (byte) (ip >> 24), (byte) (ip >> 16),
                (byte) (ip >> 8), (byte) ip };
            result.add(new IPv4Address(b, 0, 4));
        }
        return result;
    }

    /**
     * Resets all three routing layers (negative set, RIB and hot cache) together so none of them
     * keeps a stale conduit.
     */
    void clearRoutingInformationBase() {
        notRoutable.clear();
        routingInformationBase.clear();
        Arrays.fill(hotCacheKeys, 0);
        Arrays.fill(hotCacheValues, null);
    }

    private static int ipAddressToInt(IPAddress ipAddress) {
        byte[] b = ipAddress.getBytes();
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
                | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    // Singleton Pattern
    public static HyperSpaceConduitManager getInstance() {
        // The holder class is initialized on the first call, and JVM class initialization runs the
        // constructor exactly once.
        return SingletonHelper.INSTANCE;
    }

    private HyperSpaceConduitManager() {
        init();
    }

    /**
     * Listeners are registered before the workers start, so endpoint events arriving during
     * startup already reach this instance; restoring conduits runs on its own thread and waits for
     * TunnelManager.
     */
    private void init() {
        // Turns off Netty leak detection for the whole process, not only for this class.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED);
        LOG.log(Level.INFO, "HyperSpace Conduit Manager Startup");
        ws = MiviVia.getInstance();
        myEndpointID = ws.getMyEndpointID();
        ws.addEndpointChangeListener(this);
        ws.addEndpointConnectionChangeListener(this);
        ws.setHyperSpaceConduitListener(this);
        restoreHyperSpaceConduits();
        startIngressCountWorker();
        startEgressQueue();
        startRelationshipGarbageCollector();
        startNATGarbageCollector();
    }

    public static long getDroppedEgressPackets() {
        return droppedEgressPackets.sum();
    }

    /**
     * The array always has a single element, the depth of the one egress queue.
     */
    public static int[] getEgressQueueDepths() {
        return new int[] { egressQueue.size() };
    }

    public static int getTotalEgressQueueDepth() {
        return egressQueue.size();
    }

    /**
     * Synchronized and guarded by keepRunning, so only the first call does any work. Listeners are
     * removed first so no new conduits appear during teardown; clearing keepRunning lets the
     * egress loop exit after its current wait, and lets the count worker drain its queue before
     * exiting.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            System.out.println("HyperSpace Conduit Manager shutting down...");
            ws.removeEndpointChangeListener(this);
            ws.removeEndpointConnectionChangeListener(this);
            ws.setHyperSpaceConduitListener(null);
            // ConcurrentHashMap allows removing the current key inside forEach, so each tag entry
            // is removed right after its conduits are shut down.
            tagToHyperSpaceConduits.forEach((tag, conduits) -> {
                // Close Conduits
                conduits.forEach(HyperSpaceConduit::shutdown);
                tagToHyperSpaceConduits.remove(tag);
            });
            tagProcessor.shutdown();
            if (ingressCountWorkerThread != null) {
                ingressCountWorkerThread.interrupt();
            }
            counterPartyEndpointIDToHyperSpaceConduit.clear();
            // Cancels the NAT and relationship collectors and any pending write-back or retry
            // tasks.
            executor.shutdownNow();
        }
    }

    /**
     * Return a snapshot of the conduits by endpointID
     *
     * @return ConcurrentHashMap of conduits
     */
    public ConcurrentHashMap<EndpointID, HyperSpaceConduit> getConduitsByEndpointID() {
        // A copy: later changes to the live map do not show up in it, though the conduit objects
        // themselves are shared.
        return new ConcurrentHashMap<>(counterPartyEndpointIDToHyperSpaceConduit);
    }

    /**
     * Return a snapshot of the conduits
     *
     * @return ArrayList of conduits
     */
    public List<HyperSpaceConduit> getHyperSpaceConduits() {
        return new ArrayList<>(counterPartyEndpointIDToHyperSpaceConduit.values());
    }

    /**
     * Works on a copy of the packet bytes. With origin NAT, the destination address at offset 16
     * is overwritten with the counterparty's address, checksums are recomputed, and a NATRecord
     * remembers the conduit and the pre-NAT destination so replies can be translated back.
     */
    private ByteBuf prepareEgressFrame(HyperSpaceConduit hyperSpaceConduit, Tun4Packet tun4Packet,
            IPAddress destinationIPAddress) {
        var rawIPPacket = extractRawPacketBytes(tun4Packet);
        // Origin NAT to counter party address if configured to do so
        if (hyperSpaceConduit.shouldOriginNat(destinationIPAddress)) {
            LOG.log(Level.FINER, "Forward NAT");
            // Offset 16 is the IPv4 destination address field.
            System.arraycopy(hyperSpaceConduit.counterPartyIPv4AddressByteArray, 0, rawIPPacket, 16,
                    hyperSpaceConduit.counterPartyIPv4AddressByteArray.length);
            // Must come before the frame is sent, because the address is part of both the IP
            // header checksum and the TCP/UDP pseudo-header.
            correctHeaderChecksum(rawIPPacket);
            // For TCP/UDP the key is the source port, which the rewrite leaves unchanged; -1 means
            // a protocol other than ICMP, TCP or UDP, and such packets get no record.
            int natReference = deriveNATReferenceFromRawIPPacket(rawIPPacket, true);
            if (natReference != -1) {
                NATRecord natRecord = natRecords.get(natReference);
                // Record the mapping so replies can be reverse translated;
                // new records trigger a trim of the NAT table.
                if (natRecord == null) {
                    // Protocol byte 1 marks the record as ICMP, so convertToByteBuf drops it after
                    // the first matching reply.
                    natRecords.put(natReference,
                            new NATRecord(hyperSpaceConduit, destinationIPAddress,
                                    rawIPPacket[9] == 1));
                    trimNATWriteBack.writeBack();
                } else {
                    // An existing record is touched, not replaced, so it keeps the conduit and
                    // address it was first given.
                    natRecord.touch();
                }
            }
        }
        // Netty's wrappedBuffer shares the array without copying, so the returned frame is backed
        // by the rewritten bytes.
        return Unpooled.wrappedBuffer(rawIPPacket);
    }

    /**
     * Wraps the reverse-translated bytes from convertToByteBuf in a Tun4Packet.
     */
    private Tun4Packet convertToTun4Packet(byte[] rawIPPacket) {
        return new Tun4Packet(convertToByteBuf(rawIPPacket));
    }

    /**
     * Rewrites rawIPPacket in place and wraps it, so the caller's array afterwards holds the
     * translated packet. On a match, the record's address bytes go into the source field at offset
     * 12; the reply then shows the original destination as its source, as the host expects.
     */
    private ByteBuf convertToByteBuf(byte[] rawIPPacket) {
        // Reverse NAT if needed
        int natReference = deriveNATReferenceFromRawIPPacket(rawIPPacket, false);
        if (natReference != -1) {
            NATRecord natRecord = natRecords.get(natReference);
            if (natRecord != null) {
                LOG.log(Level.FINER, "Reverse NAT");
                System.arraycopy(natRecord.ipAddressByteArray, 0, rawIPPacket, 12,
                        natRecord.ipAddressByteArrayLength);
                correctHeaderChecksum(rawIPPacket);
                // An ICMP record serves one reply and is removed; TCP and UDP records stay and are
                // touched for further replies.
                if (natRecord.isICMP) {
                    natRecords.remove(natReference);
                } else {
                    natRecord.touch();
                }
            }
        }
        return Unpooled.wrappedBuffer(rawIPPacket);
    }


    /**
     * ByteBufUtil.getBytes copies the readable bytes, so the later release of the packet cannot
     * affect the frame.
     */
    private byte[] extractRawPacketBytes(Tun4Packet tun4Packet) {
        var content = tun4Packet.content();
        return ByteBufUtil.getBytes(content);
    }

    /**
     * Header length is the low nibble of byte 0 times 4; an IHL of 5 gives 20. TCP and UDP keep
     * both ports in their first four bytes, so offset 0 is the source port (forward) and offset 2
     * the destination port (reverse). A signed protocol byte above 127 matches no case and yields
     * -1.
     */
    private int deriveNATReferenceFromRawIPPacket(byte[] rawIPPacket, boolean forwardNat) {
        int ipv4HeaderLength = (rawIPPacket[0] & 0x0F) * 4;
        int reference = -1;
        switch (rawIPPacket[9]) {
            // ICMP
            case 1:
                // Two 16-bit words from bytes 4 to 7 of the ICMP header form one int, the same on
                // request and reply, so no direction flag is needed.
                reference = (getUnsignedShort(rawIPPacket, 4 + ipv4HeaderLength) << 16)
                        | getUnsignedShort(rawIPPacket, 6 + ipv4HeaderLength);
                break;
            // TCP
            case 6:
                if (forwardNat) {
                    reference = getUnsignedShort(rawIPPacket, 0 + ipv4HeaderLength);
                } else {
                    reference = getUnsignedShort(rawIPPacket, 2 + ipv4HeaderLength);
                }
                break;
            // UDP
            case 17:
                if (forwardNat) {
                    reference = getUnsignedShort(rawIPPacket, 0 + ipv4HeaderLength);
                } else {
                    reference = getUnsignedShort(rawIPPacket, 2 + ipv4HeaderLength);
                }
                break;
        }
        LOG.log(Level.FINEST, "Found packet reference marker {0}", reference);
        return reference;
    }

    /**
     * Recomputes the IPv4 header checksum, then, for TCP or UDP, the transport checksum over the
     * pseudo-header and the whole segment; other protocols get only the header checksum.
     */
    private void correctHeaderChecksum(byte[] rawIPPacket) {
        int ipv4HeaderLength = (rawIPPacket[0] & 0x0F) * 4;
        LOG.log(Level.FINER, "IPV4 Header Length = {0}", ipv4HeaderLength);
        // Erase the IPV4 header checksum
        rawIPPacket[10] = 0;
        rawIPPacket[11] = 0;
        // Compute the IPV4 header checksum
        int checkSum = 0;
        // Sums the ten 16-bit words in bytes 0 to 19.
        for (int offset = 0; offset < 20; offset = offset + 2) {
            checkSum += getUnsignedShort(rawIPPacket, offset);
        }
        // Carries are folded back twice to fit 16 bits: a sum of 0x2A3B4 becomes 0xA3B4 + 0x2 =
        // 0xA3B6, whose complement is 0x5C49.
        checkSum = (checkSum & 0xFFFF) + (checkSum >>> 16);
        checkSum = ~((checkSum & 0xFFFF) + (checkSum >> 16)) & 0xFFFF;
        rawIPPacket[10] = (byte) ((checkSum >> 8) & 0xFF);
        rawIPPacket[11] = (byte) (checkSum & 0xFF);
        // Determine protocol and correct data checksum
        switch (rawIPPacket[9]) {
            // TCP
            case 6:
                // Pseudo-header: the words at 12 to 19 are the source and destination addresses,
                // then protocol 6 and the segment length; for a 60-byte packet with a 20-byte
                // header the length is 40.
                checkSum = 0;
                for (int offset = 12; offset < 20; offset = offset + 2) {
                    checkSum += getUnsignedShort(rawIPPacket, offset);
                }
                // Protocol
                checkSum += 6;
                // TCP segment length
                checkSum += rawIPPacket.length - ipv4HeaderLength;
                // Erase current checksum
                rawIPPacket[16 + ipv4HeaderLength] = 0;
                // The TCP checksum sits 16 bytes into the TCP header and is zeroed before the
                // segment is summed.
                rawIPPacket[16 + ipv4HeaderLength + 1] = 0;
                // If length is an odd number, a dummy 0x00, should be added for the checksum computation
                if ((rawIPPacket.length & 1) == 1) {
                    for (int offset = 0 + ipv4HeaderLength; offset < (rawIPPacket.length - 1); offset = offset + 2) {
                        checkSum += getUnsignedShort(rawIPPacket, offset);
                    }
                    checkSum += (rawIPPacket[rawIPPacket.length - 1] & 0xFF) << 8;
                } else {
                    for (int offset = 0 + ipv4HeaderLength; offset < rawIPPacket.length; offset = offset + 2) {
                        checkSum += getUnsignedShort(rawIPPacket, offset);
                    }
                }
                checkSum = (checkSum & 0xFFFF) + (checkSum >>> 16);
                checkSum = ~((checkSum & 0xFFFF) + (checkSum >> 16)) & 0xFFFF;
                rawIPPacket[16 + ipv4HeaderLength] = (byte) ((checkSum >> 8) & 0xFF);
                rawIPPacket[16 + ipv4HeaderLength + 1] = (byte) (checkSum & 0xFF);
                LOG.log(Level.FINER, "Corrected TCP Header Checksum");
                break;
            // UDP
            case 17:
                // Same pseudo-header scheme as TCP with protocol 17; the UDP length is again
                // derived from the array length.
                checkSum = 0;
                for (int offset = 12; offset < 20; offset = offset + 2) {
                    checkSum += getUnsignedShort(rawIPPacket, offset);
                }
                // Protocol
                checkSum += 17;
                // UDP datagram length
                checkSum += rawIPPacket.length - ipv4HeaderLength;
                // Erase current checksum
                rawIPPacket[6 + ipv4HeaderLength] = 0;
                // The UDP checksum sits 6 bytes into the UDP header.
                rawIPPacket[6 + ipv4HeaderLength + 1] = 0;
                // If length is an odd number, a dummy 0x00, should be added for the checksum computation
                if ((rawIPPacket.length & 1) == 1) {
                    for (int offset = 0 + ipv4HeaderLength; offset < (rawIPPacket.length - 1); offset = offset + 2) {
                        checkSum += getUnsignedShort(rawIPPacket, offset);
                    }
                    checkSum += (rawIPPacket[rawIPPacket.length - 1] & 0xFF) << 8;
                } else {
                    for (int offset = 0 + ipv4HeaderLength; offset < rawIPPacket.length; offset = offset + 2) {
                        checkSum += getUnsignedShort(rawIPPacket, offset);
                    }
                }
                checkSum = (checkSum & 0xFFFF) + (checkSum >>> 16);
                checkSum = ~((checkSum & 0xFFFF) + (checkSum >> 16)) & 0xFFFF;
                rawIPPacket[6 + ipv4HeaderLength] = (byte) ((checkSum >> 8) & 0xFF);
                rawIPPacket[6 + ipv4HeaderLength + 1] = (byte) (checkSum & 0xFF);
                LOG.log(Level.FINER, "Corrected UDP Header Checksum");
                break;
        }
    }

    /**
     * Big-endian 16-bit read; offset + 1 must be inside the array or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private int getUnsignedShort(byte[] packet, int offset) {
        return ((packet[offset] & 0xFF) << 8) | (packet[offset + 1] & 0xFF);
    }

    /**
     * Returns a copy, so callers can inspect the table without holding up egress or ingress.
     */
    Map<Integer, NATRecord> getNATRecords() {
        return new HashMap<>(natRecords);
    }

    void clearNATRecords() {
        natRecords.clear();
    }

    /**
     * Runs during static initialization, so LOG must stay declared above EGRESS_QUEUE_CAPACITY. An
     * explicit system property wins; otherwise a 4 GiB max heap gives 2 GiB / 2048 = 1,048,576
     * slots, and the result is never below 1024.
     */
    private static int computeEgressQueueCapacity() {
        Integer explicit = Integer.getInteger("io.miviVia.hyperSpace.egressQueueCapacity");
        if (explicit != null) {
            return explicit;
        }
        // Estimate ~2 KB per queued packet and allocate up to 50% of max heap
        long halfMaxHeap = Runtime.getRuntime().maxMemory() / 2;
        long estimated = halfMaxHeap / 2048;
        int capacity = (int) Math.min(estimated, Integer.MAX_VALUE);
        int result = Math.max(capacity, 1024);
        LOG.log(Level.INFO,
                "Egress queue capacity set to {0} packets (50% of {1} MB max heap / 2 KB per packet)",
                new Object[] {result, Runtime.getRuntime().maxMemory() / (1024 * 1024)});
        return result;
    }

    // Build the map of tag to the application types that should be looked up for it,
    // depending on the role of this agent
    Map<TagID, List<String>> generateLookupMatchMap(Set<Tag> hyperSpaceTags) {
        // For each tag, the application types to look up follow the first matching role in this
        // order: federation agent, connection agent, proxy agent, the tag's service-to-service
        // attribute, then the default list. Tags with the same tagID overwrite one another.
        Map<TagID, List<String>> result = new HashMap<>();
        hyperSpaceTags.forEach(tag -> {
            // As a federation agent, tags marked as federation tags look up only other federation
            // agents; every other tag looks up service, connection and proxy agents.
            if (AgentConfiguration.FEDERATION_AGENT) {
                if (TagConfiguration.isHyperSpaceFederationTag(tag)) {
                    result.put(tag.tagID, List.of("io.miviVia.hyperspace.federationAgent"));
                } else {
                    result.put(tag.tagID, List.of("io.miviVia.hyperspace.serviceAgent",
                            "io.miviVia.hyperspace.connectionAgent",
                            "io.miviVia.hyperspace.proxyAgent"));
                }
            } else if (AgentConfiguration.CONNECTION_AGENT) {
                result.put(tag.tagID, List.of("io.miviVia.hyperspace.federationAgent",
                        "io.miviVia.hyperspace.serviceAgent"));
            } else if (AgentConfiguration.PROXY_AGENT) {
                result.put(tag.tagID, List.of("io.miviVia.hyperspace.federationAgent",
                        "io.miviVia.hyperspace.connectionAgent",
                        "io.miviVia.hyperspace.proxyAgent",
                        "io.miviVia.hyperspace.serviceAgent"));
            } else if (isServiceToServiceConduitEnabled(tag)) {
                result.put(tag.tagID, List.of("io.miviVia.hyperspace.serviceAgent",
                        "io.miviVia.hyperspace.connectionAgent",
                        "io.miviVia.hyperspace.federationAgent",
                        "io.miviVia.hyperspace.proxyAgent"));
            } else {
                result.put(tag.tagID, List.of("io.miviVia.hyperspace.federationAgent",
                        "io.miviVia.hyperspace.connectionAgent",
                        "io.miviVia.hyperspace.proxyAgent"));
            }
        });
        LOG.log(Level.INFO, "Lookup matchMap is {0}", result);
        return result;
    }

    /**
     * True only if the attribute is present and parses as true (case-insensitive "true"); a
     * missing attribute or any other value gives false.
     */
    private boolean isServiceToServiceConduitEnabled(Tag tag) {
        if (tag.attributes.isEmpty()) {
            return false;
        }
        if (!tag.attributes.containsKey("enableServiceToServiceConduits")) {
            return false;
        }
        return Boolean.parseBoolean(tag.attributes.get("enableServiceToServiceConduits"));
    }

    /**
     * The worker runs on a virtual thread; shutdown interrupts it through the saved reference.
     */
    private void startIngressCountWorker() {
        ingressCountWorkerThread = Thread.ofVirtual().name("Ingress Count Worker")
                .start(this::processIngressCountQueue);
    }

    /**
     * The loop goes on after shutdown until the queue is empty, so jobs queued before shutdown are
     * still counted. The finally returns each polled job to the pool even when processing throws.
     */
    private void processIngressCountQueue() {
        LOG.log(Level.INFO, "Starting HyperSpace ingress count worker");
        while (keepRunning || !ingressCountQueue.isEmpty()) {
            IngressCountJob job = null;
            try {
                job = ingressCountQueue.pollWait(INGRESS_COUNT_SPIN_ITERATIONS,
                        INGRESS_COUNT_PARK_NANOS);
                if (job == null) {
                    continue;
                }
                processIngressCountJob(job);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unable to process ingress count job", e);
            } finally {
                if (job != null) {
                    releaseIngressCountJob(job);
                }
            }
        }
        LOG.log(Level.INFO, "Exit HyperSpace ingress count worker");
    }

    /**
     * Detached egress thread: drains the egress queue and forwards packets
     * to counter parties with minimal latency. Uses a spin-park strategy
     * for low latency without burning CPU when idle.
     */
    private void startEgressQueue() {
        // The egress loop gets a dedicated platform thread rather than a virtual one.
        Thread.ofPlatform()
                .name("Tunnel Egress Queue")
                .priority(Thread.NORM_PRIORITY)
                .start(() -> {
                    LOG.log(Level.INFO, "Starting HyperSpace tunnel egress queue");
                    processEgressQueue();
                });
    }

    private void processEgressQueue() {
        // Reused for every batch and cleared at the end of each, so the loop allocates no list per
        // batch.
        List<Tun4Packet> drainBatch = new ArrayList<>(64);
        // Local because only this thread uses it; it drives the one-in-N timing sample.
        long egressCounter = 0;
        while (keepRunning) {
            // Block until at least one packet is available (spin then park)
            Tun4Packet first =
                    egressQueue.pollWait(EGRESS_SPIN_ITERATIONS, EGRESS_PARK_NANOS);
            if (first == null)
                continue;
            drainBatch.add(first);
            // Drain up to 64 packets in a tight loop without blocking
            Tun4Packet next;
            // After the first packet, further packets are taken without waiting, up to 64 per
            // batch.
            while (drainBatch.size() < 64
                    && (next = egressQueue.poll()) != null) {
                drainBatch.add(next);
            }
            for (var tun4Packet : drainBatch) {
                egressCounter++;
                boolean sample = (egressCounter % TIMING_SAMPLE_RATE) == 0;
                long start = sample ? System.nanoTime() : 0L;
                try {
                    // After shutdown the rest of the batch is skipped, but continue still runs the
                    // finally, so each packet is released.
                    if (!keepRunning) {
                        continue;
                    }
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "Forwarding: {0}, Protocol: {1}", new Object[] {
                            tun4Packet.toString(), tun4Packet.protocol()
                        });
                    }
                    // Extract destination IP as int (no allocation)
                    int destIPInt = tun4Packet.content().getInt(16);
                    long routeStart = sample ? System.nanoTime() : 0L;
                    if (notRoutable.contains(destIPInt)) {
                        if (sample)
                            egressRouteLookupNanos.add(System.nanoTime() - routeStart);
                        LOG.log(Level.FINE, "{0} is not routable",
                                tun4Packet.destinationAddress());
                        continue;
                    }
                    // Block remote management TCP packets
                    if (!remoteManagementAllowed && isRemoteManagementTCPPacket(tun4Packet)) {
                        // remoteManagementAllowed is refreshed by getMyHyperSpaceTags from the
                        // settings tags; while it is false, TCP to ports 42586 to 42589 is
                        // dropped.
                        LOG.log(Level.WARNING,
                                "Blocking attempt to connect to remote management interface");
                        continue;
                    }
                    // Check hot cache first (direct-mapped, one array access), then RIB
                    int hotSlot = destIPInt & HOT_CACHE_MASK;
                    // A hot hit needs both a matching key and a conduit that is still connected;
                    // anything else falls through to the RIB, whose loader runs on a miss.
                    HyperSpaceConduit hyperSpaceConduit = null;
                    IPAddress destinationIPAddress;
                    if (hotCacheKeys[hotSlot] == destIPInt) {
                        hyperSpaceConduit = hotCacheValues[hotSlot];
                    }
                    if (hyperSpaceConduit != null && hyperSpaceConduit.isConnected()) {
                        destinationIPAddress = tun4Packet.destinationAddress();
                    } else {
                        // Full routing lookup, then populate hot cache
                        destinationIPAddress = tun4Packet.destinationAddress();
                        hyperSpaceConduit = routingInformationBase.get(destinationIPAddress);
                        // Only connected conduits are cached, and each fill overwrites whatever
                        // was in that slot, so two busy addresses that share a slot keep evicting
                        // each other.
                        if (hyperSpaceConduit != null && hyperSpaceConduit.isConnected()) {
                            hotCacheKeys[hotSlot] = destIPInt;
                            hotCacheValues[hotSlot] = hyperSpaceConduit;
                        }
                    }
                    if (sample)
                        egressRouteLookupNanos.add(System.nanoTime() - routeStart);
                    // Packets with no conduit, or only a disconnected one, are dropped; the hex
                    // dump is built only when FINEST logging is on.
                    if (hyperSpaceConduit == null || !hyperSpaceConduit.isConnected()) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            var byteArray = ByteBufUtil.getBytes(tun4Packet.content());
                            var hex = HexFormat.of().withUpperCase()
                                    .formatHex(byteArray);
                            LOG.log(Level.FINEST, "Can not forward packet {0}, details:: {1}",
                                    new Object[] {tun4Packet.toString(), hex});
                        }
                        continue;
                    }
                    // NAT the packet: rewrite destination IP, fix checksums
                    long natStart = sample ? System.nanoTime() : 0L;
                    // Copies the packet bytes and applies origin NAT where the conduit asks for
                    // it; the returned frame is independent of the packet buffer.
                    ByteBuf egressFrame =
                            prepareEgressFrame(hyperSpaceConduit, tun4Packet, destinationIPAddress);
                    if (sample)
                        egressNatNanos.add(System.nanoTime() - natStart);
                    // The size is read before the frame is passed to sendHyperSpaceConduitData,
                    // and is used for both the send statistics and the byte counter.
                    int frameBytes = egressFrame.readableBytes();
                    long sendStart = sample ? System.nanoTime() : 0L;
                    HyperSpace.incrementSendCount(destinationIPAddress,
                            hyperSpaceConduit.destinationEndpointID, frameBytes);
                    ws.sendHyperSpaceConduitData(hyperSpaceConduit.destinationEndpointID,
                            egressFrame);
                    if (sample)
                        egressSendNanos.add(System.nanoTime() - sendStart);
                    egressProcessedPackets.increment();
                    egressProcessedBytes.add(frameBytes);
                } finally {
                    // Every path releases the packet: dropped, forwarded, skipped after shutdown,
                    // or thrown.
                    tun4Packet.release();
                    if (sample)
                        egressProcessNanos.add(System.nanoTime() - start);
                }
            }
            drainBatch.clear();
        }
        LOG.log(Level.INFO, "Exit tunnel egress queue");
    }

    /**
     * Byte-array form of the remote-management check: returns false for null, short or non-TCP
     * packets, and true when the TCP destination port is 42586 to 42589.
     */
    private boolean isRemoteManagementTCP(byte[] rawIPPacket) {
        if (rawIPPacket == null || rawIPPacket.length < 20) {
            return false;
        }

        // Check if it's TCP (protocol number 6)
        if ((rawIPPacket[9] & 0xFF) != 6) {
            return false;
        }

        // Get the IP header length to locate the TCP header
        int ipv4HeaderLength = (rawIPPacket[0] & 0x0F) * 4;

        // Ensure we have enough bytes for the TCP destination port
        if (rawIPPacket.length < ipv4HeaderLength + 4) {
            return false;
        }

        // Extract destination port from TCP header (bytes 2-3 of TCP header)
        int destinationPort = ((rawIPPacket[ipv4HeaderLength + 2] & 0xFF) << 8)
                | (rawIPPacket[ipv4HeaderLength + 3] & 0xFF);

        // Check if destination port is in the remote management range
        return destinationPort >= 42586 && destinationPort <= 42589;
    }

    /**
     * Add support for Remote Management blocking
     * @param tun4Packet the packet to be checked for remote management ports
     * @return true if the packet is TCP addressed to a remote management port
     */
    private boolean isRemoteManagementTCPPacket(Tun4Packet tun4Packet) {
        // Reads by absolute index without copying, and each read is preceded by a length check, so
        // a truncated packet returns false.
        var buf = tun4Packet.content();
        // Minimum IPv4 header is 20 bytes
        if (buf.readableBytes() < 20) {
            return false;
        }
        // IPv4 protocol field at byte offset 9
        if ((buf.getByte(9) & 0xFF) != 6) { // 6 == TCP
            return false;
        }
        // Header length is lower nibble * 4 bytes
        int ipv4HeaderLength = (buf.getByte(0) & 0x0F) * 4;
        // TCP destination port is bytes 2-3 of the TCP header (offset +2)
        int tcpDestPortOffset = ipv4HeaderLength + 2;
        // Ensure there is enough data for the TCP destination port
        if (buf.readableBytes() < tcpDestPortOffset + 2) {
            return false;
        }
        int destinationPort = buf.getUnsignedShort(tcpDestPortOffset);
        return destinationPort >= 42586 && destinationPort <= 42589;
    }

    /**
     * The wait polls every 100 ms until TunnelManager is ready or shutdown starts; it then creates
     * conduits for every known endpoint and runs the tag processor once to reconcile tags.
     */
    private void restoreHyperSpaceConduits() {
        Thread.ofVirtual().name("Restoring Conduits").start(() -> {
            // Retrieve all published endpoints
            LOG.log(Level.INFO, "Preparing to restore HyperSpace Conduits");
            // this construct is a low-priority wait so that other components have
            // the opportunity to finish their startup
            // this task is not mission-critical and literally can wait for all the resources
            // needed to be available
            LOG.log(Level.INFO, "Waiting for tunnel manager to be ready");
            while (keepRunning && !TunnelManager.getInstance().isReady()) {
                TimeUtils.sleep(100, TimeUnit.MILLISECONDS);
            }
            if (keepRunning) { // make sure service task was not canceled
                LOG.log(Level.INFO, "Restoring conduits");
                // load up the HyperSpace Conduits
                ws.getAllOtherEndpoints().forEach(this::createHyperSpaceConduitsTo);
                LOG.log(Level.INFO, "All other endpoints {0}", ws.getAllOtherEndpointIDs());
                tagProcessor.writeBack();
                LOG.log(Level.INFO, "HyperSpace Conduits Restored");
            }
        });
    }

    /**
     * First run one minute after init, then hourly. It deletes client endpoints that no longer
     * appear among signets matching this node's trusted tags; replicators are never deleted.
     */
    private void startRelationshipGarbageCollector() {
        // purge relationships to counterParties that are no longer trusted
        LOG.log(Level.INFO, "Starting relationship garbage collector");
        executor.scheduleAtFixedRate(() -> {
            LOG.log(Level.FINE, "Checking relationships");
            // Without a replicator the trust data may be incomplete, so nothing is deleted.
            if (!ws.isReplicatorConnected()) {
                LOG.log(Level.FINE, "Skipping garbage collection, no replicator detected");
                return;
            }
            List<EndpointID> endpointIDs = ws.getAllOtherEndpointIDs();
            endpointIDs.removeAll(ws.getReplicatorIDs()); // we only want the clients
            if (endpointIDs.isEmpty()) {
                LOG.log(Level.INFO, "Skipping garbage collection, no counterParties were found");
                return;
            }
            // checkMyHyperSpaceTags also trusts my tags and detaches conduits whose tags changed,
            // so this check has side effects.
            var myTrustedTags = checkMyHyperSpaceTags();
            if (myTrustedTags.isEmpty()) {
                LOG.log(Level.INFO, "I have no trusted tags, revoking {0} relationships",
                        endpointIDs.size());
                deleteHyperSpaceEndpoints();
                return;
            }
            // Query the trusted signets and check that each counterParty is among them
            var allSignets = ws.lookupAllSignetsByApplicationType(
                    generateLookupMatchMap(myTrustedTags));
            // A null answer means the core is not ready; deletion waits for the next hourly run.
            if (allSignets == null) {
                // Core is not ready, prune next round
                LOG.log(Level.INFO, "Skipping garbage collection, core is not ready");
                return;
            }
            if (allSignets.isEmpty()) {
                LOG.log(Level.INFO, "There are no trusted counterParties, revoking {0} relationships",
                        endpointIDs.size());
                deleteHyperSpaceEndpoints();
            } else {
                LOG.log(Level.INFO, "Validating {0} counterParties", endpointIDs.size());
                // Trust is decided by endpoint ID: any client endpoint whose ID is missing from
                // this set is deleted.
                var trustedCounterParties = new HashSet<EndpointID>();
                allSignets.forEach(signet -> trustedCounterParties.add(signet.getEndpointID()));
                boolean changed = false;
                for (var endpointID : endpointIDs) {
                    if (!trustedCounterParties.contains(endpointID)) {
                        LOG.log(Level.INFO, "Endpoint [{0}] is no longer trusted, revoking relationship",
                                endpointID);
                        ws.deleteEndpoint(endpointID);
                        changed = true;
                    }
                }
                if (!changed) {
                    LOG.log(Level.INFO, "No changes in trusted counterParties");
                }
            }
        }, TimeUnit.MINUTES.toMillis(1L), TimeUnit.HOURS.toMillis(1L), TimeUnit.MILLISECONDS);
    }

    /**
     * Deletes every other endpoint except the replicators.
     */
    private void deleteHyperSpaceEndpoints() {
        var endpointIDs = ws.getAllOtherEndpointIDs();
        // Leave the replicators out, only the clients are deleted
        endpointIDs.removeAll(ws.getReplicatorIDs());
        endpointIDs.forEach(ws::deleteEndpoint);
    }

    /**
     * A tag counts when it has the HyperSpace flavor and is also in my own HyperSpace tags; the
     * set collapses equal tags and warns when it meets one. Calling getMyHyperSpaceTags also
     * refreshes remoteManagementAllowed.
     */
    private List<Tag> getHyperSpaceConduitTagsThatIHaveInCommonWith(Endpoint endpoint) {
        // What HyperSpace relevant tags does the counterParty have
        // that I also have?  The answer to this question will be presented as
        // a list associated with the HyperSpaceConduit
        var result = new HashSet<Tag>();
        Set<Tag> myHyperSpaceTags = getMyHyperSpaceTags();
        LOG.log(Level.FINE, "My hyperSpace tags are {0}", myHyperSpaceTags);
        for (var tag : endpoint.getPublicTags()) {
            if (TagConfiguration.isCorrectTagFlavor(tag) && myHyperSpaceTags.contains(tag)) {
                if (!result.add(tag)) {
                    // Should not happen, since two HyperSpace Tags cannot be
                    // in the same tag store.  However, if this does happen, it will
                    // be inconsistent.  Rather than crash here, log it as a warning
                    // to help with debugging.
                    LOG.log(Level.WARNING, "Duplicate tag found in endpoint {0}, tag Name {1}",
                            new Object[] {endpoint.getEndpointID(), tag.tagName});
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Replicators are ignored. Checks run in order: an added endpoint gets conduits; a tag change
     * on this node reruns the tag processor; a signet change updates that counterparty's conduit;
     * content updates refresh its DNS name; tag updates create or retag its conduit.
     */
    public void endpointChanged(Endpoint endpoint, ChangeType changeType,
            ChangeTarget changeTarget) {
        // ignore the replicator since it is very controlled
        if (endpoint.isReplicator()) {
            return;
        }
        EndpointID endpointID = endpoint.getEndpointID();
        if (ChangeType.add.equals(changeType) && ChangeTarget.endpoint.equals(changeTarget)) {
            // create conduits to the new endpoint
            createHyperSpaceConduitsTo(endpoint);
        } else if (endpointID.equals(myEndpointID)) {
            if (ChangeTarget.tag.equals(changeTarget)) {
                tagProcessor.writeBack();
            }
        } else if (ChangeTarget.signet.equals(changeTarget)) {
            // update the signet on the conduit
            HyperSpaceConduit hyperSpaceConduit =
                    counterPartyEndpointIDToHyperSpaceConduit.get(endpointID);
            if (hyperSpaceConduit != null) {
                hyperSpaceConduit.handleEvent(HyperSpaceConduit.EventType.update);
            }
        } else if (ChangeType.update.equals(changeType)) {
            switch (changeTarget) {
                case content -> {
                    var conduit = counterPartyEndpointIDToHyperSpaceConduit.get(endpointID);
                    if (conduit != null) {
                        // A true result from setDNSEntryName triggers an immediate
                        // updateDNSEntries.
                        String dnsEntryName =
                                DNSManager.getInstance().extractDNSEntryNameFrom(endpoint);
                        if (conduit.setDNSEntryName(dnsEntryName)) {
                            // manually trigger the dns update
                            DNSManager.getInstance().updateDNSEntries();
                        }
                    }
                }
                case tag -> {
                    // create a conduit if needed
                    createHyperSpaceConduitsTo(endpoint);
                }
                default -> {
                    // ignore change for now
                }
            }
        }
    }

    /**
     * Tag deletions on any endpoint rerun the tag processor; deleting another endpoint purges its
     * conduit, while deletions on this node's own endpoint other than tags are ignored.
     */
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // ignore the replicator since it is very controlled
        if (endpoint.isReplicator()) {
            return;
        }
        EndpointID endpointID = endpoint.getEndpointID();
        // Remove the conduit to this endpoint
        if (endpointID.equals(myEndpointID)) {
            if (ChangeTarget.tag.equals(changeTarget)) {
                tagProcessor.writeBack();
            }
        } else {
            switch (changeTarget) {
                case tag -> tagProcessor.writeBack();
                case endpoint -> purgeConduit(endpointID);
                default -> {
                }
            }
        }
    }

    /**
     * Remove the conduit from the system and from the conduit lists of its tags
     * @param endpointID to the counterParty
     */
    private void purgeConduit(EndpointID endpointID) {
        // Removing from the endpoint map first keeps new route lookups from choosing the conduit
        // while it shuts down. computeIfPresent returning null drops an empty tag list atomically;
        // routes are not flushed here, and callers that need that, like the tag processor, clear
        // the RIB themselves.
        HyperSpaceConduit hyperSpaceConduit =
                counterPartyEndpointIDToHyperSpaceConduit.remove(endpointID);
        if (hyperSpaceConduit == null) {
            LOG.log(Level.INFO, "No conduit to purge for endpoint {0}", endpointID);
            return;
        }
        LOG.log(Level.INFO, "Purging conduit to {0}", endpointID);
        hyperSpaceConduit.shutdown(); // immediately shutdown the conduit
        hyperSpaceConduit.tags.forEach(tag -> {
            tagToHyperSpaceConduits.computeIfPresent(tag, (t, conduits) -> {
                conduits.remove(hyperSpaceConduit);
                if (conduits.isEmpty()) {
                    LOG.log(Level.INFO, "No more conduits associated with tag [{0}]", tag.tagName);
                    return null;
                }
                return conduits;
            });
        });
    }

    // What sort of HyperSpace tags are defined on this endpoint
    // What HyperSpace tags are trusted
    // Are there tags here that are not trusted
    Set<Tag> checkMyHyperSpaceTags() {
        // For each of my tags, conduits whose checkTagForChanges returns true are detached from
        // that tag's list, and the tag key is dropped once the list empties; the tag is then added
        // to the trusted set if missing.
        Set<Tag> myHyperSpaceTags = getMyHyperSpaceTags();
        LOG.log(Level.FINE, "My list of hyperSpace tags is {0}", myHyperSpaceTags);
        myHyperSpaceTags.forEach(tag -> {
            var hyperSpaceConduits = tagToHyperSpaceConduits.get(tag);
            if (hyperSpaceConduits != null) {
                hyperSpaceConduits.forEach(hyperSpaceConduit -> {
                    if (hyperSpaceConduit.checkTagForChanges(tag)) {
                        // Safe to remove inside forEach because the copy-on-write list iterates a
                        // snapshot.
                        hyperSpaceConduits.remove(hyperSpaceConduit);
                        if (hyperSpaceConduits.isEmpty()) {
                            tagToHyperSpaceConduits.remove(tag);
                        }
                    }
                });
            } else {
                LOG.log(Level.INFO, "[{0}] No conduits found for tag", tag.tagName);
            }
            // Make sure this tag is included in the list of trusted tags
            if (!ws.isTagTrusted(tag.tagID)) {
                LOG.log(Level.INFO, "[{0}] Adding tag to trusted tags", tag.tagName);
                ws.addTrustedTag(tag.tagID);
            }
        });
        return myHyperSpaceTags;
    }

    // Build a list of HyperSpace relevant tags defined on this endpoint
    // Retrieve the HyperSpace tags from the public tags on the local endpoint
    Set<Tag> getMyHyperSpaceTags() {
        // Works on a copy of my public tags. It also updates remoteManagementAllowed from the
        // settings tags, so every caller (tag processor, garbage collector, conduit creation)
        // refreshes that flag.
        LOG.log(Level.FINER, "Getting my hyperSpace tags");
        var result = new HashSet<Tag>();
        List<Tag> myPublicTags = new ArrayList<>(ws.getMyPublicTags());
        for (var tag : myPublicTags) {
            if (TagConfiguration.isCorrectTagFlavor(tag)) {
                LOG.log(Level.FINER, "Tag [{0}] is the correct flavor", tag.tagName);
                if (!result.add(tag)) {
                    // Should not happen, since two HyperSpace Tags cannot be
                    // in the same tag store.  However, if this does happen, it will
                    // be inconsistent.  Rather than crash here, log a warning.
                    LOG.log(Level.WARNING, "Duplicate tag found in my hyperSpace tags, tag Name {0}",
                            tag.tagName);
                }
            }
        }
        // This is the place to check if remote management has been enabled
        // Audit remote management enablement
        var remoteManagementEnabled = SettingsTagConfiguration
                .isRemoteManagementEnabled(SettingsTagConfiguration.readSettingsFromTags(myPublicTags));
        // Logs and changes the flag only when the setting actually flips.
        if (remoteManagementAllowed && !remoteManagementEnabled) {
            LOG.log(Level.INFO, "Remote management is disabled");
            remoteManagementAllowed = false;
        } else if ((!remoteManagementAllowed && remoteManagementEnabled)) {
            LOG.log(Level.INFO, "Remote management is enabled");
            remoteManagementAllowed = true;
        }
        return result;
    }

    /**
     * Read by the egress thread for every packet; written only in getMyHyperSpaceTags.
     */
    private boolean remoteManagementAllowed = false;

    // extract the tag with the tagID out of the set
    private Tag extractTagFromSet(Set<Tag> tags, TagID tagID) {
        // Linear scan by tagID; returns null when no tag in the set has it.
        for (var tag : tags) {
            if (tag.tagID.equals(tagID)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Takes ownership of the packet: it is released here if shutdown has started or the queue is
     * full; otherwise the egress loop releases it.
     */
    public static void queuePacketToCounterParty(Tun4Packet tun4Packet) {
        if (!keepRunning) {
            tun4Packet.release();
            return;
        }
        if (!egressQueue.offer(tun4Packet)) {
            droppedEgressPackets.increment();
            tun4Packet.release();
        } else {
            egressEnqueuedPackets.increment();
        }
    }

    /**
     * Reverse NAT rewrites byteArray in place, so the count job holds translated bytes and counts
     * by the rewritten source address. The host write comes before the count job, keeping
     * statistics off the delivery path.
     */
    public void processHyperSpaceConduitData(EndpointID fromEndpointID, byte[] byteArray) {
        // Random sampling needs no shared counter, unlike the egress loop's counter-based
        // sampling.
        boolean sample = ThreadLocalRandom.current().nextInt(TIMING_SAMPLE_RATE) == 0;
        long start = sample ? System.nanoTime() : 0L;
        try {
            long convertStart = sample ? System.nanoTime() : 0L;
            var byteBuf = convertToByteBuf(byteArray);
            if (sample)
                ingressConvertNanos.add(System.nanoTime() - convertStart);
            long sendStart = sample ? System.nanoTime() : 0L;
            TunnelManager.sendPacketToHost(byteBuf);
            IngressCountJob countJob = acquireIngressCountJob(fromEndpointID, 1);
            countJob.addPacket(byteArray);
            queueIngressCountJob(countJob);
            if (sample)
                ingressSendNanos.add(System.nanoTime() - sendStart);
            ingressProcessedPackets.increment();
            ingressProcessedBytes.add(byteArray.length);
        } finally {
            if (sample)
                ingressProcessNanos.add(System.nanoTime() - start);
        }
    }

    /**
     * The count job is taken before the try so the finally can return it to the pool if anything
     * fails before queueIngressCountJob takes it over; after that point the queue or the inline
     * path owns it.
     */
    public void processHyperSpaceConduitBatchData(EndpointID fromEndpointID, HyperSpaceConduitBatchData batch) {
        boolean sample = ThreadLocalRandom.current().nextInt(TIMING_SAMPLE_RATE) == 0;
        long start = sample ? System.nanoTime() : 0L;
        IngressCountJob countJob = acquireIngressCountJob(fromEndpointID, batch.getFrameCount());
        boolean countJobHandled = false;
        try {
            // Reverse NAT each frame and collect it for batched delivery to the host
            long convertStart = sample ? System.nanoTime() : 0L;
            ArrayList<ByteBuf> byteBufs = new ArrayList<>();
            batch.forEach(frame -> {
                // Each frame becomes its own array, reverse-translated in place and kept by the
                // count job after its buffer goes to the host.
                byte[] rawIPPacket = frame.toByteArray();
                ByteBuf byteBuf = convertToByteBuf(rawIPPacket);
                byteBufs.add(byteBuf);
                countJob.addPacket(rawIPPacket);
            });
            if (sample)
                ingressConvertNanos.add(System.nanoTime() - convertStart);
            long sendStart = sample ? System.nanoTime() : 0L;
            TunnelManager.sendPacketsToHost(byteBufs);
            queueIngressCountJob(countJob);
            countJobHandled = true;
            if (sample)
                ingressSendNanos.add(System.nanoTime() - sendStart);
            ingressProcessedPackets.add(byteBufs.size());
            ingressProcessedBytes.add(batch.getTotalFrameBytes());
        } finally {
            if (!countJobHandled) {
                releaseIngressCountJob(countJob);
            }
            if (sample)
                ingressProcessNanos.add(System.nanoTime() - start);
        }
    }

    private void queueIngressCountJob(IngressCountJob countJob) {
        // A job is processed inline and released here when shutdown has begun or the queue is
        // full; otherwise the worker releases it after processing.
        if (!keepRunning || !ingressCountQueue.offer(countJob)) {
            try {
                processIngressCountJob(countJob);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unable to process ingress count job inline", e);
            } finally {
                releaseIngressCountJob(countJob);
            }
        }
    }

    /**
     * A pooled job reduces the size counter; either way prepare resets the sender, statistics
     * generation and count, and sizes the array for packetCapacity.
     */
    private IngressCountJob acquireIngressCountJob(EndpointID fromEndpointID, int packetCapacity) {
        IngressCountJob countJob = ingressCountJobPool.poll();
        if (countJob != null) {
            ingressCountJobPoolSize.decrementAndGet();
        } else {
            countJob = new IngressCountJob();
        }
        countJob.prepare(fromEndpointID, packetCapacity);
        return countJob;
    }

    /**
     * clear drops the array references first, so pooled jobs do not keep packet bytes alive. The
     * counter is raised before the cap check: with 1024 jobs already pooled the new value is 1025,
     * so it is lowered again and the job is left for garbage collection.
     */
    private void releaseIngressCountJob(IngressCountJob countJob) {
        countJob.clear();
        if (ingressCountJobPoolSize.incrementAndGet() <= MAX_POOLED_INGRESS_COUNT_JOBS) {
            ingressCountJobPool.offer(countJob);
        } else {
            ingressCountJobPoolSize.decrementAndGet();
        }
    }

    private void processIngressCountJob(IngressCountJob countJob) {
        countJob.process();
    }

    /**
     * Counts without a statistics generation. With several packets, counts are grouped by source
     * first: three packets of 60, 60 and 40 bytes from one address make a single call with 3
     * packets and 160 bytes.
     */
    static void countIngressPackets(EndpointID fromEndpointID, List<byte[]> rawIPPackets) {
        if (rawIPPackets == null || rawIPPackets.isEmpty()) {
            return;
        }
        // Fast path: single packet avoids batching HashMap overhead.
        if (rawIPPackets.size() == 1) {
            countIngressPacket(fromEndpointID, rawIPPackets.getFirst());
            return;
        }
        // Batch: group tunnel-level ingress statistics by inner source tunnel IP.
        Map<IPAddress, IngressCountAccumulator> receiveCountsBySource = new HashMap<>();
        for (byte[] rawIPPacket : rawIPPackets) {
            IPAddress sourceIPAddress = extractSourceIPAddress(rawIPPacket);
            if (sourceIPAddress == null) {
                continue;
            }
            receiveCountsBySource
                    .computeIfAbsent(sourceIPAddress, key -> new IngressCountAccumulator())
                    .add(rawIPPacket.length);
        }
        receiveCountsBySource.forEach((sourceIPAddress, count) -> HyperSpace.incrementReceiveCountBy(
                sourceIPAddress, fromEndpointID, count.packets, count.bytes));
    }

    private static void countIngressPacket(EndpointID fromEndpointID, byte[] rawIPPacket) {
        IPAddress sourceIPAddress = extractSourceIPAddress(rawIPPacket);
        if (sourceIPAddress != null) {
            HyperSpace.incrementReceiveCount(sourceIPAddress, fromEndpointID, rawIPPacket.length);
        }
    }

    /**
     * Bytes 12 to 15 hold the IPv4 source address; arrays shorter than 16 bytes give null and are
     * left uncounted.
     */
    private static IPAddress extractSourceIPAddress(byte[] rawIPPacket) {
        if (rawIPPacket == null || rawIPPacket.length < 16) {
            return null;
        }
        // IPv4 source address is byte offset 12 length 4
        return new IPv4Address(rawIPPacket, 12, 16);
    }

    /**
     * Time since class initialization or the last resetPerfCounters.
     */
    public static long getPerfElapsedMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - perfStartNanos.get());
    }

    public static long getEgressEnqueuedPackets() {
        return egressEnqueuedPackets.sum();
    }

    public static long getEgressProcessedPackets() {
        return egressProcessedPackets.sum();
    }

    public static long getEgressProcessedBytes() {
        return egressProcessedBytes.sum();
    }

    // The timing sums cover one packet in TIMING_SAMPLE_RATE, so the nanosecond getters scale them up by it.
    public static long getEgressProcessNanos() {
        return egressProcessNanos.sum() * TIMING_SAMPLE_RATE;
    }

    public static long getIngressProcessedPackets() {
        return ingressProcessedPackets.sum();
    }

    public static long getIngressProcessedBytes() {
        return ingressProcessedBytes.sum();
    }

    public static long getIngressProcessNanos() {
        return ingressProcessNanos.sum() * TIMING_SAMPLE_RATE;
    }

    public static long getEgressRouteLookupNanos() {
        return egressRouteLookupNanos.sum() * TIMING_SAMPLE_RATE;
    }

    public static long getEgressNatNanos() {
        return egressNatNanos.sum() * TIMING_SAMPLE_RATE;
    }

    public static long getEgressSendNanos() {
        return egressSendNanos.sum() * TIMING_SAMPLE_RATE;
    }

    public static long getIngressConvertNanos() {
        return ingressConvertNanos.sum() * TIMING_SAMPLE_RATE;
    }

    public static long getIngressSendNanos() {
        return ingressSendNanos.sum() * TIMING_SAMPLE_RATE;
    }

    /**
     * Each counter is zeroed on its own, so a reader running at the same time may see some
     * counters reset and others not; the start time is moved last.
     */
    public static void resetPerfCounters() {
        egressEnqueuedPackets.reset();
        egressProcessedPackets.reset();
        egressProcessedBytes.reset();
        egressProcessNanos.reset();
        egressRouteLookupNanos.reset();
        egressNatNanos.reset();
        egressSendNanos.reset();
        ingressProcessedPackets.reset();
        ingressProcessedBytes.reset();
        ingressProcessNanos.reset();
        ingressConvertNanos.reset();
        ingressSendNanos.reset();
        droppedEgressPackets.reset();
        perfStartNanos.set(System.nanoTime());
    }

    /**
     * Backlog progress has no effect on conduits.
     */
    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete,
            ConnectionType connectionType) {
        // Not a relevant event for this listener
    }

    /**
     * A replicator connection notifies every conduit; another endpoint's connection sends an
     * update to its own conduit only; disconnects are only logged.
     */
    public void endpointConnected(Endpoint endpoint, boolean isConnected,
            ConnectionType connectionType) {
        if (isConnected) {
            if (endpoint.isReplicator()) {
                LOG.log(Level.INFO, "Replicator Connected, notify all conduits");
                counterPartyEndpointIDToHyperSpaceConduit.forEach(
                        (endpointID, conduit) -> conduit
                                .handleEvent(HyperSpaceConduit.EventType.replicatorConnected));
            } else {
                // notify relevant conduit that the endpoint socket has been restored
                HyperSpaceConduit hyperSpaceConduit = counterPartyEndpointIDToHyperSpaceConduit
                        .get(endpoint.getEndpointID());
                if (hyperSpaceConduit != null) {
                    hyperSpaceConduit.handleEvent(HyperSpaceConduit.EventType.update);
                }
            }
        } else {
            LOG.log(Level.INFO, "Endpoint Disconnected {0}", endpoint.getEndpointID());
        }
    }

    /**
     * Passes the peer-to-peer transition to the conduit for that endpoint; with no conduit the
     * call does nothing, and postPeerToPeer below works the same way.
     */
    public void prePeerToPeer(EndpointID toEndpointID) {
        HyperSpaceConduit hyperSpaceConduit =
                counterPartyEndpointIDToHyperSpaceConduit.get(toEndpointID);
        if (hyperSpaceConduit != null) {
            LOG.log(Level.FINE, "Pre-peer to peer {0}", toEndpointID);
            hyperSpaceConduit.handleEvent(HyperSpaceConduit.EventType.prePeerToPeer);
        }
    }

    public void postPeerToPeer(EndpointID toEndpointID) {
        HyperSpaceConduit hyperSpaceConduit =
                counterPartyEndpointIDToHyperSpaceConduit.get(toEndpointID);
        if (hyperSpaceConduit != null) {
            LOG.log(Level.FINE, "Post-peer to peer {0}", toEndpointID);
            hyperSpaceConduit.handleEvent(HyperSpaceConduit.EventType.postPeerToPeer);
        }
    }

    /**
     * Replicators, and federation agent pairs from different federations, are refused. For the
     * four HyperSpace agent types, shared tags are computed; a foreign-federation counterparty
     * with none has its relationship revoked, while a same-federation one still gets a conduit
     * with an empty tag list.
     */
    private void createHyperSpaceConduitsTo(Endpoint counterParty) {
        // ignore replicator endpoints
        if (counterParty.isReplicator()) {
            return;
        }
        boolean notFederated = !ws.getMyFederationID().equals(counterParty.getFederationID());
        if (AgentConfiguration.FEDERATION_AGENT && "io.miviVia.hyperspace.federationAgent"
                .equals(counterParty.getApplicationType()) && notFederated) {
            LOG.log(Level.INFO,
                    "Federation Agent to Federation Agent conduits from different federations are not allowed");
            return;
        }
        // Consider the type of endpoint relationship to see if we need to create a tunnel
        switch (counterParty.getApplicationType()) {
            case "io.miviVia.hyperspace.federationAgent":
            case "io.miviVia.hyperspace.serviceAgent":
            case "io.miviVia.hyperspace.connectionAgent":
            case "io.miviVia.hyperspace.proxyAgent": // This type of agent corresponds to a
                // proxy service
                // What tags do we need for the Counterparty ?
                List<Tag> sharedTags = getHyperSpaceConduitTagsThatIHaveInCommonWith(counterParty);
                if (sharedTags.isEmpty() && notFederated) {
                    // if the counterparty is from another federation and shares no tags,
                    // get rid of the relationship.
                    ws.revokeRelationship(counterParty.getFederationID(), false);
                    LOG.log(Level.WARNING, "Endpoint {0} lacks supported tags, purging federation",
                            counterParty.getEndpointID());
                    return;
                }
                EndpointID counterPartyEndpointID = counterParty.getEndpointID();
                LOG.log(Level.INFO, "Creating conduit to {0}", counterPartyEndpointID);
                HyperSpaceConduit hyperSpaceConduit =
                        counterPartyEndpointIDToHyperSpaceConduit.get(counterPartyEndpointID);
                // Only one conduit exists per counterparty; an existing one just takes the new tag
                // list.
                if (hyperSpaceConduit != null) {
                    // found the conduit, update the tags on the conduit
                    hyperSpaceConduit.setTags(sharedTags);
                } else {
                    // Create the conduit that intercepts packets destined for the counter party
                    // and cache it so that only one is made per counter party
                    hyperSpaceConduit = new HyperSpaceConduit(sharedTags, counterParty);
                    counterPartyEndpointIDToHyperSpaceConduit.put(counterPartyEndpointID,
                            hyperSpaceConduit);
                }
                // Handle the creation of the hyperSpace conduit for each tag it is associated with
                HyperSpaceConduit conduit = hyperSpaceConduit;
                // conduit is an effectively final copy so the lambda below can use it. For a new
                // tag, the lambda adds the conduit and fires created, and addIfAbsent then returns
                // false, so created fires once per tag either way.
                for (var tag : sharedTags) {
                    // Add the conduit to the list of conduits associated with this tag
                    if (tagToHyperSpaceConduits.computeIfAbsent(tag, t -> {
                        var result = new CopyOnWriteArrayList<HyperSpaceConduit>();
                        result.add(conduit);
                        LOG.log(Level.INFO, "Added new conduit mapping for new tag {0}", tag.tagName);
                        conduit.handleEvent(HyperSpaceConduit.EventType.created);
                        return result;
                    }).addIfAbsent(conduit)) {
                        // added a new conduit association
                        LOG.log(Level.INFO, "Added new conduit mapping for existing tag {0}",
                                tag.tagName);
                        conduit.handleEvent(HyperSpaceConduit.EventType.created);
                    } else {
                        LOG.log(Level.INFO, "Conduit mapping already exists for tag {0}",
                                tag.tagName);
                    }
                }
                break;
            // Any other application type gets no conduit.
            default:
                LOG.log(Level.FINE, "Conduits not supported for applicationType {0}",
                        counterParty.getApplicationType());
        }
    }

    /**
     * Minimal counting work needed after a tunnel frame has been written to the host TUN.
     * Source-IP accounting goes through the bounded ingress count queue.
     */
    private static final class IngressCountJob {
        /**
         * Sender of every packet in the job, set by prepare and nulled by clear.
         */
        private EndpointID fromEndpointID;
        /**
         * Captured when the job is prepared, at receive time, and passed with every count, so
         * worker delay does not change which generation the counts are reported with.
         */
        private long statisticsGeneration;
        /**
         * Grows as needed and is kept across reuses; only the first packetCount entries are live.
         */
        private byte[][] packets;
        private int packetCount;
        /**
         * Reused per batch and cleared before each, so grouping allocates only the accumulators.
         */
        private final Map<IPAddress, IngressCountAccumulator> receiveCountsBySource = new HashMap<>();

        private void prepare(EndpointID fromEndpointID, int packetCapacity) {
            this.fromEndpointID = fromEndpointID;
            this.statisticsGeneration = HyperSpace.getNetworkStatisticsGeneration();
            this.packetCount = 0;
            ensureCapacity(packetCapacity);
        }

        /**
         * Grows the array by doubling when full, then stores the array itself, not a copy.
         */
        private void addPacket(byte[] packet) {
            // Store retained tunnel payloads for the bookkeeping worker because the queued job outlives the ingress packet.
            ensureCapacity(packetCount + 1);
            packets[packetCount++] = packet;
        }

        /**
         * A job with no packets takes the batch path and makes no calls.
         */
        private void process() {
            // Single packets are the common case and avoid building source grouping maps.
            if (packetCount == 1) {
                processSinglePacket(packets[0]);
                return;
            }
            processBatch();
        }

        private void processSinglePacket(byte[] rawIPPacket) {
            IPAddress sourceIPAddress = extractSourceIPAddress(rawIPPacket);
            if (sourceIPAddress != null) {
                HyperSpace.incrementReceiveCount(sourceIPAddress, fromEndpointID, rawIPPacket.length, statisticsGeneration);
            }
        }

        private void processBatch() {
            receiveCountsBySource.clear();
            // Group receive counts by inner tunnel source IP.
            for (int i = 0; i < packetCount; i++) {
                byte[] rawIPPacket = packets[i];
                IPAddress sourceIPAddress = extractSourceIPAddress(rawIPPacket);
                if (sourceIPAddress != null) {
                    receiveCountsBySource
                            .computeIfAbsent(sourceIPAddress, key -> new IngressCountAccumulator())
                            .add(rawIPPacket.length);
                }
            }
            receiveCountsBySource.forEach((sourceIPAddress, count) -> HyperSpace.incrementReceiveCountBy(
                    sourceIPAddress, fromEndpointID, count.packets, count.bytes, statisticsGeneration));
        }

        /**
         * Sizes go 1, then max(2, 2) = 2, then max(3, 4) = 4; a pooled job with length 4 prepared
         * for 32 frames jumps straight to max(32, 8) = 32. Only live entries are copied across.
         */
        private void ensureCapacity(int capacity) {
            if (packets != null && packets.length >= capacity) {
                return;
            }
            int nextCapacity = packets == null ? Math.max(1, capacity) : Math.max(capacity, packets.length * 2);
            byte[][] nextPackets = new byte[nextCapacity][];
            // Keep pooled job arrays reusable so ingress bookkeeping does not allocate per frame batch.
            if (packets != null && packetCount > 0) {
                System.arraycopy(packets, 0, nextPackets, 0, packetCount);
            }
            packets = nextPackets;
        }

        /**
         * Only slots below packetCount can hold references, so nulling those is enough before the
         * job returns to the pool.
         */
        private void clear() {
            fromEndpointID = null;
            statisticsGeneration = 0L;
            for (int i = 0; i < packetCount; i++) {
                packets[i] = null;
            }
            packetCount = 0;
            receiveCountsBySource.clear();
        }
    }

    /**
     * Small mutable accumulator for source-IP receive counts while a batch job is being processed.
     */
    private static final class IngressCountAccumulator {
        /**
         * Packet and byte totals for one source address within a single batch.
         */
        private long packets;
        private long bytes;

        private void add(long packetBytes) {
            packets++;
            bytes += packetBytes;
        }
    }

    /**
     * Holder class for the lazily created singleton; the constructor, and so init and every worker
     * start, runs when getInstance first touches INSTANCE.
     */
    private static class SingletonHelper {
        private static final HyperSpaceConduitManager INSTANCE = new HyperSpaceConduitManager();
    }
}
