/*
 * Keeps the MCP's registry of federations and their endpoints: each record is stored as a secure
 * virtual file and loaded on demand into concurrent maps keyed by federation ID, endpoint ID and
 * hashed email address. Connect, disconnect and next-hop events from replicators go through
 * handleEndpointConnected, handleEndpointDisconnected and handleGetNextHop. These update the maps,
 * the per-replicator route table nextHopIDToEndpointIDs and the files, then push core tags and
 * core sensors out through Transporter as delayed sends on one shared scheduled executor. The
 * class also caches core tags, core sensors, banned emails and trusted tag members, and recommends
 * the least-loaded public or private replicator. On any device type it derives the local
 * application and feature subscriptions from the local federation's star tags.
 */
package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.common.WriteBack;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.EventContainer;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.security.SecurityManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.MiviViaThreadFactory;
import io.miviVia.vortex.agents.Reason;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import static io.miviVia.networking.Constants.I_AM_AN_MCP;
import static io.miviVia.networking.Constants.I_AM_A_REPLICATOR;
import static io.miviVia.networking.Constants.I_AM_A_REST_GATEWAY;

/**
 * The subscription manager manages endpoints connected to the MCP. It keeps
 * track of the Application and Device type of the connected endpoint. It is
 * able to determine if an endpoint is still a subscriber and removes data
 * related to the given endpoint after its grace period has expired.
 */
public final class SubscriptionManager implements EndpointChangeListener, EndpointConnectionChangeListener {

  private static final Logger LOG = Logger.getLogger(SubscriptionManager.class.getSimpleName());
  /**
   * True when MiviVia reports that subscriptions are not required. isSubscribed and
   * isAnySubscription then return true whatever tags are present. The value is read once, when the
   * singleton is built.
   */
  private final boolean subscriptionNotRequired = !MiviVia.isSubscriptionRequired();
  /**
   * Size of the scheduled pool below. On an MCP it is a quarter of the available processors,
   * capped at 3: 8 processors give 2 and 16 give 3. Every other device type uses 2.
   */
  final int numberOfWriteBackThreads = I_AM_AN_MCP ? Math.min(3, Runtime.getRuntime().availableProcessors() / 4) : 2;

  /**
   * Shared scheduled pool for delayed tag and sensor sends, write-backs, restore, aging,
   * background validation saves and listener callbacks. shutdown stops it with shutdownNow, which
   * drops queued work.
   */
  @Field(description = "Executor service")
  private final ScheduledExecutorService executorService
          = Executors.newScheduledThreadPool(numberOfWriteBackThreads, new MiviViaThreadFactory("SubscriberWriteBackWorkers"));
  /**
   * Cleared by shutdown, which checks it so its body runs once. handleEndpointConnected checks it
   * before reconciling tags and core sensors.
   */
  private boolean keepRunning = true;
  /**
   * Subscription change listeners. addIfAbsent keeps each listener registered at most once, and
   * copy-on-write lets notifications iterate while other threads register or remove listeners.
   */
  private final CopyOnWriteArrayList<SubscriptionChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
  /**
   * Flipped by the first getApplicationSubscriptions call, so the signed star-tag scan there runs
   * only once. setupFeatureSubscriptions plays the same role for getFeatureSubscriptions. Later
   * changes arrive through updateActiveSubscriptionsAndFeatures.
   */
  private final AtomicBoolean setupActiveSubscriptions = new AtomicBoolean(false);
  private final AtomicBoolean setupFeatureSubscriptions = new AtomicBoolean(false);
  /**
   * Application types the local federation is subscribed to. getApplicationSubscriptions returns
   * this list by reference and listeners receive it too, so holders see later in-place
   * replacements.
   */
  private final CopyOnWriteArrayList<String> activeSubscriptions = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<SubscriptionFeature> activeFeatureSubscriptions = new CopyOnWriteArrayList<>();
  /**
   * Guards activeSubscriptions during its one-time setup and its replacement. featureLock does the
   * same for activeFeatureSubscriptions.
   */
  private final ReentrantLock subscriptionLock = new ReentrantLock();
  private final ReentrantLock featureLock = new ReentrantLock();
  /**
   * Federations in memory on an MCP, filled lazily by getFederationInformation from the
   * federationInformation virtual directory. It stays null on other devices and is set to null by
   * shutdown.
   */
  ConcurrentHashMap<FederationID, FederationInformation> federationIDToFederationInformation;
  /**
   * Endpoint records in memory on an MCP. getEndpointInformation fills it lazily from the
   * endpointInformation virtual directory, and purgeEndpointInformation removes entries.
   */
  ConcurrentHashMap<EndpointID, EndpointInformation> endpointIDToEndpointInformation;
  /**
   * Maps a hashed email to the federation that claims it. Entries are added when federations load
   * or endpoints connect. They are removed when no endpoint of the federation still lists the
   * email, or when the federation is emptied.
   */
  ConcurrentHashMap<String, FederationID> emailToFederationID;
  /**
   * Banned hashed email addresses, persisted as a JSON array in the bannedEmailAddresses secure
   * file. isFraudDetected checks against them on every connection.
   */
  Set<String> bannedEmailAddresses;
  private final ReentrantLock miviViaEmailLock = new ReentrantLock();
  /**
   * Route information base: maps each replicator's endpoint ID to the endpoints currently reached
   * through it. The set sizes are the loadings that getLeastLoadedFrom compares.
   */
  private ConcurrentHashMap<EndpointID, Set<EndpointID>> nextHopIDToEndpointIDs;
  /**
   * Counters reported by getSubscriberStatistics. totalEndpointsExpired grows by one per purged
   * endpoint. totalPacketsProcessed grows by one per connect, disconnect or next-hop request
   * handled.
   */
  private final AtomicLong totalEndpointsExpired = new AtomicLong();
  private final AtomicLong totalSubscriptionsEntriesExpired = new AtomicLong();
  private final AtomicLong totalSignetSearches = new AtomicLong();
  private final AtomicLong totalPacketsProcessed = new AtomicLong();
  /**
   * Inactivity allowed before aging purges an endpoint: 730 days, that is 730 × 86,400,000 =
   * 63,072,000,000 ms.
   */
  private static final long GRACE_PERIOD = TimeUnit.DAYS.toMillis(365 * 2);
  private EndpointID myEndpointID;

  /**
   * Returns the singleton. The holder class defers construction, and therefore init, until the
   * first call.
   */
  public static SubscriptionManager getInstance() {
    return SingletonHelper.INSTANCE;
  }

  private SubscriptionManager() {
    init();
  }

  /**
   * Registers for endpoint changes on every device type. Only an MCP sizes the registry maps,
   * restores persisted state, starts aging and listens for connections. On other devices those
   * maps stay null, and the registry getters throw.
   */
  private void init() {
    LOG.log(Level.FINE, "Starting subscription manager");
    EndpointFactory.addEndpointChangeListener(this);
    if (I_AM_AN_MCP) {
      // Stripe count for the maps: half the processors, with a minimum of 1. For example, 8
      // processors give 4.
      int concurrencyLevel = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
      LOG.log(Level.INFO, "Concurrency level set to {0}", concurrencyLevel);
      // Presizes the maps when the JVM's currently reserved heap exceeds 100 GB, with for example
      // 25 million endpoint slots. Otherwise each map starts at 100,000 entries. totalMemory
      // reports the heap reserved now, not the maximum heap.
      if (Runtime.getRuntime().totalMemory() > 100_000_000_000L) {
        LOG.log(Level.INFO, "Using large memory profile");
        federationIDToFederationInformation = new ConcurrentHashMap<>(5_000_000, 0.75f, concurrencyLevel);
        endpointIDToEndpointInformation = new ConcurrentHashMap<>(25_000_000, 0.75f, concurrencyLevel);
        emailToFederationID = new ConcurrentHashMap<>(5_000_000, 0.75f, concurrencyLevel);
      } else {
        LOG.log(Level.INFO, "Using small memory profile");
        federationIDToFederationInformation = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
        endpointIDToEndpointInformation = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
        emailToFederationID = new ConcurrentHashMap<>(100_000, 0.75f, concurrencyLevel);
      }
      bannedEmailAddresses = ConcurrentHashMap.newKeySet();
      nextHopIDToEndpointIDs = new ConcurrentHashMap<>(100, 0.75f, concurrencyLevel);
      // Restore runs on the executor and returns at once, so the maps may still be filling while
      // later steps and the first connection events run. During that time the getters load entries
      // from disk on demand.
      restoreDatabases();
      startAging();
      restoreCoreTags();
      restoreFederationCoreSensors();
      Transporter.getInstance().addEndpointConnectionChangeListener(this);
    }
  }

