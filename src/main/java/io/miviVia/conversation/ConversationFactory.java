/*
 * Keeps all conversation state in static concurrent maps. Each change can lead to three
 * follow-ups: a write-back that saves the conversation or the local-state file later, an event
 * queued for the listeners, and a payload sent to the federations that hold the conversation.
 * Local calls and handlePayload go through the same handle* methods. These check rights, change
 * the Conversation object in place, and let its journals and time stamps decide whether anything
 * moved; only a real change is saved, told and sent. startup must run first, because until it
 * creates the write-backs, changes stay in memory only.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.Vote;
import io.miviVia.common.WriteBack;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunkID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagTarget;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.lookupService.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static manager of every conversation this endpoint holds. Conversations live in the secure file
 * system under "conversations/owner/uuid" (invitations under "pendingConversations", RTS sessions
 * under "rts", publishers under "publisher"); local state (markers, mute, pin, my vote, joined
 * posts) is one secure file and outcasts another. Listeners are told on one dispatcher thread, and
 * changes other subscribers must see go out through Transporter as Payloads. The boolean flags of
 * the handle* calls tell whether a change is local and must be sent on; a change that arrives from
 * another endpoint is applied with the flag false so it does not bounce back.
 */
public final class ConversationFactory {

  private static final Logger LOG = Logger.getLogger(ConversationFactory.class.getSimpleName());
  private static final String CONVERSATIONS = SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME;
  private static final String PENDING_CONVERSATIONS = "pendingConversations";
  private static final String RTS_DIRECTORY = SecureFileSystem.REAL_TIME_SESSIONS;
  private static final String PUBLISHERS_DIRECTORY = SecureFileSystem.PUBLISHER_VIRTUAL_DIRECTORY_NAME;
  private static final String META_DATA_FILE = "conversationMetaData";
  private static final String META_DATA = "a";
  private static final String JOINED_POSTS = "b";
  private static final String CONTENT_RATINGS = "c";
  static final ConcurrentMap<ConversationID, Conversation> CACHE = new ConcurrentHashMap<>();
  private static final ConcurrentMap<ConversationID, Conversation> PENDING = new ConcurrentHashMap<>();
  /**
   * Local state per conversation. meta creates entries on demand, and saveMetaData writes the
   * whole map each time.
   */
  private static final ConcurrentMap<ConversationID, ConversationMetaData> META = new ConcurrentHashMap<>();
  /**
   * My own rating override per conversation; getConversationContentRating prefers it over the
   * conversation's rating.
   */
  private static final ConcurrentMap<ConversationID, ContentRating> CONTENT_RATING = new ConcurrentHashMap<>();
  /**
   * Not final because clearCaches replaces both journals with empty ones and restoreMetaData with
   * the loaded ones.
   */
  private static OutcastConversationJournal outcasts = new OutcastConversationJournal();
  private static DeletedConversationsJournal deleted = new DeletedConversationsJournal();
  /**
   * Joined post IDs as strings, in join order. addIfAbsent keeps each ID once.
   */
  private static final CopyOnWriteArrayList<String> JOINED = new CopyOnWriteArrayList<>();
  private static final ConcurrentMap<ConversationID, RTS> RTS_SESSIONS = new ConcurrentHashMap<>();
  /**
   * Listeners per conversation, kept whether or not a session runs, so startRTS can hand them to a
   * new session.
   */
  private static final ConcurrentMap<ConversationID, CopyOnWriteArrayList<RTSListener>> RTS_LISTENERS = new ConcurrentHashMap<>();
  private static final ConcurrentMap<ConversationID, Publisher> PUBLISHERS = new ConcurrentHashMap<>();
  private static final CopyOnWriteArrayList<ConversationChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
  private static final CopyOnWriteArrayList<VaultFileSystemChangeListener> VAULT_LISTENERS = new CopyOnWriteArrayList<>();
  // One daemon thread delivers every event in order, off the caller's thread.
  private static final ExecutorService DISPATCHER = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("Conversation Event Dispatcher").daemon(true).factory());
  /**
   * Runs the timers of the four write-backs.
   */
  private static final ScheduledExecutorService EXECUTOR = new SelectorScheduler("ConversationFactory", true);
  /**
   * Serializes startup, shutdown, zeroize, purgeConversations and findOrCreateMine. The other
   * methods do not take it and rely on the concurrent maps.
   */
  private static final Object LOCK = new Object();
  /**
   * Volatile so that other threads see the end of startup as soon as it is set.
   */
  private static volatile boolean indexingComplete;
  /**
   * Null until the first startup. The writeBack helpers skip the call while it is null, so a
   * change made before startup stays in memory only.
   */
  private static WriteBackCollection<ConversationID> conversationWriteBack;
  private static WriteBackCollection<ConversationID> rtsWriteBack;
  private static WriteBackCollection<ConversationID> rollCallWriteBack;
  private static WriteBack metaDataWriteBack;

  private ConversationFactory() {
  }

  // ----- Lifecycle -----------------------------------------------------------------------------

  /**
   * Reads every stored conversation, invitation, local state, publisher and RTS session. Safe to
   * call again after shutdown, which is how a restart in the same process reloads from disk.
   */
  public static void startup() {
    LOG.log(Level.FINE, "Startup");
    synchronized (LOCK) {
      // Cleared before loading so that isConversationIndexingComplete reports false while the maps
      // are being refilled.
      indexingComplete = false;
      clearCaches();
      // New write-backs are made on each startup, so a restart after shutdown works with live
      // ones. Each collects IDs and later calls its handler on EXECUTOR, once per ID.
      conversationWriteBack = new WriteBackCollection<>(EXECUTOR, 5, 2, TimeUnit.SECONDS, ConversationFactory::saveConversation);
      rtsWriteBack = new WriteBackCollection<>(EXECUTOR, 5, 2, TimeUnit.SECONDS, ConversationFactory::saveRTS);
      rollCallWriteBack = new WriteBackCollection<>(EXECUTOR, 0, 5, TimeUnit.SECONDS, ConversationFactory::doRollCall);
      metaDataWriteBack = new WriteBack(EXECUTOR, 10, 5, TimeUnit.SECONDS, ConversationFactory::saveMetaData);
      // Conversations load before RTS sessions, because a session is kept only when its
      // conversation is already in CACHE.
      readConversations(CONVERSATIONS, CACHE);
      readConversations(PENDING_CONVERSATIONS, PENDING);
      restoreMetaData();
      if (Constants.I_AM_AN_MCP) {
        // Only an MCP endpoint restores publishers, and writeBackPublisher is where their files
        // are written.
        SecureFileSystem.getVirtualFiles(PUBLISHERS_DIRECTORY).forEach(path -> {
          Payload payload = SecureFileSystem.getPayloadFromVirtualFile(path);
          if (payload != null) {
            Publisher publisher = Publisher.fromJSON(payload.getJSONObject());
            PUBLISHERS.put(publisher.conversation.getConversationID(), publisher);
          }
        });
      }
      SecureFileSystem.getVirtualFiles(RTS_DIRECTORY).forEach(path -> {
        Payload payload = SecureFileSystem.getPayloadFromVirtualFile(path);
        RTS rts = payload != null ? RTS.fromJSON(payload.getJSONObject()) : null;
        // A session file that cannot be read, or whose conversation is no longer held, is deleted
        // rather than kept.
        if (rts != null && CACHE.containsKey(rts.rtsConversationID)) {
          RTS_SESSIONS.put(rts.rtsConversationID, rts);
        } else {
          SecureFileSystem.deleteVirtualFile(path);
        }
      });
      indexingComplete = true;
    }
    LOG.log(Level.FINE, "Loaded {0} conversations and {1} invitations", new Object[]{CACHE.size(), PENDING.size()});
    // Publishers resume and sessions begin after the lock is released and indexing is marked
    // complete, so whatever they call in this class sees the finished maps.
    PUBLISHERS.values().forEach(Publisher::resumePublication);
    RTS_SESSIONS.values().forEach(RTS::begin);
  }

  /**
   * Writes out everything still waiting in the write-backs.
   */
  public static void shutdown() {
    LOG.log(Level.INFO, "Shutdown");
    synchronized (LOCK) {
      // All four write-backs are created together in startup, so checking one covers the others;
      // before the first startup there is nothing to flush.
      if (conversationWriteBack != null) {
        conversationWriteBack.shutdown();
        rtsWriteBack.shutdown();
        rollCallWriteBack.shutdown();
        metaDataWriteBack.shutdown();
      }
    }
  }

  /**
   * Forgets everything in memory; the files go with the user home that SecureFileSystem removes.
   */
  public static void zeroize() {
    LOG.log(Level.INFO, "Zeroize");
    synchronized (LOCK) {
      // Pending write-backs are shut down before clearCaches. Their handlers read the maps, and
      // saveConversation would delete a file whose ID it no longer finds. The nested synchronized
      // in shutdown is fine because Java monitors are reentrant.
      shutdown();
      clearCaches();
    }
  }

  /**
   * Drops every conversation and its files, as when this endpoint joins another federation.
   */
  public static void purgeConversations() {
    LOG.log(Level.FINE, "Purging all conversations");
    // Each session gets a leave event before the lock is taken; leaveRTS only queues the event on
    // the session.
    RTS_SESSIONS.keySet().forEach(id -> leaveRTS(id));
    synchronized (LOCK) {
      clearCaches();
      SecureFileSystem.deleteVirtualDirectory(CONVERSATIONS);
      SecureFileSystem.deleteVirtualDirectory(PENDING_CONVERSATIONS);
      SecureFileSystem.deleteVirtualDirectory(RTS_DIRECTORY);
      // clearCaches has already replaced the journals with empty ones, so this save writes empty
      // local state, outcasts and deletions over the old files.
      writeBackMetaData();
    }
  }

  /**
   * Removes every conversation and invitation owned by the federation.
   */
  public static void purgeFederation(FederationID federationID) {
    // The matching conversations are collected with toList before removal starts, so removeLocally
    // does not change CACHE under the running stream.
    CACHE.values().stream().filter(c -> c.isOwner(federationID)).toList().forEach(c -> removeLocally(c, ChangeTarget.federation));
    // Invitations are dropped straight from PENDING without telling listeners. The write-back then
    // finds the ID in neither map and deletes both of its files.
    PENDING.values().removeIf(c -> {
      if (c.isOwner(federationID)) {
        writeBack(c.getConversationID());
        return true;
      }
      return false;
    });
  }

  public static boolean isConversationIndexingComplete() {
    return indexingComplete;
  }

  private static void clearCaches() {
    CACHE.clear();
    PENDING.clear();
    META.clear();
    CONTENT_RATING.clear();
    outcasts = new OutcastConversationJournal();
    deleted = new DeletedConversationsJournal();
    JOINED.clear();
    RTS_SESSIONS.clear();
    PUBLISHERS.clear();
  }

  // ----- Persistence ---------------------------------------------------------------------------

  private static String virtualPath(String directory, ConversationID conversationID) {
    // Gives directory, owner file name and conversation file name joined with File.separator, so
    // each owner's conversations share a subdirectory.
    return directory + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
  }

  private static void readConversations(String directory, Map<ConversationID, Conversation> map) {
    SecureFileSystem.getVirtualFiles(directory).forEach(path -> {
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(path);
      // A file whose payload holds no conversation is deleted. A file that gives no payload at all
      // is left on disk.
      Conversation conversation = payload != null ? payload.getConversation() : null;
      if (conversation != null) {
        map.put(conversation.getConversationID(), conversation);
      } else if (payload != null) {
        LOG.log(Level.WARNING, "Deleting bad conversation file {0}", path);
        SecureFileSystem.deleteVirtualFile(path);
      }
    });
  }

  /**
   * Write-back handler: stores the conversation under whichever map holds it, and deletes the
   * file of the map that does not.
   */
  private static void saveConversation(ConversationID conversationID) {
    // Both calls run every time: the map holding the ID is saved and the other path deleted.
    // Moving an ID between CACHE and PENDING therefore needs one write-back only.
    save(CACHE.get(conversationID), virtualPath(CONVERSATIONS, conversationID));
    save(PENDING.get(conversationID), virtualPath(PENDING_CONVERSATIONS, conversationID));
  }

  private static void save(Conversation conversation, String path) {
    if (conversation == null) {
      SecureFileSystem.deleteVirtualFile(path);
    } else if (SecureFileSystem.savePayloadToVirtualFile(Payload.putConversation(conversation), path)) {
      LOG.log(Level.FINER, "Saved conversation {0}", path);
      // Only a successful save raises the database version, and only on human or thing endpoints.
      if (Constants.I_AM_A_HUMAN_OR_THING) {
        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
      }
    }
  }

  private static void writeBack(ConversationID conversationID) {
    if (conversationWriteBack != null) {
      conversationWriteBack.writeBack(conversationID);
    }
  }

  private static void writeBackMetaData() {
    if (metaDataWriteBack != null) {
      metaDataWriteBack.writeBack();
    }
  }

  private static void saveMetaData() {
    JSONObject json = new JSONObject();
    JSONObject map = new JSONObject();
    // The whole state is rebuilt from the maps on every save, so removing a map entry is enough to
    // drop it from disk.
    META.forEach((id, metaData) -> map.put(id.toString(), metaData.toJSON()));
    json.put(META_DATA, map);
    JSONArray joined = new JSONArray();
    JOINED.forEach(joined::put);
    json.put(JOINED_POSTS, joined);
    JSONObject ratings = new JSONObject();
    CONTENT_RATING.forEach((id, rating) -> ratings.put(id.toString(), rating.name()));
    json.put(CONTENT_RATINGS, ratings);
    // Three files are written in turn: local state, the outcast journal and the deletion journal.
    SecureFile secureFile = SecureFileSystem.getSecureFile(META_DATA_FILE);
    secureFile.putJSON(json);
    secureFile.save();
    SecureFile outcastFile = SecureFileSystem.getSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME);
    outcastFile.putJSON(outcasts.toJSON());
    outcastFile.save();
    SecureFile deletedFile = SecureFileSystem.getSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME);
    deletedFile.putJSON(deleted.toJSON());
    deletedFile.save();
  }

  private static void restoreMetaData() {
    // Any failure stops the rest of the read. Entries loaded before it stay, and journals not yet
    // read keep the empty values from clearCaches.
    try {
      SecureFile secureFile = SecureFileSystem.getSecureFile(META_DATA_FILE);
      if (!secureFile.isEmpty()) {
        JSONObject json = secureFile.getJSONObject();
        JSONObject map = json.getJSONObject(META_DATA);
        map.keySet().forEach(key -> META.put(ConversationID.fromString(key), ConversationMetaData.fromJSON(map.getJSONObject(key))));
        JSONArray joined = json.getJSONArray(JOINED_POSTS);
        for (int i = 0; i < joined.length(); i++) {
          JOINED.add(joined.getString(i));
        }
        JSONObject ratings = json.getJSONObject(CONTENT_RATINGS);
        ratings.keySet().forEach(key -> CONTENT_RATING.put(ConversationID.fromString(key), ContentRating.valueOf(ratings.getString(key))));
      }
      SecureFile outcastFile = SecureFileSystem.getSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME);
      if (!outcastFile.isEmpty()) {
        outcasts = OutcastConversationJournal.fromJSON(outcastFile.getJSONObject());
      }
      SecureFile deletedFile = SecureFileSystem.getSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME);
      if (!deletedFile.isEmpty()) {
        deleted = DeletedConversationsJournal.fromJSON(deletedFile.getJSONArray());
      }
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Conversation metadata is corrupt, starting afresh", ex);
    }
  }

  // ----- Listeners -----------------------------------------------------------------------------

  public static void addChangeListener(ConversationChangeListener listener) {
    // addIfAbsent means a listener added twice is called once per event.
    LISTENERS.addIfAbsent(listener);
  }

  public static void removeChangeListener(ConversationChangeListener listener) {
    LISTENERS.remove(listener);
  }

  public static void addChangeListener(VaultFileSystemChangeListener listener) {
    VAULT_LISTENERS.addIfAbsent(listener);
  }

  public static void removeChangeListener(VaultFileSystemChangeListener listener) {
    VAULT_LISTENERS.remove(listener);
  }

  private static <T> void dispatch(List<T> listeners, Consumer<T> call) {
    // Each dispatch queues one task that calls every listener in the list as it stands when the
    // task runs. A listener that throws is logged, and the others are still called.
    DISPATCHER.execute(() -> listeners.forEach(listener -> {
      try {
        call.accept(listener);
      } catch (Exception ex) {
        LOG.log(Level.SEVERE, "Conversation listener failed", ex);
      }
    }));
  }

  private static void notifyChanged(Conversation c, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
    dispatch(LISTENERS, l -> l.conversationChanged(c, changeType, changeTarget, messageIDs));
  }

  private static void notifyDeleted(Conversation c, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
    dispatch(LISTENERS, l -> l.conversationDeleted(c, changeTarget, messages, messageIDs));
  }

  // ----- Sending -------------------------------------------------------------------------------

  private static FederationID me() {
    return EndpointFactory.getMyFederationID();
  }

  private static long now() {
    return MiviVia.getSystemCurrentTimeMillis();
  }

  /**
   * Everyone who holds the conversation: subscribers, invitees, the owner and my own federation.
   */
  private static List<FederationID> recipients(Conversation c) {
    // The LinkedHashSet drops duplicates and keeps the order subscribers, invitees, owner, me. My
    // own federation is included so my other endpoints get the change too.
    Set<FederationID> result = new LinkedHashSet<>(c.getSubscriberReferences());
    result.addAll(c.getInvitedFederationIDs());
    result.add(c.getOwner());
    result.add(me());
    return new ArrayList<>(result);
  }

  private static void send(List<FederationID> federationIDs, Payload payload) {
    try {
      // Send failures are logged and swallowed, so a local change stays applied even when it could
      // not be delivered.
      Transporter.getInstance().sendToFederation(federationIDs, payload);
    } catch (Exception ex) {
      LOG.log(Level.WARNING, "Could not send " + payload.getCommand(), ex);
    }
  }

  private static void send(Conversation c, Payload payload) {
    send(recipients(c), payload);
  }

  /**
   * A local change of the conversation itself: save, tell listeners, send the new version.
   */
  private static void published(Conversation c, ChangeTarget changeTarget) {
    // The order is save, tell listeners, send; all three use the same in-memory object.
    writeBack(c.getConversationID());
    notifyChanged(c, ChangeType.update, changeTarget, List.of());
    send(c, Payload.putConversation(c));
  }

  /**
   * Applies a change that needs moderator rights and publishes it when it changed something.
   */
  private static boolean moderate(ConversationID conversationID, Predicate<Conversation> change) {
    // The change works on the cached conversation in place and reports whether it changed
    // anything. Rights are checked on that same object first.
    Conversation c = getConversation(conversationID);
    if (c == null || !doIHaveModeratorRightsTo(c)) {
      LOG.log(Level.FINE, "No moderator rights to {0}", conversationID);
      return false;
    }
    // A change that leaves everything as it was is neither saved nor sent, and the method returns
    // false.
    if (change.test(c)) {
      published(c, ChangeTarget.conversation);
      return true;
    }
    return false;
  }

  private static String states(Conversation c, List<FederationID> federationIDs) {
    StringBuilder sb = new StringBuilder();
    // Three booleans per federation, such as "truefalsefalse" for a plain subscriber, so a single
    // string compare covers every listed federation at once.
    federationIDs.forEach(f -> sb.append(c.isSubscriber(f)).append(c.isModerator(f)).append(c.isInvited(f)));
    return sb.toString();
  }

  /**
   * Runs a journal change and reports whether any membership state really moved. The journals
   * accept a replay with the same time stamp, so comparing states is what stops an echo.
   */
  private static boolean membershipChanged(Conversation c, List<FederationID> federationIDs, Runnable change) {
    String before = states(c, federationIDs);
    change.run();
    return !before.equals(states(c, federationIDs));
  }

  private static ConversationMetaData meta(ConversationID conversationID) {
    // Creates and stores an empty entry on first use, so even a read through meta adds an entry
    // that saveMetaData will write.
    return META.computeIfAbsent(conversationID, id -> new ConversationMetaData());
  }

  /**
   * What is kept locally for the conversation, without the counts getMetaData reads; never null.
   */
  private static ConversationMetaData stored(ConversationID conversationID) {
    // Unlike meta, nothing is added to META: a missing entry gives a fresh default that is not
    // kept.
    ConversationMetaData stored = conversationID == null ? null : META.get(conversationID);
    return stored != null ? stored : new ConversationMetaData();
  }

  // ----- Payloads from other endpoints ---------------------------------------------------------

  /**
   * Applies a conversation payload that arrived from another endpoint, without sending it on.
   * Deletions, outcasts, votes and markers are taken only from the owner or my own federation.
   *
   * @return false if the payload is not a conversation payload
   */
  public static boolean handlePayload(EndpointID sourceID, Payload payload) {
    ConversationID id = payload.getConversationID();
    // A payload with neither an ID nor a conversation is left for other handlers.
    if (id == null && payload.getConversation() == null) {
      return false;
    }
    // from is the sender's federation; the checks below allow for it being null. mine tells
    // whether the sender is one of my own federation's endpoints.
    FederationID from = EndpointFactory.getFederationID(sourceID);
    boolean mine = me().equals(from);
    // The change time travels in the payload's long value. putVoteChange and setMarkers read that
    // same field for other numbers: a score difference and the previous marker.
    long when = payload.getLongValue();
    Conversation c = getConversation(id);
    switch (payload.getCommand()) {
      case putConversation -> handlePutConversation(payload.getConversation(), sourceID);
      case inviteToJoinConversation -> {
        if (payload.getConversation() != null) {
          handlePutConversation(payload.getConversation(), sourceID);
        } else if (c != null && membershipChanged(c, payload.getFederationIDs(), () -> c.inviteSubscribers(payload.getFederationIDs(), when))) {
          writeBack(id);
          notifyChanged(c, ChangeType.add, ChangeTarget.conversation, List.of());
        }
      }
      case acceptConversation -> {
        if (from != null) {
          handleAddSubscribersToConversation(id, List.of(from), false, when);
        }
      }
      case rejectConversation -> {
        if (c != null && membershipChanged(c, List.of(payload.getFederationID()), () -> c.rejectInvitation(payload.getFederationID(), when))) {
          writeBack(id);
          notifyChanged(c, ChangeType.delete, ChangeTarget.conversation, List.of());
        }
      }
      case deleteConversation -> {
        if ((mine || id.isOwner(from)) && recordDeletion(id, when) && c != null) {
          removeLocally(c, ChangeTarget.conversation);
        }
      }
      case putConversationHyperContent -> handlePutHyperContent(id, payload.getHyperContent(), when, false);
      case addSubscribersToConversation -> {
        Conversation target = c != null ? c : getPendingConversation(id);
        // A moderator or owner may add anyone, as subscriber or moderator. Anyone else may add
        // only itself, and only as a plain subscriber, as in a join request. The target may still
        // be a pending invitation.
        if (from != null && target != null && (target.isOwnerOrModerator(from) || (!payload.getBooleanValue() && onlySender(from, payload.getFederationIDs())))) {
          handleAddSubscribersToConversation(id, payload.getFederationIDs(), payload.getBooleanValue(), when);
        }
      }
      case deleteSubscribersFromConversation -> {
        // Same rule for removal: a moderator removes anyone, others only themselves. The false
        // flag keeps the removal from being sent again.
        if (from != null && c != null && (c.isOwnerOrModerator(from) || onlySender(from, payload.getFederationIDs()))) {
          handleDeleteSubscribersFromConversation(id, payload.getFederationIDs(), when, false);
        }
      }
      case addMessagesToConversation -> handleAddMessagesToConversation(id, payload.getMessageID(), payload.getMessageIDs(), when);
      case deleteMessagesFromConversation -> deleteMessagesFromConversation(id, payload.getMessageIDs(), when, false);
      case outcastConversation -> {
        if (mine) {
          outcastConversation(id, when, false);
        }
      }
      case restoreConversation -> {
        if (mine) {
          restoreOutcastConversation(id, when, false);
        }
      }
      case castMyVote -> {
        // A vote carrying a message ID is not a conversation vote, so it is reported as not
        // handled.
        if (payload.getMessageID() != null) {
          return false;
        }
        if (mine) {
          castMyVote(id, payload.getVote(), when, false);
        }
      }
      case putVoteChange -> {
        // Only the owner applies score differences from others. addVote then publishes the new
        // score to everyone who holds the conversation.
        if (c != null && c.isOwner(me())) {
          addVote(c, payload.getLongValue());
        }
      }
      case setMarkers -> {
        if (mine) {
          handleSetMarkers(id, payload.getLongValue(), payload.getLongValue2(), false);
        }
      }
      case addTag -> handleAddTag(payload.getTag(), id, when, payload.getTagTarget(), false, false);
      case deleteTag -> handleDeleteTag(payload.getTag(), id, when, payload.getTagTarget(), false, false, false);
      default -> {
        return false;
      }
    }
    // Every listed command returns true, even when the change was refused or had no effect.
    return true;
  }

  private static boolean onlySender(FederationID from, List<FederationID> federationIDs) {
    // List equality: the list must hold exactly one entry, the sender itself.
    return from != null && List.of(from).equals(federationIDs);
  }

  // ----- Create / read -------------------------------------------------------------------------

  public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType) {
    return createConversation(title, parentConversationID, image, conversationType, null);
  }

  public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<FederationID> subscriberIDs) {
    return createConversation(title, parentConversationID, image, conversationType, null, null, null, null, subscriberIDs);
  }

  public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
          VaultNode directory, String nodeName, List<ConversationFeature> features, HyperContent hyperContent, List<FederationID> subscriberIDs) {
    return createConversation(title, parentConversationID, image, conversationType, directory, nodeName, features, hyperContent, subscriberIDs, null, null, null);
  }

  /**
   * Creates a conversation owned by me. The given federations are invited; a directory or node
   * name files the conversation in my vault; content descriptors (and a star bundle first) become
   * a message in it.
   */
  public static Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
          VaultNode directory, String nodeName, List<ConversationFeature> features, HyperContent hyperContent, List<FederationID> subscriberIDs,
          List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener, ContentDescriptor starBundle) {
    Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
    Conversation c = new Conversation(myEndpoint, title, parentConversationID, image, conversationType, features, hyperContent);
    ConversationID id = c.getConversationID();
    // The conversation's creation time stamps the invitations and my first-join time, so all three
    // agree.
    long now = c.getCreated();
    List<FederationID> invitees = new ArrayList<>();
    if (subscriberIDs != null) {
      subscriberIDs.forEach(f -> {
        if (!f.equals(myEndpoint.getFederationID()) && !invitees.contains(f)) {
          invitees.add(f);
        }
      });
    }
    if (!invitees.isEmpty()) {
      c.inviteSubscribers(invitees, now);
    }
    // The conversation is cached before any notify or send, so listeners and any answering payload
    // find it.
    CACHE.put(id, c);
    meta(id).whenFirstJoined = now;
    writeBack(id);
    writeBackMetaData();
    // A post raises its parent's post count. The parent is saved, but no update is sent or told
    // for it.
    if (ConversationType.post.equals(conversationType)) {
      Conversation parent = getConversation(parentConversationID);
      if (parent != null) {
        parent.addPost();
        writeBack(parentConversationID);
      }
    }
    notifyChanged(c, ChangeType.add, ChangeTarget.conversation, List.of());
    // My other endpoints get the full conversation; invitees get an invitation that carries it.
    send(List.of(me()), Payload.putConversation(c));
    if (!invitees.isEmpty()) {
      send(invitees, Payload.inviteToJoinConversation(c, now));
    }
    if (directory != null || nodeName != null) {
      // Without a node name the title names the vault node; a null directory files it at the vault
      // root.
      createVaultNode(directory, nodeName != null ? nodeName : title, id);
    }
    List<ContentDescriptor> descriptors = new ArrayList<>();
    // The star bundle comes first, then the given descriptors, and all of them become a single
    // message with empty content.
    if (starBundle != null) {
      descriptors.add(starBundle);
    }
    if (contentDescriptors != null) {
      descriptors.addAll(contentDescriptors);
    }
    if (!descriptors.isEmpty()) {
      MessageFactory.createMessage(id, null, new HyperContent(), descriptors, listener);
    }
    LOG.log(Level.FINE, "Created {0} conversation {1}", new Object[]{conversationType, id});
    return c;
  }

  /**
   * A new conversation with the subscribers of another plus the given ones; unless keepExisting,
   * the other conversation is deleted.
   */
  public static Conversation forkConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
          ConversationID fromConversationID, List<FederationID> subscriberIDs, boolean keepExisting) {
    Conversation from = getConversation(fromConversationID);
    if (from == null) {
      return null;
    }
    // The source's subscribers come first, then the extra ones. createConversation invites them,
    // so they must accept before they are members of the new conversation.
    Set<FederationID> subscribers = new LinkedHashSet<>(from.getSubscriberReferences());
    if (subscriberIDs != null) {
      subscribers.addAll(subscriberIDs);
    }
    Conversation result = createConversation(title, parentConversationID, image, conversationType, new ArrayList<>(subscribers));
    if (!keepExisting) {
      deleteConversation(fromConversationID, now());
    }
    return result;
  }

  public static Conversation mergeConversations(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType,
          List<ConversationID> mergedConversationIDs, boolean keepExisting) {
    Set<FederationID> subscribers = new LinkedHashSet<>();
    // Subscribers of all the given conversations are pooled, and IDs that are not held are
    // skipped.
    mergedConversationIDs.forEach(id -> {
      Conversation c = getConversation(id);
      if (c != null) {
        subscribers.addAll(c.getSubscriberReferences());
      }
    });
    Conversation result = createConversation(title, parentConversationID, image, conversationType, new ArrayList<>(subscribers));
    if (!keepExisting) {
      mergedConversationIDs.forEach(id -> deleteConversation(id, now()));
    }
    return result;
  }

  public static Conversation getConversation(ConversationID conversationID) {
    return conversationID == null ? null : CACHE.get(conversationID);
  }

  public static Conversation getPendingConversation(ConversationID conversationID) {
    return conversationID == null ? null : PENDING.get(conversationID);
  }

  public static boolean isConversation(ConversationID conversationID) {
    return getConversation(conversationID) != null;
  }

  public static List<Conversation> getAllConversations() {
    return new ArrayList<>(CACHE.values());
  }

  public static List<Conversation> getAllConversationsByType(ConversationType type) {
    return CACHE.values().stream().filter(c -> type.equals(c.getConversationType())).toList();
  }

  public static List<ConversationID> getAllConversationIDs() {
    return new ArrayList<>(CACHE.keySet());
  }

  public static List<ConversationID> getAllConversationIDsByType(ConversationType type) {
    return getAllConversationsByType(type).stream().map(Conversation::getConversationID).toList();
  }

  public static List<ConversationID> getConversationIDsOwnedBy(FederationID federationID) {
    return CACHE.keySet().stream().filter(id -> id.isOwner(federationID)).toList();
  }

  /**
   * The posts and sub-communities whose parent is the community.
   */
  public static Set<ConversationID> getConversationIDsByCommunity(ConversationID communityID) {
    Set<ConversationID> result = new HashSet<>();
    CACHE.values().forEach(c -> {
      if (Objects.equals(communityID, c.getParentConversationID())) {
        result.add(c.getConversationID());
      }
    });
    return result;
  }

  /**
   * Counts are read from the conversation each time; the rest is kept locally. Never null.
   */
  public static ConversationMetaData getMetaData(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      c = getPendingConversation(conversationID);
    }
    if (c == null) {
      return stored(conversationID);
    }
    // The returned object is the stored entry itself with fresh counts, so callers share it and
    // changes they make to it are saved with the next metadata write.
    ConversationMetaData result = meta(conversationID);
    result.totalSubscribers = c.getTotalSubscribers();
    result.totalMessages = c.getTotalMessages();
    result.lastUpdateTime = c.getLastChanged();
    Set<FederationID> outcasts = EndpointFactory.getOutcasts().keySet();
    // Only removed subscribers who are also outcast federations count as outcasts.
    result.totalOutcasts = c.getDeletedSubscriberReferences().stream().filter(outcasts::contains).count();
    // A subscriber with no known primary endpoint counts as anonymous.
    result.totalAnonymous = c.getSubscriberReferences().stream().filter(f -> EndpointFactory.getPrimaryEndpoint(f) == null).count();
    // An unset first-join time falls back to the conversation's own record for my federation.
    if (result.whenFirstJoined == 0) {
      result.whenFirstJoined = c.getWhenFirstSubscribed(me());
    }
    return result;
  }

  public static PostSummary getPostSummary(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    return c != null && c.isPostOrCommunity() ? new PostSummary(c, Constants.I_AM_AN_MCP) : null;
  }

  public static String getPublicName(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    return c != null ? c.getPublicName() : null;
  }

  public static long getPublicIcon(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    return c != null ? c.getPublicIcon() : -1;
  }

  public static String getLastMessageDescription(ConversationID conversationID) {
    return stored(conversationID).summaryOfLastMessage;
  }

  /**
   * Messages from others created after my current marker.
   */
  public static long getUnViewedMessageCount(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return 0;
    }
    // meta adds an entry if there is none. With a marker of 0, every held message from others
    // counts as unviewed.
    long marker = meta(conversationID).currentMarker;
    // Messages that MessageFactory does not hold are skipped; creation times are compared with the
    // marker.
    return c.getAllMessageReferences().stream()
            .filter(id -> !id.isOwner(me()))
            .map(MessageFactory::getMessage)
            .filter(m -> m != null && m.getCreated() > marker)
            .count();
  }

  /**
   * Adds or replaces a conversation that another endpoint (or the application) hands over. An
   * outcast is ignored; an invitation for me goes to the pending conversations; one I no longer
   * belong to is removed; otherwise the newer version wins.
   */
  public static void handlePutConversation(Conversation conversation) {
    handlePutConversation(conversation, null);
  }

  public static void handlePutConversation(Conversation conversation, EndpointID sourceID) {
    ConversationID id = conversation.getConversationID();
    // Outcast IDs are always refused. Deleted ones are refused as the deletion journal decides
    // from this copy's last-changed time.
    if (outcasts.isOutcast(id) || deleted.isDeleted(id, conversation.getLastChanged())) {
      LOG.log(Level.FINE, "Ignoring outcast or deleted conversation {0}", id);
      return;
    }
    FederationID me = me();
    Conversation existing = CACHE.get(id);
    // Posts and communities count as membership for anyone, so they are cached without a
    // subscription.
    boolean member = conversation.isSubscriber(me) || conversation.isOwner(me) || conversation.isPostOrCommunity();
    if (!member && conversation.isInvited(me)) {
      if (existing == null) {
        PENDING.put(id, conversation);
        writeBack(id);
        notifyChanged(conversation, ChangeType.add, ChangeTarget.conversation, List.of());
      }
      return;
    }
    if (!member) {
      if (existing != null) {
        removeLocally(existing, ChangeTarget.conversation);
      }
      return;
    }
    // Only a strictly older copy is ignored. With equal last-changed times the incoming copy
    // replaces the cached one and listeners are told again.
    if (existing != null && existing.getLastChanged() > conversation.getLastChanged()) {
      return;
    }
    // Becoming a member ends any pending invitation for the same ID.
    PENDING.remove(id);
    CACHE.put(id, conversation);
    writeBack(id);
    notifyChanged(conversation, existing == null ? ChangeType.add : ChangeType.update, ChangeTarget.conversation, List.of());
    LOG.log(Level.FINER, "Put conversation {0} from {1}", new Object[]{id, sourceID});
  }

  public static void handlePutHyperContent(ConversationID conversationID, HyperContent hyperContent, Long when, boolean propagate) {
    Conversation c = getConversation(conversationID);
    // setHyperContent decides by the time given whether to apply. Only an applied change is saved
    // and told, and sent when propagate is true.
    if (c != null && c.setHyperContent(hyperContent, when)) {
      writeBack(conversationID);
      notifyChanged(c, ChangeType.update, ChangeTarget.content, List.of());
      if (propagate) {
        send(c, Payload.putConversationHyperContent(conversationID, hyperContent, when));
      }
    }
  }

  public static void putConversationTitle(ConversationID conversationID, String title) {
    moderate(conversationID, c -> c.setTitle(title));
  }

  public static void putConversationImage(ConversationID conversationID, HyperContent image) {
    moderate(conversationID, c -> c.setImage(image));
  }

  /**
   * The image travels as a file message in the conversation, whose content becomes the image.
   */
  public static void putConversationImage(ConversationID conversationID, byte[] unencryptedImage, String mimeType) {
    // The extension comes from the MIME subtype: "image/png" gives image.png. A null type or one
    // without a slash gives image.img.
    String extension = mimeType != null && mimeType.contains("/") ? mimeType.substring(mimeType.indexOf('/') + 1) : "img";
    Message message = MessageFactory.createMessageContainingFile(conversationID, "image." + extension, unencryptedImage, false);
    if (message != null) {
      putConversationImage(conversationID, message.getHyperContent());
    }
  }

  public static void setConversationType(ConversationID conversationID, ConversationType conversationType) {
    moderate(conversationID, c -> c.setConversationType(conversationType));
  }

  /**
   * The owner deletes for everyone; anyone else only drops the local copy (and its own federation's).
   */
  public static void deleteConversation(ConversationID conversationID, Long when) {
    // Recorded even when nothing is held, so a copy that arrives later is refused by
    // handlePutConversation.
    recordDeletion(conversationID, when);
    Conversation c = getConversation(conversationID);
    if (c == null) {
      // A pending invitation is dropped without telling listeners or anyone else.
      if (PENDING.remove(conversationID) != null) {
        writeBack(conversationID);
      }
      return;
    }
    // Recipients are gathered before removeLocally, while the conversation still lists them.
    List<FederationID> recipients = c.isOwner(me()) ? recipients(c) : List.of(me());
    removeLocally(c, ChangeTarget.conversation);
    send(recipients, Payload.deleteConversation(conversationID, when));
  }

  /**
   * Records a deletion, so an older copy arriving later is refused.
   *
   * @return true if the deletion is new or newer than the one recorded
   */
  private static boolean recordDeletion(ConversationID conversationID, long when) {
    if (deleted.addDeletedConversation(conversationID, when)) {
      writeBackMetaData();
      return true;
    }
    return false;
  }

  public static DeletedConversationsJournal getDeletedConversationsJournal() {
    return deleted;
  }

  /**
   * Drops the conversation, its messages, its local state and its vault node from this endpoint.
   */
  private static void removeLocally(Conversation c, ChangeTarget changeTarget) {
    ConversationID id = c.getConversationID();
    // Only a cached conversation goes further. A pending or already removed one returns here,
    // which also keeps a second removal from telling listeners twice.
    if (CACHE.remove(id) == null) {
      return;
    }
    PENDING.remove(id);
    writeBack(id);
    META.remove(id);
    CONTENT_RATING.remove(id);
    writeBackMetaData();
    List<MessageID> messageIDs = c.getAllMessageReferences();
    // Messages are fetched before the purge so that listeners still get their objects.
    List<Message> messages = messageIDs.stream().map(MessageFactory::getMessage).filter(Objects::nonNull).toList();
    MessageFactory.purgeMessages(messageIDs, false);
    DotTagFactory.purgeDotTagJournals(id);
    // For a scif, its node and that node's subtree leave my vault, and the vault change goes to my
    // other endpoints.
    if (c.isScif()) {
      Conversation vault = findMine(ConversationType.vaultFileSystem);
      VaultNode node = vault != null ? vault.removeVaultNodeRecursively(id) : null;
      if (node != null) {
        vaultChanged(vault, node, ChangeType.delete);
      }
    }
    notifyDeleted(c, changeTarget, messages, messageIDs);
    LOG.log(Level.FINE, "Removed conversation {0}", id);
  }

  /**
   * Moves an invitation into my conversations and tells the others I joined.
   */
  public static void acceptConversation(Conversation conversation, long when) {
    ConversationID id = conversation.getConversationID();
    // The pending copy is used when there is one; otherwise the object passed in is joined.
    Conversation pending = PENDING.remove(id);
    Conversation c = pending != null ? pending : conversation;
    join(c, when);
    send(c, Payload.acceptConversation(id, when));
  }

  /**
   * I become a subscriber of the conversation, which leaves the invitations for my conversations.
   */
  private static void join(Conversation c, long when) {
    ConversationID id = c.getConversationID();
    PENDING.remove(id);
    c.addSubscriberReference(me(), when);
    CACHE.put(id, c);
    meta(id).whenFirstJoined = when;
    writeBack(id);
    writeBackMetaData();
    notifyChanged(c, ChangeType.add, ChangeTarget.conversation, List.of());
  }

  public static void rejectConversation(Conversation conversation, long when) {
    ConversationID id = conversation.getConversationID();
    Conversation pending = PENDING.remove(id);
    Conversation c = pending != null ? pending : conversation;
    // The conversation is not cached. The write-back finds its ID in neither map and deletes the
    // pending file, and listeners get a deletion with no messages.
    c.rejectInvitation(me(), when);
    writeBack(id);
    notifyDeleted(c, ChangeTarget.conversation, List.of(), List.of());
    send(c, Payload.rejectConversation(id, me(), when));
  }

  public static void leaveConversation(ConversationID conversationID, Long when, boolean propagate) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      Conversation pending = getPendingConversation(conversationID);
      if (pending != null) {
        rejectConversation(pending, when);
      }
      return;
    }
    List<FederationID> recipients = recipients(c);
    c.deleteSubscriberReference(me(), when);
    if (propagate) {
      send(recipients, Payload.deleteSubscribersFromConversation(conversationID, List.of(me()), when));
    }
    removeLocally(c, ChangeTarget.conversation);
  }

  // ----- Messages in a conversation ------------------------------------------------------------

  /**
   * Adds a message to the conversation's message journal (under a parent, or as a root when the
   * parent is null) and tells the other subscribers. Replies need the conversation to allow them,
   * unless I moderate it. A message MessageFactory does not yet hold for this conversation (one
   * the caller made, or one of another conversation) is attached to it first.
   */
  public static void addMessageToConversation(ConversationID conversationID, MessageID parentMessageID, Message message, Long when) {
    Conversation c = getConversation(conversationID);
    if (c == null || message == null) {
      return;
    }
    if (parentMessageID != null && !c.isAllowsReplies() && !doIHaveModeratorRightsTo(c)) {
      LOG.log(Level.FINE, "Replies are not allowed in {0}", conversationID);
      return;
    }
    // The message is attached only when its metadata does not list this conversation yet.
    if (!MessageFactory.getMetaData(message.getMessageID()).conversationReferences.contains(conversationID)) {
      MessageFactory.attachMessage(conversationID, message);
    }
    if (c.addMessageReference(parentMessageID, message.getMessageID(), when)) {
      ConversationMetaData metaData = meta(conversationID);
      // With >=, a message created at the same time as the last one still replaces the summary. A
      // message without text is summarized by its type name.
      if (message.getCreated() >= metaData.lastMessageTime) {
        metaData.lastMessageTime = message.getCreated();
        String text = message.extractTextFromMessage();
        metaData.summaryOfLastMessage = text != null ? text : message.getMessageType().name();
        writeBackMetaData();
      }
      // The reference is saved, told and sent only when addMessageReference reports a change.
      messagesAdded(c, parentMessageID, List.of(message.getMessageID()), when);
    }
  }

  /**
   * Applies message references that another endpoint added (the addMessagesToConversation payload).
   */
  public static void handleAddMessagesToConversation(ConversationID conversationID, MessageID parentMessageID, List<MessageID> messageIDs, long when) {
    Conversation c = getConversation(conversationID);
    // Applied changes are saved and told but not sent, so they do not bounce back to the sender.
    if (c != null && c.addMessageReferences(parentMessageID, messageIDs, when)) {
      writeBack(conversationID);
      notifyChanged(c, ChangeType.add, ChangeTarget.message, messageIDs);
    }
  }

  /**
   * Merges the message references another endpoint of my federation holds for the conversation.
   */
  public static void handleMessageReferenceJournal(ConversationID conversationID, MessageReferenceJournal journal) {
    // Active references are replayed with their parent and time, then deletions; each message goes
    // on its own. Deletions are applied without being sent on.
    journal.activeMessageReferences.forEach((messageID, when) -> handleAddMessagesToConversation(conversationID, journal.parents.get(messageID), List.of(messageID), when));
    journal.deletedMessageReferences.forEach((messageID, when) -> deleteMessagesFromConversation(conversationID, List.of(messageID), when, false));
  }

  private static void messagesAdded(Conversation c, MessageID parentMessageID, List<MessageID> messageIDs, long when) {
    writeBack(c.getConversationID());
    notifyChanged(c, ChangeType.add, ChangeTarget.message, messageIDs);
    send(c, Payload.addMessagesToConversation(c.getConversationID(), parentMessageID, messageIDs, when));
  }

  /**
   * Removes the references (and their replies); only what really went is reported and sent, so a
   * replayed delete ends here.
   */
  public static void deleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs, Long when) {
    deleteMessagesFromConversation(conversationID, messageIDs, when, true);
  }

  private static void deleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs, long when, boolean propagate) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return;
    }
    List<MessageID> deleted = c.deleteMessageReferences(messageIDs, when);
    // A null or empty result means nothing was removed, so nothing is saved, told or sent.
    if (deleted != null && !deleted.isEmpty()) {
      writeBack(conversationID);
      List<Message> messages = deleted.stream().map(MessageFactory::getMessage).filter(Objects::nonNull).toList();
      notifyDeleted(c, ChangeTarget.message, messages, deleted);
      if (propagate) {
        send(c, Payload.deleteMessagesFromConversation(conversationID, deleted, when));
      }
    }
  }

  private static <T> List<T> messages(ConversationID id, java.util.function.Function<Conversation, List<T>> query) {
    Conversation c = getConversation(id);
    // An unknown conversation gives a new, modifiable empty list rather than null.
    return c != null ? query.apply(c) : new ArrayList<>();
  }

  public static List<MessageID> getRootMessageReferences(ConversationID id) {
    return messages(id, Conversation::getRootMessageReferences);
  }

  public static List<MessageID> getAllMessageReferences(ConversationID id) {
    return messages(id, Conversation::getAllMessageReferences);
  }

  public static List<Message> getAllActiveMessages(ConversationID id) {
    return messages(id, Conversation::getAllActiveMessages);
  }

  public static List<Message> getRootMessages(ConversationID id) {
    return messages(id, Conversation::getRootMessages);
  }

  public static List<MessageID> getChildrenOf(ConversationID id, MessageID parentID) {
    return messages(id, c -> c.getChildrenOf(parentID));
  }

  public static List<MessageID> getDescendantsOf(ConversationID id, MessageID parentID) {
    return messages(id, c -> c.getDescendantsOf(parentID));
  }

  public static List<MessageID> getMessagesOwnedBy(ConversationID id, FederationID federationID) {
    return messages(id, c -> c.getMessagesOwnedBy(federationID));
  }

  public static MessageID getParentOf(ConversationID id, MessageID childID) {
    Conversation c = getConversation(id);
    return c != null ? c.getParentOf(childID) : null;
  }

  public static long getMessageDepth(ConversationID id, MessageID messageID) {
    Conversation c = getConversation(id);
    return c != null ? c.getMessageDepth(messageID) : 0;
  }

  public static long getTotalChildrenOf(ConversationID id, MessageID parentID) {
    Conversation c = getConversation(id);
    return c != null ? c.getTotalChildrenOf(parentID) : 0;
  }

  public static long getTotalActiveMessages(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getTotalMessages() : 0;
  }

  public static boolean hasChildren(ConversationID id, MessageID parentID) {
    Conversation c = getConversation(id);
    return c != null && c.hasChildren(parentID);
  }

  public static boolean referencesMessage(ConversationID id, MessageID messageID) {
    Conversation c = getConversation(id);
    return c != null && c.referencesMessage(messageID);
  }

  // ----- Subscribers / moderation --------------------------------------------------------------

  /**
   * Invitations need moderator rights unless the conversation has open introduction. Invitees
   * get the whole conversation, the others the list of new invitees.
   */
  public static void inviteSubscribersToConversation(ConversationID conversationID, List<FederationID> federationIDs, Long when) {
    Conversation c = getConversation(conversationID);
    // Invitations need moderator rights unless the conversation has open introduction.
    if (c == null || (!doIHaveModeratorRightsTo(c) && !c.isOpenIntroduction())) {
      LOG.log(Level.FINE, "Can not invite to {0}", conversationID);
      return;
    }
    // Current subscribers are filtered out. Federations that are already invited stay in the list,
    // and membershipChanged ignores them if their state does not move.
    List<FederationID> invitees = federationIDs.stream().filter(f -> !c.isSubscriber(f)).toList();
    // Taken before the invitation is applied, so it holds the earlier members and invitees and me,
    // but not the federations newly invited now.
    List<FederationID> others = recipients(c);
    if (membershipChanged(c, invitees, () -> c.inviteSubscribers(invitees, when))) {
      writeBack(conversationID);
      notifyChanged(c, ChangeType.add, ChangeTarget.conversation, List.of());
      send(invitees, Payload.inviteToJoinConversation(c, when));
      send(others, Payload.inviteToJoinConversation(conversationID, invitees, when));
    }
  }

  /**
   * Adds subscribers (or moderators) directly, as when a join request or an acceptance arrives.
   * A moderator passes the change on; the new members get the whole conversation.
   */
  public static void handleAddSubscribersToConversation(ConversationID conversationID, List<FederationID> federationIDs, boolean asModerators, Long when) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      c = getPendingConversation(conversationID);
      if (c == null || !federationIDs.contains(me())) {
        return;
      }
      PENDING.remove(conversationID);
      CACHE.put(conversationID, c);
    }
    // An effectively final copy of c for the lambda below.
    Conversation conversation = c;
    if (membershipChanged(c, federationIDs, () -> {
      if (asModerators) {
        conversation.addModeratorReferences(federationIDs, when);
      } else {
        conversation.addSubscriberReferences(federationIDs, when);
      }
    })) {
      writeBack(conversationID);
      notifyChanged(c, ChangeType.add, ChangeTarget.conversation, List.of());
      // Only a moderator passes the addition on and sends the full conversation to the added
      // federations. A plain subscriber applies it silently.
      if (doIHaveModeratorRightsTo(c)) {
        send(c, Payload.addSubscribersToConversation(conversationID, federationIDs, asModerators, when));
        send(federationIDs, Payload.putConversation(c));
      }
    }
  }

  /**
   * Removing others needs moderator rights when done here; being removed myself drops the
   * conversation.
   */
  public static void handleDeleteSubscribersFromConversation(ConversationID conversationID, List<FederationID> federationIDs, Long when, boolean propagate) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return;
    }
    // Removing only myself needs no rights; removing anyone else locally does.
    boolean onlyMe = federationIDs.size() == 1 && federationIDs.contains(me());
    if (propagate && !onlyMe && !doIHaveModeratorRightsTo(c)) {
      LOG.log(Level.FINE, "No moderator rights to remove subscribers from {0}", conversationID);
      return;
    }
    // Recipients are read before removal, so the removed federations are still told.
    List<FederationID> recipients = recipients(c);
    if (membershipChanged(c, federationIDs, () -> c.deleteSubscriberReferences(federationIDs, when))) {
      writeBack(conversationID);
      if (propagate) {
        send(recipients, Payload.deleteSubscribersFromConversation(conversationID, federationIDs, when));
      }
      if (federationIDs.contains(me()) && !c.isOwner(me())) {
        removeLocally(c, ChangeTarget.conversation);
      } else {
        notifyChanged(c, ChangeType.delete, ChangeTarget.conversation, List.of());
      }
    }
  }

  public static void moveSubscribers(ConversationID fromConversationID, ConversationID toConversationID, List<FederationID> federationIDs, boolean keepExisting) {
    // The target gets an invitation, not a subscription. Each step checks rights on its own
    // conversation and uses its own now() time.
    inviteSubscribersToConversation(toConversationID, federationIDs, now());
    if (!keepExisting) {
      handleDeleteSubscribersFromConversation(fromConversationID, federationIDs, now(), true);
    }
  }

  public static boolean isSubscriber(ConversationID id, FederationID federationID) {
    Conversation c = getConversation(id);
    return c != null && c.isSubscriber(federationID);
  }

  public static boolean isModerator(ConversationID id, FederationID federationID) {
    Conversation c = getConversation(id);
    return c != null && c.isModerator(federationID);
  }

  public static boolean isAlreadyInvited(ConversationID id, FederationID federationID) {
    Conversation c = getConversation(id);
    return c != null && c.isInvited(federationID);
  }

  public static List<FederationID> getInvitedFederationIDs(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getInvitedFederationIDs() : new ArrayList<>();
  }

  public static void setModerationRights(ConversationID conversationID, FederationID federationID, boolean moderator) {
    Conversation c = getConversation(conversationID);
    if (c == null || !doIHaveModeratorRightsTo(c)) {
      return;
    }
    long when = now();
    if (moderator) {
      // Granting goes through handleAddSubscribersToConversation as a moderator addition. Revoking
      // deletes the moderator entry and adds a plain subscriber entry at the same time, then
      // publishes the whole conversation.
      handleAddSubscribersToConversation(conversationID, List.of(federationID), true, when);
    } else if (membershipChanged(c, List.of(federationID), () -> {
      c.getSubscriberReferenceJournal().deleteModerator(federationID, when);
      c.addSubscriberReference(federationID, when);
    })) {
      published(c, ChangeTarget.conversation);
    }
  }

  public static boolean doIHaveModeratorRightsTo(Conversation conversation) {
    return conversation != null && conversation.isOwnerOrModerator(me());
  }

  public static boolean doIHaveModeratorRightsTo(ConversationID conversationID) {
    return doIHaveModeratorRightsTo(getConversation(conversationID));
  }

  public static long getTimeJoined(ConversationID conversationID) {
    return getTimeJoined(conversationID, me());
  }

  public static long getTimeJoined(ConversationID conversationID, FederationID federationID) {
    Conversation c = getConversation(conversationID);
    return c != null ? c.getTimeJoined(federationID) : 0;
  }

  /**
   * Conversations I moderate that carry the tag on their subscribers invite a federation that
   * carries it too.
   */
  public static void addTagBasedSubscriptions(FederationID federationID, Tag tag, long when) {
    taggedConversations(tag).forEach(c -> {
      if (!c.isSubscriberOrInvited(federationID)) {
        inviteSubscribersToConversation(c.getConversationID(), List.of(federationID), when);
      }
    });
  }

  public static void removeTagBasedSubscriptions(FederationID federationID, Tag tag, long when) {
    taggedConversations(tag).forEach(c -> {
      if (c.isSubscriberOrInvited(federationID) && !c.isOwner(federationID)) {
        handleDeleteSubscribersFromConversation(c.getConversationID(), List.of(federationID), when, true);
      }
    });
  }

  private static List<Conversation> taggedConversations(Tag tag) {
    return CACHE.values().stream().filter(c -> doIHaveModeratorRightsTo(c)
            && (c.containsPublicSubscriberTag(tag) || DotTagFactory.containsDotSubscriberTag(c.getConversationID(), tag))).toList();
  }

  public static void resolveInviteByTag(FederationID federationID, List<Tag> tags) {
    long when = now();
    tags.forEach(tag -> addTagBasedSubscriptions(federationID, tag, when));
  }

  /**
   * A federation changed: listeners of the conversations it belongs to refresh what they show.
   */
  public static void queueUpdateMetaData(FederationID federationID) {
    // Only listeners are told; nothing is saved or sent.
    CACHE.values().stream().filter(c -> c.isSubscriberOrInvited(federationID))
            .forEach(c -> notifyChanged(c, ChangeType.update, ChangeTarget.metaData, List.of()));
  }

  public static void refreshPublicName(String publicName) {
    CACHE.values().stream().filter(c -> c.isOwner(me())).forEach(c -> {
      // Only conversations whose stored name really changes are published.
      if (c.setPublicName(publicName)) {
        published(c, ChangeTarget.metaData);
      }
    });
  }

  public static void refreshPublicIcon(long publicIcon) {
    CACHE.values().stream().filter(c -> c.isOwner(me())).forEach(c -> {
      if (c.setPublicIcon(publicIcon)) {
        published(c, ChangeTarget.metaData);
      }
    });
  }

  private static Conversation findMine(ConversationType type) {
    FederationID me = me();
    // When several match, the natural order picks the same one each time, so repeated calls agree.
    return CACHE.values().stream().filter(c -> type.equals(c.getConversationType()) && c.isOwner(me))
            .min(Comparator.naturalOrder()).orElse(null);
  }

  private static Conversation findOrCreateMine(ConversationType type) {
    // The lock makes find-then-create one step for callers of this method, so two threads cannot
    // both create one here.
    synchronized (LOCK) {
      Conversation result = findMine(type);
      return result != null ? result : createConversation(null, null, null, type);
    }
  }

  public static Conversation getMyJumpgateConversation() {
    return findOrCreateMine(ConversationType.jumpGate);
  }

  public static ConversationID getMyJumpgateConversationID() {
    return getMyJumpgateConversation().getConversationID();
  }

  // ----- Posts / communities / features ----------------------------------------------------------

  /**
   * Joining adds me as a subscriber and asks the moderators to do the same.
   */
  public static void joinCommunity(ConversationID communityID) {
    Conversation c = getConversation(communityID);
    if (c == null) {
      c = getPendingConversation(communityID);
    }
    if (c == null) {
      LOG.log(Level.FINE, "Unknown community {0}", communityID);
      return;
    }
    long when = now();
    join(c, when);
    send(c, Payload.addSubscribersToConversation(communityID, List.of(me()), false, when));
  }

  public static void joinPost(ConversationID postID) {
    // JOINED is saved only when the ID is new, but the join runs every time.
    if (JOINED.addIfAbsent(postID.toString())) {
      writeBackMetaData();
    }
    joinCommunity(postID);
  }

  public static List<String> getJoinedPostIDs() {
    return new ArrayList<>(JOINED);
  }

  public static boolean isPostAllowed(ConversationID communityID) {
    Conversation c = getConversation(communityID);
    return c != null && (doIHaveModeratorRightsTo(c) || c.isAnyoneCanPost());
  }

  public static boolean isAllowsReplies(ConversationID postID) {
    Conversation c = getConversation(postID);
    return c != null && c.isAllowsReplies();
  }

  /**
   * Changes what is given (null leaves a part as it is); the files of the root chunks to remove
   * leave the post's messages that hold them, and new content descriptors become a message in the post.
   */
  public static boolean modifyPost(ConversationID postID, ConversationID parentConversationID, String title, List<ConversationFeature> featuresToAdd,
          List<ConversationFeature> featuresToRemove, HyperContent hyperContent, List<RootChunkID> rootChunksToRemove,
          List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener, Long when) {
    Conversation c = getConversation(postID);
    if (c == null || !doIHaveModeratorRightsTo(c)) {
      return false;
    }
    // A new parent is applied first through movePostToCommunity, which also moves the post counts.
    if (parentConversationID != null && !parentConversationID.equals(c.getParentConversationID())) {
      movePostToCommunity(postID, parentConversationID);
    }
    // Title, content and features go through moderate as one change, so the post is published at
    // most once for them.
    boolean changed = modify(postID, title, hyperContent, featuresToAdd, featuresToRemove, when);
    if (rootChunksToRemove != null && !rootChunksToRemove.isEmpty()) {
      for (Message message : getAllActiveMessages(postID)) {
        HyperContent content = message.getHyperContent();
        // A message is modified when any of its root chunks is in the removal list, and the whole
        // list is passed to it.
        if (content != null && content.getBodyParts().stream().anyMatch(b -> b.isRootChunk() && rootChunksToRemove.contains(b.getRootChunk().rootChunkID))) {
          MessageFactory.modifyMessage(postID, message.getMessageID(), null, rootChunksToRemove, null, null, when);
          changed = true;
        }
      }
    }
    if (contentDescriptors != null && !contentDescriptors.isEmpty()) {
      MessageFactory.createMessage(postID, null, new HyperContent(), contentDescriptors, listener);
      changed = true;
    }
    return changed;
  }

  public static boolean modifyCommunity(ConversationID communityID, ConversationID parentConversationID, String title, HyperContent hyperContent,
          List<ConversationFeature> featuresToAdd, List<ConversationFeature> featuresToRemove) {
    Conversation c = getConversation(communityID);
    if (c == null || !doIHaveModeratorRightsTo(c)) {
      return false;
    }
    if (parentConversationID != null && !parentConversationID.equals(c.getParentConversationID())) {
      moveSubCommunityToCommunity(communityID, parentConversationID);
    }
    return modify(communityID, title, hyperContent, featuresToAdd, featuresToRemove, now());
  }

  private static boolean modify(ConversationID id, String title, HyperContent hyperContent, List<ConversationFeature> featuresToAdd,
          List<ConversationFeature> featuresToRemove, long when) {
    return moderate(id, c -> {
      // |= always evaluates its right side, unlike ||, so every requested setter runs even after
      // an earlier one changed something.
      boolean changed = title != null && c.setTitle(title);
      changed |= hyperContent != null && c.setHyperContent(hyperContent, when);
      if (featuresToAdd != null) {
        for (ConversationFeature feature : featuresToAdd) {
          changed |= c.addConversationFeature(feature);
        }
      }
      if (featuresToRemove != null) {
        for (ConversationFeature feature : featuresToRemove) {
          changed |= c.removeConversationFeature(feature);
        }
      }
      return changed;
    });
  }

  public static void movePostToCommunity(ConversationID postID, ConversationID toCommunityID) {
    Conversation post = getConversation(postID);
    // The old parent is read before the move, because the move overwrites it.
    ConversationID from = post != null ? post.getParentConversationID() : null;
    // Post counts move only when the move changed the parent; the old parent loses one and the new
    // one gains one.
    if (moderate(postID, c -> c.setParentConversationID(toCommunityID))) {
      Conversation oldParent = getConversation(from);
      if (oldParent != null) {
        oldParent.deletePost();
        writeBack(from);
      }
      Conversation newParent = getConversation(toCommunityID);
      if (newParent != null) {
        newParent.addPost();
        writeBack(toCommunityID);
      }
    }
  }

  public static void moveSubCommunityToCommunity(ConversationID subCommunityID, ConversationID toParentConversationID) {
    moderate(subCommunityID, c -> c.setParentConversationID(toParentConversationID));
  }

  /**
   * Adds promotion time. No payment path exists in this library, so the currency and amount are
   * only logged.
   */
  public static void promotePost(ConversationID conversationID, long days, CurrencyType currencyType, double dollars) {
    LOG.log(Level.FINE, "Promoting {0} for {1} days ({2} {3})", new Object[]{conversationID, days, dollars, currencyType});
    // Days become milliseconds: 3 days adds 259200000 ms of promotion.
    moderate(conversationID, c -> c.addPromotionalTime(TimeUnit.DAYS.toMillis(days)));
  }

  public static boolean isPromoted(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    return c != null && c.isPromoted(now());
  }

  public static long getWhenPromotionExpires(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    return c != null ? c.getWhenPromotionExpires() : 0;
  }

  public static void addConversationFeature(ConversationID id, ConversationFeature feature) {
    moderate(id, c -> c.addConversationFeature(feature));
  }

  public static void removeConversationFeature(ConversationID id, ConversationFeature feature) {
    moderate(id, c -> c.removeConversationFeature(feature));
  }

  public static List<ConversationFeature> getConversationFeatures(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? new ArrayList<>(c.getConversationFeatures()) : new ArrayList<>();
  }

  /**
   * A rating set here is my own view of the conversation; without one the rating of its content
   * applies.
   */
  public static void setConversationContentRating(ConversationID id, ContentRating contentRating) {
    if (contentRating == null) {
      // A null rating removes my override, so the conversation's own rating applies again.
      CONTENT_RATING.remove(id);
    } else {
      CONTENT_RATING.put(id, contentRating);
    }
    writeBackMetaData();
    Conversation c = getConversation(id);
    if (c != null) {
      notifyChanged(c, ChangeType.update, ChangeTarget.metaData, List.of());
    }
  }

  public static ContentRating getConversationContentRating(ConversationID id) {
    ContentRating rating = CONTENT_RATING.get(id);
    Conversation c = getConversation(id);
    // My override comes first, then the conversation's own rating, then U for an unknown
    // conversation.
    return rating != null ? rating : c != null ? c.getContentRating() : ContentRating.U;
  }

  public static ContentRating getOverallConversationContentRating(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getOverallContentRating() : ContentRating.U;
  }

  /**
   * My vote is kept in my metadata. A vote I cast (propagate) changes the conversation's net vote
   * by the difference to my previous vote and goes to my other endpoints; that difference also
   * goes to the owner when it is another federation. My vote received from my federation or a
   * sync changes only my vote here, as the score comes with the owner's conversation; a replay
   * with an older time changes nothing.
   */
  public static void castMyVote(ConversationID conversationID, Vote vote, Long when, boolean propagate) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return;
    }
    // delta is the change to the score from my previous vote; null means castVote refused the vote
    // as older, so nothing else happens.
    Long delta = meta(conversationID).myVote.castVote(vote, when);
    if (delta == null) {
      return;
    }
    writeBackMetaData();
    // A vote cast here that moves the score updates it. Any other case, a received vote or a cast
    // with no change, only tells listeners.
    if (propagate && delta != 0) {
      addVote(c, delta);
    } else {
      notifyChanged(c, ChangeType.update, ChangeTarget.conversation, List.of());
    }
    if (propagate) {
      send(List.of(me()), Payload.castMyVote(conversationID, vote, when));
      if (delta != 0 && !c.isOwner(me())) {
        send(List.of(c.getOwner()), Payload.putVoteChange(conversationID, delta));
      }
    }
  }

  /**
   * Adds a vote's change to the score; the owner sends the new version to everyone who holds it.
   */
  private static void addVote(Conversation c, long delta) {
    c.updateVote(delta);
    // Only the owner publishes the score. Others keep it locally until the owner's copy arrives
    // through putConversation.
    if (c.isOwner(me())) {
      published(c, ChangeTarget.conversation);
    } else {
      writeBack(c.getConversationID());
      notifyChanged(c, ChangeType.update, ChangeTarget.conversation, List.of());
    }
  }

  public static Vote getMyVote(ConversationID conversationID) {
    ConversationMetaData metaData = META.get(conversationID);
    // Reads without creating an entry; no entry means no vote.
    return metaData != null ? metaData.myVote.vote : Vote.none;
  }

  private static void setLocal(ConversationID id, Consumer<ConversationMetaData> change) {
    // Local state only: it is saved and told to listeners but never sent.
    change.accept(meta(id));
    writeBackMetaData();
    Conversation c = getConversation(id);
    if (c != null) {
      notifyChanged(c, ChangeType.update, ChangeTarget.metaData, List.of());
    }
  }

  public static void setConversationMuted(ConversationID id, boolean muted) {
    setLocal(id, m -> m.muted = muted);
  }

  public static boolean isConversationMuted(ConversationID id) {
    return stored(id).muted;
  }

  public static void setConversationPinned(ConversationID id, boolean pinned) {
    setLocal(id, m -> m.pinned = pinned);
  }

  public static boolean isConversationPinned(ConversationID id) {
    return stored(id).pinned;
  }

  /**
   * Outcasting drops the conversation here (and on my federation's other endpoints) and keeps it
   * out until restored.
   */
  public static void outcastConversation(ConversationID conversationID, Long when, boolean propagate) {
    // The journal refuses a repeated or older outcast, which ends a replay here.
    if (!outcasts.outcastConversation(conversationID, when)) {
      return;
    }
    writeBackMetaData();
    // The conversation leaves both maps, but its META and CONTENT_RATING entries stay.
    PENDING.remove(conversationID);
    Conversation c = CACHE.remove(conversationID);
    // The write-back finds the ID in neither map and deletes both of its files.
    writeBack(conversationID);
    List<MessageID> messageIDs = c != null ? c.getAllMessageReferences() : List.of();
    List<Message> messages = messageIDs.stream().map(MessageFactory::getMessage).filter(Objects::nonNull).toList();
    MessageFactory.purgeMessages(messageIDs, false);
    // Listeners get the ID, because the conversation object may already be gone.
    dispatch(LISTENERS, l -> l.conversationOutcasted(conversationID, ChangeTarget.conversation, messages, messageIDs));
    if (propagate) {
      send(List.of(me()), Payload.outcastConversation(conversationID, when));
      // A non-owner also tells the others that it left. An owner's outcast stays within my
      // federation.
      if (c != null && !c.isOwner(me())) {
        send(recipients(c), Payload.deleteSubscribersFromConversation(conversationID, List.of(me()), when));
      }
    }
  }

  public static void outcastConversations(List<ConversationID> ids, Long when, boolean propagate) {
    ids.forEach(id -> outcastConversation(id, when, propagate));
  }

  public static void restoreOutcastConversation(ConversationID conversationID, Long when, boolean propagate) {
    // Restoring only lifts the ban; the conversation is not reloaded, so it comes back only when a
    // copy is put again.
    if (outcasts.restoreOutcastConversation(conversationID, when)) {
      writeBackMetaData();
      if (propagate) {
        send(List.of(me()), Payload.restoreConversation(conversationID, when));
      }
    }
  }

  public static void restoreOutcastConversations(List<ConversationID> ids, Long when, boolean propagate) {
    ids.forEach(id -> restoreOutcastConversation(id, when, propagate));
  }

  public static void clearOutcastConversations(Long when) {
    // Every outcast is restored with propagate true, so my other endpoints restore them too.
    restoreOutcastConversations(getOutcastConversationIDs(), when, true);
  }

  public static List<ConversationID> getOutcastConversationIDs() {
    return outcasts.getOutcastConversationIDs();
  }

  public static long getTotalOutcastConversations() {
    return outcasts.getTotalOutcastConversations();
  }

  public static OutcastConversationJournal getOutcastConversationJournal() {
    return outcasts;
  }

  public static boolean isStarTagValid(Tag tag, ConversationID conversationID) {
    return io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(conversationID));
  }

  /**
   * Dot tags are private to my federation; other tags go in the conversation's public journal of
   * the target and to everyone in it.
   */
  public static void handleAddTag(Tag tag, ConversationID conversationID, Long when, TagTarget tagTarget, boolean iAddedThis, boolean fromCore) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return;
    }
    boolean dot = tag.isDotTag();
    // Dot tags go to DotTagFactory and are stored there. Public tags change the conversation
    // itself, which is why only they trigger a write-back here.
    if (dot ? DotTagFactory.addDotTag(conversationID, tag, when, tagTarget) : c.addPublicTag(tag, when, tagTarget)) {
      if (!dot) {
        writeBack(conversationID);
      }
      notifyChanged(c, ChangeType.add, ChangeTarget.tag, List.of());
      // Only a tag added here or coming from the core is sent on: dot tags to my federation,
      // public tags to everyone who holds the conversation.
      if (iAddedThis || fromCore) {
        send(dot ? List.of(me()) : recipients(c), Payload.addTag(conversationID, tag, when, tagTarget));
      }
    }
  }

  /**
   * With removeAssociatedObjects the subscribers or messages carrying the tag go as well.
   */
  public static void handleDeleteTag(Tag tag, ConversationID conversationID, Long when, TagTarget tagTarget, boolean iDeletedThis,
          boolean removeAssociatedObjects, boolean fromCore) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return;
    }
    boolean dot = tag.isDotTag();
    if (dot ? DotTagFactory.deleteDotTag(conversationID, tag, when, tagTarget) : c.deletePublicTag(tag, when, tagTarget)) {
      if (!dot) {
        writeBack(conversationID);
      }
      notifyChanged(c, ChangeType.delete, ChangeTarget.tag, List.of());
      if (iDeletedThis || fromCore) {
        send(dot ? List.of(me()) : recipients(c), Payload.deleteTag(conversationID, tag, when, tagTarget));
      }
    }
    // Tagged objects are removed only for a delete made here, whether or not the tag deletion
    // itself changed anything.
    if (removeAssociatedObjects && iDeletedThis) {
      if (TagTarget.subscribers.equals(tagTarget)) {
        List<FederationID> tagged = c.getSubscriberReferences().stream()
                .filter(f -> !c.isOwner(f) && (EndpointFactory.getPublicTags(f).contains(tag) || DotTagFactory.containsDotTag(f, tag))).toList();
        if (!tagged.isEmpty()) {
          handleDeleteSubscribersFromConversation(conversationID, tagged, when, true);
        }
      } else if (TagTarget.messages.equals(tagTarget)) {
        List<MessageID> tagged = c.getAllActiveMessages().stream()
                .filter(m -> m.containsPublicTag(tag) || m.containsDotTag(tag)).map(Message::getMessageID).toList();
        if (!tagged.isEmpty()) {
          deleteMessagesFromConversation(conversationID, tagged, when);
        }
      }
    }
  }

  // ----- Sorted pages --------------------------------------------------------------------------

  private static Comparator<Conversation> conversationOrder(SortOrder sortOrder) {
    if (SortOrder.aToZ.equals(sortOrder)) {
      // aToZ sorts titles case-insensitively, with a null title sorting as the empty string. Any
      // other order puts the highest metric first.
      return Comparator.comparing((Conversation c) -> Objects.toString(c.getTitle(), ""), String.CASE_INSENSITIVE_ORDER);
    }
    return Comparator.comparingLong(Conversation::getMetric).reversed();
  }

  private static <T> long page(List<T> sorted, long beginIndex, long count, List<T> into) {
    // beginIndex is clamped to 0..size and count to at least 0. The result is the next start
    // index, or -1 once the end is reached. Example: with 25 items, begin 10 and count 10 give
    // items 10 to 19 and next 20; begin 20 gives 20 to 24 and -1.
    int from = (int) Math.min(Math.max(beginIndex, 0), sorted.size());
    int to = (int) Math.min(sorted.size(), from + Math.max(count, 0));
    into.addAll(sorted.subList(from, to));
    return to < sorted.size() ? to : -1;
  }

  public static SortedConversations getPageOfSortedConversationIDs(List<ConversationID> conversationIDs, SortOrder sortOrder, long beginIndex, long count) {
    // IDs of conversations not held are dropped before sorting.
    List<ConversationID> sorted = conversationIDs.stream().map(ConversationFactory::getConversation).filter(Objects::nonNull)
            .sorted(conversationOrder(sortOrder)).map(Conversation::getConversationID).toList();
    SortedConversations result = new SortedConversations();
    result.next = page(sorted, beginIndex, count, result.conversationIDs);
    return result;
  }

  private static SortedConversations children(ConversationID parentID, ConversationType type, SortOrder sortOrder, long beginIndex, long count) {
    // Objects.equals lets a null parent match conversations without a parent, which gives the top
    // level.
    List<ConversationID> ids = CACHE.values().stream()
            .filter(c -> type.equals(c.getConversationType()) && Objects.equals(parentID, c.getParentConversationID()))
            .map(Conversation::getConversationID).toList();
    return getPageOfSortedConversationIDs(ids, sortOrder, beginIndex, count);
  }

  /**
   * Communities directly under the parent, or the top-level ones when the parent is null.
   */
  public static SortedConversations getSortedCommunityIDs(ConversationID parentID, SortOrder sortOrder, long beginIndex, long count) {
    return children(parentID, ConversationType.community, sortOrder, beginIndex, count);
  }

  public static SortedConversations getSortedPOSTIDs(ConversationID communityID, SortOrder sortOrder, long beginIndex, long count) {
    return children(communityID, ConversationType.post, sortOrder, beginIndex, count);
  }

  private static SortedReplies sortReplies(List<MessageID> ids, SortOrder sortOrder, long beginIndex, long count) {
    List<MessageID> sorted = new ArrayList<>(ids);
    if (!SortOrder.aToZ.equals(sortOrder)) {
      // Each metric is read once, before sorting, so the comparator does not fetch messages again.
      // Messages that are not held count as 0.
      Map<MessageID, Long> metrics = new ConcurrentHashMap<>();
      sorted.forEach(id -> {
        Message message = MessageFactory.getMessage(id);
        metrics.put(id, message != null ? message.getMetric() : 0L);
      });
      // List.sort is stable, so messages with equal metrics keep their journal order.
      sorted.sort(Comparator.comparingLong((MessageID id) -> metrics.get(id)).reversed());
    }
    SortedReplies result = new SortedReplies();
    result.next = page(sorted, beginIndex, count, result.replyIDs);
    return result;
  }

  /**
   * Root messages of the conversation, hottest first unless aToZ, which keeps journal order.
   */
  public static SortedReplies getSortedMessageIDs(ConversationID conversationID, SortOrder sortOrder, long beginIndex, long count) {
    return sortReplies(getRootMessageReferences(conversationID), sortOrder, beginIndex, count);
  }

  public static SortedReplies getSortedReplyIDs(ConversationID postID, SortOrder sortOrder, MessageID parentID, long beginIndex, long count) {
    // A null parent pages the root messages; otherwise the direct children of the parent.
    return sortReplies(parentID == null ? getRootMessageReferences(postID) : getChildrenOf(postID, parentID), sortOrder, beginIndex, count);
  }

  // ----- Markers / policies / scene / things ---------------------------------------------------

  public static void setCurrentMarker(ConversationID id, long marker) {
    setLocal(id, m -> m.currentMarker = marker);
  }

  public static long getCurrentMarker(ConversationID id) {
    return stored(id).currentMarker;
  }

  public static void setPreviousMarker(ConversationID id, long marker) {
    setLocal(id, m -> m.previousMarker = marker);
  }

  public static long getPreviousMarker(ConversationID id) {
    return stored(id).previousMarker;
  }

  /**
   * Markers are mine alone, so they go only to my federation's other endpoints.
   */
  public static void handleSetMarkers(ConversationID id, long previousMarker, long currentMarker, boolean propagate) {
    // Both markers change in one step, which gives one save and one event.
    setLocal(id, m -> {
      m.previousMarker = previousMarker;
      m.currentMarker = currentMarker;
    });
    if (propagate) {
      send(List.of(me()), Payload.setMarkers(id, previousMarker, currentMarker));
    }
  }

  public static LifeCyclePolicy getLifeCyclePolicy(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getLifeCyclePolicy() : null;
  }

  public static void setLifeCyclePolicy(ConversationID id, LifeCyclePolicy policy) {
    moderate(id, c -> c.setLifeCyclePolicy(policy));
  }

  public static void setDefaultLifeCyclePolicy(ConversationID id, LifeCyclePolicy policy) {
    moderate(id, c -> c.setDefaultLifeCyclePolicy(policy));
  }

  public static boolean isDelegatedLifeCyclePolicy(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null && c.isDelegatedLifeCyclePolicy();
  }

  public static DistributionPolicy getDistributionPolicy(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getDistributionPolicy() : null;
  }

  public static void setDistributionPolicy(ConversationID id, DistributionPolicy policy) {
    moderate(id, c -> c.setDistributionPolicy(policy));
  }

  public static boolean isDelegatedDistributionPolicy(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null && c.isDelegatedDistributionPolicy();
  }

  /**
   * Sets the given policies (nulls are left alone) as one change.
   */
  public static void setPolicy(ConversationID id, LifeCyclePolicy lifeCyclePolicy, LifeCyclePolicy defaultLifeCyclePolicy,
          DistributionPolicy distributionPolicy, DistributionPolicy defaultDistributionPolicy) {
    moderate(id, c -> {
      // Every non-null policy setter runs, because |= evaluates each one; moderate publishes once
      // if any of them changed.
      boolean changed = lifeCyclePolicy != null && c.setLifeCyclePolicy(lifeCyclePolicy);
      changed |= defaultLifeCyclePolicy != null && c.setDefaultLifeCyclePolicy(defaultLifeCyclePolicy);
      changed |= distributionPolicy != null && c.setDistributionPolicy(distributionPolicy);
      changed |= defaultDistributionPolicy != null && c.setDefaultDistributionPolicy(defaultDistributionPolicy);
      return changed;
    });
  }

  public static SceneState getSceneState(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getSceneState() : SceneState.unknown;
  }

  public static void setSceneState(ConversationID id, SceneState sceneState) {
    moderate(id, c -> c.setSceneState(sceneState));
  }

  public static int getActuatorCommandPriority(ConversationID id) {
    Conversation c = getConversation(id);
    return c != null ? c.getActuatorCommandPriority() : 0;
  }

  public static void setActuatorCommandPriority(ConversationID id, int priority) {
    moderate(id, c -> c.setActuatorCommandPriority(priority));
  }

  /**
   * Values found in the conversation's active messages, keyed by message creation time.
   */
  private static <T> TreeMap<Long, T> valuesOf(ConversationID id, java.util.function.Function<Message, T> extract) {
    TreeMap<Long, T> result = new TreeMap<>();
    getAllActiveMessages(id).forEach(message -> {
      T value = extract.apply(message);
      if (value != null) {
        // Messages with the same creation time overwrite each other, so the one later in message
        // order wins.
        result.put(message.getCreated(), value);
      }
    });
    return result;
  }

  private static <T> Map<Long, T> last(TreeMap<Long, T> values) {
    Map<Long, T> result = new TreeMap<>();
    if (!values.isEmpty()) {
      // A one-entry map holding the newest value, or an empty map when there are no values.
      result.put(values.lastKey(), values.lastEntry().getValue());
    }
    return result;
  }

  public static Map<Long, SensorValue> getAllSensorValues(ConversationID id, SensorType sensorType) {
    return valuesOf(id, m -> m.extractSensorValueFromMessage(sensorType));
  }

  public static Map<Long, SensorValue> getLastSensorValue(ConversationID id, SensorType sensorType) {
    return last(valuesOf(id, m -> m.extractSensorValueFromMessage(sensorType)));
  }

  /**
   * With commandedBy set, only commands in messages of that endpoint's federation count.
   */
  public static Map<Long, ActuatorCommand> getAllActuatorCommands(ConversationID id, ActuatorType actuatorType, EndpointID commandedBy) {
    FederationID federationID = commandedBy != null ? EndpointFactory.getFederationID(commandedBy) : null;
    // For messages of other federations the function returns null, which valuesOf skips.
    return valuesOf(id, m -> commandedBy == null || m.isOwner(federationID) ? m.extractActuatorCommandFromMessage(actuatorType) : null);
  }

  public static Map<Long, ActuatorCommand> getLastActuatorCommand(ConversationID id, ActuatorType actuatorType, EndpointID commandedBy) {
    return last(new TreeMap<>(getAllActuatorCommands(id, actuatorType, commandedBy)));
  }

  public static Map<Long, String> getLastText(ConversationID id) {
    return last(valuesOf(id, Message::extractTextFromMessage));
  }

  // ----- RTS -----------------------------------------------------------------------------------

  /**
   * Opens my stream in the conversation: a control message announcing me active and a data
   * message for the stream itself.
   */
  public static boolean startRTS(ConversationID conversationID) {
    Conversation c = getConversation(conversationID);
    // At most one session per conversation: a second start, or accepting while one runs, returns
    // false.
    if (c == null || RTS_SESSIONS.containsKey(conversationID)) {
      return false;
    }
    // The control message announces me as active and the data message starts empty. A session
    // starts only when both were created.
    Message control = rtsMessage(c, new HyperContent(new BodyPart(RTSControl.active())), MessageType.rtsControl);
    Message data = rtsMessage(c, new HyperContent(), MessageType.rtsData);
    if (control == null || data == null) {
      return false;
    }
    RTS rts = new RTS(conversationID, control.getMessageID(), data.getMessageID());
    rts.participants.addIfAbsent(EndpointFactory.getMyEndpointID());
    // Listeners registered before the start are handed over; getOrDefault avoids creating an entry
    // just for this.
    RTS_LISTENERS.getOrDefault(conversationID, new CopyOnWriteArrayList<>()).forEach(rts::addRTSListener);
    RTS_SESSIONS.put(conversationID, rts);
    rts.begin();
    return true;
  }

  private static Message rtsMessage(Conversation c, HyperContent hyperContent, MessageType messageType) {
    return MessageFactory.createMessage(c.getConversationID(), hyperContent, messageType, false, null);
  }

  /**
   * Joining a stream someone else started is opening my own side of it.
   */
  public static boolean acceptRTS(ConversationID conversationID) {
    return startRTS(conversationID);
  }

  public static boolean leaveRTS(ConversationID id) {
    return queueRTS(id, RTSEventContainer.leave());
  }

  public static boolean parkRTS(ConversationID id) {
    return queueRTS(id, RTSEventContainer.park());
  }

  public static boolean resumeRTS(ConversationID id) {
    return queueRTS(id, RTSEventContainer.resume());
  }

  public static boolean sendRTSData(ConversationID id, byte[] data) {
    return queueRTS(id, RTSEventContainer.sendData(data));
  }

  public static boolean sendRTSAuxiliaryControlData(ConversationID id, byte[] data) {
    return queueRTS(id, RTSEventContainer.sendAuxiliaryData(data));
  }

  private static boolean queueRTS(ConversationID id, RTSEventContainer event) {
    // Every session command only queues an event on the session. false means no session exists for
    // the ID.
    RTS rts = id == null ? null : RTS_SESSIONS.get(id);
    if (rts == null) {
      return false;
    }
    rts.queueEvent(event);
    return true;
  }

  /**
   * Tells the others why I refuse; a stream of mine in the conversation goes to the reject state.
   */
  public static boolean rejectRTS(ConversationID conversationID, RTSRejectReason reason) {
    Conversation c = getConversation(conversationID);
    if (c == null) {
      return false;
    }
    // A session of mine, if any, gets a reject event. The refusal message is created either way,
    // and the result depends only on whether it was created.
    queueRTS(conversationID, RTSEventContainer.reject());
    return rtsMessage(c, new HyperContent(new BodyPart(RTSControl.reject(reason))), MessageType.rtsControl) != null;
  }

  public static List<ConversationID> getRTSConversationIDs() {
    return new ArrayList<>(RTS_SESSIONS.keySet());
  }

  public static List<EndpointID> getParticipants(ConversationID id) {
    RTS rts = RTS_SESSIONS.get(id);
    return rts != null ? new ArrayList<>(rts.participants) : new ArrayList<>();
  }

  /**
   * Listeners given before the stream starts are kept and handed to it when it does.
   */
  public static void addRTSListener(ConversationID id, RTSListener listener) {
    RTS_LISTENERS.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
    RTS rts = RTS_SESSIONS.get(id);
    if (rts != null) {
      rts.addRTSListener(listener);
    }
  }

  public static void removeRTSListener(ConversationID id, RTSListener listener) {
    RTS_LISTENERS.computeIfPresent(id, (k, list) -> {
      // Returning null from computeIfPresent removes the entry once its last listener is gone.
      list.remove(listener);
      return list.isEmpty() ? null : list;
    });
    RTS rts = RTS_SESSIONS.get(id);
    if (rts != null) {
      rts.removeRTSListener(listener);
    }
  }

  public static void writeBackRTS(ConversationID id) {
    if (rtsWriteBack != null) {
      rtsWriteBack.writeBack(id);
    }
  }

  private static void saveRTS(ConversationID id) {
    // A running session is saved; otherwise its file is deleted, which is how purgeRTS removes it
    // from disk.
    RTS rts = RTS_SESSIONS.get(id);
    String path = virtualPath(RTS_DIRECTORY, id);
    if (rts != null) {
      SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(rts.toJSON()), path);
    } else {
      SecureFileSystem.deleteVirtualFile(path);
    }
  }

  public static void purgeRTS(ConversationID id) {
    RTS_SESSIONS.remove(id);
    writeBackRTS(id);
  }

  /**
   * A roll call re-announces my control message a little later, so every participant answers with
   * its own; repeated requests within the delay make one roll call.
   */
  public static void writeBackRollCall(ConversationID id) {
    if (rollCallWriteBack != null) {
      rollCallWriteBack.writeBack(id);
    }
  }

  public static void cancelRollCallWriteBackOf(ConversationID id) {
    if (rollCallWriteBack != null) {
      rollCallWriteBack.cancelWriteBackOf(id);
    }
  }

  private static void doRollCall(ConversationID id) {
    RTS rts = RTS_SESSIONS.get(id);
    // Only an active session re-announces. Its control message gets fresh active content stamped
    // with now() and is propagated, so the others see a change and answer.
    if (rts != null && RTSState.active.equals(rts.currentState)) {
      MessageFactory.handlePutHyperContent(rts.controlMessageID, new HyperContent(new BodyPart(RTSControl.active())), now(), true);
    }
  }

  // ----- Publishers ----------------------------------------------------------------------------

  public static List<Publisher> getPublishers() {
    return new ArrayList<>(PUBLISHERS.values());
  }

  public static void writeBackPublisher(Publisher publisher) {
    ConversationID id = publisher.conversation.getConversationID();
    // Written to disk at once, unlike conversations, which wait for their write-back.
    PUBLISHERS.put(id, publisher);
    SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(publisher.toJSON()), virtualPath(PUBLISHERS_DIRECTORY, id));
  }

  public static void purgePublisher(Publisher publisher) {
    ConversationID id = publisher.conversation.getConversationID();
    PUBLISHERS.remove(id);
    SecureFileSystem.deleteVirtualFile(virtualPath(PUBLISHERS_DIRECTORY, id));
  }

  // ----- Vault ---------------------------------------------------------------------------------

  /**
   * My vault: one vaultFileSystem conversation owned by my federation, created on first use and
   * shared with my federation's other endpoints.
   */
  public static Conversation getVaultFileSystem() {
    return findOrCreateMine(ConversationType.vaultFileSystem);
  }

  public static ConversationID getVaultFileSystemID() {
    return getVaultFileSystem().getConversationID();
  }

  public static VaultNode getRootVaultNode() {
    return getVaultFileSystem().getRoot();
  }

  public static VaultNode getVaultNode(VaultNodeID vaultNodeID) {
    VaultNode root = getRootVaultNode();
    // The root is checked first, then all its descendants in turn, so the lookup cost grows with
    // the size of the vault.
    if (root.getVaultNodeID().equals(vaultNodeID)) {
      return root;
    }
    return root.getAllDescendants().stream().filter(n -> n.getVaultNodeID().equals(vaultNodeID)).findFirst().orElse(null);
  }

  /**
   * The node of the live tree with the same identity; null stands for the root.
   */
  private static VaultNode live(VaultNode node) {
    return node == null ? getRootVaultNode() : getVaultNode(node.getVaultNodeID());
  }

  /**
   * Vault changes go only to my own federation. Conversation listeners get an update, and vault
   * listeners get the node with the real kind of change.
   */
  private static void vaultChanged(Conversation vault, VaultNode node, ChangeType changeType) {
    writeBack(vault.getConversationID());
    notifyChanged(vault, ChangeType.update, ChangeTarget.conversation, List.of());
    dispatch(VAULT_LISTENERS, l -> l.vaultFileSystemChanged(node, changeType));
    send(List.of(me()), Payload.putConversation(vault));
  }

  private static VaultNode changeVault(VaultNode node, ChangeType changeType, Predicate<Conversation> change) {
    Conversation vault = getVaultFileSystem();
    // A null node, one not found in the live tree, changes nothing; neither does a change the
    // vault refuses. Both return null.
    if (node != null && change.test(vault)) {
      vaultChanged(vault, node, changeType);
      return node;
    }
    return null;
  }

  public static VaultNode createVaultNode(String name, ConversationID conversationID) {
    return createVaultNode(null, name, conversationID);
  }

  public static VaultNode createVaultNode(VaultNode directory, String name, ConversationID conversationID) {
    return addVaultNode(directory, new VaultNode(name, conversationID));
  }

  public static VaultNode addVaultNode(VaultNode directory, VaultNode vaultNode) {
    VaultNode parent = live(directory);
    // live(null) gives the root, so a null directory adds the node at the top level.
    return parent == null ? null : changeVault(vaultNode, ChangeType.add, vault -> vault.addVaultNode(parent, vaultNode) != null);
  }

  public static void moveVaultNode(VaultNode vaultNode, VaultNode toParent) {
    VaultNode node = live(vaultNode);
    VaultNode parent = live(toParent);
    // The root itself cannot be moved.
    if (node != null && parent != null && !node.isRoot()) {
      changeVault(node, ChangeType.update, vault -> vault.moveVaultNode(node, parent));
    }
  }

  public static void renameVaultNode(VaultNode vaultNode, String name) {
    VaultNode node = live(vaultNode);
    changeVault(node, ChangeType.update, vault -> vault.renameVaultNode(node, name));
  }

  public static void removeVaultNode(VaultNode vaultNode) {
    // A null node removes nothing, because changeVault returns at once.
    VaultNode node = vaultNode == null ? null : live(vaultNode);
    changeVault(node, ChangeType.delete, vault -> vault.removeVaultNode(node));
  }

  public static void removeVaultNodeRecursively(ConversationID conversationID) {
    Conversation vault = getVaultFileSystem();
    // The node filed for the conversation leaves the vault together with its subtree; nothing
    // happens when no node is found.
    VaultNode node = vault.removeVaultNodeRecursively(conversationID);
    if (node != null) {
      vaultChanged(vault, node, ChangeType.delete);
    }
  }
}
