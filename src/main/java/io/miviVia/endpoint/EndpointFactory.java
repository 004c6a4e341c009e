/*
 * Holds the process-wide registry of endpoint records: a cache loaded from the endpoints virtual
 * directory, per-endpoint metadata, a map from federation ID to member IDs, the most active member
 * of each federation, and the federation journal of associations and outcasts. The static
 * initializer loads all of this in dependency order and starts one dispatcher thread; every other
 * method is static and works on that shared state. Changes enter through handlePutEndpoint or the
 * narrower handle* methods, which update the cache under endpointLock, persist through
 * queueEndpointToSave, adjust federation membership and queue an EndpointChangeEvent. When the
 * change is to my own endpoint, it is also sent through Transporter to the other known endpoints.
 * getMyEndpoint lazily creates my own endpoint in checkMyEndpoint and runs a one-time migration of
 * its stored fields.
 */
package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.WriteBack;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.networking.Constants;
import io.miviVia.networking.EventContainer;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.WellKnownApplications;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagType;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so the registry is one shared instance per class loader. The state is
 * touched from callers' threads, from the dispatcher thread and from virtual threads. It is
 * protected by a mix of concurrent maps, copy-on-write lists, the reentrant endpointLock and the
 * class monitor, which removeFromFederation and writeBackFederationJournal synchronize on.
 */
@SuppressWarnings("DuplicatedCode")
public final class EndpointFactory {

    private static final Logger LOG = Logger.getLogger(EndpointFactory.class.getSimpleName());
    /**
     * Copy-on-write, so the dispatcher thread iterates a stable snapshot while other threads add
     * or remove listeners. addIfAbsent in addEndpointChangeListener keeps a listener from being
     * registered, and therefore called, twice.
     */
    private static final CopyOnWriteArrayList<EndpointChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Asked in registration order by the dispatcher. The first listener whose result is anything
     * other than notProcessed answers the command, so the order of registration decides which
     * handler wins.
     */
    private static final CopyOnWriteArrayList<RemoteCommandListener> REMOTE_COMMAND_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * An unbounded FIFO queue. Producers on any thread offer events, and the single dispatcher
     * thread takes them one at a time. Listeners therefore see events in the order they were
     * queued, but only after the call that queued them has returned.
     */
    private static final BlockingQueue<EndpointChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
    /**
     * Keyed by EndpointID and package-visible; it is the in-memory copy of every known endpoint.
     * Entries are added by readEndpoint at load and by queueEndpointToSave. They are removed one
     * by one by handleDeleteEndpoint, or all at once by zeroize.
     */
    @Field(description = "Cache")
    static final ConcurrentMap<EndpointID, Endpoint> CACHE = new ConcurrentHashMap<>();
    /**
     * Filled at load by restoreMetaData, and afterwards lazily by updateMetaData(Endpoint) when
     * getMetaData misses. The whole map is written as one JSON object by metaDataWriteBack, so an
     * entry removed here disappears from disk at the next write-back.
     */
    @Field(description = "Meta DATA")
    private static final ConcurrentMap<EndpointID, EndpointMetaData> META_DATA = new ConcurrentHashMap<>();
    //Cached federation journal
    @Field(description = "Federation JOURNAL")
    private static FederationJournal FEDERATION_JOURNAL = new FederationJournal();
    /**
     * Cleared once by shutdown. The dispatcher loop checks it before each take.
     * removeFromFederation also checks it and skips purging emptied federations once shutdown has
     * begun.
     */
    private static boolean keepRunning = true;
    /**
     * Stays null until the static block confirms that the ID from SecurityManager has a cached
     * record, or until checkMyEndpoint creates a new endpoint. Several methods compare against
     * this field directly instead of calling getMyEndpointID.
     */
    private static EndpointID myEndpointID;
    //Maps federation ID's to members of the federation identified by EndpointID
    @Field(description = "Federation id to members")
    private static final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointID>> federationIDToMembers = new ConcurrentHashMap<>();
    /**
     * For each federation, the member with the latest activity time seen so far and that time. It
     * is seeded at load, then updated by updateMetaData(Endpoint) and
     * determineActiveMemberOfFederation. purgeFederation drops the entry, and getActiveEndpoint
     * reads it first.
     */
    private static final ConcurrentMap<FederationID, ActiveMemberContainer> federationToActiveMember = new ConcurrentHashMap<>();
    // Atomic Flags
    private static final AtomicBoolean startMigration = new AtomicBoolean();
    /**
     * Reentrant because handlePutEndpoint, while holding it, calls getMyEndpoint,
     * queueEndpointToSave and (through adoptCounterPartyIdentity) handlePutEndpoint again. Each of
     * these locks again on the same thread.
     */
    private static final ReentrantLock endpointLock = new ReentrantLock();
    private static final ReentrantLock metaDataLock = new ReentrantLock();
    /**
     * The scheduler that metaDataWriteBack runs its save task on.
     */
    private static final ScheduledExecutorService executorService = new SelectorScheduler("EndpointFactory", true);
    private static final CopyOnWriteArrayList<EndpointID> myThings = new CopyOnWriteArrayList<>();
    private static final long LAST_CONNECT_THRESHOLD = TimeUnit.DAYS.toMillis(45);
    /**
     * Final but assigned inside the static block once metadata has been restored. Callers reach it
     * only through writeBackMetaData, which asks it to schedule the metadata save task; WriteBack
     * decides when that task runs.
     */
    private static final WriteBack metaDataWriteBack;

    static {
        // Read the endpoints into memory
        SecureFileSystem.getVirtualFiles("endpoints").forEach(EndpointFactory::readEndpoint);
        // CACHE must be filled before anything else in this block, because the own-endpoint check,
        // restoreMetaData and the membership rebuild below all look endpoints up in it.
        LOG.log(Level.FINE, "Loaded {0} endpoint objects into cache", CACHE.size());
        //Find my endpoint ID (which may be null if we have not figured this part out yet)
        myEndpointID = io.miviVia.security.SecurityManager.getInstance().getMyEndpointID();
        // The ID held by SecurityManager is accepted only if its endpoint file loaded. Otherwise
        // it is reset to null, and the next getMyEndpoint call creates a brand-new endpoint in
        // checkMyEndpoint.
        if (myEndpointID != null) {
            try {
                endpointLock.lock();
                Endpoint myEndpoint = CACHE.get(myEndpointID);
                if (myEndpoint == null) {
                    LOG.log(Level.WARNING, "Database error in my endpoint object vault");
                    myEndpointID = null;
                }
            } finally {
                endpointLock.unlock();
            }
        }
        // Read the federation journal from persistence
        SecureFile secureFile = SecureFileSystem.getSecureFile("federationJournal");
        // A missing or empty journal file keeps the empty journal created at field initialisation.
        // A file that fails to parse is deleted, and the next writeBackFederationJournal then
        // writes the empty in-memory journal in its place.
        if (!secureFile.isEmpty()) {
            try {
                FEDERATION_JOURNAL = (FederationJournal.fromJSON(secureFile.getJSONObject()));
            } catch (JSONException ex) {
                LOG.log(Level.WARNING, "Federation journal file is corrupt");
                secureFile.delete(); // we delete the corrupted file
            }
        }
        // Runs after CACHE is loaded because restoreMetaData keeps only entries whose ID is
        // already cached.
        restoreMetaData();

        // The save task turns every META_DATA entry into one JSON object keyed by the EndpointID
        // string and saves it as the endpointMetaData secure file. Only the elapsed time is
        // logged, at FINER level.
        metaDataWriteBack = new WriteBack(executorService, 50, 10, TimeUnit.SECONDS, () -> {
            long start = System.nanoTime();
            SecureFile sf = SecureFileSystem.getSecureFile("endpointMetaData");
            if (sf != null) {
                JSONObject map = new JSONObject();
                META_DATA.forEach((key, value) -> map.put(key.toString(), value.toJSON()));
                sf.putJSON(map);
                sf.save();
                LOG.log(Level.FINER, "Saved endpoint metadata in {0} ns", System.nanoTime() - start);
            }
        });

        // Link up the endpoints in our cache with their federation, add them to members of the cache
        CACHE.forEach((endpointID, endpoint) -> addToFederation(endpoint.getFederationID(), endpointID, 1));

        long deadEndpointAge = MiviVia.getSystemCurrentTimeMillis() - LAST_CONNECT_THRESHOLD;
        // Seeds the active member of each federation from the memberships that addToFederation
        // built just above. The candidate is the member with the greatest of last packet received,
        // last packet sent and last change. For example, times 1000, 1500 and 1200 give 1500. A
        // federation whose members all have zero activity gets a container with a null endpoint,
        // and getActiveEndpoint then falls back to the primary member.
        federationIDToMembers.forEach((federationID, endpointIDS) -> {
            long time = 0; // Millis
            Endpoint activeEndpoint = null;
            for (EndpointID endpointID : endpointIDS) {
                Endpoint endpoint = CACHE.get(endpointID);
                EndpointMetaData metaData = getMetaData(endpointID);
                if (metaData != null) { // Can happen when there is a database error
                    long lastActivity = Math.max( Math.max(metaData.lastTimeIReceivedAPacket, metaData.lastTimeISentAPacket), endpoint.getLastChanged());
                    if (lastActivity > time) {
                        time = lastActivity;
                        activeEndpoint = endpoint;
                    }
                }
            }
            federationToActiveMember.put(federationID, new ActiveMemberContainer(activeEndpoint, time));
        });
        // A single platform thread, so listener calls never run concurrently with each other.
        // shutdown clears the queue and offers a shutdown event, so a take that is blocked returns
        // and the loop rechecks keepRunning.
        Thread.ofPlatform().name("Endpoint Event Dispatcher").start(() -> {
            while (keepRunning) {
                try {
                    EndpointChangeEvent container = EVENT_QUEUE.take();
                    switch (container.eventType) {
                        // Each listener call has its own try, so one throwing listener neither
                        // stops delivery to the remaining listeners nor ends the dispatcher
                        // thread.
                        case changed -> LISTENERS.forEach(listener -> {
                            try {
                                listener.endpointChanged(container.endpoint, container.changeType, container.changeTarget);
                            } catch (Exception listenerEx) {
                                LOG.log(Level.SEVERE, "Exception while processing notifyChanged -> {0} : {1}", new Object[]{container, listenerEx});
                                listenerEx.printStackTrace();
                            }
                        });
                        case deleted -> LISTENERS.forEach(listener -> {
                            try {
                                listener.endpointDeleted(container.endpoint, container.changeTarget);
                            } catch (Exception listenerEx) {
                                LOG.log(Level.SEVERE, "Exception while processing notifyDeleted -> {0} : {1}", new Object[]{container, listenerEx});
                                listenerEx.printStackTrace();
                            }
                        });
                        case shutdown -> LOG.log(Level.FINE, "Event dispatcher shut down");
                        // Remote commands arrive here from handleRemoteCommand. A listener that
                        // throws is logged and the next one is tried. The first non-notProcessed
                        // result is wrapped as a reply carrying the original transactionID and
                        // sent to the replicator, and the loop then stops.
                        case remoteCommand -> {
                            boolean processed = false;
                            for (RemoteCommandListener listener : REMOTE_COMMAND_LISTENERS) {
                                try {
                                    RemoteCommandResult remoteCommandResult = listener.processRemoteCommand(container.commandLine);
                                    if (remoteCommandResult.resultCode != RemoteCommandResult.ResultCode.notProcessed) {
                                        Payload routedReply = Payload.remoteCommandReply(remoteCommandResult, container.transactionID);
                                        processed = true;
                                        Transporter.getInstance().sendToReplicator(routedReply, routedReply.toString());
                                        break;
                                    }
                                } catch (Exception commandEx) {
                                    LOG.log(Level.SEVERE, "Fault processing remote command " + container.commandLine, commandEx);
                                }
                            }
                            // A reply is sent even when no listener took the command. The result
                            // is noCommandListener when the listener list is empty, and
                            // notProcessed when listeners exist but all declined or threw.
                            if (!processed) {
                                RemoteCommandResult remoteCommandResult = REMOTE_COMMAND_LISTENERS.isEmpty() ? RemoteCommandResult.noCommandListener() : RemoteCommandResult.notProcessed();
                                Payload routedReply = Payload.remoteCommandReply(remoteCommandResult, container.transactionID);
                                Transporter.getInstance().sendToReplicator(routedReply, routedReply.toString());
                            }
                        }
                    }

                } catch (InterruptedException interruptedEx) {
                    // An interrupt does not end the thread; the loop continues for as long as
                    // keepRunning stays true.
                    LOG.log(Level.SEVERE, "Can not dispatch event", interruptedEx);
                }
            }
            LOG.log(Level.INFO, "Exited Event Dispatch Thread");
        });
    }

    /**
     * Called for each file in the endpoints virtual directory during class initialisation. When
     * the file yields a payload but no endpoint, the file is deleted. When no payload is returned
     * at all, the file is left in place and nothing is cached.
     */
    static void readEndpoint(String virtualPathName) {
        Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
        if (payload != null) {
            Endpoint endpoint = payload.getEndpoint();
            if (endpoint != null) {
                CACHE.put(endpoint.getEndpointID(), endpoint);
            } else {
                LOG.log(Level.WARNING, "Deleting bad endpoint file '{'{0}'}'", virtualPathName);
                SecureFileSystem.deleteVirtualFile(virtualPathName);
            }
        }
    }