  /**
   * Loads the federationCoreSensors secure file into emailToCoreSensors. The file is a JSON object
   * mapping each hashed email to an array of sensor specs, the same layout the core sensor
   * write-back produces. An empty file leaves the cache empty.
   */
  private void restoreFederationCoreSensors() {
    SecureFile secureFile = SecureFileSystem.getSecureFile("federationCoreSensors");
    if (!secureFile.isEmpty()) {
      JSONObject map = secureFile.getJSONObject();
      map.keySet().forEach(key -> {
        JSONArray array = map.getJSONArray(key);
        Set<SensorSpec> set = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < array.length(); ++i) {
          set.add(SensorSpec.fromJSON(array.getJSONObject(i)));
        }
        emailToCoreSensors.put(key, set);
      });
    }
  }

  /**
   * Hashes the address as given, without lowercasing. Returns a copy of its cached specs, or an
   * empty list when none are stored.
   */
  public List<SensorSpec> getCoreSensors(String emailAddress) {
    ArrayList<SensorSpec> result = new ArrayList<>();
    String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
    Set<SensorSpec> set = emailToCoreSensors.get(hashedEmailAddress);
    if (set != null) {
      result.addAll(set);
    }
    return result;
  }

  /**
   * Pairs each set of cached core sensors with the federation that currently claims its hashed
   * email. Emails that no federation claims are left out.
   */
  public Map<FederationID, List<SensorSpec>> getBoundFederationCoreSensors() {
    HashMap<FederationID, List<SensorSpec>> result = new HashMap<>();
    emailToCoreSensors.forEach((hashedEmailAddress, set) -> {
      FederationID federationID = emailToFederationID.get(hashedEmailAddress);
      if (federationID != null) {
        result.put(federationID, new ArrayList<>(set));
      }
    });
    return result;
  }

  /**
   * Caches the spec under the hashed email first. The spec is pushed to the claiming federation,
   * and the write-back is requested, only when this cache set actually gains it. A spec already
   * cached stops everything.
   */
  public void addCoreSensor(String emailAddress, SensorType sensorType, String writeToken) {
    String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
    SensorSpec sensorSpec = new SensorSpec(sensorType, null, writeToken);
    if (emailToCoreSensors.computeIfAbsent(hashedEmailAddress, k -> ConcurrentHashMap.newKeySet()).add(sensorSpec)) {
      FederationID federationID = emailToFederationID.get(hashedEmailAddress);
      if (federationID != null) {
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation != null) {
          // addIfAbsent means a spec the federation already holds is neither saved nor sent again.
          if (federationInformation.coreSensors.addIfAbsent(sensorSpec)) {
            saveFederationInformation(federationID);
            // Groups the federation's connected endpoints by replicator, so each replicator gets
            // one replicate payload covering all of its endpoints.
            Map<EndpointID, List<EndpointID>> distributionMap = computeNextHops(Collections.singletonList(federationID));
            distributionMap.forEach((nextHopID, endpointIDs) -> {
              Transporter.getInstance().send(nextHopID, Payload.replicatePayload(endpointIDs, Payload.addCoreSensor(sensorSpec)));
            });
          }
        }
      }
      // cache
      federationCoreSensorWriteBack.writeBack();
    }
  }

  /**
   * Removes the first cached spec of the given type under the hashed email. If the claiming
   * federation held that spec, it saves the federation and sends removeCoreSensor through each
   * replicator. All of this runs inside computeIfPresent, so an unknown email does nothing.
   */
  public void removeCoreSensor(String emailAddress, SensorType sensorType) {
    String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
    emailToCoreSensors.computeIfPresent(hashedEmailAddress, (key, set) -> {
      for (SensorSpec sensorSpec : set) {
        if (sensorSpec.sensorType.equals(sensorType)) {
          set.remove(sensorSpec);
          FederationID federationID = emailToFederationID.get(hashedEmailAddress);
          if (federationID != null) {
            FederationInformation federationInformation = getFederationInformation(federationID);
            if (federationInformation != null) {
              if (federationInformation.coreSensors.remove(sensorSpec)) {
                saveFederationInformation(federationID);
                Map<EndpointID, List<EndpointID>> distributionMap = computeNextHops(Collections.singletonList(federationID));
                distributionMap.forEach((nextHopID, endpointIDs) -> {
                  Transporter.getInstance().send(nextHopID, Payload.replicatePayload(endpointIDs, Payload.removeCoreSensor(sensorSpec)));
                });
              }
            }
          }
          // At most one spec is removed per call, even if several of this type are cached.
          break;
        }
      }
      // cache
      federationCoreSensorWriteBack.writeBack();
      // Returning null removes an emptied entry from the map. The write-back above is requested
      // whether or not anything was removed.
      return set.isEmpty() ? null : set;
    });
  }

  /**
   * Aligns a connecting endpoint's core sensors with its federation. mcp, directory and replicator
   * endpoints are checked against CORE_ONLY_SENSOR_TYPES, and human endpoints against
   * CORE_SENSOR_TYPES. Any other endpoint type is left alone.
   */
  private void reconcileFederationMemberCoreSensors(FederationInformation federationInformation, Endpoint endpoint) {
    if (federationInformation == null || endpoint == null) {
      return;
    }
    switch (endpoint.getEndpointType()) {
      case mcp:
      case directory:
      case replicator:
        SensorType.CORE_ONLY_SENSOR_TYPES.forEach(sensorType -> {
          reconcileCoreSensor(endpoint, federationInformation.getCoreSensor(sensorType), sensorType);
        });
        break;
      case human:
        SensorType.CORE_SENSOR_TYPES.forEach(sensorType -> {
          reconcileCoreSensor(endpoint, federationInformation.getCoreSensor(sensorType), sensorType);
        });
        break;
      default:
        break;
    }
  }

  /**
   * Handles one sensor type. It adds the federation's spec when the endpoint lacks it, or removes
   * the endpoint's own spec when the federation has none. The local endpoint is changed directly
   * through EndpointFactory; a remote one is sent a message 500 ms later on the executor.
   */
  private void reconcileCoreSensor(Endpoint endpoint, SensorSpec sensorSpec, SensorType sensorType) {
    EndpointID endpointID = endpoint.getEndpointID();
    if (sensorSpec != null) {
      List<SensorSpec> coreSensors = endpoint.getCoreSensors();
      if (!coreSensors.contains(sensorSpec)) {
        if (EndpointFactory.getMyEndpointID().equals(endpointID)) {
          EndpointFactory.handleAddCoreSensor(sensorSpec);
        } else {
          // A replicator gets the bare addCoreSensor payload. Any other endpoint gets it wrapped
          // in a replicate payload addressed to that endpoint alone.
          if (endpoint.isReplicator()) {
            executorService.schedule(
                    () -> {
                      Transporter.getInstance().send(endpointID, Payload.addCoreSensor(sensorSpec));
                    },
                    500, TimeUnit.MILLISECONDS);            
          } else {
            executorService.schedule(
                    () -> {
                      Transporter.getInstance().send(endpointID, Payload.replicatePayload(Collections.singletonList(endpointID), Payload.addCoreSensor(sensorSpec)));
                    },
                    500, TimeUnit.MILLISECONDS);
          }
        }
      }
    } else {
      // The federation has no spec of this type, so whatever spec the endpoint carries for it is
      // withdrawn. The federation's view wins.
      SensorSpec existingSensorSpec = endpoint.getCoreSensor(sensorType);
      if (existingSensorSpec != null) {
        if (EndpointFactory.getMyEndpointID().equals(endpoint.getEndpointID())) {
          EndpointFactory.handleRemoveCoreSensor(existingSensorSpec);
        } else {
          if (endpoint.isReplicator()) {
            executorService.schedule(
                    () -> {
                      Transporter.getInstance().send(endpointID, Payload.removeCoreSensor(existingSensorSpec));
                    },
                    500, TimeUnit.MILLISECONDS);  
          } else {
            executorService.schedule(
                    () -> {
                      Transporter.getInstance().send(endpointID, Payload.replicatePayload(Collections.singletonList(endpointID), Payload.removeCoreSensor(existingSensorSpec)));
                    },
                    500, TimeUnit.MILLISECONDS);
          }
        }
      }
    }
  }
  
  /**
   * Virtual path of one tag's trusted-member file under trustedTagMembers, named by the tag ID
   * string.
   */
  private static String getTrustedTagMembersVirtualPath(TagID tagID) {
    return "trustedTagMembers" + File.separator + tagID.toString();
  }
  
  /**
   * LRU cache of trusted members per tag. On a miss it loads through readTrustedTagMembers; the
   * numeric arguments are passed to ConcurrentLRUCache as they stand.
   */
  private static final ConcurrentLRUCache<TagID, Set<TrustedTagMember>> TRUSTED_TEAM_MEMBERS = new ConcurrentLRUCache<>(
          SubscriptionManager::readTrustedTagMembers, 
          10_000, 0.75f, 100_000, Runtime.getRuntime().availableProcessors());
  
  /**
   * Reads through the cache while holding the static lock, which the loader also takes.
   * ReentrantLock lets the same thread take it again, so a miss does not deadlock. Returns null
   * when the tag has no file or all its members were pruned.
   */
  public Set<TrustedTagMember> getTrustedTagMembers(TagID tagID) {
    try {
      lock.lock();
      return TRUSTED_TEAM_MEMBERS.get(tagID);
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Finds tags from the file names in the trustedTagMembers directory and skips names that do not
   * parse as TagIDs. Each tag is then loaded through the cache, and a tag whose members were all
   * pruned maps to null.
   */
  public HashMap<TagID, Set<TrustedTagMember>> getAllTrustedTagMembers() {
    HashMap<TagID, Set<TrustedTagMember>> result = new HashMap<>();
    List<TagID> tagIDs = new ArrayList<>();
    SecureFileSystem.getVirtualFiles(TRUSTED_TAG_MEMBERS_VIRTUAL_DIRECTORY_NAME).forEach((virtualPath) -> {
      try {
        LOG.log(Level.INFO, "Extracting trusted team tag from: {0}", virtualPath);
        File file = new File(virtualPath);
        TagID tagID = TagID.fromString(file.getName());
        tagIDs.add(tagID);
      } catch (Exception ex) {
        // skip files whose names are not valid tag IDs
      }
    });
    // Each load here may prune members, rewrite the tag's file or delete it, as
    // readTrustedTagMembers describes.
    tagIDs.forEach(tagID -> {
      result.put(tagID, getTrustedTagMembers(tagID));
    });
    return result;
  }
  
  private static final String TRUSTED_TAG_MEMBERS_VIRTUAL_DIRECTORY_NAME = "trustedTagMembers";
  /**
   * Static lock shared by all trusted-tag operations. Loads, adds, removes and deletes are
   * mutually exclusive across every tag, not per tag.
   */
  private static final ReentrantLock lock = new ReentrantLock();
  
  /**
   * Cache loader. It parses the tag's JSON array of members and keeps only members whose
   * federation loads and still has endpoints. If none survive, the file is deleted and null
   * returned. If some were dropped, the pruned set is written back. Unparseable content deletes
   * the file and returns null.
   */
  private static Set<TrustedTagMember> readTrustedTagMembers(TagID tagID) {
    try {
      lock.lock();
      String virtualPath = getTrustedTagMembersVirtualPath(tagID);
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
      if (payload == null) {
        return null;
      }
      try {
        JSONArray array = payload.getJSONArray();
        LOG.log(Level.FINEST, "Loading members for {0} into cache", tagID);
        Set<TrustedTagMember> set = ConcurrentHashMap.newKeySet();
        boolean changed = false;
        for (int i = 0; i < array.length(); ++i) {
          TrustedTagMember trustedTagMember = TrustedTagMember.fromJSON(array.getJSONObject(i));
          // getFederationInformation loads the federation from disk when it is not in memory yet,
          // so members are kept during start-up restore.
          FederationInformation memberFederationInformation = SubscriptionManager.getInstance().getFederationInformation(trustedTagMember.federationID);
          // For example, a file with three members where one member's federation has no endpoints
          // returns a set of two, and the file is rewritten with those two.
          if (memberFederationInformation != null && !memberFederationInformation.endpointIDs.isEmpty()) {
            set.add(trustedTagMember);
          } else {
            changed = true;
          }
        }
        // handleDeleteTrustedTag evicts the tag from the cache and deletes its file while this
        // load still holds the same lock.
        if (set.isEmpty()) {
          handleDeleteTrustedTag(tagID);
          return null;
        } else if (changed) {
          saveTrustedTagMembers(tagID, set);
        }
        return set;
      } catch (Exception ex) {
        LOG.log(Level.FINE, "Global dictionary entry is corrupted for [{0}]", tagID);
        SecureFileSystem.deleteVirtualFile(virtualPath);
      }
      return null;
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Writes the whole set as a JSON array to the tag's virtual file. A JSONException is logged and
   * not rethrown.
   */
  private static void saveTrustedTagMembers(TagID tagID, Set<TrustedTagMember> set) {
    long startTime = System.nanoTime();
    JSONArray array = new JSONArray();
    set.forEach(trustedTagMember -> array.put(trustedTagMember.toJSON()));
    try {
      String virtualPath = getTrustedTagMembersVirtualPath(tagID);
      if (SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONArray(array), virtualPath)) {
        LOG.log(Level.FINER, "Saved global dictionary entry -> {0} in {1} ns", new Object[]{tagID, (System.nanoTime() - startTime)});
      }
    } catch (JSONException ex) {
      LOG.log(Level.WARNING, "Failed to save global dictionary entry", ex);
    }
  }
  
  /**
   * Reports whether the tag's member file has no physical file behind it.
   */
  private boolean isBackingFileDoesNotExist(TagID tagID) {
    return SecureFileSystem.getPhysicalFile(getTrustedTagMembersVirtualPath(tagID), false) == null;
  }
  
  /**
   * Evicts the tag from the cache and deletes its file under the static lock. The loader also
   * calls it while already holding that lock.
   */
  private static void handleDeleteTrustedTag(TagID tagID) {
    try {
      lock.lock();
      TRUSTED_TEAM_MEMBERS.remove(tagID);
      if (SecureFileSystem.deleteVirtualFile(getTrustedTagMembersVirtualPath(tagID))) {
        LOG.log(Level.FINE, "Delete trusted tag [{0}]", tagID);        
      }
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Adds or replaces one member and writes the whole set back. A cache miss here runs the loader
   * first, so a tag that already has a file keeps its earlier members.
   */
  public void handleAddTrustedTagMember(TagID tagID, TrustedTagMember trustedTagMember) {
    try {
      lock.lock();
      Set<TrustedTagMember> set = TRUSTED_TEAM_MEMBERS.get(tagID);
      if (set == null) {
        set = ConcurrentHashMap.newKeySet();
        set.add(trustedTagMember);
        TRUSTED_TEAM_MEMBERS.put(tagID, set);
        saveTrustedTagMembers(tagID, set);
        LOG.log(Level.FINE, "Added trusted tag member {0} to tag {1}", new Object[]{trustedTagMember.federationID, tagID});
      } else {
        // Set.add does not replace an element that is already equal, so the old entry is removed
        // first to keep the new instance's other fields.
        set.remove(trustedTagMember);
        set.add(trustedTagMember);
        saveTrustedTagMembers(tagID, set);
        LOG.log(Level.FINE, "Updated trusted tag member {0} for tag {1}", new Object[]{trustedTagMember.federationID, tagID});
      }
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Removes one member and rewrites the file, or deletes the tag entirely when its set becomes
   * empty. A tag for which the cache returns null is ignored.
   */
  public void handleRemoveTrustedTagMember(TagID tagID, TrustedTagMember trustedTagMember) {
    Set<TrustedTagMember> set = TRUSTED_TEAM_MEMBERS.get(tagID);
    try {
      lock.lock();
      if (set != null) {
        set.remove(trustedTagMember);
        LOG.log(Level.FINE, "Removed trusted tag member {0} from tag {1}", new Object[]{trustedTagMember.federationID, tagID});
        if (set.isEmpty()) {
          handleDeleteTrustedTag(tagID);
          LOG.log(Level.FINE, "tag {0} no longer has any trusted members", tagID);
        } else {
          saveTrustedTagMembers(tagID, set);
        }
      }
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Removes a federation from every trusted-tag set currently in the cache, on the executor. The
   * probe member is built from the federation ID with placeholder other fields, and set.remove
   * finds whatever member TrustedTagMember's equals treats as equal to it.
   */
  private void purgeTrustedTagMember(FederationID federationID) {
    executorService.submit(() -> {
      ArrayList<TagID> toRemove = new ArrayList<>();
      TrustedTagMember trustedTagMember = new TrustedTagMember(null, federationID, "unknown");
      TRUSTED_TEAM_MEMBERS.forEach((tid, set) -> {
        try {
          lock.lock();
          if (set.remove(trustedTagMember)) {
            LOG.log(Level.FINER, "Removed trusted tag member {0} from tag {1}", new Object[]{federationID, tid});
          }
          if (set.isEmpty()) {
            toRemove.add(tid);
            LOG.log(Level.FINER, "Remove trusted tag {0}", tid);
          }
        } finally {
          lock.unlock();
        }
      });
      // Emptied tags are collected during the walk and evicted afterwards, so the cache is not
      // changed while it is being iterated.
      toRemove.forEach(TRUSTED_TEAM_MEMBERS::remove);
    });
  }

  /**
   * A federation's file lives under federationInformation, named by FederationID.getFileName. The
   * endpoint path helper below follows the same pattern under endpointInformation.
   */
  private String getFederationInformationVirtualPath(FederationID federationID) {
    return "federationInformation" + File.separator + federationID.getFileName();
  }

  private String getEndpointInformationVirtualPath(EndpointID endpointID) {
    return "endpointInformation" + File.separator + endpointID.getFileName();
  }

  /**
   * Loads the coreTags secure file into emailToCoreTags. The file is a JSON object mapping each
   * hashed email to an array of core tag containers. Containers without a tag ID are skipped.
   */
  private void restoreCoreTags() {
    SecureFile secureFile = SecureFileSystem.getSecureFile("coreTags");
    if (!secureFile.isEmpty()) {
      JSONObject json = secureFile.getJSONObject();
      json.keySet().forEach(key -> {
        Set<CoreTagContainer> set = emailToCoreTags.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i < array.length(); ++i) {
          CoreTagContainer coreTagContainer = CoreTagContainer.fromJSON(array.getJSONObject(i));
          if (coreTagContainer.tagID != null) {
            set.add(coreTagContainer);
          }
        }
      });
    }
  }
  
  /**
   * True unless the endpoint already carries a public tag with this tag ID.
   */
  private boolean needsFederationTag(Endpoint endpoint, TagID federationTagID) {
    for(Tag tag : endpoint.getPublicTags()) {
      if (tag.tagID.equals(federationTagID)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Pushes the federation's public tag journal to one endpoint through its current replicator.
   * Active references the endpoint lacks are added, and deleted references it still holds are
   * removed. Each change is sent 500 ms later as a replicate payload addressed only to that
   * endpoint. An endpoint without a next hop is left for a later connection.
   */
  private void reconcileCoreTags(FederationInformation federationInformation, EndpointInformation endpointInformation, Endpoint endpoint) {
    LOG.log(Level.FINER, "Reconciling tags for endpoint {0}", endpoint.getEndpointID());
    EndpointID replicatorID = endpointInformation.nextHopID;
    if (replicatorID != null) {
      FederationID federationID = federationInformation.federationID;
      final List<EndpointID> destinationIDs = Collections.singletonList(endpoint.getEndpointID());
      // A federation agent also gets a star tag whose tag ID is the federation ID's string form.
      // Adding it costs the federation one starTagCreated token, and the federation is saved right
      // away.
      if ("io.miviVia.hyperspace.federationAgent".equals(endpoint.getApplicationType())) {
        TagID federationTagID = TagID.fromString(endpoint.getFederationID().toString());
        if (needsFederationTag(endpoint, federationTagID)) {
          LOG.log(Level.FINE, "Adding federation tag to endpoint {0}",endpoint.getEndpointID());
          federationInformation.consumeTokens(TokenType.starTagCreated, 1.0);
          saveFederationInformation(federationID);
          LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
          attributes.put("tagFlavor", "io.miviVia.hyperspace");
          Tag tag = Tag.starTag(federationTagID, "Federation Tag", federationID, attributes);
          executorService.schedule(() -> {
            Transporter.getInstance().send(replicatorID, Payload.replicatePayload(destinationIDs, Payload.addTag(federationID, tag, endpoint.getCreated())));
          }, 500, TimeUnit.MILLISECONDS);
        }
      }
      // add
      federationInformation.publicTagJournal.activeTagReferences.forEach((tag, when) -> {
        // A star tag mapped to a well-known application goes only to endpoints of that application
        // type. Every other tag goes to any endpoint. When addPublicTag returns false the endpoint
        // already had the tag, and nothing is sent.
        if (tag.isStarTag() && WellKnownApplications.isWellKnownApplication(tag.tagID)) {
          if (endpoint.getApplicationType().equals(WellKnownApplications.getApplicationType(tag.tagID)) && endpoint.addPublicTag(tag, when)) {
            LOG.log(Level.FINE, "Adding tag {0} to {1}", new Object[]{tag, endpoint.getEndpointID()});
            executorService.schedule(() -> {
              Transporter.getInstance().send(replicatorID, Payload.replicatePayload(destinationIDs, Payload.addTag(federationID, tag, when)));
            }, 500, TimeUnit.MILLISECONDS);
          } else {
            LOG.log(Level.FINER, "No change to tag {0} for {1}", new Object[]{tag, endpoint.getEndpointID()});
          }
        } else {
          if (endpoint.addPublicTag(tag, when)) {
            LOG.log(Level.FINE, "Adding tag {0} to {1}", new Object[]{tag, endpoint.getEndpointID()});
            executorService.schedule(() -> {
              Transporter.getInstance().send(replicatorID, Payload.replicatePayload(destinationIDs, Payload.addTag(federationID, tag, when)));
            }, 500, TimeUnit.MILLISECONDS);
          } else {
            LOG.log(Level.FINER, "No change to tag {0} for {1}", new Object[]{tag, endpoint.getEndpointID()});
          }          
        }        
      });
      // delete
      federationInformation.publicTagJournal.deletedTagReferences.forEach((tag, when) -> {
        // A deletion is sent only when deletePublicTag reports that the endpoint's tag state
        // changed, so repeated reconciles send it once.
        if (endpoint.deletePublicTag(tag, when)) {
          LOG.log(Level.FINE, "Removing tag {0} from {1}", new Object[]{tag, endpoint.getEndpointID()});
          executorService.schedule(() -> {
            Transporter.getInstance().send(replicatorID, Payload.replicatePayload(destinationIDs, Payload.deleteTag(federationID, tag, when)));
          }, 500, TimeUnit.MILLISECONDS);
        }
      });
    } else {
      LOG.log(Level.FINER, "No next hop for {0}, can not reconcile tags at this time", endpoint.getEndpointID());
    }
  }

  /**
   * Restores persisted state in the background. The outer task queues a second task that loads
   * every endpoint file and then every federation file through the lazy getters, counting
   * successes. The outer task then loads the banned email list itself.
   */
  private void restoreDatabases() {
    executorService.submit(() -> {
      // Because the file scan is its own task, the banned list below can load while the scan is
      // still queued or running.
      executorService.submit(() -> {
        long count = 0;
        long startTime = System.nanoTime();
        for (String virtualPath : SecureFileSystem.getVirtualFiles("endpointInformation")) {
          try {
            File file = new File(virtualPath);
            String fileName = file.getName();
            EndpointID endpointID = EndpointID.fromString(fileName);
            // The getter caches the record as a side effect. A file name that does not parse as an
            // EndpointID is logged and skipped.
            if (getEndpointInformation(endpointID) != null) {
              ++count;
            }
          } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault restoring endpoint {0}, {1}", new Object[]{virtualPath, ex});
          }
        }
        double totalTime = ((System.nanoTime() - startTime) / 1_000_000.0);
        LOG.log(Level.INFO, "Restored {0} endpoints in {1} ms", new Object[]{count, totalTime});
        count = 0;
        startTime = System.nanoTime();
        for (String virtualPath : SecureFileSystem.getVirtualFiles("federationInformation")) {
          try {
            File file = new File(virtualPath);
            String fileName = file.getName();
            FederationID federationID = FederationID.fromString(fileName);
            // Loading a federation also validates it. That can drop endpoints, delete the file of
            // an emptied federation, and registers its hashed emails.
            if (getFederationInformation(federationID) != null) {
              ++count;
            }
          } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault restoring federation {0}, {1}", new Object[]{virtualPath, ex});
          }
        }
        totalTime = ((System.nanoTime() - startTime) / 1_000_000.0);
        LOG.log(Level.INFO, "Restored {0} federations in {1} ms", new Object[]{count, totalTime});
      });
      SecureFile secureFile = SecureFileSystem.getSecureFile("bannedEmailAddresses");
      if (!secureFile.isEmpty()) {
        LOG.log(Level.FINE, "Detected banned email addresses to load");
        try {
          JSONArray array = secureFile.getJSONArray();
          LOG.log(Level.FINE, "There are {0} banned email addresses", array.length());
          for (int i = 0; i < array.length(); ++i) {
            bannedEmailAddresses.add(array.getString(i));
          }
        } catch (JSONException ex) {
          LOG.log(Level.WARNING, "Malformed banned email address file", ex);
          // A malformed banned list is deleted, so the next start begins with no bans.
          secureFile.delete();
        }
      }
    });
  }

  // CoreTags
  @Field(description = "Email to core tags")
  private final ConcurrentMap<String, Set<CoreTagContainer>> emailToCoreTags = new ConcurrentHashMap<>();
  /**
   * Core sensor specs per hashed email, restored from and written back to the
   * federationCoreSensors file. A spec stays cached even while no federation claims the email.
   */
  private final ConcurrentMap<String, Set<SensorSpec>> emailToCoreSensors = new ConcurrentHashMap<>();
  /**
   * Write-back that serializes emailToCoreSensors as a JSON object of arrays and saves it to
   * federationCoreSensors. writeBack() requests a run on the shared executor, with timing governed
   * by the WriteBack arguments. Unlike the core tag write-back, it never deletes the file.
   */
  private final WriteBack federationCoreSensorWriteBack = new WriteBack(executorService, 100, 2, TimeUnit.MINUTES, () -> {
    JSONObject map = new JSONObject();
    SecureFile secureFile = SecureFileSystem.getSecureFile("federationCoreSensors");
    emailToCoreSensors.forEach((hashedEmailAddress, set) -> {
      JSONArray array = new JSONArray();
      set.forEach(sensorSpec -> {
        array.put(sensorSpec.toJSON());
      });
      map.put(hashedEmailAddress, array);
    });
    secureFile.putJSON(map);
    secureFile.save();
  });

  /**
   * Write-back for emailToCoreTags. An empty map deletes the coreTags file instead of saving an
   * empty object.
   */
  private final WriteBack coreTagsWriteBack = new WriteBack(executorService, 10, 2, TimeUnit.MILLISECONDS, () -> {
    SecureFile secureFile = SecureFileSystem.getSecureFile("coreTags");
    if (emailToCoreTags.isEmpty()) {
      secureFile.delete();
    } else {
      JSONObject map = new JSONObject();
      emailToCoreTags.forEach((key, set) -> {
        JSONArray array = new JSONArray();
        set.forEach(container -> {
          array.put(container.toJSON());
        });
        map.put(key, array);
      });
      secureFile.putJSON(map);
      secureFile.save();
    }
  });

  private static final long KEY_PAIR_GARBAGE_COLLECTOR_DELAY = TimeUnit.DAYS.toMillis(1);
  private final Set<FederationID> scheduledKeyPairGarbageCollectors = ConcurrentHashMap.newKeySet();

  /**
   * Records a core tag for an email address, which is lowercased before hashing. If a federation
   * already claims the email, the tag is added to it, a starTagCreated token is consumed and each
   * connected endpoint is sent the tag. The cache is updated in every case, so a federation
   * created later for this email gets the tag in handleEndpointConnected.
   */
  public void addCoreTag(TagID tagID, String tagName, String emailAddress, LinkedHashMap<String, String> attributes, long when) {
    String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
    FederationID counterPartyFederationID = emailToFederationID.get(hashedEmailAddress);
    if (counterPartyFederationID != null) {
      FederationInformation federationInformation = getFederationInformation(counterPartyFederationID);
      if (federationInformation != null) {
        Tag tag = Tag.starTag(tagID, tagName, counterPartyFederationID, attributes);
        // addPublicTag returns false when the federation already holds the tag at this time. In
        // that case no token is consumed and nothing is sent.
        if (federationInformation.addPublicTag(tag, when)) {
          federationInformation.consumeTokens(TokenType.starTagCreated, 1.0);
          saveFederationInformation(counterPartyFederationID);
          federationInformation.endpointIDs.forEach(endpointID -> {
            EndpointInformation endpointInformation = getEndpointInformation(endpointID);
            if (endpointInformation != null) {
              EndpointID replicatorID = endpointInformation.nextHopID;
              if (replicatorID != null) {
                List<EndpointID> destinationIDs = Collections.singletonList(endpointID);
                // Well-known application tags go only to endpoints whose signet application type
                // matches. Endpoints without a next hop are skipped here and receive the tag on
                // reconnect through reconcileCoreTags.
                if (WellKnownApplications.isWellKnownApplication(tag.tagID)) {
                  if (endpointInformation.getSignet().getApplicationType().equals(WellKnownApplications.getApplicationType(tag.tagID))) {
                    Transporter.getInstance().send(replicatorID, Payload.replicatePayload(destinationIDs, Payload.addTag(counterPartyFederationID, tag, when)));
                  }
                } else {
                  Transporter.getInstance().send(replicatorID, Payload.replicatePayload(destinationIDs, Payload.addTag(counterPartyFederationID, tag, when)));                  
                }
              }
            }
          });
        }
      }
    }
    // cache
    Set<CoreTagContainer> set = emailToCoreTags.computeIfAbsent(hashedEmailAddress, k -> ConcurrentHashMap.newKeySet());
    CoreTagContainer coreTagContainer = new CoreTagContainer(tagID, tagName, attributes, when);
    // Remove-then-add replaces an equal container, so a newer name, attributes and time are kept.
    // deleteCoreTag matches containers built from the tag ID alone.
    set.remove(coreTagContainer);
    set.add(coreTagContainer);
    coreTagsWriteBack.writeBack();
  }

  /**
   * Deletes a core tag from the claiming federation, notifies every endpoint of that federation
   * through sendToFederation, then drops the tag from the cache. With hashed false the address is
   * lowercased and hashed; with true it is used as given.
   */
  public void deleteCoreTag(TagID tagID, String emailAddress, boolean hashed, long when) {
    String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
    FederationID federationID = emailToFederationID.get(hashedEmailAddress);
    if (federationID != null) {
      FederationInformation federationInformation = getFederationInformation(federationID);
      if (federationInformation != null) {
        Tag tag = Tag.starTag(tagID);
        if (federationInformation.deletePublicTag(tag, when)) {
          LOG.log(Level.FINE, "Removing core tag {0} from federation {1}", new Object[]{tag, federationID});
          saveFederationInformation(federationID);
          Transporter.getInstance().sendToFederation(federationID, Payload.deleteTag(federationID, tag, when));
        } else {
          LOG.log(Level.WARNING, "Tag {0} already removed from federation {1}", new Object[]{tag, federationID});
        }
      } else {
        LOG.log(Level.WARNING, "Unable to find federationInformation for federationID {0}", federationID);
      }
    } else {
      LOG.log(Level.FINER, "coreTag {0} not claimed by a federation", tagID);
    }
    // cache
    emailToCoreTags.computeIfPresent(hashedEmailAddress, (email, set) -> {
      if (set.remove(new CoreTagContainer(tagID))) {
        LOG.log(Level.FINE, "Removed core tag {0} from core tag cache for federation {1}", new Object[]{tagID, federationID});
      }
      // Returning null removes an emptied set from the map.
      return set.isEmpty() ? null : set;
    });
    coreTagsWriteBack.writeBack();
  }

  /**
   * Resolves the federation through the endpoint's stored signet. Returns null when the endpoint
   * record is unknown.
   */
  public FederationInformation getFederationInformation(EndpointID endpointID) {
    if (endpointID == null) {
      throw new MiviViaException("Failed to get federationInformation, endpointID is null");
    }
    EndpointInformation endpointInformation = getEndpointInformation(endpointID);
    if (endpointInformation != null) {
      return getFederationInformation(endpointInformation.signet.getFederationID());
    }
    return null;
  }

  /**
   * Returns the cached federation or loads it from disk. A loaded record is validated, and its
   * hashed emails registered, before it enters the map. An invalid record has its file deleted and
   * its trusted-tag memberships purged; the method then returns null, which computeIfAbsent leaves
   * unmapped.
   */
  public FederationInformation getFederationInformation(FederationID federationID) {
    if (!I_AM_AN_MCP) {
      throw new MiviViaException("This device is not an MCP");
    }
    if (federationID == null) {
      throw new MiviViaException("Failed to get federationInformation, federationID is null");
    }
    return federationIDToFederationInformation.computeIfAbsent(federationID, k -> {
      String virtualPath = getFederationInformationVirtualPath(federationID);
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
      if (payload != null) {
        FederationInformation federationInformation = payload.getFederationInformation();
        // Validation only submits saves and purges to the executor and never updates this map
        // inline. ConcurrentHashMap forbids updating the same map from inside computeIfAbsent.
        if (validateFederationInformation(federationID, federationInformation)) {
          federationInformation.hashedEmailAddresses.forEach(hashedEmailAddress -> {
            emailToFederationID.put(hashedEmailAddress, federationID);
          });
          return federationInformation;
        } else {
          LOG.log(Level.WARNING, "Removing invalid federation {0}", federationID);
          SecureFileSystem.deleteVirtualFile(virtualPath);
          purgeTrustedTagMember(federationID);
          return null;
        }
      }
      return null;
    });
  }

  /**
   * Writes the in-memory federation to its virtual file, loading it first if it is not cached. A
   * federation that cannot be found is only logged.
   */
  private void saveFederationInformation(FederationID federationID) {
    if (federationID == null) {
      throw new MiviViaException("Failed to save federationInformation, federationID is null");
    }
    FederationInformation federationInformation = getFederationInformation(federationID);
    if (federationInformation != null) {
      String virtualPath = getFederationInformationVirtualPath(federationID);
      SecureFileSystem.savePayloadToVirtualFile(Payload.putFederationInformation(federationInformation), virtualPath);
    } else {
      LOG.log(Level.INFO, "FederationInformation for federation {0} missing", federationID);
    }
  }

  /**
   * Returns the cached endpoint record or loads it from its file. A missing file returns null and
   * caches nothing.
   */
  public EndpointInformation getEndpointInformation(EndpointID endpointID) {
    if (!I_AM_AN_MCP) {
      throw new MiviViaException("This device is not an MCP");
    }
    if (endpointID == null) {
      throw new MiviViaException("Failed to get endpointInformation, endpointID is null");
    }
    return endpointIDToEndpointInformation.computeIfAbsent(endpointID, k -> {
      String virtualPath = getEndpointInformationVirtualPath(endpointID);
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
      if (payload != null) {
        return payload.getEndpointInformation();
      }
      return null;
    });
  }

  /**
   * Persists the endpoint record. An unknown endpoint is ignored without logging.
   */
  private void saveEndpointInformation(EndpointID endpointID) {
    if (endpointID == null) {
      throw new MiviViaException("Failed to save endpointInformation, endpointID is null");
    }
    EndpointInformation endpointInformation = getEndpointInformation(endpointID);
    if (endpointInformation != null) {
      String virtualPath = getEndpointInformationVirtualPath(endpointID);
      SecureFileSystem.savePayloadToVirtualFile(Payload.putEndpointInformation(endpointInformation), virtualPath);
    }
  }

  /**
   * Replicator side of token accounting for another federation: the counts are forwarded to the
   * MCP. Other device types only log a warning.
   */
  public void consumeTokensFor(FederationID fromFederationID, Map<TokenType, Double> tokens) {
    if (fromFederationID == null) {
      throw new MiviViaException("Failed to consume tokens for a given federation, federationID is null");
    }
    if (tokens == null || tokens.isEmpty()) {
      throw new MiviViaException("Failed to consume tokens for federation " + fromFederationID + ", tokens is null or empty");
    }
    if (I_AM_A_REPLICATOR) {
      Payload payload = Payload.consumeTokens(fromFederationID, tokens);
      Transporter.getInstance().sendToMCP(payload);
    } else {
      LOG.log(Level.WARNING, "Call to consumeTokensFor by a device that is not a replicator");
    }
  }

  /**
   * Token accounting for this device's own federation. A replicator reports straight to the MCP,
   * and any other endpoint reports to its replicator. REST gateways and the MCP return before the
   * argument check, so null is accepted there.
   */
  public void consumeTokens(Map<TokenType, Double> tokens) {
    // Tokens are not consumed on a REST gateway or on the MCP
    if (I_AM_A_REST_GATEWAY || I_AM_AN_MCP) {
      return;
    }
    if (tokens == null || tokens.isEmpty()) {
      throw new MiviViaException("Failed to consume tokens, tokens is null or empty");
    }
    Payload payload = Payload.consumeTokens(tokens);
    if (I_AM_A_REPLICATOR) {
      Transporter.getInstance().sendToMCP(payload);
    } else {
      Transporter.getInstance().sendToReplicator(payload);
    }
  }

  /**
   * MCP side of token accounting: applies the counts to the federation and saves it. Null or empty
   * arguments and unknown federations are logged and ignored.
   */
  public void handleConsumeTokens(FederationID federationID, Map<TokenType, Double> tokens) {
    if (federationID == null) {
      LOG.log(Level.WARNING, "Failed to handle consuming tokens, federationID was null");
      return;
    }
    if (tokens == null) {
      LOG.log(Level.WARNING, "Failed to handle consuming tokens, tokens was null");
      return;
    }
    if (tokens.isEmpty()) {
      LOG.log(Level.WARNING, "Tokens were empty on call to consume tokens");
      return;
    }
    FederationInformation federationInformation = getFederationInformation(federationID);
    if (federationInformation == null) {
      LOG.log(Level.WARNING, "Failed to handle consuming tokens, federationInformation is missing");
      return;
    }
    federationInformation.consumeTokens(tokens);
    saveFederationInformation(federationID);
    LOG.log(Level.FINER, "Consumed tokens for federation {0}, tokens {1}", new Object[]{federationID, tokens});
  }

  /**
   * Keys the result by the addresses as passed in, lowercasing only for hashing. Addresses with no
   * federation or no consumed tokens are left out.
   */
  public Map<String, Map<TokenType, Double>> getTokenCounts(Set<String> emailAddresses) {
    Map<String, Map<TokenType, Double>> result = new HashMap<>();
    emailAddresses.forEach(emailAddress -> {
      String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress.toLowerCase());
      FederationID federationID = emailToFederationID.get(hashedEmailAddress);
      if (federationID != null) {
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation != null) {
          // we need to copy the map
          HashMap<TokenType, Double> map = new HashMap<>(federationInformation.tokensConsumed);
          if (!map.isEmpty()) {
            result.put(emailAddress, map);
          }
        }
      }
    });
    return result;
  }

  /**
   * Rewrites the bannedEmailAddresses file from the set, or deletes the file when the set is
   * empty.
   */
  private void writeBackBannedEmailAddresses() {
    SecureFile secureFile = SecureFileSystem.createSecureFile("bannedEmailAddresses");
    if (!bannedEmailAddresses.isEmpty()) {
      long startTime = System.nanoTime();
      JSONArray array = new JSONArray();
      bannedEmailAddresses.forEach(array::put);
      secureFile.putJSON(array);
      secureFile.save();
      double totalTime = (System.nanoTime() - startTime) / 1_000_000.0;
      LOG.log(Level.FINER, "Wrote back {0} banned email addresses in {1} ms", new Object[]{bannedEmailAddresses.size(), totalTime});
    } else {
      secureFile.delete();
    }
  }

  /**
   * Bans by hashed email. Only a new ban persists the list. If a federation claims the email, a
   * new ban also queues a fraud assistance request for each of its endpoints. Banning the same
   * email again does nothing.
   */
  public void banEmailAddress(String emailAddress, boolean hashed) {
    if (emailAddress == null || emailAddress.isEmpty()) {
      throw new MiviViaException("Failed to ban email address, email address is null or empty");
    }
    String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
    if (bannedEmailAddresses.add(hashedEmailAddress)) {
      writeBackBannedEmailAddresses();
      FederationID federationID = emailToFederationID.get(hashedEmailAddress);
      if (federationID != null) {
        FederationInformation federationInformation = getFederationInformation(federationID);
        if (federationInformation != null) {
          LOG.log(Level.INFO, "Banning email {0} -> banned federation {1} with {2} endpoints", new Object[]{hashedEmailAddress, federationID, federationInformation.endpointIDs.size()});
          federationInformation.endpointIDs.forEach(endpointID -> {
            Transporter.getInstance().queueEndpointChangeEvent(EventContainer.addAssistanceRequest(AssistanceType.fraud, endpointID, endpointID, null, null, null, null, MiviVia.getSystemCurrentTimeMillis()));
          });
        } else {
          LOG.log(Level.INFO, "Banning email {0}", hashedEmailAddress);
        }
      } else {
        LOG.log(Level.INFO, "Unable to find federationInformation related to email {0}", hashedEmailAddress);
      }
    }
  }

  /**
   * Persists the list only when the hash was actually banned.
   */
  public void unBanEmailAddress(String emailAddress, boolean hashed) {
    if (emailAddress == null || emailAddress.isEmpty()) {
      throw new MiviViaException("Failed to unban email address, email address is null or empty");
    }
    String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
    if (bannedEmailAddresses.remove(hashedEmailAddress)) {
      writeBackBannedEmailAddresses();
    }
  }

  /**
   * With hashed false the address is hashed as given, without lowercasing, so callers must pass
   * the same form that was banned.
   */
  public boolean isEmailAddressBanned(String emailAddress, boolean hashed) {
    if (emailAddress == null || emailAddress.isEmpty()) {
      throw new MiviViaException("Can not check banned email address, email address is null or empty");
    }
    String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
    return bannedEmailAddresses.contains(hashedEmailAddress);
  }

  /**
   * Persists only when something was cleared, and that persist deletes the file.
   */
  public void clearAllBannedEmailAddresses() {
    if (!bannedEmailAddresses.isEmpty()) {
      bannedEmailAddresses.clear();
      writeBackBannedEmailAddresses();
    }
  }

  public List<String> getBannedEmailAddresses() {
    return new ArrayList<>(bannedEmailAddresses);
  }

  public long getTotalBannedEmailAddresses() {
    return bannedEmailAddresses.size();
  }

  /**
   * Reads only federations already in memory. The returned set is the live key set of the
   * federation's currency map, not a copy.
   */
  public Set<CurrencyType> getCurrenciesAccepted(FederationID federationID) {
    if (I_AM_AN_MCP) {
      FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
      if (federationInformation != null) {
        return federationInformation.currencyTypeToAddressMap.keySet();
      }
    }
    return Collections.emptySet();
  }

  /**
   * Collects the IDs of tags flavored io.miviVia.replicator. The Endpoint overload below does the
   * same for an endpoint's tags.
   */
  private List<TagID> getReplicatorTagIDs(FederationInformation federationInformation) {
    List<TagID> result = new ArrayList<>();
    federationInformation.getPublicTags().forEach(tag -> {
      if (tag.isTagFlavor("io.miviVia.replicator")) {
        result.add(tag.tagID);
      }
    });
    return result;
  }

  private List<TagID> getReplicatorTagIDs(Endpoint endpoint) {
    List<TagID> result = new ArrayList<>();
    endpoint.getPublicTags().forEach(tag -> {
      if (tag.isTagFlavor("io.miviVia.replicator")) {
        result.add(tag.tagID);
      }
    });
    return result;
  }

  /**
   * Picks a replicator for a requesting endpoint. The request's replicator tag IDs are pruned in
   * place: tags deleted from the federation go, and so do tags the federation holds that another
   * federation owns. An empty remainder means public replicators; otherwise private replicators
   * listed under the remaining tags. Synchronized because getLeastLoadedFrom writes shared fields.
   */
  public synchronized Signet computeRecommendedReplicator(ReplicatorRequest replicatorRequest) {
    // First find the CounterPartyFederationID from the hashed email address
    FederationID federationID = findFederationID(replicatorRequest.hashedEmailAddress, true);
    // Unknown emails and federations that fail to load get no recommendation.
    if (federationID == null) {
      LOG.log(Level.INFO, "Replicator request for unknown hashedEmailAddress {0}", replicatorRequest.hashedEmailAddress);
      return null;
    }
    FederationInformation federationInformation = getFederationInformation(federationID);
    if (federationInformation == null) {
      LOG.log(Level.WARNING, "Can not recommend a replicator: Federation ID is not defined {0}", federationID);
      return null;
    }
    // Drop any tags that have been deleted from the federation
    federationInformation.publicTagJournal.deletedTagReferences.forEach((tag, when) -> {
      // The request object is changed in place, so the caller sees the pruned tag list afterwards.
      replicatorRequest.replicatorTagIDs.remove(tag.tagID);
    });
    // If any tag that is a replicator tag is owned by a counter party, drop the tag -
    // an endpoint with a given tag belonging to a counter party can not be used to find
    // a private replicator.
    FederationID myFederationID = EndpointFactory.getMyFederationID();
    List<Tag> counterPartyTags = federationInformation.getPublicTags();
    // Tag IDs the federation does not hold are kept. Only held tags owned by a federation other
    // than this MCP's are dropped.
    replicatorRequest.replicatorTagIDs.forEach(tagID -> {
      Tag tag = getTagFromList(tagID, counterPartyTags);
      if (tag != null) {
        if (!tag.isOwner(myFederationID)) {
          replicatorRequest.replicatorTagIDs.remove(tagID);
        }
      }
    });
    // Now get our list of replicators
    List<EndpointID> candidateReplicatorIDs = new ArrayList<>();
    if (replicatorRequest.replicatorTagIDs.isEmpty()) {
      // Public Replicators
      candidateReplicatorIDs.addAll(publicReplicatorIDs);
    } else {
      // Private Replicators
      replicatorRequest.replicatorTagIDs.forEach(tagID -> {
        // A replicator listed under two requested tags is added twice. That does not change which
        // candidate has the lowest loading.
        List<EndpointID> replicatorIDs = tagIDToPrivateReplicatorIDs.get(tagID);
        if (replicatorIDs != null) {
          candidateReplicatorIDs.addAll(replicatorIDs);
        }
      });
    }
    return getLeastLoadedFrom(candidateReplicatorIDs);
  }

  private Tag getTagFromList(TagID tagID, List<Tag> tags) {
    for (Tag tag : tags) {
      if (tag.tagID.equals(tagID)) {
        return tag;
      }
    }
    return null;
  }
  /**
   * Working state of getLeastLoadedFrom. These are fields so the lambda there can update them and
   * the getters below can report the last computation.
   */
  private EndpointID recommendedReplicatorID;
  private long minimumLoading;
  private long maximumLoading = 0;
  private long totalLoading;
  /**
   * Highest single and total loadings seen across all computations. Unlike the fields above, these
   * are never reset.
   */
  private long peakLoading = 0;
  private long peakTotalLoading = 0;

  /**
   * Chooses the candidate with the fewest endpoints in the route table and returns its signet.
   * Ties go to the earlier candidate because the comparison is strict: loadings A=3, B=1, C=1 pick
   * B, with total 5 and maximum 3. Every candidate needs a route table entry. No candidates, or a
   * replicator EndpointFactory no longer knows, gives null.
   */
  private Signet getLeastLoadedFrom(List<EndpointID> candidateReplicatorIDs) {
    recommendedReplicatorID = null;
    // Starts above any set size, so the first candidate becomes the minimum. With no candidates,
    // getMinimumLoading reports Integer.MAX_VALUE.
    minimumLoading = Integer.MAX_VALUE;
    maximumLoading = 0;
    totalLoading = 0;
    candidateReplicatorIDs.forEach(replicatorID -> {
      // Find the lowest loaded link
      int loading = nextHopIDToEndpointIDs.get(replicatorID).size();
      totalLoading += loading;
      if (loading < minimumLoading) {
        minimumLoading = loading;
        recommendedReplicatorID = replicatorID;
      }
      // Loading
      if (loading > peakLoading) {
        peakLoading = loading;
      }
      if (loading > maximumLoading) {
        maximumLoading = loading;
      }
    });
    // Peak Loading
    if (totalLoading > peakTotalLoading) {
      peakTotalLoading = totalLoading;
    }
    if (recommendedReplicatorID != null) {
      Endpoint endpoint = EndpointFactory.getEndpoint(recommendedReplicatorID);
      if (endpoint != null) {
        return endpoint.getSignet();
      }
    }
    return null;
  }

  /**
   * Least-loaded public replicator, without request filtering.
   */
  public synchronized Signet computeRecommendedReplicator() {
    return getLeastLoadedFrom(publicReplicatorIDs);
  }

  public long getMaximumLoading() {
    return maximumLoading;
  }

  public long getMinimumLoading() {
    return minimumLoading;
  }

  public long getTotalLoading() {
    return totalLoading;
  }

  public long getPeakLoading() {
    return peakLoading;
  }

  public long getPeakTotalLoading() {
    return peakTotalLoading;
  }
  
  /**
   * Returns the live route table, not a copy; getRIB returns a copy.
   */
  public Map<EndpointID, Set<EndpointID>> getNextHopIDToEndpointIDs() {
    return nextHopIDToEndpointIDs;
  }
  
  /**
   * Counts replicators with a route table entry, including those with no endpoints.
   */
  public long getTotalReplicators() {
    return nextHopIDToEndpointIDs.size();
  }

  /**
   * Groups the endpoints of the given federations by current next hop. For example, e1 and e2 via
   * r1 and e3 via r2 give {r1: [e1, e2], r2: [e3]}. Disconnected endpoints, which have no next
   * hop, and federations that do not load are left out.
   */
  public Map<EndpointID, List<EndpointID>> computeNextHops(Collection<FederationID> federationIDS) {
    Map<EndpointID, List<EndpointID>> result = new HashMap<>();
    List<EndpointID> allEndpointIDs = new ArrayList<>();
    federationIDS.forEach(federationID -> {
      FederationInformation federationInformation = getFederationInformation(federationID);
      if (federationInformation != null) {
        allEndpointIDs.addAll(federationInformation.endpointIDs);
      }
    });
    allEndpointIDs.forEach(endpointID -> {
      EndpointInformation endpointInformation = getEndpointInformation(endpointID);
      if (endpointInformation != null) {
        EndpointID nextHopID = endpointInformation.nextHopID;
        if (nextHopID != null) {
          result.computeIfAbsent(nextHopID, k -> new ArrayList<>()).add(endpointID);
        }
      }
    });
    return result;
  }

  /**
   * Copies the endpoint list of each federation in memory. Federations not yet loaded are absent.
   */
  public Map<FederationID, CopyOnWriteArrayList<EndpointID>> getFederationIDToEndpointIDs() {
    Map<FederationID, CopyOnWriteArrayList<EndpointID>> result = new HashMap<>();
    federationIDToFederationInformation.forEach((federationID, federationInfo) -> {
      result.put(federationID, new CopyOnWriteArrayList<>(federationInfo.endpointIDs));
    });
    return result;
  }

  /**
   * Lookup the endpointIDs belonging to the specified federation.
   *
   * @param federationID ID of the federation
   * @return copy of the endpointIDs of the federation, empty if the federation is not loaded
   */
  public List<EndpointID> findEndpointIDsByFederationID(FederationID federationID) {
    FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
    if (federationInformation != null) {
      return new ArrayList<>(federationInformation.endpointIDs);
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Only endpoint records already in memory are consulted. Endpoints of the same federation
   * collapse into one set entry.
   */
  public HashSet<FederationID> findFederationIDsByEndpointIDs(List<EndpointID> endpointIDs) {
    HashSet<FederationID> result = new HashSet<>();
    endpointIDs.forEach(endpointID -> {
      EndpointInformation endpointInformation = endpointIDToEndpointInformation.get(endpointID);
      if (endpointInformation != null) {
        result.add(endpointInformation.signet.getFederationID());
      }
    });
    return result;
  }

  /**
   * Once a day, starting one day after init, purges endpoints idle longer than GRACE_PERIOD. The
   * catch keeps the schedule alive, because an exception escaping a scheduleWithFixedDelay task
   * cancels all its later runs.
   */
  private void startAging() {
    LOG.log(Level.INFO, "Starting Aging");
    executorService.scheduleWithFixedDelay(() -> {
      try {
        // Cut-off time is now minus 730 days; isGracePeriodExpired decides each endpoint against
        // it.
        long graceTime = MiviVia.getSystemCurrentTimeMillis() - GRACE_PERIOD;
        endpointIDToEndpointInformation.forEach((endpointID, endpointInformation) -> {
          if (endpointInformation.isGracePeriodExpired(graceTime)) {
            purgeEndpointInformation(endpointID);
          }
        });
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "Error checking subscriber entries", ex);
      }
    }, 1, 1, TimeUnit.DAYS);
  }

  /**
   * Runs its body only once. On an MCP it empties and nulls the registry maps and the banned set
   * and shuts down the core sensor write-back. On every device it then stops the executor with
   * shutdownNow.
   */
  public synchronized void shutdown() {
    if (keepRunning) {
      keepRunning = false;
      if (I_AM_AN_MCP) {
        federationIDToFederationInformation.clear();
        federationIDToFederationInformation = null;
        endpointIDToEndpointInformation.clear();
        endpointIDToEndpointInformation = null;
        bannedEmailAddresses.clear();
        bannedEmailAddresses = null;
        federationCoreSensorWriteBack.shutdown();
      }
      executorService.shutdownNow();
      LOG.log(Level.INFO, "Shutdown");
    }
  }

  /**
   * Shallow snapshot of the route table: the inner sets are the live ones.
   */
  public Map<EndpointID, Collection<EndpointID>> getRIB() {
    return new ConcurrentHashMap<>(nextHopIDToEndpointIDs);
  }

  /**
   * Works only on an MCP; it returns null on other devices and for null or empty input. Unhashed
   * input is hashed as given.
   */
  public FederationID findFederationID(String emailAddress, boolean hashed) {
    if (I_AM_AN_MCP && (emailAddress != null) && (!emailAddress.isEmpty())) {
      String hashedEmail = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
      return emailToFederationID.get(hashedEmail);
    }
    return null;
  }

  /**
   * Unlike findFederationID, this reads the federation map without loading. A claimed but unloaded
   * federation gives null.
   */
  public FederationInformation findFederationInformation(String emailAddress, boolean hashed) {
    if (I_AM_AN_MCP && (emailAddress != null) && (!emailAddress.isEmpty())) {
      String hashedEmail = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
      FederationID federationID = emailToFederationID.get(hashedEmail);
      if (federationID != null) {
        return this.federationIDToFederationInformation.get(federationID);
      }
    }
    return null;
  }

  /**
   * Looks the federation up without loading it, but loads each member endpoint from disk if
   * needed. Missing endpoint records are skipped.
   */
  public List<EndpointInformation> getAllEndpointInformation(FederationID federationID) {
    ArrayList<EndpointInformation> result = new ArrayList<>();
    if (federationID != null) {
      FederationInformation federationInformation = federationIDToFederationInformation.get(federationID);
      if (federationInformation != null) {
        federationInformation.endpointIDs.forEach(endpointID -> {
          EndpointInformation endpointInformation = getEndpointInformation(endpointID);
          if (endpointInformation != null) {
            result.add(endpointInformation);
          }
        });
      }
    }
    return result;
  }

  public List<FederationInformation> getAllFederationInformation() {
    return new ArrayList<>(federationIDToFederationInformation.values());
  }

  /**
   * Each hashed email of each loaded federation maps to its own copy of the federation's endpoint
   * list.
   */
  public Map<String, List<EndpointID>> getEmailAddressToEndpointID() {
    HashMap<String, List<EndpointID>> result = new HashMap<>();
    // Aggregate every email addresses that can be associated with an endpoint,
    // including human and device endpoints
    federationIDToFederationInformation.forEach((federationID, federationInformation) -> {
      federationInformation.hashedEmailAddresses.forEach(emailAddress -> {
        result.put(emailAddress, new ArrayList<>(federationInformation.endpointIDs));
      });
    });
    return result;
  }

  /**
   * Marks each known endpoint as seen now and persists it. Unknown IDs are skipped.
   */
  public void handleTouch(List<EndpointID> endpointIDs) {
    endpointIDs.forEach(endpointID -> {
      EndpointInformation endpointInformation = getEndpointInformation(endpointID);
      if (endpointInformation != null) {
        endpointInformation.touch();
        saveEndpointInformation(endpointID);
        LOG.log(Level.FINER, "Touched endpoint {0}", endpointID);
      }
    });
  }

  /**
   * Runs two checks. Each one, when it triggers, sends the endpoint a fraud notification and a
   * fraud assistance payload and returns true. The first triggers when the signet alias exceeds
   * the current time plus two days in milliseconds. The second triggers on the first signed email
   * whose hash is banned.
   */
  private boolean isFraudDetected(EndpointID nextHopID, Endpoint endpoint) {
    EndpointID destinationID = endpoint.getEndpointID();
    if (endpoint.getSignet().getAlias() > (MiviVia.getSystemCurrentTimeMillis() + TimeUnit.DAYS.toMillis(2))) {
      Transporter.getInstance().send(destinationID, Payload.putNotification(null, destinationID, Notification.fraud(Reason.clockSkew)));
      Payload assistPayload = Payload.assist(AssistanceType.fraud, destinationID, destinationID, null, null, null, MiviVia.getSystemCurrentTimeMillis(), false);
      Transporter.getInstance().send(destinationID, assistPayload);
      LOG.log(Level.WARNING, "Fraud detected, alias > 24 hours into the future -> {0}, {1}, {2}", new Object[]{endpoint.getSignedEmailAddress(), endpoint.getSignet().getAlias(), nextHopID});
      return true;
    }
    for (SignedEmailAddress signedEmailAddress : endpoint.getSignedEmailAddresses()) {
      if (isEmailAddressBanned(signedEmailAddress.hashedEmailAddress, true)) {
        Transporter.getInstance().send(destinationID, Payload.putNotification(null, destinationID, Notification.fraud(Reason.bannedEmail)));
        Payload assistPayload = Payload.assist(AssistanceType.fraud, destinationID, destinationID, null, null, null, MiviVia.getSystemCurrentTimeMillis(), false);
        Transporter.getInstance().send(destinationID, assistPayload);
        LOG.log(Level.WARNING, "Fraud detected, banned email address, endpoint {0}, nextHopID {1}", new Object[]{endpoint.getEndpointID(), nextHopID});
        return true;
      }
    }
    return false;
  }

  /**
   * Resolve the incoming endpoint, and validate against the subscriber list. If
   * not matched subscriber is unknown.
   *
   * @param nextHopID EndpointID of the next-hop replicator for this endpoint
   * @param endpoint the endpoint that connected
   */
  public void handleEndpointConnected(EndpointID nextHopID, Endpoint endpoint) {
    // Main connection handler, run for endpoints reported by a replicator and, through
    // updateReplicatorMappings, for replicators themselves. It records the route and resolves or
    // creates the endpoint and federation records. It then handles roaming and federation changes,
    // runs fraud checks, prunes unused emails and consolidates a replaced endpoint. Finally it
    // saves and pushes federation membership, tags and core sensors.
    LOG.log(Level.FINEST, "handleEndpointConnected for nextHop {0}, endpoint {1}", new Object[]{nextHopID, endpoint.getEndpointID()});
    // A connection event has been received
    totalPacketsProcessed.incrementAndGet();
    // Variables used for checking and registering new state *****************************
    boolean federationInformationChanged = false; // Set this to true at the end if one of these if checks succeeds
    // Information related to the endpoint that just connected
    EndpointID destinationID = endpoint.getEndpointID();
    FederationID federationID = endpoint.getFederationID();
    // Both lookups may load from disk, and either can be null on a first connection.
    FederationInformation currentFederationInformation = getFederationInformation(federationID);
    EndpointInformation currentEndpointInformation = getEndpointInformation(destinationID);
    ArrayList<String> hashedEmailAddresses = new ArrayList<>();
    // Iterate through signed email addresses and extract the hashed email address
    endpoint.getSignedEmailAddresses().forEach(validatedEmailAddress -> {
      hashedEmailAddresses.add(validatedEmailAddress.hashedEmailAddress);
    });
    // Signet, locale and currency map are taken from the endpoint as reported. Just below, the
    // endpoint is recorded under the reporting replicator in the route table before any check, the
    // fraud check included.
    Signet signet = endpoint.getSignet();
    Locale locale = endpoint.getLocale();
    ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = endpoint.currencyTypeToAddressMap;
    // If no entry exists, add it to the Route Information Base. We use the RIB to track
    // all of the endpoints that have connected to us by replicator.
    nextHopIDToEndpointIDs.computeIfAbsent(nextHopID, k -> ConcurrentHashMap.newKeySet()).add(destinationID);
    // Set when the endpoint joins an existing federation found through one of its emails. That
    // later triggers the joinFederation message.
    boolean linkedFederation = false;
    // Emails this endpoint had before this connection. They are captured before
    // setHashedEmailAddresses overwrites them, for the removal step further down.
    ArrayList<String> previousHashedEmailAddresses = currentEndpointInformation == null ? new ArrayList<>() : new ArrayList<>(currentEndpointInformation.hashedEmailAddresses);
    // *****************************************************************************
    // Resolve destinationID -> currentEndpointInformation : We found a existing
    // one or not. If not, create one and initialize it.
    if (currentEndpointInformation == null) {
      LOG.log(Level.FINEST, "CurrentEndpointInformation for {0} is null", destinationID);
      // A first-seen endpoint starts with its signet, API version and a touch, and is put in the
      // map directly. Its next hop is set in the federation branches below.
      currentEndpointInformation = new EndpointInformation()
              .setSignet(signet)
              .setApiVersion(endpoint.getApiVersion())
              .touch();
      endpointIDToEndpointInformation.put(destinationID, currentEndpointInformation);
      LOG.log(Level.FINE, "Added new endpoint {0}", destinationID);
    }
    // These three fields are refreshed on every connection from what the endpoint reports.
    currentEndpointInformation.setHashedEmailAddresses(hashedEmailAddresses);
    currentEndpointInformation.setEndpointFeatures(endpoint.getEndpointFeatures());
    currentEndpointInformation.setDeviceType(endpoint.getDeviceType());
    // ***************************************************************************
    // If a federation does not exist for this endpoint, look for an existing
    // federation that shares one of its email addresses.
    if (currentFederationInformation == null) {
      LOG.log(Level.FINEST, "CurrentFederationInformation for {0} is null", destinationID);
      // Let's search to see if ANY of our email addresses match
      for (String hashedEmailAddress : hashedEmailAddresses) {
        // The first email already claimed by a federation decides. The endpoint's federation ID
        // and signet are rewritten to that federation, so the endpoint, its signet and its stored
        // record all agree.
        FederationID existingFederationID = emailToFederationID.get(hashedEmailAddress);
        if (existingFederationID != null) {
          // First set the federation ID so all of the information agrees
          linkedFederation = true;
          federationID = existingFederationID;
          endpoint.setFederationID(federationID);
          signet.setFederationID(federationID);
          currentEndpointInformation.signet = signet;
          currentFederationInformation = getFederationInformation(federationID);
          LOG.log(Level.FINER, "Linking new endpoint {0} to federation {1}", new Object[]{destinationID, federationID});
          break;
        }
      }
    }
    // Still null which means no federation can be found for the email address. 
    // This is a brand new federation being created.
    if (currentFederationInformation == null) {
      LOG.log(Level.FINEST, "CurrentFederationInformation for {0} is still null", destinationID);
      // Builds a new federation from the endpoint's emails, locale and currency map, with this
      // endpoint as its only member. It is put in the map and saved before its emails are
      // registered and core tags applied. Tags added below are saved again through
      // federationInformationChanged.
      currentFederationInformation = new FederationInformation()
              .addAllAbsentHashedEmailAddresses(hashedEmailAddresses)
              .setLocale(locale)
              .setCurrencyTypeToAddressMap(currencyTypeToAddressMap)
              .setFederationID(federationID);
      currentFederationInformation.endpointIDs.addIfAbsent(destinationID);
      // Register all of the federations email addresses
      federationIDToFederationInformation.put(federationID, currentFederationInformation);
      // Save the state now, because we have added it to the ConcurrentHashMap above
      saveFederationInformation(federationID);
      for (String hashedEmailAddress : hashedEmailAddresses) {
        emailToFederationID.put(hashedEmailAddress, federationID);
        // Core tags recorded earlier for any of these emails become star tags of the new
        // federation. Each tag added consumes one starTagCreated token.
        Set<CoreTagContainer> coreTagContainers = emailToCoreTags.get(hashedEmailAddress);
        if (coreTagContainers != null) {
          long when = MiviVia.getSystemCurrentTimeMillis();
          for (CoreTagContainer coreTagContainer : coreTagContainers) {
            Tag tag = Tag.starTag(coreTagContainer.tagID, coreTagContainer.tagName, federationID, coreTagContainer.attributes);
            if (currentFederationInformation.addPublicTag(tag, when)) {
              LOG.log(Level.FINE, "Added tag {0} to federation {1}", new Object[]{tag, federationID});
              currentFederationInformation.consumeTokens(TokenType.starTagCreated, 1.0);
              federationInformationChanged = true;
            }
          }
        }
      }
      // Only a new federation sets the next hop here. For an existing federation it is set further
      // down when it differs.
      currentEndpointInformation.setNextHopID(nextHopID);
      LOG.log(Level.INFO, "Added new federation {0}", federationID);
    } else {
      // Exists, we now have to check details
      FederationID currentFederationID = currentFederationInformation.getFederationID();
      // Existing-federation branch: stored records are compared field by field with what the
      // endpoint reported. federationInformationChanged marks anything that needs saving.
      ConcurrentMap<CurrencyType, String> currentCurrencyTypeToAddressMap = currentFederationInformation.currencyTypeToAddressMap;
      // ***************************************************************************
      // Check first if the replicator has changed, if it has the client has roamed.
      EndpointID currentNextHopID = currentEndpointInformation.getNextHopID();
      // A different stored next hop means the endpoint roamed. The old replicator gets a poisonFib
      // for it and loses it from its route set. A null stored next hop, as after a disconnect,
      // sends nothing.
      if ((currentNextHopID != null)) {
        if (!currentNextHopID.equals(nextHopID)) {
          Transporter.getInstance().send(currentNextHopID, Payload.poisonFib(destinationID));
          Set<EndpointID> endpointIDs = nextHopIDToEndpointIDs.get(currentNextHopID);
          if (endpointIDs != null) {
            endpointIDs.remove(destinationID);
          }
          LOG.log(Level.FINE, "Endpoint {0} moved from replicator {1} to {2}", new Object[]{destinationID, currentNextHopID, nextHopID});
        }
      }
      // ***************************************************************************
      // Check locale setting update if necessary
      // ***************************************************************************
      if (!Objects.equals(locale, currentFederationInformation.locale)) {
        // The locale follows the most recently connected endpoint. A null locale from the endpoint
        // also replaces a set one.
        currentFederationInformation.setLocale(locale);
        LOG.log(Level.FINE, "Locale for federation {0} changed to {1}", new Object[]{federationID, locale});
        federationInformationChanged = true;
      }
      // ***************************************************************************
      // Update last seen & next hopID if they have changed
      // ***************************************************************************
      if (!Objects.equals(nextHopID, currentNextHopID)) {
        // A changed next hop is stored and the endpoint touched; an unchanged one is only touched.
        currentEndpointInformation.setNextHopID(nextHopID).touch();
        LOG.log(Level.FINE, "Next hop for endpoint {0} changed to {1}", new Object[]{destinationID, nextHopID});
      } else {
        currentEndpointInformation.touch();
      }
      // ***************************************************************************
      // Add any new email addresses of this endpoint to the federation
      // ***************************************************************************
      ArrayList<String> addressesToAddToFederation = new ArrayList<>(hashedEmailAddresses);
      // Emails the federation did not yet have are added and claimed for it. For example, endpoint
      // [a, c] in a federation holding [a, b] adds c.
      addressesToAddToFederation.removeAll(currentFederationInformation.hashedEmailAddresses);
      if (!addressesToAddToFederation.isEmpty()) {
        // Add
        currentFederationInformation.addAllAbsentHashedEmailAddresses(addressesToAddToFederation);
        // Register them too
        for (String hashedEmailAddress : addressesToAddToFederation) {
          emailToFederationID.put(hashedEmailAddress, federationID);
        }
        LOG.log(Level.FINE, "Added email addresses to federation {0}", federationID);
        federationInformationChanged = true;
      }
      // ***************************************************************************
      // Update the local signet with the one that was signed by us
      if (!Objects.equals(currentEndpointInformation.signet, signet)) {
        // The stored signet is replaced when it is unequal or when isDifferent reports a change,
        // so the record ends up holding the signet just presented.
        currentEndpointInformation.setSignet(signet);
        LOG.log(Level.FINE, "Signet for endpoint {0} changed", destinationID);
      }
      if (currentEndpointInformation.signet != null && signet != null) {
        if (currentEndpointInformation.signet.isDifferent(signet)) {
          currentEndpointInformation.setSignet(signet);
          LOG.log(Level.FINE, "Signet for endpoint {0} changed", destinationID);
        }
      }
      // ***************************************************************************
      // Update the federation ID if it has changed and de-register the endpoint
      // from the old federation.
      // ***************************************************************************
      if ((!Objects.equals(currentFederationID, federationID))) {
        // Runs when the loaded record's own federation ID differs from the endpoint's. The stored
        // signet is moved to the endpoint's federation ID, and the endpoint is removed from the
        // other federation. That federation is saved only if validation keeps it.
        if (currentEndpointInformation.signet != null) {
          currentEndpointInformation.signet.setFederationID(federationID); // update signet
          LOG.log(Level.INFO, "Endpoint {0} changed from federation {1} to federation {2}", new Object[]{destinationID, currentFederationID, federationID});
          FederationInformation oldFederationInformation = getFederationInformation(currentFederationID);
          if (oldFederationInformation != null && oldFederationInformation.endpointIDs.contains(destinationID)) {
            oldFederationInformation.endpointIDs.remove(destinationID);
            LOG.log(Level.FINE, "Removed endpoint {0} from old federation {1}", new Object[]{destinationID, currentFederationID});
            if (validateFederationInformation(currentFederationID, oldFederationInformation)) {
              saveFederationInformation(currentFederationID);
            }
          }
        }
      }

      // ***************************************************************************
      // Update currency type to address map
      if (!Objects.equals(currentCurrencyTypeToAddressMap, currencyTypeToAddressMap)) {
        // The endpoint's currency map replaces the federation's when they differ, so the last
        // connecting endpoint's map wins.
        currentFederationInformation.setCurrencyTypeToAddressMap(currencyTypeToAddressMap);
        LOG.log(Level.INFO, "Changed currency map for federation {0}", federationID);
        federationInformationChanged = true;
      }
      // ***************************************************************************
      // Link to our current Federation -> Federation.endpointIDs
      // ***************************************************************************
      if (currentFederationInformation.endpointIDs.addIfAbsent(destinationID)) {
        LOG.log(Level.FINE, "Linked new endpoint {0} to federation {1}", new Object[]{destinationID, federationID});
        federationInformationChanged = true;
      }
      if (federationInformationChanged) {
        LOG.log(Level.FINER, "Updated federationInformation for federation {0}", federationID);
      }
    }
    // ***************************************************************************
    // Fraud checks
    if (isFraudDetected(nextHopID, endpoint)) {
      // Detected fraud does not stop processing: the endpoint is still recorded, saved and
      // reconciled below.
      LOG.log(Level.FINER, "Fraud was detected for endpoint {0}", destinationID);
    }
    // ***************************************************************************
    // Update the endpoint information
    currentEndpointInformation.apiVersion = endpoint.getApiVersion();
    // ***************************************************************************
    // Remove email addresses no longer used by any endpoint of the federation
    // ***************************************************************************
    ArrayList<String> addressesToRemoveFromFederation = new ArrayList<>(previousHashedEmailAddresses);
    // Emails this endpoint dropped since its last connection leave the federation only when no
    // other member still lists them. For example, with previous [a, b] and now [a], b stays if
    // another endpoint lists b; otherwise it is removed and unclaimed.
    addressesToRemoveFromFederation.removeAll(hashedEmailAddresses);
    if (!addressesToRemoveFromFederation.isEmpty()) {
      // The loop includes this endpoint, whose record already holds only its new emails, so it
      // never keeps a dropped email alive.
      for (EndpointID epID : currentFederationInformation.endpointIDs) {
        EndpointInformation endpointInformation = getEndpointInformation(epID);
        if (endpointInformation == null) {
          continue;
        }
        addressesToRemoveFromFederation.removeAll(endpointInformation.hashedEmailAddresses);
        if (addressesToRemoveFromFederation.isEmpty()) {
          // Short circuit if there is nothing left to remove
          break;
        }
      }
      if (!addressesToRemoveFromFederation.isEmpty()) {
        // If we found some that will need to be removed from a federation, handle and remove
        currentFederationInformation.hashedEmailAddresses.removeAll(addressesToRemoveFromFederation);
        // Remove these from the global registration
        addressesToRemoveFromFederation.forEach(hashedEmailAddress -> {
          emailToFederationID.remove(hashedEmailAddress);
        });
        LOG.log(Level.FINE, "Removed email addresses from federation {0}", federationID);
        federationInformationChanged = true;
      }
    }
    // ***************************************************************************
    // Endpoint Consolidation - a disconnected endpoint of the same application type
    // sharing a network address is replaced by the one that just connected
    // ***************************************************************************
    List<EndpointID> endpointIDs = currentFederationInformation.endpointIDs;
    // Endpoints for the federation, ensure we have more then one entry
    if (endpointIDs.size() > 1) {
      // Consolidation: the first other member that is disconnected, has the same application type
      // and shares at least one network address with this signet is purged as an earlier identity
      // of this endpoint. At most one endpoint is purged per connection.
      if (signet != null) {
        LinkedList<InetAddress> myAddresses = signet.getNetworkAddresses();
        String currentApplicationType = currentEndpointInformation.signet.getApplicationType();
        // look through the list of all endpoints for this federation
        for (EndpointID endpointID : endpointIDs) {
          // make sure they are not the same
          if (!endpointID.equals(destinationID)) {
            // Get the subscriber information based on the endpointID
            EndpointInformation otherEndpointInformation = getEndpointInformation(endpointID);
            if (otherEndpointInformation != null && !otherEndpointInformation.isConnected()) {
              Signet otherSignet = otherEndpointInformation.signet;
              if (otherSignet == null) {
                continue;
              }
              // Only consider endpoints with the same application type
              if (currentApplicationType.equals(otherSignet.getApplicationType())) {
                // Since the applications match, see if we have network addressing in common
                LinkedList<InetAddress> otherAddresses = otherSignet.getNetworkAddresses();
                if (!Collections.disjoint(otherAddresses, myAddresses)) {
                  // Remove this older entry
                  purgeEndpointInformation(endpointID);
                  LOG.log(Level.FINE, "EndpointID {0} changed to {1}", new Object[]{endpointID, destinationID});
                  break;
                }
              }
            }
          }
        }
      }
    }
    // Our state has changed, so persist to disk
    if (federationInformationChanged) {
      // Federation changes are saved once here, while the endpoint record is saved on every
      // connection.
      saveFederationInformation(federationID);
      LOG.log(Level.FINE, "Saved federation information for federation {0}", federationID);
    }
    // Always persist endpoint information
    saveEndpointInformation(destinationID);
    LOG.log(Level.FINE, "Saved endpoint information for endpoint {0}", destinationID);
    // Re-read so the join message and reconciliation use the federation as it now stands in the
    // map.
    FederationInformation federationInformation = getFederationInformation(federationID);
    // Only an endpoint linked into an existing federation by email is told about the federation's
    // other members. The signets are split into connected and disconnected lists, and the message
    // goes through the endpoint's replicator.
    if (linkedFederation && (nextHopID != null)) {
      // Get all of the other endpoints for this federation so we can tell the endpoint about them
      List<EndpointID> otherEndpointIDs = new ArrayList<>(federationInformation.endpointIDs);
      // Do not add the endpoint that just joined the federation (this)
      otherEndpointIDs.remove(destinationID);
      List<Signet> signetsOnline = new ArrayList<>();
      List<Signet> signetsOffline = new ArrayList<>();
      // If there are other endpoints, add them
      if (!otherEndpointIDs.isEmpty()) {
        otherEndpointIDs.forEach(id -> {
          EndpointInformation epInfo = getEndpointInformation(id);
          // Sanity check
          if (epInfo != null) {
            if (epInfo.isConnected()) {
              signetsOnline.add(epInfo.signet);
            } else {
              signetsOffline.add(epInfo.signet);
            }
          }
        });
      }
      // Send a payload that will perform the endpoint connected event with all of the endpoints, online and offline
      Payload payload = Payload.replicatePayload(Collections.singletonList(destinationID), Payload.joinFederation(federationID, signetsOnline, signetsOffline));
      Transporter.getInstance().send(nextHopID, payload);
      LOG.log(Level.INFO, "Directing endpoint {0} to join federation {1}", new Object[]{destinationID, federationID});
    }
    // Reconciliation is skipped after shutdown. Both reconcile steps schedule their sends on the
    // executor.
    if ((federationInformation != null) && keepRunning) {
      reconcileCoreTags(federationInformation, currentEndpointInformation, endpoint);
    } else {
      LOG.log(Level.FINER, "No federation information for {0}, can not reconcile tags", destinationID);
    }
    if ((federationInformation != null) && keepRunning) {
      reconcileFederationMemberCoreSensors(federationInformation, endpoint);
    } else {
      LOG.log(Level.FINER, "No federation information for {0}, can not reconcile core sensors", destinationID);
    }
  }

  /**
   * Handles a replicator's disconnect report. It is applied directly only when that replicator is
   * the endpoint's recorded next hop. Otherwise the endpoint is pinged with a 5 s timeout and
   * disconnected if the reply is false or the ping fails; a true reply leaves the record
   * untouched.
   */
  public void handleEndpointDisconnected(EndpointID replicatorID, EndpointID destinationID) {
    // Keep track of the number of link control pdu's that we have handled.
    totalPacketsProcessed.incrementAndGet();
    // Retrieve our information, if we find it (i.e. is is not null)
    EndpointInformation endpointInformation = getEndpointInformation(destinationID);
    if (endpointInformation != null) {
      EndpointID currentNextHopID = endpointInformation.nextHopID;
      if (currentNextHopID != null && currentNextHopID.equals(replicatorID)) {
        disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
      } else {
        LOG.log(Level.WARNING, "Received disconnect for endpoint {0} from {1}, but endpoint was connected to {2}, attempting ping to endpoint", new Object[]{destinationID, replicatorID, currentNextHopID});
        MiviVia.getInstance().ping(destinationID, new ReplyHandler() {
          @Override
          public void ack(Payload response) {
            // A false reply or a nak disconnects using the recorded next hop, not the reporting
            // replicator.
            if (!response.getBooleanValue()) {
              disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
              LOG.log(Level.WARNING, "Failed to validate connection to {0}, disconnecting", destinationID);
            }
          }

          @Override
          public void nak() {
            disconnectEndpoint(destinationID, endpointInformation, currentNextHopID);
            LOG.log(Level.WARNING, "Failed to validate connection to {0}, disconnecting", destinationID);
          }
        }, TimeUnit.SECONDS.toMillis(5), "Link Test");
      }
    } else {
      LOG.log(Level.WARNING, "EndpointInformation for {0} not found", destinationID);
    }
  }

  /**
   * Clears the next hop, touches and saves the record, cancels any connection assistance request,
   * and removes the endpoint from that replicator's route set. A null next hop is only logged.
   */
  private void disconnectEndpoint(EndpointID destinationID, EndpointInformation endpointInformation, EndpointID currentNextHopID) {
    if (currentNextHopID != null) {
      // Clear the next hop of the endpoint
      if (endpointInformation != null) {
        endpointInformation.setNextHopID(null).touch();
        saveEndpointInformation(destinationID);
      }
      // Cancel the connection assistance request for this endpoint
      Transporter.getInstance().queueEndpointChangeEvent(EventContainer.cancelAssistanceRequest(AssistanceType.connection, destinationID, null, MiviVia.getSystemCurrentTimeMillis()));
      // Remove connection from the Route Information Base
      nextHopIDToEndpointIDs.computeIfPresent(currentNextHopID, (id, set) -> {
        if (set.remove(destinationID)) {
          LOG.log(Level.FINEST, "Endpoint {0} disconnected", destinationID);
        }
        // Returning the set, even when empty, keeps the replicator in the route table for load
        // counting.
        return set;
      });
    } else {
      LOG.log(Level.WARNING, "disconnectEndpoint -> currentNextHop is null for {0}", destinationID);
    }
  }

  /**
   * Answers a replicator's next-hop query. A known endpoint gets its current next hop, which is
   * null while it is disconnected, together with its federation. An unknown endpoint is flagged as
   * a zombie with no hop.
   */
  public void handleGetNextHop(EndpointID replicatorID, TransactionID transactionID, EndpointID destinationID) {
    totalPacketsProcessed.incrementAndGet();
    EndpointInformation endpointInformation = getEndpointInformation(destinationID);
    if (endpointInformation != null) {
      LOG.log(Level.FINER, "Next hop for {0} is {1}", new Object[]{destinationID, endpointInformation.getNextHopID()});
      Transporter.getInstance().sendReply(replicatorID, Payload.getNextHopReply(transactionID, endpointInformation.getNextHopID(), false, endpointInformation.getFederationID()));
    } else {
      LOG.log(Level.FINE, "No next hop for {0} found, Zombie", destinationID);
      Transporter.getInstance().sendReply(replicatorID, Payload.getNextHopReply(transactionID, null, true, null));
    }
  }

  /**
   * Counts federations in memory; returns 0 once shutdown has nulled the map.
   */
  public long getTotalSubscribers() {
    if (federationIDToFederationInformation != null) {
      return federationIDToFederationInformation.size();
    } else {
      return 0;
    }
  }

  /**
   * Sums per-endpoint totals over endpoint records in memory only; getTotalConnections below does
   * the same for connection counts.
   */
  public long getTotalTimeOnline() {
    return endpointIDToEndpointInformation.values().stream().mapToLong(subscriberEntry -> {
      return subscriberEntry.totalTimeOnline;
    }).sum();
  }

  public long getTotalConnections() {
    return endpointIDToEndpointInformation.values().stream().mapToLong(subscriberEntry -> {
      return subscriberEntry.totalConnections;
    }).sum();
  }

  /**
   * Works only on an MCP. Returns the stored signet when the endpoint record exists and
   * isDiscoverable accepts the grace time, and null otherwise.
   */
  public Signet lookupSignetByEndpointID(EndpointID endpointID, long discoveryGraceTime) {
    if (I_AM_AN_MCP) {
      EndpointInformation endpointInformation = getEndpointInformation(endpointID);
      if (endpointInformation != null && endpointInformation.isDiscoverable(discoveryGraceTime)) {
        return endpointInformation.signet;
      } else {
        return null;
      }
    } else {
      throw new MiviViaException("This device is not an MCP");
    }
  }

  /**
   * Expects an already hashed email. Returns a copy of the federation's endpoint list, or an empty
   * list.
   */
  public List<EndpointID> findEndpointIDsByHashedEmailAddress(String hashedEmailAddress) {
    FederationID federationID = emailToFederationID.get(hashedEmailAddress);
    if (federationID != null) {
      FederationInformation federationInformation = getFederationInformation(federationID);
      if (federationInformation != null) {
        return new ArrayList<>(federationInformation.endpointIDs);
      }
    }
    return new ArrayList<>();
  }

  /**
   * Purges the endpoint information of every endpoint of the specified federation.
   *
   * @param federationID ID associated with the federation
   * @return true if it was purged, otherwise false if it was not
   */
  public boolean purgeFederationInformation(FederationID federationID) {
    // Validation runs first and can itself drop endpoints or delete an emptied federation. Only a
    // federation that passes has its remaining endpoints purged one by one, and the last purge
    // empties and removes it.
    FederationInformation federationInformation = getFederationInformation(federationID);
    if (validateFederationInformation(federationID, federationInformation)) {
      // Attempt to purge any endpointInformation associated with our list
      federationInformation.endpointIDs.forEach(this::purgeEndpointInformation);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes an endpoint from memory and disk and detaches it from its federation, saving the
   * federation if it stays valid. It then counts the expiry and queues removal of the endpoint's
   * assistance requests. Unknown endpoints return false.
   */
  public boolean purgeEndpointInformation(EndpointID endpointID) {
    EndpointInformation endpointInformation = getEndpointInformation(endpointID);
    if (endpointInformation != null) {
      LOG.log(Level.INFO, "Purging endpointInformation for {0}", endpointID);
      // Remove the entry so it is no longer in memory
      endpointIDToEndpointInformation.remove(endpointID);
      // Try and get the federation information for the given endpoint
      FederationID federationID = endpointInformation.signet.getFederationID();
      FederationInformation federationInformation = getFederationInformation(federationID);
      if (federationInformation != null) {
        federationInformation.endpointIDs.remove(endpointID);
        // When this was the federation's last endpoint, validation deletes the federation and
        // nothing is saved.
        if (validateFederationInformation(federationID, federationInformation)) {
          saveFederationInformation(federationID);
        }
      }
      // Delete the associated endpointInformation file
      SecureFileSystem.deleteVirtualFile(getEndpointInformationVirtualPath(endpointID));
      totalEndpointsExpired.incrementAndGet();
      Transporter.getInstance().queueEndpointChangeEvent(EventContainer.purgeAssistanceRequestsFor(endpointID));
      return true;
    } else {
      LOG.log(Level.WARNING, "Unable to purge endpointInformation for {0}, information is missing", endpointID);
      return false;
    }
  }

  /**
   * Cross-checks a federation's member list. Members with no endpoint record are dropped, and
   * members whose signet names another federation are dropped and purged in the background. If no
   * members remain, it deletes the federation file now, removes the in-memory entries later and
   * returns false. Otherwise it returns true, scheduling a save if members were dropped. Null
   * arguments return false.
   */
  private boolean validateFederationInformation(FederationID federationID, FederationInformation federationInformation) {
    // make sure they are both defined before proceeding
    if (federationID != null && federationInformation != null) {
      boolean endpointsChanged = false;
      // cross-check each of the endpoints associated with the federation
      for (EndpointID endpointID : federationInformation.endpointIDs) {
        // Each member record is loaded if needed, which can read files during startup restore.
        EndpointInformation endpointInformation = getEndpointInformation(endpointID);
        if (endpointInformation == null) {
          LOG.log(Level.INFO, "EndpointInformation for endpoint {0} missing, removing from federation {1}", new Object[]{endpointID, federationInformation});
          if (federationInformation.endpointIDs.remove(endpointID)) {
            endpointsChanged = true;
          }
        } else {
          // We would also make sure the federationID matches the endpoint
          if (!endpointInformation.signet.getFederationID().equals(federationID)) {
            LOG.log(Level.INFO, "EndpointInformation for endpoint {0} has miss-matched federationID, removing from federation {1}", new Object[]{endpointID, federationID});
            if (federationInformation.endpointIDs.remove(endpointID)) {
              // The purge runs later on the executor, so its own federation lookups and validation
              // happen outside this call, which may itself be running inside
              // getFederationInformation's computeIfAbsent.
              executorService.submit(() -> {
                purgeEndpointInformation(endpointID);
              });
              endpointsChanged = true;
            }
          }
        }
      }
      // we need to check to make sure the federation is not empty
      if (federationInformation.endpointIDs.isEmpty()) {
        // purge the file backing this federation and remove the email mapping
        SecureFileSystem.deleteVirtualFile(getFederationInformationVirtualPath(federationID));
        // The two-argument removes below only unmap entries still pointing at this federation, so
        // an email already reclaimed by another federation, or a federation record replaced
        // meanwhile, is kept.
        executorService.submit(() -> {
          LOG.log(Level.INFO, "Purging federation {0}, no endpoints associated with it", federationID);
          federationIDToFederationInformation.remove(federationID, federationInformation);
          federationInformation.hashedEmailAddresses.forEach(hashedEmailAddress -> {
            emailToFederationID.remove(hashedEmailAddress, federationID);
          });
          purgeTrustedTagMember(federationID);
        });
        // False tells callers such as getFederationInformation and purgeEndpointInformation not to
        // keep or save the federation.
        return false;
      } else {
        if (endpointsChanged) {
          // at the end of validation, if federationInformation has been updated, save
          // it to the persistent datastore, otherwise if the validation process does
          // not modify the data being validated, it is a no-op.
          executorService.submit(() -> {
            // The save runs later on the executor, outside any computeIfAbsent that may be running
            // this validation.
            saveFederationInformation(federationID);
          });
        }
      }
      LOG.log(Level.FINER, "Federation {0} is valid", federationID);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Resets three counters. The loading peaks kept by getLeastLoadedFrom are separate and are not
   * reset.
   */
  public void clearSubscriberStatistics() {
    if (I_AM_AN_MCP) {
      totalEndpointsExpired.set(0);
      totalSignetSearches.set(0);
      totalPacketsProcessed.set(0);
    } else {
      throw new MiviViaException("This device is not an MCP");
    }
  }

  public SubscriberStatistics getSubscriberStatistics() {
    if (I_AM_AN_MCP) {
      return new SubscriberStatistics(
              totalEndpointsExpired.get(),
              totalSignetSearches.get(),
              totalPacketsProcessed.get());
    } else {
      throw new MiviViaException("This device is not an MCP");
    }
  }

  /**
   * True when the application type is among the active subscriptions or subscriptions are not
   * required. The first call builds the active list.
   */
  public boolean isSubscribed(String applicationType) {
    return getApplicationSubscriptions().contains(applicationType) || subscriptionNotRequired;
  }

  /**
   * Checks against the lazily built feature list. subscriptionNotRequired does not apply to
   * features.
   */
  public boolean isFeatureSubscribed(SubscriptionFeature subscriptionFeature) {
    return getFeatureSubscriptions().contains(subscriptionFeature);
  }

  public boolean isAnySubscription() {
    return !getApplicationSubscriptions().isEmpty() || subscriptionNotRequired;
  }

  /**
   * With hashed false the address is hashed as given, not lowercased. Returns a copy, or an empty
   * list when nothing is cached.
   */
  public List<CoreTagContainer> getCoreTags(String emailAddress, boolean hashed) {
    String hashedEmailAddress = hashed ? emailAddress : SecurityManager.getInstance().hashEmailAddress(emailAddress);
    Set<CoreTagContainer> coreTagContainers = emailToCoreTags.get(hashedEmailAddress);
    if (coreTagContainers != null) {
      return new ArrayList<>(coreTagContainers);
    }
    return Collections.emptyList();
  }

  /**
   * Hashes without lowercasing and returns the active tags in the claiming federation's public
   * journal, or an empty list.
   */
  public List<Tag> getClaimedCoreTags(String emailAddress) {
    String hashedEmailAddress = SecurityManager.getInstance().hashEmailAddress(emailAddress);
    FederationID federationID = emailToFederationID.get(hashedEmailAddress);
    if (federationID != null) {
      FederationInformation federationInformation = getFederationInformation(federationID);
      if (federationInformation != null) {
        return federationInformation.publicTagJournal.getActiveTags();
      }
    }
    return Collections.emptyList();
  }

  /**
   * On the first call only, fills activeSubscriptions with each well-known application whose star
   * tag the local federation holds and whose signature isStarTagValid accepts. The live list is
   * returned, so callers see later replacements made by updateActiveSubscriptionsAndFeatures.
   */
  public List<String> getApplicationSubscriptions() {
    try {
      subscriptionLock.lock();
      if (setupActiveSubscriptions.compareAndSet(false, true)) {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        WellKnownApplications.getApplicationTypeToTagID().forEach((applicationType, tagID) -> {
          for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
            if (tag.isStarTag() && tag.tagID.equals(tagID)) {
              if (SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(myFederationID))) {
                activeSubscriptions.add(applicationType);
              }
            }
          }
        });
      }
      return activeSubscriptions;
    } finally {
      subscriptionLock.unlock();
    }
  }

  /**
   * Same one-time lazy build for features from WellKnownFeatures, guarded by featureLock.
   */
  public List<SubscriptionFeature> getFeatureSubscriptions() {
    try {
      featureLock.lock();
      if (setupFeatureSubscriptions.compareAndSet(false, true)) {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        WellKnownFeatures.featureToTagID.forEach((feature, tagID) -> {
          for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
            if (tag.isStarTag() && tag.tagID.equals(tagID)) {
              if (SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(myFederationID))) {
                activeFeatureSubscriptions.add(feature);
              }
            }
          }
        });
      }
      return activeFeatureSubscriptions;
    } finally {
      featureLock.unlock();
    }
  }

  public void addSubscriptionChangeListener(SubscriptionChangeListener listener) {
    LISTENERS.addIfAbsent(listener);
  }

  public void removeSubscriptionChangeListener(SubscriptionChangeListener listener) {
    LISTENERS.remove(listener);
  }

  /**
   * Recomputes subscriptions and features from the local federation's star tags after a local tag
   * change. Each list is replaced, and listeners notified on the executor, only when the new list
   * shares no element with the active one. Active [x] with new [y] replaces it; active [x] with
   * new [x, y] keeps [x]; empty with empty clears and notifies.
   */
  private void updateActiveSubscriptionsAndFeatures() {
    final FederationID myFederationID = EndpointFactory.getMyFederationID();
    List<String> list = new ArrayList<>();
    WellKnownApplications.getApplicationTypeToTagID().forEach((applicationType, tagID) -> {
      for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
        if (tag.isStarTag() && tag.tagID.equals(tagID)) {
          list.add(applicationType);
        }
      }
    });
    try {
      subscriptionLock.lock();
      if (Collections.disjoint(activeSubscriptions, list)) {
        activeSubscriptions.clear();
        activeSubscriptions.addAll(list);
        // Listeners receive the live list. An exception from one listener is logged and the
        // remaining listeners are still called.
        executorService.submit(() -> {
          LISTENERS.forEach(listener -> {
            try {
              listener.subscriptionsChanged(activeSubscriptions);
            } catch (Exception ex) {
              LOG.log(Level.WARNING, "Exception while calling subscriptionsChanged -> {0} : {1}", new Object[]{activeSubscriptions, ex});
              ex.printStackTrace();
            }
          });
        });
      }
    } finally {
      subscriptionLock.unlock();
    }
    final List<SubscriptionFeature> featureList = new ArrayList<>();
    WellKnownFeatures.featureToTagID.forEach((subscriptionFeature, tagID) -> {
      for (Tag tag : EndpointFactory.getPublicTags(myFederationID)) {
        if (tag.isStarTag() && tag.tagID.equals(tagID)) {
          featureList.add(subscriptionFeature);
        }
      }
    });
    try {
      featureLock.lock();
      // Only update when the new features share no entry with the active ones
      if (Collections.disjoint(activeFeatureSubscriptions, featureList)) {
        activeFeatureSubscriptions.clear();
        activeFeatureSubscriptions.addAll(featureList);
        executorService.submit(() -> {
          LISTENERS.forEach(listener -> {
            try {
              listener.featuresChanged(activeFeatureSubscriptions);
            } catch (Exception ex) {
              LOG.log(Level.WARNING, "Exception while calling featuresChanged -> {0} : {1}", new Object[]{activeFeatureSubscriptions, ex});
              ex.printStackTrace();
            }
          });
        });
      }
    } finally {
      featureLock.unlock();
    }
  }
  /**
   * Holder class whose initialization builds the singleton on first use of getInstance; the JVM
   * makes class initialization thread-safe.
   */
  private static class SingletonHelper {

    private static final SubscriptionManager INSTANCE = new SubscriptionManager();
  }
  /**
   * Private replicators per replicator tag, maintained by updateReplicatorMappings and
   * endpointDeleted. A tag whose list empties is removed.
   */
  private final ConcurrentMap<TagID, CopyOnWriteArrayList<EndpointID>> tagIDToPrivateReplicatorIDs = new ConcurrentHashMap<>();

  /**
   * These getters return copies, so changes by callers do not reach the candidate lists. The map
   * copy is shallow: its inner lists are the live ones.
   */
  public List<EndpointID> getPublicReplicatorIDs() {
    return new ArrayList<>(publicReplicatorIDs);
  }

  public List<EndpointID> getPrivateReplicators(TagID tagID) {
    List<EndpointID> list = tagIDToPrivateReplicatorIDs.get(tagID);
    return list != null ? new ArrayList<>(list) : new ArrayList<>();
  }

  public Map<TagID, List<EndpointID>> getPrivateTagIDToPrivateReplicatorIDs() {
    return new HashMap<>(tagIDToPrivateReplicatorIDs);
  }
  /**
   * Public replicators, the candidates when a request names no usable private tag.
   */
  private final CopyOnWriteArrayList<EndpointID> publicReplicatorIDs = new CopyOnWriteArrayList<>();

  /**
   * A tag update on the local endpoint refreshes subscriptions on any device. On an MCP, a
   * replicator's tag change updates its public or private listing. A replicator's endpoint change
   * also runs it through handleEndpointConnected as its own next hop.
   */
  @Override
  public void endpointChanged(Endpoint counterParty, ChangeType changeType, ChangeTarget changeTarget) {
    if (ChangeType.update.equals(changeType) && ChangeTarget.tag.equals(changeTarget) && counterParty.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
      // our local tags were updated, refresh the active subscriptions and features
      updateActiveSubscriptionsAndFeatures();
    } else {
      if (Constants.I_AM_AN_MCP && counterParty.isReplicator()) {
        switch (changeTarget) {
          case tag:
            updateReplicatorMappings(counterParty, false);
            break;
          case endpoint:
            updateReplicatorMappings(counterParty, true);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * On an MCP, deleting a replicator disconnects the endpoints routed through it, drops its route
   * table entry, and removes it from the public list or, if it was not there, from every private
   * tag list. A local tag deletion refreshes subscriptions. A replicator tag deletion unlists the
   * replicator from tags its federation has deleted.
   */
  @Override
  public void endpointDeleted(Endpoint counterParty, ChangeTarget changeTarget) {
    EndpointID replicatorID = counterParty.getEndpointID();
    if (Constants.I_AM_AN_MCP && ChangeTarget.endpoint.equals(changeTarget) && counterParty.isReplicator()) {
      Set<EndpointID> endpointIDs = nextHopIDToEndpointIDs.get(replicatorID);
      if (endpointIDs != null) {
        // Endpoints whose recorded next hop is this replicator disconnect directly; any others are
        // pinged first by handleEndpointDisconnected.
        endpointIDs.forEach(endpointID -> {
          handleEndpointDisconnected(replicatorID, endpointID);
        });
      }
      nextHopIDToEndpointIDs.remove(replicatorID);
      if (!publicReplicatorIDs.remove(replicatorID)) {
        final ArrayList<TagID> tagsToRemove = new ArrayList<>();
        tagIDToPrivateReplicatorIDs.forEach((tagID, list) -> {
          list.remove(replicatorID);
          if (list.isEmpty()) {
            tagsToRemove.add(tagID);
          }
        });
        tagsToRemove.forEach(tagIDToPrivateReplicatorIDs::remove);
      }
    } else if (ChangeTarget.tag.equals(changeTarget) && counterParty.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
      // our local tags were updated, refresh the active subscriptions and features
      updateActiveSubscriptionsAndFeatures();
    } else if (Constants.I_AM_AN_MCP && ChangeTarget.tag.equals(changeTarget) && counterParty.isReplicator()) {
      // The replicator's federation is found through its endpoint record. Tags in that
      // federation's deleted journal no longer list this replicator, and emptied tag lists are
      // removed.
      FederationInformation federationInformation = getFederationInformation(replicatorID);
      if (federationInformation != null) {
        federationInformation.publicTagJournal.deletedTagReferences.forEach((tag, when) -> {
          tagIDToPrivateReplicatorIDs.computeIfPresent(tag.tagID, (t, list) -> {
            list.remove(replicatorID);
            return list.isEmpty() ? null : list;
          });
        });
      }
    }
  }

  @Override
  public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
    // On an MCP, a replicator that connects is registered in the route table, processed as a
    // connected endpoint and listed as public or private.
    if (Constants.I_AM_AN_MCP && endpoint.isReplicator() && isConnected) {
      updateReplicatorMappings(endpoint, true);
    }
  }

  @Override
  public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
    // not implemented
  }

  /**
   * Creates the replicator's route table entry first so getLeastLoadedFrom can count it. When
   * connected is true, it records the replicator as connected with itself as next hop. Then a
   * private replicator is listed under each of its replicator tags; a public one goes in the
   * public list and is removed from those tag listings. A replicator switching between public and
   * private thus moves between the lists.
   */
  private void updateReplicatorMappings(Endpoint endpoint, boolean connected) {
    final EndpointID replicatorID = endpoint.getEndpointID();
    nextHopIDToEndpointIDs.putIfAbsent(replicatorID, ConcurrentHashMap.newKeySet());
    if (connected) {
      // Passing the replicator as its own next hop puts it in its own route set, so its loading
      // counts itself as one endpoint.
      handleEndpointConnected(replicatorID, endpoint);
    }
    if (endpoint.isPrivateReplicator()) {
      getReplicatorTagIDs(endpoint).forEach(tagID -> {
        tagIDToPrivateReplicatorIDs.computeIfAbsent(tagID, t -> new CopyOnWriteArrayList<>()).addIfAbsent(replicatorID);
      });
      publicReplicatorIDs.remove(replicatorID);
    } else {
      publicReplicatorIDs.addIfAbsent(replicatorID);
      getReplicatorTagIDs(endpoint).forEach(tagID -> {
        tagIDToPrivateReplicatorIDs.computeIfPresent(tagID, (tid, list) -> {
          list.remove(replicatorID);
          return list.isEmpty() ? null : list;
        });
      });
    }
  }
}