    /**
     * Rebuilds META_DATA from the persisted JSON map, whose keys are EndpointID strings. Entries
     * for IDs not present in CACHE are dropped, so metadata for endpoints deleted from disk
     * disappears from the file at the next write-back. Each entry's ID is set from its map key.
     */
    private static void restoreMetaData() {
        SecureFile secureFile = SecureFileSystem.getSecureFile("endpointMetaData");
        if (!secureFile.isEmpty()) {
            JSONObject map = secureFile.getJSONObject();
            map.keySet().forEach(key -> {
                EndpointID endpointID = EndpointID.fromString(key);
                if (CACHE.containsKey(endpointID)) {
                    EndpointMetaData metaData = EndpointMetaData.fromJSON(map.getJSONObject(key));
                    metaData.setEndpointID(endpointID);
                    META_DATA.put(endpointID, metaData);
                }
            });
        }
    }

    /**
     * Persistence is all or nothing: it schedules the write-back of the whole metadata map, not of
     * one entry. It does so only when my own endpoint is a human or thing; on other endpoint types
     * metadata changes live in memory only. Calling getMyEndpoint here may create my endpoint.
     */
    private static void saveMetaData(EndpointID endpointID) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.isHumanOrThing()) {
            writeBackMetaData();
        }
    }

    private static void writeBackMetaData() {
        metaDataWriteBack.writeBack();
    }

    /**
     * The same path is built inline by doIHaveARelationshipWith and handleDeleteEndpoint, so the
     * file name scheme must stay consistent across the three.
     */
    private static String getEndpointVirtualPath(EndpointID endpointID) {
        return "endpoints" + File.separator + endpointID.getFileName();
    }

    /**
     * Persists one endpoint as a putEndpoint payload in its own virtual file. The database version
     * is incremented only when the save reports success. A JSON failure is logged rather than
     * thrown, so callers cannot tell that the endpoint was not written. A null endpoint does
     * nothing.
     */
    private static void saveEndpoint(Endpoint endpoint) {
        if (endpoint != null) {
            EndpointID endpointID = endpoint.getEndpointID();
            long start = System.nanoTime();
            try {
                if (SecureFileSystem.savePayloadToVirtualFile(Payload.putEndpoint(endpoint), getEndpointVirtualPath(endpointID))) {
                    LOG.log(Level.FINER, "Saved endpoint {0} in {1} ns", new Object[]{endpointID, System.nanoTime() - start});
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            } catch (JSONException ex) {
                LOG.log(Level.WARNING, "Failed to save endpoint", ex);
            }
        }
    }

    /**
     * addIfAbsent means a listener is asked at most once per command, however many times it is
     * registered.
     */
    public static void addRemoteCommandListener(RemoteCommandListener listener) {
        REMOTE_COMMAND_LISTENERS.addIfAbsent(listener);
    }

    public static void removeRemoteCommandListener(RemoteCommandListener listener) {
        REMOTE_COMMAND_LISTENERS.remove(listener);
    }

    /**
     * Does not run the command on the caller's thread. It queues the command, and the dispatcher
     * thread runs the listeners and sends the reply tagged with this transactionID.
     */
    public static void handleRemoteCommand(String commandLine, TransactionID transactionID) {
        queueEvent(EndpointChangeEvent.remoteCommand(commandLine, transactionID));
    }

    /**
     * Blocking request from an MCP to the single endpoint of the federation tied to an email
     * address. Each precondition failure returns its own result code instead of throwing: unknown
     * federation, a count of endpoints other than one, an unknown endpoint, or an endpoint that is
     * not connected. The only exception thrown is the check that the caller is an MCP.
     */
    public static RemoteCommandResult sendRemoteCommand(String emailAddress, long timeToWait, String commandLine) {
        // Sanity check that this endpoint is an MCP
        if (!getMyEndpoint().isMCP()) {
            throw new MiviViaException("Must be an MCP to send a remote command");
        }
        // The second argument to findFederationInformation is false here; the rest of this method
        // assumes a null result means no federation is known for the address.
        FederationInformation federationInformation = SubscriptionManager.getInstance().findFederationInformation(emailAddress, false);
        if (federationInformation == null) {
            return RemoteCommandResult.unknownFederation();
        }
        if (federationInformation.endpointIDs.size() != 1) {
            return RemoteCommandResult.wrongNumberOfEndpoints();
        }
        EndpointID endpointID = federationInformation.endpointIDs.get(0);
        EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(endpointID);
        if (endpointInformation == null) {
            return RemoteCommandResult.endpointUnknown();
        }
        if (!endpointInformation.isConnected()) {
            return RemoteCommandResult.endpointNotConnected();
        }

        // The semaphore starts with zero permits, so acquire below blocks until ack or nak
        // releases one. The result object is created up front and filled in place with
        // adoptValues, because the handler runs on another thread and can only capture effectively
        // final locals.
        Payload payload = Payload.remoteCommand(endpointID, commandLine);
        Semaphore semaphore = new Semaphore(0);
        RemoteCommandResult remoteCommandResult = RemoteCommandResult.notProcessed();
        try {
            // The request goes to the endpoint's next hop rather than the endpoint itself;
            // timeToWait is handed to Transporter, which is expected to call nak if no reply
            // arrives in that time.
            if (!Transporter.getInstance().sendRequest(endpointInformation.nextHopID, payload, timeToWait, new ReplyHandler() {
                @Override
                public void ack(Payload payload) {
                    remoteCommandResult.adoptValues(payload.getRemoteCommandResult());
                    semaphore.release();
                }

                @Override
                public void nak() {
                    remoteCommandResult.adoptValues(RemoteCommandResult.nak());
                    semaphore.release();
                }
            })) {
                // When the request cannot be queued, the method returns at once and never waits on
                // the semaphore.
                return RemoteCommandResult.unableToSendRequest();
            }
            // An interrupt while waiting ends the wait early. The result is then whatever the
            // handler has adopted so far, which is notProcessed if no reply arrived.
            try {
                semaphore.acquire();
            } catch (Exception ignored) {
            }
        } catch (Exception ex) {
            // Any exception from building or sending the request becomes a malformedCommand result
            // carrying the exception message, instead of propagating to the caller.
            remoteCommandResult.adoptValues(RemoteCommandResult.malformedCommand(ex.getMessage()));
        }
        return remoteCommandResult;
    }

    public static FederationJournal getFederationJournal() {
        return FEDERATION_JOURNAL.createCopy();
    }

    public static FederationID getMyFederationID() {
        return getMyEndpoint().getFederationID();
    }

    /**
     * Returns null both for an unknown endpoint and for a null endpointID, since getEndpoint
     * handles null itself.
     */
    public static FederationID getFederationID(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getFederationID();
        }
        return null;
    }

    public static void joinFederation(FederationID federationID) {
        Endpoint myEndpoint = getMyEndpoint();
        //Save old FederationID so we can clean up
        FederationID oldFederationID = myEndpoint.getFederationID();
        if (myEndpoint.setFederationID(federationID)) {
            // Looked up before my endpoint is added to the new federation, so the primary is the
            // earliest-created member among the existing ones. It is null when no member is
            // cached, and my current identity is then kept.
            Endpoint primaryMemberOfFederation = getPrimaryEndpoint(federationID);
            //Remove old federation stuff from my endpoint
            removeFromFederation(oldFederationID, myEndpoint);
            // The public tag journal belongs to the old federation and is cleared so that tags
            // from there are not carried over.
            myEndpoint.clearPublicTagJournal();
            if (primaryMemberOfFederation != null) {
                // saveChanges is false because handlePutEndpoint further down saves and publishes
                // my endpoint once, with both the new federation and the adopted identity.
                adoptCounterPartyIdentity(primaryMemberOfFederation, myEndpoint, false);
            }
            // reset my database version to zero
            AutonomicSynchronizer.getInstance().resetMyDatabaseVersion();
            //clear all cached salutation results from old federation
            SalutationManager.getInstance().purgeCache(oldFederationID);
            //clear all cached conversations info
            ConversationFactory.purgeConversations();

            //reset security data
            io.miviVia.security.SecurityManager.getInstance().purgeRecoveryFile();
            // Together with purgeRecoveryFile, this drops any recovery state prepared for the old
            // federation.
            io.miviVia.security.SecurityManager.getInstance().setExpectRecoveryPassword(false);
            //clear federation journal
            if (FEDERATION_JOURNAL.purgeJournal()) {
                // The journal file is written only when purgeJournal reports that something was
                // removed.
                writeBackFederationJournal();
                LOG.log(Level.FINE, "Cleared federation journal");
            }
            //clear outcasts
            MessageFactory.clearOutcasts();
            // Put our new database record back in
            addToFederation(federationID, myEndpoint.getEndpointID(), MiviVia.getSystemCurrentTimeMillis());
            //save the new federation details to persistent store
            handlePutEndpoint(myEndpoint);
            // addToFederation above already added my ID, so the addToFederation inside
            // handlePutEndpoint finds it present and queues no federation event. This line is what
            // reports the federation change to listeners, as an add.
            queueEvent(EndpointChangeEvent.changed(myEndpoint, ChangeType.add, ChangeTarget.federation));
            LOG.log(Level.FINE, "Added my endpoint to federation {0}", federationID);
            // Community synchronisation starts right away only when the replicator is connected
            // and my endpoint is a human or thing.
            if (Transporter.getInstance().isReplicatorConnected() && myEndpoint.isHumanOrThing()) {
                AutonomicSynchronizer.getInstance().synchronizeCommunities();
            }
        }
    }

    //------ Federation related API -------------------------------------------------------------------

    public static List<EndpointID> getFederationMemberIDs(FederationID federationID) {
        // Returns a fresh copy, so callers may modify it. An unknown federation yields an empty
        // list, never null.
        List<EndpointID> members = federationIDToMembers.get(federationID);
        if (members != null) {
            return new ArrayList<>(members);
        }
        return new ArrayList<>();
    }

    /**
     * Copies the member list and removes my own ID, if present. An unknown federation gives an
     * empty list.
     */
    public static List<EndpointID> getAllOtherFederationMemberIDs(FederationID federationID) {
        List<EndpointID> members = federationIDToMembers.get(federationID);
        if (members != null) {
            List<EndpointID> result = new ArrayList<>(members);
            result.remove(myEndpointID);
            return result;
        }
        return new ArrayList<>();
    }

    public static List<EndpointID> getMyOtherFederationMemberIDs() {
        return getAllOtherFederationMemberIDs(getMyFederationID());
    }

    /**
     * Removal relies on Endpoint equality with my cached endpoint object. getMyEndpoint may create
     * my endpoint as a side effect.
     */
    public static List<Endpoint> getMyOtherFederationMembers() {
        List<Endpoint> result = getMyFederationMembers();
        result.remove(getMyEndpoint());
        return result;
    }

    public static List<Endpoint> getMyFederationMembers() {
        return getFederationMembers(getMyFederationID());
    }

    /**
     * Member IDs whose endpoint is no longer in CACHE are skipped, so the returned list can be
     * shorter than the ID list.
     */
    public static List<Endpoint> getFederationMembers(FederationID federationID) {
        List<EndpointID> list = federationIDToMembers.get(federationID);
        if (list != null) {
            List<Endpoint> members = new ArrayList<>();
            list.forEach(endpointID -> {
                Endpoint endpoint = getEndpoint(endpointID);
                if (endpoint != null) {
                    members.add(endpoint);
                }
            });
            return members;
        }
        return new ArrayList<>();
    }

    /**
     * Same copy semantics as getFederationMemberIDs.
     */
    public List<EndpointID> getAllFederationMemberIDs(FederationID federationID) {
        List<EndpointID> list = federationIDToMembers.get(federationID);
        if (list != null) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }

    /**
     * Works on a snapshot copy, so concurrent membership changes do not affect the check while it
     * runs.
     */
    public static boolean isMemberOfFederation(EndpointID endpointID, FederationID federationID) {
        return getFederationMemberIDs(federationID).contains(endpointID);
    }

    /**
     * Applies a tag to a federation and decides where to forward it. Dot tags are stored by
     * DotTagFactory. Other tags are stored in each cached member's public tag journal. Forwarding
     * depends on the flags: fromCore takes precedence over iAddedThis, and with both false (a tag
     * relayed by a peer) the change is applied locally and not sent on.
     */
    public static void handleAddTag(Tag tag, FederationID federationID, long when, boolean iAddedThis, boolean fromCore) {
        if (TagType.dot.equals(tag.tagType)) {
            // Dot tags are stored per federation, not per endpoint, so nothing is saved to
            // endpoint files. Every member still gets an update event so that listeners refresh.
            if (DotTagFactory.addDotTag(federationID, tag, when)) {
                getFederationMembers(federationID).forEach(endpoint -> queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.tag)));
                if (iAddedThis) {
                    Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.addTag(federationID, tag, when));
                    ConversationFactory.addTagBasedSubscriptions(federationID, tag, when);
                    // The database version is bumped only on non-MCP endpoints; an MCP skips it.
                    if (!Constants.I_AM_AN_MCP) {
                        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                    }
                }
            }
        } else {
            // addPublicTag returns true only on a real change; the endpoint is saved and an event
            // queued only in that case, so replaying an already-known tag costs no disk write.
            getFederationMembers(federationID).forEach(endpoint -> {
                // A star tag naming a well-known application is applied only to members whose
                // application type matches it; other members of the same federation are left
                // untouched.
                if (tag.isStarTag() && WellKnownApplications.isWellKnownApplication(tag.tagID)) {
                    if (endpoint.getApplicationType().equals(WellKnownApplications.getApplicationType(tag.tagID))) {
                        if (endpoint.addPublicTag(tag, when)) {
                            queueEndpointToSave(endpoint);
                            queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.tag));
                        }
                    }
                } else if (endpoint.addPublicTag(tag, when)) {
                    queueEndpointToSave(endpoint);
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.tag));
                }
            });
            // A tag coming from the core is forwarded to every known federation except mine, and
            // tag-based subscriptions are added. No star-tag token is consumed on this path.
            if (fromCore) {
                Transporter.getInstance().sendToFederation(getAllOtherFederationIDs(), Payload.addTag(federationID, tag, when));
                ConversationFactory.addTagBasedSubscriptions(federationID, tag, when);
                if (!Constants.I_AM_AN_MCP) {
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            } else if (iAddedThis) {
                Transporter.getInstance().sendToFederation(getAllFederationIDs(), Payload.addTag(federationID, tag, when));
                ConversationFactory.addTagBasedSubscriptions(federationID, tag, when);
                if (!Constants.I_AM_AN_MCP) {
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
                if (TagType.star.equals(tag.tagType)) {
                    // Exactly one starTagCreated token is consumed per star tag created locally;
                    // relayed tags consume none.
                    SubscriptionManager.getInstance().consumeTokens(Collections.singletonMap(TokenType.starTagCreated, 1.0));
                }
            }
        }
    }

    /**
     * Mirrors handleAddTag. The differences are: there is no application-type filter,
     * removeSubscriptions decides whether tag-based conversation subscriptions are removed, and no
     * token is consumed. fromCore again takes precedence over iDeletedThis.
     */
    public static void handleDeleteTag(Tag tag, FederationID federationID, long when, boolean iDeletedThis, boolean removeSubscriptions, boolean fromCore) {
        if (TagType.dot.equals(tag.tagType)) {
            // Only a dot tag that DotTagFactory actually deleted produces delete events and
            // forwarding.
            if (DotTagFactory.deleteDotTag(federationID, tag, when)) {
                getFederationMembers(federationID).forEach(endpoint -> queueEvent(EndpointChangeEvent.deleted(endpoint, ChangeTarget.tag)));
                if (iDeletedThis) {
                    Transporter.getInstance().sendToFederation(getMyFederationID(), Payload.deleteTag(federationID, tag, when));
                    if (removeSubscriptions) {
                        ConversationFactory.removeTagBasedSubscriptions(federationID, tag, when);
                    }
                    if (!Constants.I_AM_AN_MCP) {
                        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                    }
                }
            }
        } else {
            // deletePublicTag returns true only when the tag was present in that member's journal.
            // Save and event happen only then.
            getFederationMembers(federationID).forEach(endpoint -> {
                if (endpoint.deletePublicTag(tag, when)) {
                    queueEndpointToSave(endpoint);
                    queueEvent(EndpointChangeEvent.deleted(endpoint, ChangeTarget.tag));
                }
            });
            if (fromCore) {
                Transporter.getInstance().sendToFederation(getAllOtherFederationIDs(), Payload.deleteTag(federationID, tag, when));
                if (removeSubscriptions) {
                    ConversationFactory.removeTagBasedSubscriptions(federationID, tag, when);
                }
                if (!Constants.I_AM_AN_MCP) {
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            } else if (iDeletedThis) {
                Transporter.getInstance().sendToFederation(getAllFederationIDs(), Payload.deleteTag(federationID, tag, when));
                if (removeSubscriptions) {
                    ConversationFactory.removeTagBasedSubscriptions(federationID, tag, when);
                }
                if (!Constants.I_AM_AN_MCP) {
                    AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
                }
            }
        }
    }

    /**
     * The signing data is built from the tag combined with the counterparty federation ID, and
     * SecurityManager checks the tag against that data.
     */
    public static boolean isStarTagValid(Tag tag, FederationID counterPartyFederationID) {
        return io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, tag.getSigningData(counterPartyFederationID));
    }

    /**
     * Public tags are read from the federation's primary (earliest-created) cached member only. A
     * federation with no cached members yields an immutable empty list.
     */
    public static List<Tag> getPublicTags(FederationID federationID) {
        Endpoint primaryEndpoint = getPrimaryEndpoint(federationID);
        if (primaryEndpoint != null) {
            return primaryEndpoint.getPublicTags();
        }
        return Collections.emptyList();
    }

    /**
     * Same source and empty-case rule as getPublicTags, for dot tags.
     */
    public static List<Tag> getDotTags(FederationID federationID) {
        Endpoint primaryEndpoint = getPrimaryEndpoint(federationID);
        if (primaryEndpoint != null) {
            return primaryEndpoint.getDotTags();
        }
        return Collections.emptyList();
    }

    /**
     * Acts only when the endpoint is cached and already has metadata; unlike getMetaData, this
     * does not create missing metadata. The write-back and the event happen only when the state
     * actually changes.
     */
    public static void setEndpointMuted(EndpointID endpointID, boolean state) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            EndpointMetaData metaData = META_DATA.get(endpointID);
            if (metaData != null) {
                if (metaData.muted != state) {
                    metaData.muted = state;
                    saveMetaData(endpointID);
                    EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.metaData));
                }
            }
        }
    }

    /**
     * Applies the mute state to each member ID. Members without metadata are silently skipped by
     * setEndpointMuted.
     */
    public static void setFederationMuted(FederationID federationID, boolean state) {
        getFederationMemberIDs(federationID).forEach(endpointID -> setEndpointMuted(endpointID, state));
    }

    /**
     * An endpoint without metadata counts as not muted.
     */
    public static boolean isEndpointMuted(EndpointID endpointID) {
        EndpointMetaData metaData = META_DATA.get(endpointID);
        if (metaData != null) {
            return metaData.muted;
        }
        return false;
    }

    /**
     * Stored in my own metadata, so getMyMetaData may create that metadata entry on first use.
     */
    public static DecisionPolicy getConnectionDecisionPolicy() {
        return getMyMetaData().getConnectionDecisionPolicy();
    }

    /**
     * An equal policy causes no write-back and no event. equals is called on the stored policy, so
     * a non-null stored value is assumed.
     */
    public static void setConnectionDecisionPolicy(DecisionPolicy policy) {
        EndpointMetaData metaData = getMyMetaData();
        if (!metaData.connectionDecisionPolicy.equals(policy)) {
            metaData.connectionDecisionPolicy = policy;
            saveMetaData(getMyEndpointID());
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(getMyEndpoint(), ChangeType.update, ChangeTarget.metaData));
        }
    }

    public static DecisionPolicy getConversationDecisionPolicy() {
        return getMyMetaData().conversationDecisionPolicy;
    }

    /**
     * Same change-only rule as setConnectionDecisionPolicy, for the conversation policy.
     */
    public static void setConversationDecisionPolicy(DecisionPolicy policy) {
        EndpointMetaData metaData = getMyMetaData();
        if (!metaData.conversationDecisionPolicy.equals(policy)) {
            metaData.conversationDecisionPolicy = policy;
            saveMetaData(getMyEndpointID());
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(getMyEndpoint(), ChangeType.update, ChangeTarget.metaData));
        }
    }

    /**
     * Uses the myEndpointID field as it is, without calling getMyEndpointID, so it does not
     * trigger creation of my endpoint.
     */
    public static EndpointMetaData getMyMetaData() {
        return getMetaData(myEndpointID);
    }

    /**
     * Lazily creates metadata for a cached endpoint through updateMetaData(Endpoint), which also
     * counts that endpoint's conversations and may queue events. An endpoint that is not cached is
     * logged and yields null.
     */
    public static EndpointMetaData getMetaData(EndpointID endpointID) {

        if (!META_DATA.containsKey(endpointID)) {
            Endpoint endpoint = getEndpoint(endpointID);
            if (endpoint != null) {
                updateMetaData(endpoint);
            } else {
                LOG.log(Level.WARNING, "Unknown endpoint ID {0} in getMetaData", endpointID);
            }
        }
        return META_DATA.get(endpointID);
    }

    /**
     * Increments the sent counter once per member of each listed federation. For example,
     * federations with two and three cached-or-not members update five metadata records. Nothing
     * is written back here; persistence waits for a later saveMetaData.
     */
    public static void incrementTotalMessagesSent(List<FederationID> federationIDs) {
        federationIDs.forEach(federationID -> getFederationMemberIDs(federationID).forEach(endpointID -> {
            EndpointMetaData metaData = getMetaData(endpointID);
            if (metaData != null) {
                metaData.incrementTotalMessagesSent();
            }
        }));
    }

    /**
     * Adds count to the received counter of every member of the federation; like the sent counter,
     * this is not written back immediately.
     */
    public static void incrementTotalMessagesReceivedBy(FederationID federationID, long count) {
        getFederationMemberIDs(federationID).forEach(endpointID -> {
            EndpointMetaData metaData = getMetaData(endpointID);
            if (metaData != null) {
                metaData.incrementTotalMessagesReceivedBy(count);
            }
        });
    }

    /**
     * Persists and announces metadata that a caller has already changed. It recomputes nothing,
     * and acts only for a cached human or thing counterparty.
     */
    static void updateMetaData(EndpointMetaData metaData) {
        Endpoint endpoint = getEndpoint(metaData.counterPartyID);
        if (endpoint != null && endpoint.isHumanOrThing()) {
            saveMetaData(metaData.counterPartyID);
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.metaData));
        }
    }

    /**
     * Fans out: each federation goes to the FederationID overload, then each member ID, then the
     * Endpoint overload that does the work.
     */
    public static void updateMetaData(List<FederationID> federationIDs) {
        federationIDs.forEach(EndpointFactory::updateMetaData);
    }

    public static void updateMetaData(FederationID federationID) {
        getFederationMemberIDs(federationID).forEach(EndpointFactory::updateMetaData);
    }

    /**
     * IDs that are not cached are ignored.
     */
    public static void updateMetaData(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            updateMetaData(endpoint);
        }
    }

    /**
     * Creates the endpoint's metadata when missing and recounts the conversations its federation
     * subscribes to. It persists and notifies only when either of these changed and the endpoint
     * is a human or thing. It then checks whether this endpoint should become its federation's
     * active member.
     */
    public static void updateMetaData(Endpoint endpoint) {
        boolean changed = false;
        EndpointID endpointID = endpoint.getEndpointID();
        EndpointMetaData metaData = META_DATA.get(endpointID);
        if (metaData == null) {
            metaData = new EndpointMetaData();
            metaData.setEndpointID(endpointID);
            META_DATA.put(endpointID, metaData);
            changed = true;
        }
        // Scans every conversation on each call, so the cost grows with the total number of
        // conversations, not with this endpoint's share of them.
        long totalConversations = 0;
        FederationID federationID = endpoint.getFederationID();
        for (ConversationID conversationID : ConversationFactory.getAllConversationIDs()) {
            if (ConversationFactory.isSubscriber(conversationID, federationID)) {
                totalConversations++;
            }
        }
        if (metaData.totalConversations != totalConversations) {
            metaData.totalConversations = totalConversations;
            changed = true;
        }
        if (changed && endpoint.isHumanOrThing()) {
            saveMetaData(endpointID);
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.metaData));
        }
        // We also check if this endpoint has became active
        long lastActivity = Math.max(metaData.lastTimeIReceivedAMessage, metaData.lastTimeISentAMessage);
        // This check uses message times, whereas determineActiveMemberOfFederation uses packet
        // times and lastChanged. For example, a container time of 1000 and a last message at 1500
        // make this endpoint active with time 1500. An equal time does not replace the current
        // member.
        ActiveMemberContainer container = federationToActiveMember.computeIfAbsent(endpoint.getFederationID(), k ->  new ActiveMemberContainer());
        if (lastActivity > container.time) {
            container.endpoint = endpoint;
            container.time = lastActivity;
            EVENT_QUEUE.offer(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.activeFederationMember));
        }
    }

    /**
     * Only logs. Calling any static member, this one included, runs the static initializer first
     * if it has not run yet.
     */
    public static void startup() {
        LOG.log(Level.FINE, "Startup");
    }

    /**
     * Takes effect once, guarded by keepRunning. Pending events are discarded rather than
     * delivered. The shutdown event is queued last so that a dispatcher blocked in take wakes up,
     * sees keepRunning false and exits.
     */
    public static void shutdown() {
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
            metaDataWriteBack.shutdown();
            EVENT_QUEUE.clear();
            EVENT_QUEUE.offer(EndpointChangeEvent.shutdown());
        }
    }

    //----- Outcast API ------------------------------------------------------------------------------------

    public static Map<FederationID, Long> getOutcasts() {
        // Outcast state lives entirely in the federation journal; these methods delegate to it.
        return FEDERATION_JOURNAL.getOutcastedFederationsMap();
    }

    public static boolean isOutcast(FederationID federationID) {
        return FEDERATION_JOURNAL.isOutcast(federationID);
    }

    public static boolean isOutcast(EndpointID endpointID) {
        return FEDERATION_JOURNAL.isOutcast(endpointID);
    }

    /**
     * Refuses to outcast my own federation. It also refuses when the federation's primary is
     * cached and is not a human or thing. A federation with no cached member can still be outcast.
     * The journal file is written only when outcast reports a change.
     */
    public static void outcastFederation(FederationID federationID, long time) {
        FederationID myFederationID = getMyFederationID();
        if (myFederationID.equals(federationID)) {
            throw new MiviViaException("Not allowed to outcast your own federation");
        }
        Endpoint endpoint = getPrimaryEndpoint(federationID);
        if (endpoint != null && !endpoint.isHumanOrThing()) {
            throw new MiviViaException("You can only outcast humans or things");
        }
        if (FEDERATION_JOURNAL.outcast(federationID, time)) {
            LOG.log(Level.FINE, "Outcasted federation {0}", federationID);
            writeBackFederationJournal();
        }
    }

    /**
     * Only a federation currently marked as outcast is revoked, with the given time. The file is
     * written only when revoke reports a change.
     */
    public static void removeOutcast(FederationID federationID, long time) {
        if (isOutcast(federationID)) {
            if (FEDERATION_JOURNAL.revoke(federationID, time)) {
                writeBackFederationJournal();
            }
        }
    }

    public static long getTotalOutcasted() {
        return FEDERATION_JOURNAL.getTotalOutcasted();
    }

    /**
     * The journal decides whether the association is new or newer; when it returns false nothing
     * is written and only a FINE line is logged.
     */
    public static void associateWithFederation(FederationID federationID, long time) {
        if (FEDERATION_JOURNAL.associate(federationID, time)) {
            LOG.log(Level.FINE, "Associated with federation {0}", federationID);
            writeBackFederationJournal();
        } else {
            LOG.log(Level.FINE, "Ignoring associated with federation {0}", federationID);
        }
    }

    /**
     * Serialises the whole journal on every call. Calls are serialised on the class monitor. Only
     * human and thing endpoints persist the journal; for others, journal changes stay in memory.
     * getMyEndpoint may create my endpoint here.
     */
    private static synchronized void writeBackFederationJournal() {
        if (getMyEndpoint().isHumanOrThing()) {
            SecureFile secureFile = SecureFileSystem.createSecureFile("federationJournal");
            secureFile.putJSON(FEDERATION_JOURNAL.toJSON());
            secureFile.save();
        } else {
            LOG.log(Level.FINEST, "Ignoring federation journal writeBack");
        }
    }

    /**
     * addIfAbsent prevents the same listener from receiving every event twice.
     */
    public static void addEndpointChangeListener(EndpointChangeListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeEndpointChangeListener(EndpointChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Returns immediately; delivery happens later on the dispatcher thread.
     */
    public static void queueEvent(EndpointChangeEvent container) {
        if (!EVENT_QUEUE.offer(container)) {
            LOG.log(Level.WARNING, "Event queue is full"); // This should never happen
            EVENT_QUEUE.clear();
        }
    }

    /**
     * Announces my own zeroization. The zeroize payload goes straight to each directly connected
     * counterparty that is not a replicator or MCP, with up to 14 seconds to drain the send
     * backlog. Any counterparty not reached directly is then handed to the core in a zeroization
     * assist request. Finally the endpoint cache is cleared.
     */
    public static void zeroize() {
        // Send my own zeroization payload to everyone in my social network
        Transporter transporter = Transporter.getInstance();
        Payload payload = Payload.zeroize(getMyEndpointID());
        // Zeroizer mode is switched on in the Transporter before any zeroize payload is sent.
        transporter.startZeroizerMode();
        // Get a list of all counterParty endpointIDs
        List<EndpointID> counterPartyIDs = getAllOtherEndpointIDs();
        // Replicators and MCPs are collected so they can be excluded; they are the core that the
        // assist request goes to, not recipients of a direct zeroize.
        List<EndpointID> replicatorIDs = getReplicatorIDs();
        List<EndpointID> mcpIDs = getMCPIDs();
        //Replicators and MCPs are not notified here
        counterPartyIDs.removeAll(replicatorIDs);
        counterPartyIDs.removeAll(mcpIDs);
        List<EndpointID> sentList = new ArrayList<>();
        if (!counterPartyIDs.isEmpty()) {
            LOG.log(Level.FINE, "Notify {0} counterparties about zeroization", counterPartyIDs.size());
            // Send the zeroize payload to every connected endpoint in counterPartyIDs
            counterPartyIDs.forEach(endpointID -> {
                // Only the four listed connection types count as a live connection. For any other
                // type the switch has no branch, so that counterparty stays in counterPartyIDs and
                // is later left to the core.
                switch (transporter.getEndpointConnectionType(endpointID)) {
                    case client, server, clientTunnel, serverTunnel -> {
                        if (transporter.send(endpointID, payload)) {
                            sentList.add(endpointID);
                            LOG.log(Level.FINE, "Send zeroize to {0}", endpointID);
                        } else {
                            LOG.log(Level.FINE, "Failed to send zeroize to {0}", endpointID);
                        }
                    }
                }
            });
        } else {
            LOG.log(Level.FINE, "There are no counterparties to notify about zeroization");
        }
        // For example, with counterparties A, B and C, where A and B were sent to, only C is left,
        // the one without a connection.
        counterPartyIDs.removeAll(sentList); // This leaves counterParties without a connection
        long backlog = 0;
        if (!sentList.isEmpty()) {
            // Polls the total backlog about once a second and stops when it reaches zero or 14
            // seconds have passed, whichever comes first. When nothing was sent, backlog stays 0
            // and the wait is skipped.
            long maximumTime = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.SECONDS.toMillis(14);
            //Wait till the backlog is empty for each of the connections
            do {
                backlog = transporter.getTotalBacklog();
                if (backlog > 0) {
                    LOG.log(Level.FINE, "Endpoint zeroization backlog is {0}", backlog);
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ignored) {
                    } // Give the sender time to flush
                }
            } while (backlog > 0 && MiviVia.getSystemCurrentTimeMillis() < maximumTime);
        }
        // A backlog left after the wait means delivery is uncertain, so every directly sent ID is
        // added back. With A and B sent and C unconnected, the core is then asked about C, A and
        // B.
        if (backlog > 0) {
            // This forces the sending of a zeroization request to the MCP or replicator
            counterPartyIDs.addAll(sentList);
        }
        if (!counterPartyIDs.isEmpty()) {
            LOG.log(Level.FINE, "Need to ask core for zeroization assist");
            // Ask our core to zeroize our counterparties
            Payload zeroizationAssistRequest = Payload.zeroizationAssistRequest(myEndpointID, counterPartyIDs);
            // If the request cannot be handed to the replicator, only a log line records it, and
            // the method still goes on to clear the cache.
            if (!transporter.sendToReplicator(zeroizationAssistRequest, zeroizationAssistRequest.toString())) {
                LOG.log(Level.FINE, "Unable to send zeroization assist request to core");
            } else {
                // We have sent a zeroization assist request to the core, now we want to give the core a chance to process it
                long maximumTime = MiviVia.getSystemCurrentTimeMillis() + TimeUnit.SECONDS.toMillis(2);
                LOG.log(Level.FINE, "Sent zeroization assist request to core");
                // Waits at most 2 seconds, polling every 100 ms, for the replicator backlog to
                // empty so that the request has a chance to leave before the cache is cleared.
                while (transporter.getReplicatorBacklog() > 0 && MiviVia.getSystemCurrentTimeMillis() < maximumTime) {
                    LOG.log(Level.FINE, "Replicator backlog is {0}", transporter.getReplicatorBacklog());
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException ignored) {
                    } // Give the sender time to flush
                }
            }
        } else {
            LOG.log(Level.FINE, "Sent zeroization to every endpoint");
        }
        // Finally clear the endpoint cache
        CACHE.clear();
    }

    /**
     * Handles a zeroize notice for endpointID, where from is the endpoint that sent it. A notice
     * about my own ID starts full local zeroization. A notice about an unknown endpoint, or one
     * already zeroizing, is ignored. Otherwise the endpoint is deleted locally and, only when it
     * announced itself, the notice is re-sent to my other non-core counterparties.
     */
    public static void handleZeroize(EndpointID from, EndpointID endpointID) {
        //Do we need to zeroize our entire system
        if (myEndpointID.equals(endpointID)) {
            // Runs on its own platform thread so that this handler returns at once instead of
            // running the whole zeroization inline.
            Thread.ofPlatform().name("Zeroization Request").start(() -> io.miviVia.security.SecurityManager.getInstance().doZeroization(false));
            return;
        }
        // If we don't know about this endpointID then no sense continuing
        Endpoint endpoint = CACHE.get(endpointID);
        // handleDeleteEndpoint below removes the endpoint from CACHE, so a repeated notice about
        // the same ID takes this early return through the null check.
        if (endpoint == null || EndpointState.zeroizing.equals(endpoint.getEndpointState())) {
            LOG.log(Level.FINE, "Received duplicate zeroization request for {0} sourceID {1}", new Object[]{endpointID, from});
            return;
        }
        LOG.log(Level.FINE, "Zeroizing artifacts from {0}", endpointID);
        // The deletion time is the local current time, not a time carried by the notice.
        handleDeleteEndpoint(endpointID, endpoint.getFederationID(), MiviVia.getSystemCurrentTimeMillis());
        // If this endpoint was a "live endpoint" then remove it from our relationship database
        if (endpoint.isHumanOrThing() && FEDERATION_JOURNAL.deleteFederationMember(endpoint.getFederationID(), endpointID)) {
            writeBackFederationJournal();
            AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
        }

        // Set after deletion on the object that is still held here, so any other holder of this
        // Endpoint object sees that it is zeroizing.
        endpoint.setEndpointState(EndpointState.zeroizing);
        // If we received this request from the endpoint itself then we need to send this payload to other endpoints we know about
        // if we learn the information from someone else then we don't re-gossip
        if (from.equals(endpointID)) {
            // Forwarding only first-hand notices keeps gossip from re-spreading a notice that was
            // itself received second hand.
            LOG.log(Level.FINE, "Zeroized {0} based on first hand knowledge", endpointID);
            // Now find all of the other counterParty
            List<EndpointID> counterPartyIDs = getAllOtherEndpointIDs(); // We don't forward to ourselves
            List<EndpointID> replicatorIDs = getReplicatorIDs();
            List<EndpointID> mcpIDs = getMCPIDs();

            //Replicators and MCPs are not notified here
            counterPartyIDs.removeAll(replicatorIDs);
            counterPartyIDs.removeAll(mcpIDs);
            if (!counterPartyIDs.isEmpty()) {
                LOG.log(Level.FINER, "Spreading zeroization request sourceID {0} to {1} other endpoints in my social network", new Object[]{endpointID, counterPartyIDs.size()});
                Transporter.getInstance().send(counterPartyIDs, Payload.zeroize(endpointID));
            }
        } else {
            LOG.log(Level.FINE, "Zeroized {0} based on gossip sourceID {1}", new Object[]{endpointID, from});
        }
    }

    /**
     * Wallet related API
     */

    public static boolean isSupportsPayments(FederationID federationID) {
        // Payment support for a federation is read from its primary member only. A federation with
        // no cached member reports false.
        Endpoint endpoint = getPrimaryEndpoint(federationID);
        if (endpoint != null) {
            return endpoint.isSupportsPayments();
        }
        return false;
    }

    public static boolean isSupportsPayments() {
        Endpoint endpoint = getMyEndpoint();
        return endpoint.isSupportsPayments();
    }

    /**
     * The endpoint is saved and published through handlePutEndpoint only when addCurrencyType
     * reports a change; removeCurrency follows the same rule.
     */
    public static void addCurrency(CurrencyType currencyType, String address) {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.addCurrencyType(currencyType, address)) {
            handlePutEndpoint(endpoint);
        }
    }

    public static void removeCurrency(CurrencyType currencyType) {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.removeCurrencyType(currencyType)) {
            handlePutEndpoint(endpoint);
        }
    }

    public static String getCurrencyAddress(CurrencyType currencyType) {
        return getMyEndpoint().getCurrencyAddress(currencyType);
    }

    /**
     * Looks the address up on the federation's primary member; the result is null when no member
     * is cached.
     */
    public static String getCurrencyAddress(FederationID federationID, CurrencyType currencyType) {
        Endpoint counterParty = getPrimaryEndpoint(federationID);
        if (counterParty != null) {
            return counterParty.getCurrencyAddress(currencyType);
        }
        return null;
    }

    public static HashMap<CurrencyType, String> getCurrencyTypeToAddressMap() {
        return getMyEndpoint().getCurrencyTypeToAddressMap();
    }

    /**
     * The map comes from the primary member; a new empty map is returned when the federation has
     * no cached member.
     */
    public static HashMap<CurrencyType, String> getCurrencyTypeToAddressMap(FederationID federationID) {
        Endpoint counterParty = getPrimaryEndpoint(federationID);
        if (counterParty != null) {
            return counterParty.getCurrencyTypeToAddressMap();
        }
        return new HashMap<>();
    }

    /**
     * Compares my own endpoint's currencies with the counterparty's; getMyEndpoint may create my
     * endpoint here.
     */
    public static Set<CurrencyType> getCommonCurrenciesWith(Endpoint counterParty) {
        return getMyEndpoint().getCommonCurrenciesWith(counterParty);
    }

    /**
     * Getters of endpoint ID's
     */

    public static List<EndpointID> getDirectoryIDs() {
        // Each of these role getters scans all of CACHE on every call and returns a new list, so
        // the cost grows with the number of known endpoints.
        List<EndpointID> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> {
            if (endpoint.isDirectory()) {
                result.add(endpoint.getEndpointID());
            }
        });
        return result;
    }

    public static List<Endpoint> getDirectories() {
        List<Endpoint> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> {
            if (endpoint.isDirectory()) {
                result.add(endpoint);
            }
        });
        return result;
    }

    /**
     * Used by zeroize and handleZeroize to exclude replicators from direct zeroize notices.
     */
    public static List<EndpointID> getReplicatorIDs() {
        List<EndpointID> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> {
            if (endpoint.isReplicator()) {
                result.add(endpoint.getEndpointID());
            }
        });
        return result;
    }

    public static List<Endpoint> getReplicators() {
        List<Endpoint> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> {
            if (endpoint.isReplicator()) {
                result.add(endpoint);
            }
        });
        return result;
    }

    /**
     * Used with getReplicatorIDs to leave the core out of direct zeroize notices.
     */
    public static List<EndpointID> getMCPIDs() {
        List<EndpointID> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> {
            if (endpoint.isMCP()) {
                result.add(endpoint.getEndpointID());
            }
        });
        return result;
    }

    /**
     * A snapshot of the cache keys; later cache changes do not affect the returned list.
     */
    public static List<EndpointID> getAllEndpointIDs() {
        return new ArrayList<>(CACHE.keySet());
    }

    /**
     * The recipient list for outbound changes to my own endpoint: signet, hyper content and
     * commanded values.
     */
    public static List<EndpointID> getAllOtherEndpointIDs() {
        List<EndpointID> result = new ArrayList<>(CACHE.keySet());
        result.remove(myEndpointID);
        return result;
    }

    /**
     * Removal relies on Endpoint equality with my cached object, and getMyEndpoint may create my
     * endpoint as a side effect.
     */
    public static List<Endpoint> getAllOtherEndpoints() {
        List<Endpoint> result = new ArrayList<>(CACHE.values());
        result.remove(getMyEndpoint());
        return result;
    }

    public static List<Endpoint> getAllEndpoints() {
        return new ArrayList<>(CACHE.values());
    }

    /**
     * Filters the cache by isHumanOrThing; replicators, MCPs and directories are left out.
     */
    public static List<Endpoint> getAllHumansAndThings() {
        List<Endpoint> result = new ArrayList<>();
        CACHE.values().forEach(endpoint -> {
            if (endpoint.isHumanOrThing()) {
                result.add(endpoint);
            }
        });
        return result;
    }

    /**
     * Same filter as getAllHumansAndThings, returning IDs without my own.
     */
    public static List<EndpointID> getAllOtherHumanAndThingIDs() {
        List<EndpointID> result = new ArrayList<>();
        CACHE.forEach((epID, endpoint) -> {
            if (endpoint.isHumanOrThing()) {
                result.add(epID);
            }
        });
        result.remove(myEndpointID);
        return result;
    }

    /**
     * Includes my own federation once my endpoint is registered, since checkMyEndpoint and
     * handlePutEndpoint add it to the membership map.
     */
    public static List<FederationID> getAllFederationIDs() {
        return new ArrayList<>(federationIDToMembers.keySet());
    }

    /**
     * getMyFederationID may create my endpoint; the list is a copy of the membership keys with my
     * federation removed.
     */
    public static List<FederationID> getAllOtherFederationIDs() {
        List<FederationID> result = getAllFederationIDs();
        result.remove(getMyFederationID());
        return result;
    }

    public static long getTotalEndpoints() {
        return CACHE.size();
    }

    public static long getTotalFederations() {
        return federationIDToMembers.size();
    }

    /**
     * The explicit null check is needed because ConcurrentHashMap.get throws NullPointerException
     * for a null key.
     */
    public static Endpoint getEndpoint(EndpointID endpointID) {
        if (endpointID == null) {
            return null;
        }
        return CACHE.get(endpointID);
    }

    //Helper method that finds the primary endpoint of a federation
    public static Endpoint getPrimaryEndpoint(FederationID federationID) {
        // The primary member is the cached member with the smallest creation time. On a tie the
        // member listed first wins, because only a strictly smaller time replaces it. For example,
        // members created at 300, 100 and 100 give the second one. The result is null when no
        // member is cached.
        List<EndpointID> memberIDs = federationIDToMembers.get(federationID);
        Endpoint primaryMember = null;
        if (memberIDs != null) {
            for (EndpointID endpointID : memberIDs) {
                Endpoint member = getEndpoint(endpointID);
                if (member != null) {
                    if (primaryMember != null) {
                        if (member.getCreated() < primaryMember.getCreated()) {
                            primaryMember = member;
                        }
                    } else {
                        primaryMember = member;
                    }
                }
            }
        }
        return primaryMember;
    }

    /**
     * True only when my endpoint is the earliest-created cached member of the federation.
     */
    public static boolean iAmPrimary(FederationID federationID) {
        return getMyEndpointID().equals(getPrimaryEndpoint(federationID).getEndpointID());
    }

    /**
     * Prefers the recorded active member, then the primary member. With neither available, the
     * result is a placeholder built by Endpoint.Outcast or Endpoint.Anonymous, chosen by the
     * journal's outcast state, so this method has no null return of its own.
     */
    public static Endpoint getActiveEndpoint(FederationID federationID) {
        ActiveMemberContainer container = federationToActiveMember.get(federationID);
        if (container != null && container.endpoint != null) {
            return container.endpoint;
        } else {
            Endpoint primaryEndpoint = getPrimaryEndpoint(federationID);
            if (primaryEndpoint != null) {
                return primaryEndpoint;
            }
        }

        if (isOutcast(federationID)) { // To be a null endpoint this federation has to be outcasted otherwise it is an anonymous endpoint
            return Endpoint.Outcast(federationID);
        } else {
            return Endpoint.Anonymous(federationID);
        }
    }

    /**
     * One signet per cached member, in membership order; uncached member IDs contribute nothing.
     */
    public static List<Signet> getSignetsForFederation(FederationID federationID) {
        List<Signet> result = new ArrayList<>();
        getFederationMembers(federationID).forEach(endpoint -> result.add(endpoint.getSignet()));
        return result;
    }

    /**
     * An MCP treats every federation as related; other endpoints need at least one known member of
     * the federation.
     */
    public static boolean doIHaveARelationshipWith(FederationID federationID) {
        if (federationIDToMembers.containsKey(federationID) || Constants.I_AM_AN_MCP ) {
            return true;
        }
        return false;
    }

    /**
     * Also counts an endpoint whose file still exists on disk but is not in the cache, checked by
     * physical file lookup on the same path as getEndpointVirtualPath.
     */
    public static boolean doIHaveARelationshipWith(EndpointID endpointID) {
        if (CACHE.containsKey(endpointID) || SecureFileSystem.getPhysicalFile("endpoints" + File.separator + endpointID.getFileName(), false) != null) {
            return true;
        }
        return false;
    }

    /**
     * Endpoint and Endpoint properties API
     */

    private static void checkMyEndpoint() {
        // Runs on every getMyEndpoint call. Under endpointLock, it creates and registers my
        // endpoint when no ID is known. Then, outside the lock, it runs at most one successful
        // migration of my stored endpoint to the current platform settings.
        try {
            endpointLock.lock();
            if (myEndpointID == null) {
                Endpoint myEndpoint = new Endpoint();
                // Only the shell application on Linux takes its federation ID from the first line
                // of the system machine-id file. Any failure is logged, and the new endpoint keeps
                // its default federation ID.
                if (Utils.isLinux() && "MiviViaShell".equals(MiviVia.getApplicationType())) { // is the federation ID set on account of the Linux Machine ID?
                    try {
                        File file = new File("/etc/machine-id");
                        Scanner scanner = new Scanner(new FileInputStream(file));
                        String uuidString = scanner.nextLine();
                        scanner.close();
                        LOG.log(Level.INFO, "Scanned machine-id: {0}, length: {1}", new Object[]{uuidString, uuidString.length()});
                        FederationID federationID = FederationID.fromString(uuidString);
                        LOG.log(Level.INFO, "Learned FederationID: {0}", federationID);
                        myEndpoint.setFederationID(federationID);
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Unable to read machine-id", ex);
                    }
                }
                // Every setter below is applied to the fresh endpoint before its ID is published
                // in myEndpointID, so other threads never see a half-built endpoint through that
                // field.
                myEndpoint.setType(MiviVia.getEndpointType());
                myEndpoint.setDeviceDescription(MiviVia.getDefaultDeviceDescription());
                myEndpoint.setDeviceType(MiviVia.getDeviceType());
                io.miviVia.security.SecurityManager securityManager = io.miviVia.security.SecurityManager.getInstance();
                // SecurityManager receives the new ID before the field is set, which lets the
                // static block find it again on the next start.
                securityManager.setMyEndpointID(myEndpoint.getEndpointID());
                myEndpoint.setAlias(securityManager.getAlias());
                myEndpoint.setEncodedPQKEMPublicKey(securityManager.getEncodedPQKEMPublicKey());
                myEndpoint.setEncodedPQDSAPublicKey(securityManager.getEncodedPQDSAPublicKey());
                myEndpoint.setAPIVersion(MiviVia.getAPIVersion());
                // An empty feature list leaves the endpoint's default features in place.
                List<EndpointFeature> endpointFeatures = MiviVia.getEndpointFeatures();
                if (!endpointFeatures.isEmpty()) {
                    myEndpoint.setEndpointFeatures(endpointFeatures);
                }
                myEndpoint.setBasePort(MiviVia.getBasePort());
                myEndpoint.setApplicationType(MiviVia.getApplicationType());

                // Membership is registered here because queueEndpointToSave only caches and
                // persists; it does not touch federationIDToMembers.
                federationIDToMembers.computeIfAbsent(myEndpoint.getFederationID(), k -> new CopyOnWriteArrayList<>()).add(myEndpoint.getEndpointID());

                // Set before queueEndpointToSave, because on MCPs and replicators that method
                // persists only the endpoint that isMyEndpoint(myEndpointID) recognises.
                myEndpointID = myEndpoint.getEndpointID();
                LOG.log(Level.FINE, "My endpointID is {0}", myEndpointID);
                startMigration.set(true); // A freshly created endpoint needs no migration
                queueEndpointToSave(myEndpoint);
            }
        } finally {
            endpointLock.unlock();
        }
        // Check for migration because of a change in my api version
        if (startMigration.compareAndSet(false, true)) {
            // The compare-and-set lets exactly one caller into the migration; later calls skip it.
            // If my endpoint is still missing from the cache, the flag is reset below so the next
            // call tries again.
            Endpoint myEndpoint = getMyEndpoint();
            if (myEndpoint != null) {
                boolean save = false;
                if (!myEndpoint.isHuman()) { // This is because I want to convert this endpoints old style email address to a new style signed email address
                    List<SignedEmailAddress> signedEmailAddresses = myEndpoint.getSignedEmailAddresses();
                    if (signedEmailAddresses.isEmpty()) {
                        myEndpoint.getOldEmailAddresses().forEach(emailAddress -> myEndpoint.addSignedEmailAddress(new SignedEmailAddress(emailAddress)));
                        save = true;
                    }
                }
                // The old version is read first so the log line can show both the old and the new
                // value.
                long apiVersion = myEndpoint.getApiVersion();
                if (myEndpoint.setAPIVersion(MiviVia.getAPIVersion())) {
                    LOG.log(Level.FINE, "Migrated from API version {0} to {1}", new Object[]{apiVersion, myEndpoint.getApiVersion()});
                    save = true;
                }
                // Each setter returns true only on a change, so an endpoint already matching the
                // platform values is not saved again.
                if (myEndpoint.setApplicationType(MiviVia.getApplicationType())) {
                    save = true;
                    LOG.log(Level.FINE, "Migrated from applicationType to ", MiviVia.getApplicationType());
                }
                if (myEndpoint.setBasePort(MiviVia.getBasePort())) {
                    save = true;
                    LOG.log(Level.FINE, "Migrated base port to ", MiviVia.getBasePort());
                }
                // An empty feature list from the platform never overwrites the stored features.
                if (!MiviVia.getEndpointFeatures().isEmpty() && myEndpoint.setEndpointFeatures(MiviVia.getEndpointFeatures())) {
                    save = true;
                    LOG.log(Level.FINE, "Migrated endpoint features to ", MiviVia.getEndpointFeatures());
                }
                if (myEndpoint.setDeviceType(MiviVia.getDeviceType())) {
                    save = true;
                    LOG.log(Level.FINE, "Migrated device type to ", MiviVia.getDeviceType());
                }
                // One save covers all migrated fields together.
                if (save) {
                    queueEndpointToSave(myEndpoint);
                }
                // Email revalidation for a human runs on its own platform thread, so
                // checkMyEndpoint does not wait on it.
                if (myEndpoint.isHuman()) {
                    if (!myEndpoint.isEmailValid()) {
                        Thread.ofPlatform().start(() -> {
                            //Is this an old school email address?
                            List<SignedEmailAddress> currentAddresses = myEndpoint.getSignedEmailAddresses();
                            if (currentAddresses.isEmpty()) {
                                MiviVia.reValidateEmail(myEndpoint.getOldEmailAddresses());
                            } else {
                                // Signed addresses are reduced to plain strings and cleared from
                                // the endpoint before revalidation, so only freshly validated
                                // addresses are signed again.
                                ArrayList<String> oldEmailAddresses = new ArrayList<>();
                                currentAddresses.forEach(signedEmailAddress -> oldEmailAddresses.add(signedEmailAddress.emailAddress));
                                myEndpoint.setSignedEmailAddresses(new ArrayList<>()); // Remove these signed email addresses
                                MiviVia.reValidateEmail(oldEmailAddresses);
                            }
                        });
                    }
                }
            } else {
                LOG.log(Level.FINE, "Defer migration");
                startMigration.set(false); // Migration has to wait until the my endpoint has been configured
            }
        }
    }

    // Thing related API
    public static void setControlledBy(FederationID federationID) {
        // Saved and published only when setControlledBy reports a change.
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setControlledBy(federationID)) {
            LOG.log(Level.FINE, "I'm now controlled by federation {0}", federationID);
            handlePutEndpoint(myEndpoint);
        }
    }

    /**
     * null for an unknown or null endpointID.
     */
    public static FederationID getControlledBy(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getControlledBy();
        }
        return null;
    }

    public static boolean isControlledByMe(FederationID federationUnderControlID) {
        return isControlledBy(federationUnderControlID, getMyFederationID());
    }

    /**
     * Checks against the active endpoint of the controlled federation, which falls back to the
     * primary or to a placeholder when no active member is recorded.
     */
    public static boolean isControlledBy(FederationID federationUnderControlID, FederationID controllingFederationID) {
        Endpoint endpoint = EndpointFactory.getActiveEndpoint(federationUnderControlID);
        if (endpoint != null) {
            return endpoint.isControlledBy(controllingFederationID);
        }
        return false;
    }

    /**
     * Scans the whole cache for things whose controller is the given federation.
     */
    public static List<Endpoint> getThingsControlledBy(FederationID federationID) {
        ArrayList<Endpoint> result = new ArrayList<>();
        CACHE.forEach((endpointID, endpoint) -> {
            if (endpoint.isThing()) {
                if (endpoint.isControlledBy(federationID)) {
                    result.add(endpoint);
                }
            }
        });
        return result;
    }

    public static List<Endpoint> getThingsControlledByMe() {
        return getThingsControlledBy(getMyFederationID());
    }

    /**
     * Includes things controlled by no federation as well as those controlled by another one.
     */
    public static List<Endpoint> getThingsNotControlledByMe() {
        ArrayList<Endpoint> result = new ArrayList<>();
        FederationID myFederationID = getMyFederationID();
        CACHE.forEach((endpointID, endpoint) -> {
            if (endpoint.isThing()) {
                if (!endpoint.isControlledBy(myFederationID)) {
                    result.add(endpoint);
                }
            }
        });
        return result;
    }

    //Values control
    public static void setCommandedValue(ActuatorType actuatorType, int priority, String value) {
        // A local change, stamped with the current time and marked changedByMe so that it is
        // broadcast.
        handleSetCommandedValue(getMyEndpointID(), actuatorType, priority, value, MiviVia.getSystemCurrentTimeMillis(), true);
    }

    /**
     * Stores a commanded value on the origin endpoint under endpointLock. A real change is saved
     * and reported. It is sent to all other known endpoints only when changedByMe is true, so a
     * value received from a peer is stored but not forwarded again.
     */
    public static void handleSetCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, String value, long when, boolean changedByMe) {

        // The lookup happens before the lock is taken; the null check inside the lock uses this
        // result.
        Endpoint endpoint = getEndpoint(originID);

        try {
            endpointLock.lock();
            if (endpoint != null) {
                if (endpoint.setCommandedValue(actuatorType, priority, value, when)) {
                    LOG.log(Level.FINE, "Updated endpoint {0} hyperContent", originID);
                    queueEndpointToSave(endpoint);
                    if (changedByMe) { // only update my counterparties if I made the change
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), Payload.setCommandedValue(originID, actuatorType, priority, value, when));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.commandedValues));
                }
            } else {
                LOG.log(Level.FINER, "Unable to find endpoint {0} to change content", originID);
            }
        } finally {
            endpointLock.unlock();
        }
    }

    /**
     * Local removal stamped with the current time and broadcast like setCommandedValue.
     */
    public static void removeCommandedValue(ActuatorType actuatorType, int priority) {
        handleRemoveCommandedValue(getMyEndpointID(), actuatorType, priority, MiviVia.getSystemCurrentTimeMillis(), true);
    }

    /**
     * Mirror of handleSetCommandedValue for removals, with the same rule that only local changes
     * are sent on.
     */
    public static void handleRemoveCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, long when, boolean changedByMe) {
        Endpoint endpoint = getEndpoint(originID);

        try {
            endpointLock.lock();
            if (endpoint != null) {
                if (endpoint.removeCommandedValue(actuatorType, priority, when)) {
                    LOG.log(Level.FINE, "Updated endpoint {0} hyperContent", originID);
                    queueEndpointToSave(endpoint);
                    if (changedByMe) {
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), Payload.removeCommandedValue(originID, actuatorType, priority, when));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.commandedValues));
                }
            } else {
                LOG.log(Level.FINER, "Unable to find endpoint {0} to change content", originID);
            }
        } finally {
            endpointLock.unlock();
        }
    }

    /**
     * Clears the map directly instead of issuing timestamped removals per actuator, then saves and
     * publishes the whole endpoint once. An already empty map causes no write.
     */
    public static void removeAllCommandedValues() {
        Endpoint myEndpoint = getMyEndpoint();
        if (!myEndpoint.commandedValues.isEmpty()) {
            myEndpoint.commandedValues.clear();
            handlePutEndpoint(myEndpoint);
        }
    }

    // Core sensors
    public static void handleAddCoreSensor(SensorSpec sensorSpec) {
        // Besides the events handlePutEndpoint queues, an add event targeted at coreSensor is
        // queued so listeners can tell what changed.
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.addCoreSensor(sensorSpec)) {
            handlePutEndpoint(myEndpoint);
            queueEvent(EndpointChangeEvent.changed(myEndpoint, ChangeType.add, ChangeTarget.coreSensor));
        }
    }

    /**
     * Like handleAddCoreSensor, but queues a delete event for the core sensor.
     */
    public static void handleRemoveCoreSensor(SensorSpec sensorSpec) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.removeCoreSensor(sensorSpec)) {
            handlePutEndpoint(myEndpoint);
            queueEvent(EndpointChangeEvent.deleted(myEndpoint, ChangeTarget.coreSensor));
        }
    }

    /**
     * The sensor getters below all read my own endpoint, which getMyEndpoint may create on first
     * use.
     */
    public static boolean isCoreSensors() {
        return getMyEndpoint().isCoreSensors();
    }

    public static boolean isLogSensor() {
        return getMyEndpoint().isLogSensor();
    }

    public static SensorSpec getLogSensor() {
        return getMyEndpoint().getLogSensor();
    }

    public static boolean isCohortSensor() {
        return getMyEndpoint().isCohortSensor();
    }

    public static SensorSpec getCohortSensor() {
        return getMyEndpoint().getCohortSensor();
    }

    public static boolean isContentSensor() {
        return getMyEndpoint().isContentSensor();
    }

    public static SensorSpec getContentSensor() {
        return getMyEndpoint().getContentSensor();
    }

    // Features Support
    public static void updateEndpointFeatures() {
        // Unlike the migration in checkMyEndpoint, an empty feature list from the platform is
        // passed through here.
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setEndpointFeatures(MiviVia.getEndpointFeatures())) {
            handlePutEndpoint(myEndpoint);
        }
    }

    /**
     * Returns true only when the feature was not present and was added; the endpoint is then saved
     * and published.
     */
    public static boolean addEndpointFeature(EndpointFeature feature) {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.addEndpointFeature(feature)) {
            handlePutEndpoint(endpoint);
            return true;
        }
        return false;
    }

    public static boolean removeEndpointFeature(EndpointFeature feature) {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.removeEndpointFeature(feature)) {
            handlePutEndpoint(endpoint);
            return true;
        }
        return false;
    }

    /**
     * Stops at the first cached member that supports the feature; a federation with no cached
     * members reports false.
     */
    public static boolean doesAnyMemberSupport(FederationID federationID, EndpointFeature feature) {
        for (Endpoint endpoint : getFederationMembers(federationID)) {
            if (endpoint.isFeatureSupported(feature)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs doesAnyMemberSupport for every known federation, so the cost is roughly the total
     * number of memberships.
     */
    public static List<FederationID> getFederationIDsThatSupport(EndpointFeature feature) {
        ArrayList<FederationID> result = new ArrayList<>();
        EndpointFactory.getAllFederationIDs().forEach(federationID -> {
            if (EndpointFactory.doesAnyMemberSupport(federationID, feature)) {
                result.add(federationID);
            }
        });
        return result;
    }

    /**
     * Saved and published only when the feature set changes; removeFederationFeature follows the
     * same rule.
     */
    public static void addFederationFeature(FederationFeature feature) {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.addFederationFeature(feature)) {
            handlePutEndpoint(endpoint);
        }
    }

    public static void removeFederationFeature(FederationFeature feature) {
        Endpoint endpoint = getMyEndpoint();
        if (endpoint.removeFederationFeature(feature)) {
            handlePutEndpoint(endpoint);
        }
    }

    /**
     * Same short-circuit scan over cached members as doesAnyMemberSupport, for federation
     * features.
     */
    public static boolean isFederatedFeatureSupportedByFederation(FederationID federationID, FederationFeature feature) {
        for (Endpoint endpoint : getFederationMembers(federationID)) {
            if (endpoint.isFeatureSupported(feature)) {
                return true;
            }
        }
        return false;
    }

    public static List<FederationID> getFederationIDsThatSupport(FederationFeature feature) {
        ArrayList<FederationID> result = new ArrayList<>();
        getAllFederationIDs().forEach(federationID -> {
            if (isFederatedFeatureSupportedByFederation(federationID, feature)) {
                result.add(federationID);
            }
        });
        return result;
    }

    /**
     * One primary endpoint per supporting federation; federations with no cached primary are
     * skipped.
     */
    public static List<Endpoint> getPrimaryEndpointsThatSupport(FederationFeature feature) {
        ArrayList<Endpoint> result = new ArrayList<>();
        getFederationIDsThatSupport(feature).forEach(federationID -> {
            Endpoint optEndpoint = getPrimaryEndpoint(federationID);
            if (optEndpoint != null) {
                result.add(optEndpoint);
            }
        });
        return result;
    }


    /**
     * This and the other put methods for my own endpoint below publish only when the setter
     * reports a change.
     */
    public static void putEndpointImage(HyperContent image) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setImage(image)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static void putEndpointName(String name) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setEndpointName(name)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static boolean isModeratorOf(Endpoint endpoint) {
        FederationID myFederationID = getMyFederationID();
        return endpoint.isOwner(myFederationID) || endpoint.isControlledBy(myFederationID);
    }


    public static void putPublicName(String publicName) {
        putPublicName(getMyEndpointID(), publicName);
    }

    public static void putPublicName(EndpointID endpointID, String publicName) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            if (isModeratorOf(endpoint)) {
                if (endpoint.setPublicName(publicName)) {
                    handlePutEndpoint(endpoint);
                    if (endpointID.equals(getMyEndpointID())) {
                        ConversationFactory.refreshPublicName(publicName);
                    }
                }
            }
        }
    }

    public static String getPublicName() {
        return getMyEndpoint().getPublicName();
    }

    public static String getPublicName(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getPublicName();
        }
        return null;
    }

    /**
     * For my own endpoint the conversation icon refresh always follows a real change.
     */
    public static void putPublicIcon(long publicIcon) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setPublicIcon(publicIcon)) {
            handlePutEndpoint(myEndpoint);
            ConversationFactory.refreshPublicIcon(publicIcon);
        }
    }

    /**
     * Same moderator and ownership rules as putPublicName(EndpointID, String).
     */
    public static void putPublicIcon(EndpointID endpointID, long publicIcon) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            if (isModeratorOf(endpoint)) {
                if (endpoint.setPublicIcon(publicIcon)) {
                    handlePutEndpoint(endpoint);
                    if (endpointID.equals(getMyEndpointID())) {
                        ConversationFactory.refreshPublicIcon(publicIcon);
                    }
                }
            }
        }
    }

    public static long getPublicIcon() {
        return getMyEndpoint().getPublicIcon();
    }

    /**
     * -1 marks an unknown endpoint.
     */
    public static long getPublicIcon(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getPublicIcon();
        }
        return -1;
    }

    public static void putDeviceDescription(String description) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setDeviceDescription(description)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static String getDeviceDescription() {
        return getMyEndpoint().getDeviceDescription();
    }

    public static String getDeviceDescription(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getDeviceDescription();
        }
        return null;
    }

    public static DeviceType getDeviceType() {
        return getMyEndpoint().getDeviceType();
    }

    /**
     * An unknown endpoint reports DeviceType.unknown instead of null.
     */
    public static DeviceType getDeviceType(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getDeviceType();
        }
        return DeviceType.unknown;
    }

    /**
     * The default lifecycle and distribution policies are stored on my endpoint, so changing one
     * republishes the whole endpoint.
     */
    public static void setDefaultLifeCyclePolicy(LifeCyclePolicy policy) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setLifeCyclePolicy(policy)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static LifeCyclePolicy getDefaultLifeCyclePolicy() {
        return getMyEndpoint().getLifeCyclePolicy();
    }

    public static void setDefaultDistributionPolicy(DistributionPolicy policy) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setDistributionPolicy(policy)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static DistributionPolicy getDefaultDistributionPolicy() {
        return getMyEndpoint().getDistributionPolicy();
    }


    /**
     * Saved and published only when setType reports a change.
     */
    public static void setEndpointType(EndpointType endpointType) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setType(endpointType)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    // Signed Email API

    public static void addSignedEmailAddress(SignedEmailAddress signedEmailAddress, boolean changedByMe) {
        // Only my own endpoint is changed; a real change is saved and published through
        // handlePutEndpoint.
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.addSignedEmailAddress(signedEmailAddress)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static SignedEmailAddress getSignedEmailAddress() {
        return getMyEndpoint().getSignedEmailAddress();
    }

    /**
     * A copy, so changes to the returned list do not reach the endpoint.
     */
    public static List<SignedEmailAddress> getSignedEmailAddresses() {
        return new ArrayList<>(getMyEndpoint().getSignedEmailAddresses());
    }

    public static void removeSignedEmailAddress(SignedEmailAddress signedEmailAddress, boolean changedByMe) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.removeSignedEmailAddress(signedEmailAddress)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    /**
     * Throws when the email address is missing or empty. The fields are applied only while my
     * current signed email is not valid, so later calls do nothing. Null sensor or actuator lists
     * leave the stored values as they are.
     */
    public static void initializeEndpoint(String userName, SignedEmailAddress signedEmailAddress, HyperContent image, List<ActuatorCommandSpec> actuatorCommandsConsumed, List<SensorSpec> sensorsConsumed, List<SensorSpec> sensorsProduced) {
        if (signedEmailAddress != null && !signedEmailAddress.emailAddress.isEmpty()) {
            Endpoint myEndpoint = getMyEndpoint();
            if (!myEndpoint.getSignedEmailAddress().isValid()) { // we only do this the first time
                myEndpoint.setEndpointName(userName);
                myEndpoint.setSignedEmailAddresses(Collections.singletonList(signedEmailAddress));
                myEndpoint.setImage(image);
                if (actuatorCommandsConsumed != null) {
                    myEndpoint.setActuatorCommandsConsumed(actuatorCommandsConsumed);
                }
                if (sensorsConsumed != null) {
                    myEndpoint.setSensorsConsumed(sensorsConsumed);
                }
                if (sensorsProduced != null) {
                    myEndpoint.setSensorsProduced(sensorsProduced);
                }
                handlePutEndpoint(myEndpoint);
            }
        } else {
            throw new MiviViaException("Email address must be set");
        }
    }

    /**
     * Calls checkMyEndpoint every time, so the first call creates my endpoint and each call takes
     * endpointLock briefly.
     */
    public static Endpoint getMyEndpoint() {
        checkMyEndpoint();
        return CACHE.get(myEndpointID);
    }

    /**
     * checkMyEndpoint runs only while the ID is unknown, so this getter skips the migration check
     * that getMyEndpoint performs.
     */
    public static EndpointID getMyEndpointID() {
        if (myEndpointID == null) {
            checkMyEndpoint();
        }
        return myEndpointID;
    }

    /**
     * Ensures my endpoint exists before reading its alias from the cache.
     */
    public static Long getMyAlias() {
        checkMyEndpoint();
        return CACHE.get(myEndpointID).getAlias();
    }

    /**
     * Stores a new signet under endpointLock and returns true only when it changed. A null
     * argument prints a stack trace and returns false. The signet is sent to every other known
     * endpoint only for my own endpoint, and only when it carries at least one network address.
     */
    public static boolean handlePutSignet(EndpointID endpointID, Signet signet) {
        try {
            endpointLock.lock();
            if (endpointID == null || signet == null) {
                new Exception("EndpointID or Signet is null in handlePutSignet").printStackTrace();
                return false;
            }
            // A mismatch is reported but processing continues, and the endpoint is then looked up
            // by the signet's own ID, not by the endpointID argument.
            if (!endpointID.equals(signet.getEndpointID())) {
                new Exception("Endpoint ID " + endpointID + " is not the same as the signet ID").printStackTrace();
            }
            Endpoint endpoint = getEndpoint(signet.getEndpointID());
            if (endpoint != null) {
                boolean result = false;
                if (endpoint.setSignet(signet)) {
                    result = true;
                    LOG.log(Level.FINER, "Updated endpoint {0} signet", signet.getEndpointID());
                    queueEndpointToSave(endpoint);
                    if (endpoint.isMyEndpoint(myEndpointID)) { // We only send this outbound for my own endpoint
                        if (!signet.getNetworkAddresses().isEmpty()) {
                            //We only send the signet out if it has network addresses
                            Transporter.getInstance().send(getAllOtherEndpointIDs(), Payload.putSignet(signet.getEndpointID(), signet));
                        }
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.signet));
                }
                return result;
            } else {
                LOG.log(Level.FINER, "Unable to find endpoint {0} to update signet", endpointID);
                return false;
            }
        } finally {
            endpointLock.unlock();
        }
    }

    /**
     * The local entry point, stamped with the current time and applied to my own endpoint.
     */
    public static void handlePutHyperContent(HyperContent hyperContent) {
        handlePutHyperContent(getMyEndpointID(), hyperContent, MiviVia.getSystemCurrentTimeMillis());
    }

    /**
     * Stores hyper content under endpointLock. A real change is saved and reported, and it is
     * broadcast only when the endpoint is my own.
     */
    public static void handlePutHyperContent(EndpointID endpointID, HyperContent hyperContent, long time) {
        Endpoint endpoint = getEndpoint(endpointID);

        try {
            endpointLock.lock();
            if (endpoint != null) {
                if (endpoint.setHyperContent(hyperContent, time)) {
                    LOG.log(Level.FINE, "Updated endpoint {0} hyperContent", endpointID);
                    queueEndpointToSave(endpoint);
                    if (endpoint.isMyEndpoint(myEndpointID)) { // We only send this outbound for my own endpoint
                        Transporter.getInstance().send(getAllOtherEndpointIDs(), Payload.putHyperContent(endpointID, hyperContent, time));
                    }
                    queueEvent(EndpointChangeEvent.changed(endpoint, ChangeType.update, ChangeTarget.content));
                }
            } else {
                LOG.log(Level.FINER, "Unable to find endpoint {0} to change content", endpointID);
            }
        } finally {
            endpointLock.unlock();
        }
    }

    /**
     * Deletes the members only when revoking the federation changed the journal. Each cached
     * member is then deleted with the same time.
     */
    public static void handleDeleteFederation(FederationID federationID, long when) {
        if (FEDERATION_JOURNAL.revoke(federationID, when)) {
            writeBackFederationJournal();
            getFederationMembers(federationID).forEach(member -> {
                handleDeleteEndpoint(member.getEndpointID(), federationID, when);
            });
        }
    }

    /**
     * Removes a counterparty entirely. It is marked deleting, its file and cache entry are
     * removed, it leaves its federation, and, when that federation empties and the endpoint is a
     * human or thing, the federation is revoked and its dot tags purged. Its metadata is then
     * removed. The database version is incremented at most once, however many steps changed
     * something.
     */
    public static void handleDeleteEndpoint(EndpointID counterPartyID, FederationID federationID, long when) {
        // Deleting my own endpoint is refused with an exception, after its stack trace is printed.
        if (myEndpointID.equals(counterPartyID)) {
            MiviViaException miviViaException = new MiviViaException("You are not allowed to delete yourself");
            miviViaException.printStackTrace();
            throw miviViaException;
        }
        Endpoint counterParty = getEndpoint(counterPartyID);
        boolean incrementDatabaseVersion = false;
        if (counterParty != null) {
            // A null federationID falls back to the federation recorded on the endpoint itself.
            FederationID counterPartyFederationID = federationID != null ? federationID : counterParty.getFederationID();
            boolean counterPartyIsHumanOrThing = counterParty.isHumanOrThing();
            // Set before the removals, so other holders of this object see that it is being
            // deleted while the steps below run.
            counterParty.setEndpointState(EndpointState.deleting);
            if (SecureFileSystem.deleteVirtualFile("endpoints" + File.separator + counterPartyID.getFileName())) {
                incrementDatabaseVersion = true;
            }
            if (CACHE.remove(counterPartyID) != null) {
                LOG.log(Level.FINE, "Removed endpoint object -> {0}", counterPartyID);
                incrementDatabaseVersion = true;
            }
            // removeFromFederation returns true when the federation no longer has any member. Only
            // then, and only for humans and things, is the federation revoked in the journal.
            if (removeFromFederation(counterPartyFederationID, counterParty) && counterPartyIsHumanOrThing) {
                if (FEDERATION_JOURNAL.revoke(counterPartyFederationID, when)) {
                    writeBackFederationJournal();
                    incrementDatabaseVersion = true;
                }
                DotTagFactory.purgeDotTagJournal(counterPartyFederationID);
            }
            // call listeners
            queueEvent(EndpointChangeEvent.deleted(counterParty, ChangeTarget.endpoint));
            // Remove metaData as well
            if (META_DATA.remove(counterPartyID) != null) {
                // Triggers a full write-back, so the removed entry is dropped from the persisted
                // map.
                saveMetaData(counterPartyID);
                queueEvent(EndpointChangeEvent.deleted(counterParty, ChangeTarget.metaData));
            }
        }
        // The database version is bumped once for the whole deletion, not once per step.
        if (incrementDatabaseVersion) {
            AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
        }
    }

    /**
     * Synchronized on the class monitor. Returns true when the federation has no members after the
     * removal, which includes a federation that was never in the map.
     */
    private synchronized static boolean removeFromFederation(FederationID federationID, Endpoint member) {
        EndpointID memberID = member.getEndpointID();
        // Returning null from the remapping function removes the key atomically, so an empty
        // member list is never left in the map.
        federationIDToMembers.computeIfPresent(federationID, (fid,memberIDs) -> {
            if (memberIDs.remove(memberID)) {
                LOG.log(Level.FINE, "Removed endpoint {0} from federation {1}", new Object[]{memberID, federationID});
            }
            return memberIDs.isEmpty() ? null : memberIDs;
        });
        // Once shutdown has begun, the federation is not purged and no event is queued, but true
        // is still returned.
        if (!federationIDToMembers.containsKey(federationID)) { // If this federation no longer contains members then it is a free federation
            if (keepRunning) {
                LOG.log(Level.FINE, "Federation {0} has no more members", federationID);
                purgeFederation(federationID, memberID);
                queueEvent(EndpointChangeEvent.deleted(member, ChangeTarget.federation));
            }
            return true;
        }
        // Deleted a member but this federation still has other members, so redetermine who the active member is
        if (member.isHumanOrThing()) { // No need to do this work for non-human, non-thing endpoints
            // Only a human or thing leaving can change which member is active; other endpoint
            // types are left out of this recalculation.
            determineActiveMemberOfFederation(federationID);
        }
        return false;
    }

    /**
     * The active-member entry is removed synchronously. Salutations, conversations, messages, dot
     * tags and routing are purged on a virtual thread, so the caller, possibly holding locks, does
     * not wait for them.
     */
    public static void purgeFederation(FederationID federationID, EndpointID memberID) {
        federationToActiveMember.remove(federationID); // now remove this from federationToActiveMember
        Thread.ofVirtual().start(() -> {
            LOG.log(Level.FINE, "Purging federation {0} from system", federationID);
            SalutationManager.getInstance().purgeCache(federationID); // clear all salutation history
            ConversationFactory.purgeFederation(federationID); // clear all conversation history from the system
            MessageFactory.purgeFederation(federationID); // clear all messages related to this federation
            DotTagFactory.purgeDotTagJournal(federationID);
            // A null memberID skips the routing purge only.
            if (memberID != null) {
                Navigator.getInstance().purge(memberID);// clear any routing information we have to connect to this federation
            }
        });
    }

    // Re-calculates the most active member of a federation, this takes into account the MetaData and Last update to the endpointID
    private static void determineActiveMemberOfFederation(FederationID federationID) {
        // Recomputes the active member from packet times and the endpoint's last change. The
        // federation key must be present, since the loop reads the list without a null check; both
        // callers guarantee this. A member missing its metadata or its endpoint aborts the whole
        // recomputation and keeps the previous record.
        long time = 0; // Millis
        Endpoint activeEndpoint = null;
        for (EndpointID endpointID : federationIDToMembers.get(federationID)) { // Loop over each member of the federation and determine who is the most recent
            EndpointMetaData metaData = getMetaData(endpointID);
            Endpoint endpoint = getEndpoint(endpointID);
            if (metaData != null && endpoint != null) {
                long lastActivity = Math.max(Math.max(metaData.lastTimeIReceivedAPacket, metaData.lastTimeISentAPacket), endpoint.getLastChanged());
                if (lastActivity > time) {
                    time = lastActivity;
                    activeEndpoint = endpoint;
                }
            } else {
                LOG.log(Level.WARNING, "Unable to determine active member of federation {0}, metaData {1}, endpoint {2}", new Object[]{federationID, metaData != null, endpoint != null});
                return; // If metaData and endpoint get out of sync at startup this can occur
            }
        }
        // The time is updated and an event is queued only when a different endpoint becomes
        // active; the same member with newer activity leaves the stored time unchanged.
        if (activeEndpoint != null) {
            ActiveMemberContainer container = federationToActiveMember.computeIfAbsent(federationID, f -> new ActiveMemberContainer());
            if (!activeEndpoint.equals(container.endpoint)) {
                container.endpoint = activeEndpoint;
                container.time = time;
                LOG.log(Level.FINE, "The active member of federation {0} is now {1}", new Object[]{federationID, activeEndpoint.getEndpointID()});
                EVENT_QUEUE.offer(EndpointChangeEvent.changed(activeEndpoint, ChangeType.update, ChangeTarget.activeFederationMember));
            } else {
                LOG.log(Level.FINER, "The active member of federation {0} did not change", federationID);
            }
        } else {
            LOG.log(Level.FINER, "No active members found for federation {0}", federationID);
        }
    }

    /**
     * Adds the ID to the federation's list, creating the list if needed. Null arguments are
     * ignored. Returns true only when the ID was not already a member. The active member is
     * recomputed only when a human joins.
     */
    private static boolean addToFederation(FederationID federationID, EndpointID endpointID, long when) {
        if (federationID != null && endpointID != null) {
            if (federationIDToMembers.computeIfAbsent(federationID, f -> new CopyOnWriteArrayList<>()).addIfAbsent(endpointID)) {
                LOG.log(Level.FINER, "Added endpoint {0} to federation {1}", new Object[]{endpointID, federationID});
                Endpoint endpoint = getEndpoint(endpointID);
                if (endpoint != null) {
                    if (endpoint.isHuman()) {
                        // We added a new Human member to this federation so check if we need to adjust our activeMember record
                        determineActiveMemberOfFederation(federationID);
                    }
                }
                return true;
            } else {
                LOG.log(Level.FINEST, "Endpoint {0} was already a member of federation {1}", new Object[]{endpointID, federationID});
            }
        }
        return false;
    }

    /**
     * Applies a received or locally changed endpoint. Stale updates (older lastChanged than the
     * cached copy) are rejected. My identity may be adopted from a newer or older-created member
     * of my federation. The endpoint is cached and persisted, my own changes are published,
     * federation membership and the journal are updated, events are queued, and a newly added
     * endpoint gets follow-up processing. The whole method runs under endpointLock.
     */
    public static void handlePutEndpoint(Endpoint counterParty) {

        try {
            endpointLock.lock();
            ChangeType changeType = ChangeType.update;
            EndpointID counterPartyEndpointID = counterParty.getEndpointID();
            FederationID counterPartyFederationID = counterParty.getFederationID();
            boolean counterPartyIsHumanOrThing = counterParty.isHumanOrThing();
            // getMyEndpoint re-enters endpointLock on this thread, which works because the lock is
            // reentrant.
            Endpoint myEndpoint = getMyEndpoint();
            EndpointID myEndpointID = myEndpoint.getEndpointID();
            FederationID myFederationID = myEndpoint.getFederationID();
            // Do some sanity checks on the counterParty endpoint

            //We never let an update happen to an endpoint object in the case where it is stale

            //We might not even have an endpoint object for this counterParty, so this is an add
            Endpoint oldEndpoint = CACHE.get(counterPartyEndpointID); // this is the old endpoint object in memory
            if (oldEndpoint != null) {
                // A stripped copy of the previous version is kept before queueEndpointToSave
                // replaces the cache entry; it is needed for the stale check, the tag journal
                // merge and the old federation ID. For example, a stored lastChanged of 2000
                // rejects an incoming 1900, while an equal 2000 is accepted.
                oldEndpoint = oldEndpoint.strip(true);
                // Check the time to make sure this update is not stale
                if (counterParty.getLastChanged() < oldEndpoint.getLastChanged()) { // Note that this also protects against an endpoint trying to update itself with stale data
                    LOG.log(Level.INFO, "Attempt to update endpoint {0} with stale information", counterPartyEndpointID);
                    return;
                }
                // A newer copy from another member of my federation overwrites my identity fields.
                // The recursive handlePutEndpoint on my endpoint does not loop, because there
                // counterParty is my own endpoint and this branch is skipped.
                if (myFederationID.equals(counterPartyFederationID) && !counterParty.isMyEndpoint(myEndpointID)) {
                    //If the other member of my federation changed more recently, adopt its identity
                    if (counterParty.getLastChanged() > myEndpoint.getLastChanged()) {
                        adoptCounterPartyIdentity(counterParty, myEndpoint, true); // this handles handlePut calling
                    }
                }
                // This makes sure we have the correct publicTagJournal for this Endpoint
                counterParty.publicTagJournal.applyJournalFrom(oldEndpoint.publicTagJournal);
            } else {
                //The counterParty endpoint is new, so use the creation timestamp to decide whose identity rules
                if (myFederationID.equals(counterPartyFederationID) && !counterParty.isMyEndpoint(myEndpointID)) {
                    if (counterParty.getCreated() < myEndpoint.getCreated()) {
                        adoptCounterPartyIdentity(counterParty, myEndpoint, true);
                    }
                }
            }

            //Handle changes in the counterParty disk objects
            Transporter transporter = Transporter.getInstance();
            // queueEndpointToSave returns true only when the cache had no entry, so this is what
            // decides add versus update for the rest of the method.
            if (queueEndpointToSave(counterParty)) { // Return true when the endpoint doesn't exist at all, this is the add case
                changeType = ChangeType.add;
                //always add a newly found human or thing to the federation journal
                if (counterPartyIsHumanOrThing) {
                    associateWithFederation(counterPartyFederationID, MiviVia.getSystemCurrentTimeMillis());
                }
                updateMetaData(counterParty);
            } else {
                if (counterParty.isMyEndpoint(myEndpointID)) {
                    // If the change is to my endpoint then I need to pass it out to everyone else
                    Payload payload = Payload.putEndpoint(counterParty);
                    if (counterPartyIsHumanOrThing) {
                        String payloadString = payload.toString();
                        getAllOtherEndpoints().forEach(endpoint -> {
                            if (endpoint.isHumanOrThing()) {
                                //We wait for the connection for something this important
                                transporter.sendOnConnection(endpoint.getEndpointID(), payload, payloadString, TimeUnit.SECONDS.toMillis(10));
                            } else {
                                // otherwise send a stripped copy of the Endpoint
                                transporter.send(endpoint.getEndpointID(), Payload.putEndpoint(counterParty.strip(true)));
                            }
                        });
                    } else {
                        transporter.send(getAllOtherEndpointIDs(), payload);
                    }
                } else {
                    // The update is from another member of my federation, check if it has a newer copy of our identity
                    if (counterPartyFederationID.equals(myFederationID) && myEndpoint.getLastChanged() < counterParty.getLastChanged()) {
                        adoptCounterPartyIdentity(counterParty, myEndpoint, true); // this handles handlePut calling
                    }
                }
            }

            // Journal changes are collected so that the file is written at most once per call.
            boolean federationJournalChanged = false;

            // Now handle changes in federation membership
            if (oldEndpoint != null) {
                // Only humans and things are taken out of their old federation on a federation
                // change; other endpoint types stay listed there as well. If the old federation
                // becomes empty, it is revoked in the journal.
                FederationID oldFederationID = oldEndpoint.getFederationID();
                //The federation for this Endpoint changed so we remove it from the old federation
                if (!oldFederationID.equals(counterPartyFederationID)) {
                    if (counterPartyIsHumanOrThing) {
                        if (removeFromFederation(oldFederationID, counterParty)) { //If that removal results in the federation being empty then revoke in the journal
                            federationJournalChanged = FEDERATION_JOURNAL.revoke(oldFederationID, MiviVia.getSystemCurrentTimeMillis());
                        }
                    }
                }
            }
            //Always make sure this Endpoint is in the correct federation
            if (addToFederation(counterPartyFederationID, counterPartyEndpointID, counterParty.getLastChanged())) {
                if (counterPartyIsHumanOrThing) {
                    // notice that we only associate with an identified federation
                    federationJournalChanged |= FEDERATION_JOURNAL.associate(counterPartyFederationID, MiviVia.getSystemCurrentTimeMillis());
                }
                // A federation event is queued only when this call actually added the ID to the
                // federation.
                queueEvent(EndpointChangeEvent.changed(counterParty, changeType, ChangeTarget.federation));
            }

            // Written once, after both the removal from the old federation and the association
            // with the new one.
            if (federationJournalChanged) {
                writeBackFederationJournal();
            }

            //Always call the listeners for changes, regardless of what changed in this endpoint
            queueEvent(EndpointChangeEvent.changed(counterParty, changeType, ChangeTarget.endpoint));

            // Follow-up for newly added endpoints only: conversation metadata refresh, matching
            // its public tags against pending invites, an optional introduction to my federation,
            // and a routing entry event.
            if (ChangeType.add.equals(changeType)) {
                // A new Endpoint has been added to our system
                // We need to queue metaData update on all conversations associated with this counterParty
                ConversationFactory.queueUpdateMetaData(counterPartyFederationID);

                //check public tags against invites
                ConversationFactory.resolveInviteByTag(counterPartyFederationID, getPublicTags(counterPartyFederationID));

                //Introduce this counterParty endpoint to my federation if appropriate
                if (isShouldIntroduceToMyFederation(myEndpoint, counterParty)) {
                    // Do this on a virtual thread
                    Thread.ofVirtual().name("Auto federating " + counterPartyFederationID).start(() -> {
                        // Runs on a virtual thread so the caller holding endpointLock does not
                        // wait. Each destination gets the newcomer's signet and may take up to 10
                        // seconds, one destination after another.
                        List<EndpointID> destinationIDs = getAllOtherFederationMemberIDs(myFederationID);
                        // So now I send this new endpointID to everyone in my federation except myself and the new endpointID
                        destinationIDs.remove(myEndpointID);
                        destinationIDs.remove(counterPartyEndpointID);
                        if (!destinationIDs.isEmpty()) {
                            Payload introPayload = Payload.putSignet(counterPartyEndpointID, counterParty.getSignet());
                            String introPayloadString = introPayload.toString();
                            destinationIDs.forEach(destinationID -> {
                                transporter.sendOnConnection(destinationID, introPayload, introPayloadString, TimeUnit.SECONDS.toMillis(10));
                            });
                            LOG.log(Level.FINE, "Introducing {0} : {1} to my federation", new Object[]{counterPartyFederationID, counterPartyEndpointID});
                        }
                    });
                }

                //queue our fib entry event
                transporter.queueEndpointChangeEvent(EventContainer.createFibEntry(counterParty));
            }

        } finally {
            endpointLock.unlock();
        }
    }

    /**
     * Copies image, name, currency map, public name, icon, locale and federation features from the
     * counterparty onto my endpoint. Each setter returns true only on a change. Only when
     * something changed and saveChanges is true is my endpoint saved and published through
     * handlePutEndpoint.
     */
    private static void adoptCounterPartyIdentity(Endpoint counterParty, Endpoint myEndpoint, boolean saveChanges) {
        boolean myEndpointChanged = myEndpoint.setImage(counterParty.getImage()); //Image
        myEndpointChanged |= myEndpoint.setEndpointName(counterParty.getEndpointName()); //Name
        myEndpointChanged |= myEndpoint.setCurrencyTypeToAddressMap(counterParty.currencyTypeToAddressMap);
        myEndpointChanged |= myEndpoint.setPublicName(counterParty.publicName);
        myEndpointChanged |= myEndpoint.setPublicIcon(counterParty.publicIcon);
        myEndpointChanged |= myEndpoint.setLocale(counterParty.getLocale());
        myEndpointChanged |= myEndpoint.setFederationFeatures(counterParty.getFederationFeatures());
        if (myEndpointChanged && saveChanges) { //If we adopted any identity changes then save and publish my endpoint
            EndpointFactory.handlePutEndpoint(myEndpoint);
        }
    }

    static boolean isShouldIntroduceToMyFederation(Endpoint myEndpoint, Endpoint otherEndpoint) {
        /*
        This method manages the following conditions for introductions
            1. We only introduce humans/things from other federations to our federation
            2. We do not introduce two humans to each other if their email addresses match
         */
        if (!myEndpoint.getFederationID().equals(otherEndpoint.getFederationID())
                && myEndpoint.isHumanOrThing()
                && otherEndpoint.isHumanOrThing()) {

            // OK, check if we need to enforce the uniqueness rule based on federation email address
            String myEmailAddress = myEndpoint.getSignedEmailAddress().emailAddress;
            // When my email is empty, the comparison is skipped and a human from another
            // federation is always introduced. Otherwise two humans with the same address are not
            // introduced.
            if (!myEmailAddress.isEmpty() && (myEndpoint.isHuman() && otherEndpoint.isHuman())) {
                return !myEmailAddress.equals(otherEndpoint.getSignedEmailAddress().emailAddress);
            }
            return true;
        }
        return false;
    }

    /**
     * Puts the endpoint in the cache and returns true when no earlier entry existed, which
     * handlePutEndpoint treats as an add. Whether it is also written to its file depends on my
     * endpoint type. Local types other than the four listed have no case, so everything is
     * persisted for them.
     */
    private static boolean queueEndpointToSave(Endpoint endpoint) {

        try {
            endpointLock.lock();
            boolean result;
            boolean saveToFlash = true;
            EndpointID endpointID = endpoint.getEndpointID();
            // The cache is updated before the persistence decision, so even endpoints that are
            // never written to disk are visible in memory at once.
            result = CACHE.put(endpointID, endpoint) == null;

            //MCPs and replicators only persist their own endpoint; humans and things don't persist replicators or MCPs
            switch (MiviVia.getEndpointType()) {
                // MCPs and replicators write only their own endpoint to disk; every other endpoint
                // they learn about lives in memory only.
                case mcp, replicator -> {
                    if (!endpoint.isMyEndpoint(myEndpointID)) {
                        saveToFlash = false;
                    }
                }
                // Humans and things do not write replicator or MCP endpoints to disk; those are
                // kept in memory only.
                case human, thing -> {
                    if (endpoint.isReplicator() || endpoint.isMCP()) {
                        saveToFlash = false;
                    }
                }
            }

            if (saveToFlash) {
                saveEndpoint(endpoint);
            }
            return result;
        } finally {
            endpointLock.unlock();
        }

    }

    /**
     * Saved and published only when the consumed actuator command list changes; the sensor setters
     * below follow the same rule.
     */
    public static void setMyActuatorCommandsConsumed(List<ActuatorCommandSpec> specs) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setActuatorCommandsConsumed(specs)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static List<ActuatorCommandSpec> getMyActuatorCommandsConsumed() {
        return getActuatorCommandsConsumed(getMyEndpointID());
    }

    /**
     * An unknown endpoint yields a new empty list instead of null; the sensor getters below do the
     * same.
     */
    public static List<ActuatorCommandSpec> getActuatorCommandsConsumed(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getActuatorCommandsConsumed();
        } else {
            return new ArrayList<>();
        }
    }

    public static List<SensorSpec> getSensorsProduced(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getSensorsProduced();
        } else {
            return new ArrayList<>();
        }
    }

    public static void setMySensorsProduced(List<SensorSpec> specs) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setSensorsProduced(specs)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static List<SensorSpec> getMySensorsProduced() {
        return getSensorsProduced(getMyEndpointID());
    }

    public static List<SensorSpec> getSensorsConsumed(EndpointID endpointID) {
        Endpoint endpoint = getEndpoint(endpointID);
        if (endpoint != null) {
            return endpoint.getSensorsConsumed();
        } else {
            return new ArrayList<>();
        }
    }

    public static void setMySensorsConsumed(List<SensorSpec> specs) {
        Endpoint myEndpoint = getMyEndpoint();
        if (myEndpoint.setSensorsConsumed(specs)) {
            handlePutEndpoint(myEndpoint);
        }
    }

    public static List<SensorSpec> getMySensorsConsumed() {
        return getSensorsConsumed(getMyEndpointID());
    }

}
