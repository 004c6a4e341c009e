package io.miviVia.salutation;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointState;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.FlowID;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.notification.Notification;
import io.miviVia.utils.MiviViaThreadFactory;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.FieldType;
import io.miviVia.vortex.lookupService.LookupResult;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.lookupService.ProjectionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls the salutation (handshake) process.
 * Handles relationship requests from other endpoints as well as starting off the process. All relationships for this MiviVia application
 * have to be initiated from here.
 */
public final class SalutationManager implements EndpointChangeListener {
    private static final Logger LOG = Logger.getLogger(SalutationManager.class.getSimpleName());
    /**
     * Global instance
     */
    private static final SalutationManager INSTANCE = new SalutationManager();
    /**
     * Worker thread pool size
     */
    private static final int NUMBER_OF_THREADS = 2;
    /**
     * Subscribers to invitation events (requests for relationships)
     */
    private final CopyOnWriteArrayList<SalutationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Cache of federations for requestIntroduction
     */
    private final CopyOnWriteArrayList<FederationID> federationCache = new CopyOnWriteArrayList<>();
    /**
     * Cache of signets for this federation to resume broken chains to the core
     */
    private final CopyOnWriteArrayList<Signet> signetCache = new CopyOnWriteArrayList<>();
    /**
     * Salutation requests from other processes, server end of salutation process
     */
    private final Map<EndpointID, MiviViaSession> salutationServerSessions = new ConcurrentHashMap<>();
    /**
     * Pending tag switched salutations, awaiting user interaction
     */
    private final ConcurrentMap<Endpoint, FlowID> tagSwitchedRequests = new ConcurrentHashMap<>();
    /**
     * True if the server processing salutation requests is running
     */
    private boolean salutationServerRunning = false;
    /**
     * Bind results of the salutation server, kept so the channels can be closed
     */
    private ChannelFuture ipv4ServerFuture;
    private ChannelFuture ipv6ServerFuture;
    /**
     * Worker thread for the salutation manager
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(NUMBER_OF_THREADS, new MiviViaThreadFactory("Salutation Manager"));
    /**
     * If this is set to false then the shutdown has already occurred and this should no longer be functional
     */
    private boolean keepRunning = true;
    /**
     * Policy governing navigator behavior
     */
    private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;
    /**
     * Lookup timeout in milliseconds
     */
    private static final long LOOKUP_SIGNETS_TIMEOUT = TimeUnit.SECONDS.toMillis(25);
    /**
     * These keys name the arrays in the persisted cache file; changing them stops existing files
     * from restoring.
     */
    private static final String FEDERATION_IDS = "a";
    private static final String SIGNETS = "b";

    /**
     * Constructor is private to enforce singleton
     */
    private SalutationManager() {
        // This runs during class initialisation through INSTANCE, so the first call to getInstance
        // registers the change listener.
        init();
    }

    /**
     * Restores the caches and subscribes to endpoint changes
     */
    private void init() {
        // Caches are restored only on human or thing endpoints, the same ones that write them
        // back.
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            restoreCache();
        }
        EndpointFactory.addEndpointChangeListener(this);
    }

    /**
     * Returns the global instance
     */
    public static SalutationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a listener for salutation events
     *
     * @param listener subscribes for invitation events
     */
    public void addListener(SalutationListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it is notified once per
        // event.
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes a listener for salutation events
     *
     * @param listener subscription isn't renewed
     */
    public void removeListener(SalutationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns true if an introduction for a relationship with a member of the federation has already been requested
     *
     * @param federationID target federation of relationship
     */
    public boolean isIntroductionRequested(FederationID federationID) {
        return federationCache.contains(federationID);
    }

    /**
     * Processes a request for an introduction to counter parties
     *
     * @param requesterEndpointID requesterEndpointID that wants an introduction
     * @param federationIDs       federationIDs being requested for
     */
    public void handleRequestIntroduction(EndpointID requesterEndpointID, List<FederationID> federationIDs) {
        LOG.log(Level.FINE, "Handling request for introduction from {0}", requesterEndpointID);
        // Requests from endpoints without a relationship are ignored with no reply.
        if (EndpointFactory.doIHaveARelationshipWith(requesterEndpointID)) {
            List<Endpoint> list = new ArrayList<>();
            // One entry is added per federation ID, so the list is empty only when federationIDs
            // is empty.
            federationIDs.forEach(federationID -> list.add(EndpointFactory.getPrimaryEndpoint(federationID)));
            if (!list.isEmpty()) {
                LOG.log(Level.FINE, "Received introduction request from {0}", requesterEndpointID);
                listeners.forEach(listener -> {
                    try {
                        listener.requestIntroduction(EndpointFactory.getEndpoint(requesterEndpointID), list, federationIDs);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Exception will processing requestIntroduction-> {0}, {1} : {2}",
                                new Object[]{requesterEndpointID, federationIDs, ex});
                        ex.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Requests an introduction to members of another community
     *
     * @param conversationID conversationID for which we are requesting an introduction
     * @param federationIDs  federationIDs of subscribers which we would like to know
     */
    public void requestIntroduction(ConversationID conversationID, List<FederationID> federationIDs) {
        requestIntroduction(ConversationFactory.getConversation(conversationID), federationIDs);
    }

    /**
     * Requests an introduction to members of another community
     *
     * @param conversation   identifies the conversation for which we are requesting an introduction
     * @param federationIDs  federationIDs of subscribers which we would like to know
     */
    public void requestIntroduction(Conversation conversation, List<FederationID> federationIDs) {
        if (conversation != null) {
            ConversationID conversationID = conversation.getConversationID();
            // Conversations that are neither no, moderated nor open introduction fall through and
            // nothing is sent.
            if (conversation.isNoIntroduction()) {
                throw new MiviViaException("This conversation does not allow introductions " + conversationID);
            } else if (conversation.isModeratedIntroduction()) {
                // Send request for introduction to the community owner
                if (federationCache.addAllAbsent(federationIDs) > 0) {
                    writeBackCache();
                }
                // The request goes to the owner every time, even when all federations were already
                // cached.
                Transporter.getInstance().sendToFederation(conversation.getOwner(), Payload.requestIntroduction(federationIDs));
                LOG.log(Level.FINE, "Sending request for introductions to {0}", conversation.getOwner());
            } else if (conversation.isOpenIntroduction()) {
                // Ask the core for signets associated with federations of people I already know
                LOG.log(Level.FINE, "Discovering signets via core for unknown subscribers of conversation {0}", conversationID);
                Projection projection = new Projection().setApplicationDefinedTag("requestIntroduction");
                // Each entry is tagged with its federation ID string so that ack can map every
                // result back to its federation.
                federationIDs.forEach(federationID -> projection.addProjectionEntry(new ProjectionEntry().setApplicationDefinedTag(federationID.toString())
                        .addMatchAnyField(FieldType.federationID, Collections.singletonList(federationID.toString())).addReturnField(FieldType.signet)));
                LookupService.lookup(projection, new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        LookupResults lookupResults = payload.getLookupResults();
                        // An AtomicBoolean is used because the lambda below cannot assign a local
                        // variable; it batches the cache writes into one write-back.
                        AtomicBoolean cacheChanged = new AtomicBoolean(false);
                        if (lookupResults != null) {
                            lookupResults.lookupResults.forEach(lookupResult -> {
                                // This parses the tag set at the projection entry above, so the
                                // tag must stay the federation ID string.
                                FederationID federationID = FederationID.fromString(lookupResult.applicationDefinedTag);
                                List<Signet> signets = new ArrayList<>();
                                LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG);
                                // Save to salutation cache
                                if (federationCache.addIfAbsent(federationID)) {
                                    cacheChanged.set(true);
                                }
                                if (signetCache.addAllAbsent(signets) > 0) {
                                    cacheChanged.set(true);
                                }
                                // Shake hands with the members of this federation
                                requestRelationship(signets, false, false, null);
                            });
                            if (cacheChanged.get()) {
                                writeBackCache();
                            }
                        }
                    }

                    @Override
                    public void nak() {
                        LOG.log(Level.FINE, "Failed lookup");
                        // A failed lookup falls back to the moderated path: the federations are
                        // cached and the owner is asked to introduce.
                        if (federationCache.addAllAbsent(federationIDs) > 0) {
                            writeBackCache();
                        }
                        Transporter.getInstance().sendToFederation(conversation.getOwner(), Payload.requestIntroduction(federationIDs));
                        LOG.log(Level.FINE, "Sending request for introductions to {0}", conversation.getOwner());
                    }
                }, TimeUnit.SECONDS.toMillis(5));
            }
        } else {
            throw new MiviViaException("Can't request introduction to unknown conversation");
        }
    }

    /**
     * Sends the requester the signets of all members of the requested federations.
     *
     * @param requester     device that made the introduction request
     * @param federationIDs federationIDs the requester wants to be introduced to
     */
    public void makeIntroductions(Endpoint requester, List<FederationID> federationIDs) {
        List<Signet> signets = new ArrayList<>();
        federationIDs.forEach(federationID -> signets.addAll(EndpointFactory.getSignetsForFederation(federationID)));
        Transporter.getInstance().send(requester.getEndpointID(), Payload.putSignets(signets, false));
        LOG.log(Level.FINE, "Sending signets to {0}", requester.getEndpointID());
    }

    /**
     * Handles request to build relationship (server side of handshake)
     *
     * @param session          message pump of current session
     * @param counterParty     counterPartyEndpoint and signet
     * @param federating       true if code is requesting to join our federation, as opposed to requesting a relationship
     * @param communityID if this salutation should take place because of a conversation invitation, value will exist
     */
    public void handleRequestRelationship(MiviViaSession session, Endpoint counterParty, boolean federating, ConversationID communityID) {
        LOG.log(Level.FINE, "Received relationship request from {0}:{1}", new Object[]{counterParty.getFederationID(), counterParty.getEndpointID()});
        if (MiviVia.isIncompatible(counterParty.getApplicationType())) {
            LOG.log(Level.FINE, "Rejecting connection request because the request is from an incompatible application {0}", counterParty.getApplicationType());
            Packet reply = new Packet(EndpointFactory.getMyEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(Reason.incompatibleApplication));
            session.write(reply);
        } else {
            // Mark the endpoint as being added until the user decides
            counterParty.setEndpointState(EndpointState.adding);
            // Keep the session so the reply can be sent once the user decides
            salutationServerSessions.put(counterParty.getEndpointID(), session);
            // Notify the listeners off the calling thread
            executorService.submit(() -> listeners.forEach(listener -> {
                try {
                    if (federating) {
                        // A federation join is reported only while this device is discoverable.
                        // Otherwise no listener hears of it and the stored session waits for
                        // removal.
                        if (ConnectionAgent.getInstance().isDiscoverable()) {
                            listener.requestToJoinFederation(counterParty, null);
                        }
                    } else {
                        LOG.log(Level.FINER, "Notifying listener of a request for a relationship");
                        listener.requestRelationship(counterParty, communityID, null);
                        if (Constants.I_AM_A_REPLICATOR) {
                            Navigator.getInstance().getGeoLocation(session.getRemoteInetAddress());
                        }
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Exception while processing handleRequestRelationship-> {0} : {1}",
                            new Object[]{counterParty.getEndpointID(), ex});
                    ex.printStackTrace();
                }
            }));
        }
    }

    /**
     * Handles request by the CORE to build a relationship. This comes in as surrogate from a CORE endpoint with
     * the counterParty endpoint embedded in it.
     *
     * @param counterParty       counterPartyEndpoint and signet
     * @param federationID       federation to join, if this is a request to join a federation
     * @param emailAddress       email address of the requester, if any
     * @param communityID  ID of invitation, if one was sent
     * @param transactionID      coreTransactionID for this transaction
     * @param flowID             flowID for the transaction, is used by the core to tag switch
     */
    public void handleRequestRelationshipTagSwitch(Endpoint counterParty, FederationID federationID, String emailAddress, ConversationID communityID,
                                            TransactionID transactionID, FlowID flowID) {
        if (counterParty != null) {
            LOG.log(Level.FINE, "Received requestRelationship from {0} via core network", counterParty.getEndpointID());
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            EndpointID counterPartyEndpointID = counterParty.getEndpointID();
            if (MiviVia.isIncompatible(counterParty.getApplicationType())) {
                LOG.log(Level.FINE, "Rejecting connection request because the request is from an incompatible application {0}", counterParty.getApplicationType());
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, Reason.incompatibleApplication));
                reply.setFlowID(flowID);
                Transporter.getInstance().sendViaTagSwitch(reply, null);
                // The rejection is also reported locally so the user interface learns of it.
                handleNotifySalutationRejected(null, reply.getSourceID(), Reason.incompatibleApplication);
            } else if (!counterParty.isEmailValid()) {
                // Probable fraudulent salutation attempt
                LOG.log(Level.FINE, "Sentinel detected fraudulent salutation from {0}", counterPartyEndpointID);
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, Reason.invalidEmail));
                reply.setFlowID(flowID);
                Transporter.getInstance().sendViaTagSwitch(reply, null);
                handleNotifySalutationRejected(null, reply.getSourceID(), Reason.invalidEmail);
                // Don't allow if they were connected.
                FederationID counterPartyFederationID = counterParty.getFederationID();
                // A fraudulent request also revokes any relationship already held with that
                // federation, without making it an outcast.
                if (EndpointFactory.doIHaveARelationshipWith(counterPartyFederationID)) {
                    getInstance().revokeRelationship(counterPartyFederationID, false);
                }
            } else if (!EndpointFactory.isOutcast(counterParty.getFederationID())) {
                if (EndpointFactory.doIHaveARelationshipWith(counterPartyEndpointID)) {
                    LOG.log(Level.FINER, "Received a requestRelationship for an existing relationship with {0}", counterPartyEndpointID);
                    Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint, transactionID));
                    reply.setFlowID(flowID);
                    // The stored endpoint is refreshed only after the reply went out.
                    if (Transporter.getInstance().sendViaTagSwitch(reply, null)) {
                        Endpoint oldEndpoint = EndpointFactory.getEndpoint(counterPartyEndpointID);
                        // Update the endpoint if it does not exist or is normal.
                        // If the endpoint is in an adding state, first wait for a user decision
                        if (oldEndpoint == null || oldEndpoint.isNormal()) {
                            EndpointFactory.handlePutEndpoint(counterParty);
                        }
                    }
                } else {
                    // Setting the endpoint to adding prohibits functions like delete by the user
                    counterParty.setEndpointState(EndpointState.adding);
                    // The key is the Endpoint object, so a later accept or reject must pass an
                    // Endpoint that is equal to this one, or the stored FlowID is not found.
                    tagSwitchedRequests.put(counterParty, flowID);
                    // Drop the pending request if the user hasn't answered in time
                    executorService.schedule(() -> {
                        // remove returns non-null only if the request is still pending. accept,
                        // reject and acceptFederation remove the entry themselves, so this only
                        // logs requests the user never answered within 30 minutes.
                        if (tagSwitchedRequests.remove(counterParty) != null) {
                            LOG.log(Level.FINE, "Timeout waiting for user to accept relationship request from {0}", counterParty.getEndpointID());
                        }
                    }, 30, TimeUnit.MINUTES);
                    listeners.forEach(listener -> {
                        try {
                            // This is treated as a federation join only when both the federation
                            // ID and the email address are present.
                            if (federationID != null && emailAddress != null) {
                                listener.requestToJoinFederation(counterParty, transactionID);
                            } else {
                                listener.requestRelationship(counterParty, communityID, transactionID);
                            }
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Exception will processing handleRequestRelationship-> {0} : {1}",
                                    new Object[]{counterPartyEndpointID, ex});
                            ex.printStackTrace();
                        }
                    });
                }
            } else {
                LOG.log(Level.FINE, "Rejecting salutation request, {0} is an outcast", counterParty.getEndpointID());
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, Reason.outcast));
                reply.setFlowID(flowID);
                Transporter.getInstance().sendViaTagSwitch(reply, null);
                handleNotifySalutationRejected(null, reply.getSourceID(), Reason.outcast);
            }
        } else {
            LOG.log(Level.WARNING, "Received requestRelationship without embedded endpoint object");
        }
    }

    /**
     * Forgets the salutation server session held for the endpoint.
     *
     * @param endpointID EndpointID to remove server connection to
     */
    void removeServerConnection(EndpointID endpointID) {
        if (endpointID != null) {
            salutationServerSessions.remove(endpointID);
        }
    }

    /**
     * Handles a list of signets
     *
     * @param signets                  signet to begin salutation with
     * @param inviteToMyCommunity true if the counterparties are invited to join my federation
     */
    public void handlePutSignets(List<Signet> signets, boolean inviteToMyCommunity) {
        // A replicator passes true for strip, so its signets skip trimming.
        LOG.log(Level.FINE, "Received signets to begin salutations with");
        requestRelationship(signets, EndpointFactory.getMyEndpoint().isReplicator(), inviteToMyCommunity, null);
    }

    /**
     * @return my signet
     */
    public Signet getMySignet() {
        return EndpointFactory.getMyEndpoint().getSignet();
    }

    /**
     * Returns a Map of all devices in the provided federation, and whether they are online.
     * Blocks the calling thread until the lookup finishes or times out.
     *
     * @param federationID federationID to be looked up
     */
    public Map<Signet, Boolean> lookupSignets(FederationID federationID) {
        // A plain HashMap filled on the callback thread and read here after the semaphore
        // hand-off.
        Map<Signet, Boolean> result = new HashMap<>();
        Projection projection = new Projection().setApplicationDefinedTag("lookup signets")
                .addExclusions(Collections.singletonList(EndpointFactory.getMyEndpointID()))
                .addProjectionEntry(new ProjectionEntry().setApplicationDefinedTag("federation search")
                        .addMatchAnyField(FieldType.federationID, Collections.singletonList(federationID.toString()))
                        .addReturnField(FieldType.signet).addReturnField(FieldType.online).setAssociateReturnValues());
        // The permit count starts at zero, so tryAcquire waits until ack or nak releases it.
        Semaphore semaphore = new Semaphore(0);
        LookupService.lookup(projection, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                LookupResults lookupResults = payload.getLookupResults();
                if (lookupResults != null) {
                    for (LookupResult lookupResult : lookupResults.lookupResults) {
                        for (Map<FieldType, byte[]> map : lookupResult.associatedReturnValues) {
                            Signet signet = LookupResult.getSignet(map);
                            if (signet != null) {
                                result.put(signet, LookupResult.getOnline(map));
                            }
                        }
                    }
                }
                semaphore.release();
            }

            @Override
            public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed federation lookup");
                semaphore.release();
            }
        }, LOOKUP_SIGNETS_TIMEOUT);
        try {
            // The wait matches LOOKUP_SIGNETS_TIMEOUT of 25 seconds. On timeout or interruption,
            // whatever ack has already put into the map is returned, possibly an empty map.
            if (!semaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                LOG.log(Level.FINE, "Failed to get results in time");
            }
        } catch (Exception ex) {
            // Ignored, return what was found so far
        }
        return result;
    }

    /**
     * Locates federation id via lookup service, if found requests federating with the members found.
     *
     * @param federationID federation to find
     */
    public void addFederation(FederationID federationID) {
        Projection projection = new Projection().setApplicationDefinedTag("beginFederation")
                .addExclusions(EndpointFactory.getAllOtherFederationMemberIDs(EndpointFactory.getMyFederationID()))
                .addProjectionEntry(new ProjectionEntry().setApplicationDefinedTag("federation ID search")
                        .addMatchAnyField(FieldType.federationID, Collections.singletonList(federationID.toString()))
                        .addReturnField(FieldType.signet));
        LookupService.lookup(projection, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                LookupResults lookupResults = payload.getLookupResults();
                if (lookupResults != null) {
                    List<Signet> signets = new ArrayList<>();
                    lookupResults.lookupResults.forEach(lookupResult -> LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG));
                    if (!signets.isEmpty()) {
                        LOG.log(Level.FINE, "Found {0} other federation members, attempting to connect to them", signets.size());
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                Notification.vortexFederating(Reason.discoveredMembers));
                        // inviteToMyCommunity is true here, so the found members are invited to
                        // join my federation.
                        requestRelationship(signets, false, true, null);
                    }
                }
            }

            @Override
            public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed federation lookup");
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.vortexFailedToFederate(Reason.nak));
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Requests relationships with a set of federation IDs. This can take a while so do it off the calling thread.
     *
     * @param federationIDs        federationIDs to request a relationship with
     * @param strip                if true, the signets found are not trimmed
     * @param inviteToMyCommunity true if the counterparties are invited to join my federation
     * @param communityID          conversation to add the counterparty to once the relationship is made, if any
     */
    public void requestRelationship(Set<FederationID> federationIDs, boolean strip, boolean inviteToMyCommunity, ConversationID communityID) {
        if (isOffLineEnabled()) {
            LOG.log(Level.FINE, "Unable to request relationships with other devices while off line");
        } else {
            // This can take a while so do it aside of the calling thread
            Thread.ofVirtual().name("LookupFederations").start(() -> {
                ArrayList<Signet> signets = new ArrayList<>();
                ArrayList<String> federationIDStrings = new ArrayList<>();
                federationIDs.forEach(federationID -> federationIDStrings.add(federationID.toString()));
                Projection projection = new Projection().addProjectionEntry(new ProjectionEntry()
                        .addMatchAnyField(FieldType.federationID, federationIDStrings).addReturnField(FieldType.signet));
                Semaphore semaphore = new Semaphore(0);
                LookupService.lookup(projection, new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        LookupResults lookupResults = payload.getLookupResults();
                        if (lookupResults != null) {
                            lookupResults.lookupResults.forEach(lookupResult -> LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG));
                        }
                        semaphore.release();
                    }

                    @Override
                    public void nak() {
                        LOG.log(Level.WARNING, "NAK when trying to resolve federationIDs to signets");
                        semaphore.release();
                    }
                }, LOOKUP_SIGNETS_TIMEOUT);
                try {
                    if (!semaphore.tryAcquire(LOOKUP_SIGNETS_TIMEOUT + 5, TimeUnit.SECONDS)) {
                        LOG.log(Level.WARNING, "Failed to complete federationIDs to signets projection in time");
                        // On timeout or interruption no relationships are requested at all, even
                        // if some signets were already collected.
                        return;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Failed to resolve federationIDs to signets", ex);
                    return;
                }
                // This re-enters the List overload, which checks the off-line policy again and
                // trims unless strip is true.
                requestRelationship(signets, strip, inviteToMyCommunity, communityID);
            });
        }
    }

    /**
     * Starts a salutation with each of the signets
     *
     * @param signets              signets to handle
     * @param strip                if true, the signets are not trimmed
     * @param inviteToMyCommunity true if the counterparties are invited to join my federation
     * @param communityID          conversation to add the counterparty to once the relationship is made, if any
     */
    public void requestRelationship(List<Signet> signets, boolean strip, boolean inviteToMyCommunity, ConversationID communityID) {
        // A null list throws, while an empty list, including one emptied by trimming, only logs at
        // FINER.
        if (signets == null) {
            throw new MiviViaException("Can not request relationship with null signet");
        }
        // When strip is false, the list passed in is modified in place by trimSignets, so callers
        // see the trimmed list afterwards.
        if (!strip) {
            trimSignets(signets);
        }
        if (!signets.isEmpty()) {
            if (isOffLineEnabled()) {
                LOG.log(Level.WARNING, "Unable to do salutation when navigator is offLine");
            } else {
                LOG.log(Level.FINE, "Sending salutation to {0} signets, strip={1}, inviteToJoin={2}, conversationID={3}",
                        new Object[]{signets.size(), strip, inviteToMyCommunity, communityID});
                // Signets are cached and written back before any salutation starts, so they
                // survive a restart even if the handshakes fail.
                if (signetCache.addAllAbsent(signets) > 0) {
                    writeBackCache();
                }
                // One timestamp is shared by every signet in the batch.
                long now = MiviVia.getSystemCurrentTimeMillis();
                signets.forEach(signet -> {
                    // Starting a salutation lifts the outcast status of the target federation, so
                    // an explicit request overrides an earlier outcast.
                    EndpointFactory.removeOutcast(signet.getFederationID(), now);
                    LOG.log(Level.FINER, "Starting salutation to {0}", signet.getEndpointID());
                    // Each client is started by its constructor; the instance is not kept here.
                    new SalutationPeerToPeerClient(signet, strip, inviteToMyCommunity, communityID);
                });
            }
        } else {
            LOG.log(Level.FINER, "No signets left to request relationship from");
        }
    }

    /**
     * Removes from the list, in place, signets for which I already have a relationship, signets that have an incompatible
     * application type and duplicates.
     *
     * @param signets list of signets to massage
     */
    public void trimSignets(List<Signet> signets) {
        ArrayList<Signet> existingRelationship = new ArrayList<>();
        ArrayList<Signet> incompatibleApplication = new ArrayList<>();
        ArrayList<Signet> duplicates = new ArrayList<>();
        Set<Signet> set = new HashSet<>();
        signets.forEach(signet -> {
            if (EndpointFactory.getEndpoint(signet.getEndpointID()) != null) {
                existingRelationship.add(signet);
            }
            if (MiviVia.isIncompatible(signet.getApplicationType())) {
                incompatibleApplication.add(signet);
            }
            // Duplicate detection depends on Signet equals and hashCode; two signets for the same
            // endpoint that are not equal both survive.
            if (set.contains(signet)) {
                duplicates.add(signet);
            } else {
                set.add(signet);
            }
        });
        if (!existingRelationship.isEmpty()) {
            // List.remove(Object) drops only the first equal element. The duplicates list holds
            // one entry per extra copy, so [A, A, B] gives duplicates [A] and ends as [A, B]. A
            // signet with an existing relationship is recorded once per occurrence, so every copy
            // of it goes.
            existingRelationship.forEach(signets::remove);
            LOG.log(Level.FINER, "Trimmed {0} signets because I already have a relationship with them", existingRelationship.size());
        }
        if (!incompatibleApplication.isEmpty()) {
            incompatibleApplication.forEach(signets::remove);
            LOG.log(Level.FINER, "Trimmed {0} signets because they are an incompatible application", incompatibleApplication.size());
        }
        duplicates.forEach(signets::remove);
    }

    /**
     * Load all of the caches from their secure cache file
     */
    private void restoreCache() {
        SecureFile file = SecureFileSystem.getSecureFile("invitationCache");
        if (!file.isEmpty()) {
            JSONObject map = file.getJSONObject();
            JSONArray array1 = map.getJSONArray(FEDERATION_IDS);
            for (int i = 0; i < array1.length(); i++) {
                federationCache.addIfAbsent(FederationID.fromString(array1.getString(i)));
            }
            JSONArray array2 = map.getJSONArray(SIGNETS);
            for (int i = 0; i < array2.length(); i++) {
                signetCache.addIfAbsent(Signet.fromByteArray(array2.getByteArray(i)));
            }
            LOG.log(Level.FINE, "Restored {0} federations, {1} signets", new Object[]{federationCache.size(), signetCache.size()});
        }
    }

    /**
     * Write back the caches to the secure cache file.
     */
    private void writeBackCache() {
        // Only human or thing endpoints persist the caches, matching the restore guard in init.
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            // An empty federation cache deletes the file, so cached signets are not persisted
            // without at least one cached federation.
            if (federationCache.isEmpty()) {
                SecureFileSystem.deleteSecureFile("invitationCache");
            } else {
                SecureFile file = SecureFileSystem.createSecureFile("invitationCache");
                JSONObject map = new JSONObject();
                JSONArray array1 = new JSONArray();
                federationCache.forEach(federationID -> array1.put(federationID.toString()));
                map.put(FEDERATION_IDS, array1);
                JSONArray array2 = new JSONArray();
                signetCache.forEach(signet -> array2.put(signet.toByteArray()));
                map.put(SIGNETS, array2);
                file.putJSON(map);
                file.save();
            }
        }
    }

    /**
     * Returns the signet from the cache, will return null if not found.
     */
    public Signet getSignetFromCache(EndpointID endpointID) {
        // The first cached signet for the endpoint wins; a null endpointID matches only a signet
        // whose endpoint ID is null.
        for (Signet signet : signetCache) {
            if (Objects.equals(signet.getEndpointID(), endpointID)) {
                return signet;
            }
        }
        return null;
    }

    /**
     * Accepts a relationship with the provided endpoint.
     *
     * @param counterParty joining Endpoint
     * @param communityID conversationID of community to join upon successful handshake, if there is one
     * @param transactionID transactionID for the transaction
     */
    public void acceptRelationship(Endpoint counterParty, ConversationID communityID, TransactionID transactionID) {
        // The session is removed before its connection is checked, so each server-side request is
        // answered at most once. A second accept finds no session and falls through to the
        // tag-switch map.
        MiviViaSession session = salutationServerSessions.remove(counterParty.getEndpointID());
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (session != null) {
            LOG.log(Level.FINEST, "Found miviVia server session to accept with");
            if (session.isConnected()) {
                LOG.log(Level.FINEST, "MiviVia server session is still connected");
                counterParty.setEndpointState(EndpointState.normal);
                // The endpoint is stored before the reply is written, so the relationship exists
                // locally even if the write fails afterwards.
                EndpointFactory.handlePutEndpoint(counterParty);
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint));
                session.write(reply);
                LOG.log(Level.FINE, "Now associated with {0}", counterParty.getEndpointID());
                addCounterPartyToConversation(counterParty, communityID);
            } else {
                LOG.log(Level.FINE, "Not able to accept relationship, session ended");
            }
        } else {
            // Check for a core connection from a surrogate
            FlowID flowID = tagSwitchedRequests.get(counterParty);
            if (flowID != null) {
                tagSwitchedRequests.remove(counterParty);
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint, transactionID));
                reply.setFlowID(flowID);
                // The endpoint is promoted to normal and stored only if the tag-switched reply was
                // actually sent. On a failed send the request is already removed and cannot be
                // retried.
                if (Transporter.getInstance().sendViaTagSwitch(reply, null)) {
                    counterParty.setEndpointState(EndpointState.normal);
                    EndpointFactory.handlePutEndpoint(counterParty);
                    LOG.log(Level.FINE, "Now associated with {0}", counterParty.getEndpointID());
                    addCounterPartyToConversation(counterParty, communityID);
                }
            } else {
                LOG.log(Level.FINE, "Accepted a relationship with {0} that has timed out", counterParty.getEndpointID());
            }
        }
    }

    /**
     * Rejects a relationship request. Intended to be called from the user interface, see {SalutationListener}.
     *
     * @param counterParty joining Endpoint
     * @param transactionID          coreTransactionID for this transaction
     * @param reason                 reason for rejection
     */
    public void rejectRelationship(Endpoint counterParty, TransactionID transactionID, Reason reason) {
        // The session is consumed as in acceptRelationship; if it is no longer connected the
        // rejection is dropped without a reply.
        MiviViaSession session = salutationServerSessions.remove(counterParty.getEndpointID());
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        if (session != null) {
            LOG.log(Level.FINEST, "Found miviVia server session to reject with");
            if (session.isConnected()) {
                LOG.log(Level.FINEST, "MiviVia server session is still connected");
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(reason));
                session.write(reply);
            } else {
                LOG.log(Level.FINE, "Not able to reject relationship, session ended");
            }
        } else {
            // Check for a core connection from a surrogate
            FlowID flowID = tagSwitchedRequests.get(counterParty);
            if (flowID != null) {
                tagSwitchedRequests.remove(counterParty);
                Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(transactionID, reason));
                reply.setFlowID(flowID);
                if (Transporter.getInstance().sendViaTagSwitch(reply, null)) {
                    LOG.log(Level.FINE, "Rejected relationship with {0}", counterParty.getEndpointID());
                }
            }
        }
    }

    /**
     * Notifies the listeners of a rejection in the salutation process.
     *
     * @param federationID federationID being rejected
     * @param endpointID endpointID involved in the rejection
     * @param reason       reason for the rejection
     */
    void handleNotifySalutationRejected(FederationID federationID, EndpointID endpointID, Reason reason) {
        listeners.forEach(listener -> {
            try {
                listener.salutationRejected(federationID, endpointID, reason);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Exception while processing salutationRejected -> {0}, {1}, {2} : {3}",
                        new Object[]{federationID, endpointID, reason, ex});
                ex.printStackTrace();
            }
        });
    }

    /**
     * Associates a counterParty with the community they are joining
     *
     * @param counterParty joining
     * @param communityID conversationID of community to join, if there is one
     */
    void addCounterPartyToConversation(Endpoint counterParty, ConversationID communityID) {
        // Only the federation is added, with the current time and the flag false.
        if (communityID != null) {
            // Only the federation is added to the community, not the individual device
            FederationID federationID = counterParty.getFederationID();
            LOG.log(Level.FINE, "Attempting to add {0} to community {1}", new Object[]{federationID, communityID});
            ConversationFactory.handleAddSubscribersToConversation(communityID, Collections.singletonList(federationID), false,
                    MiviVia.getSystemCurrentTimeMillis());
        }
    }

    /**
     * Accepts federation from other endpoint.
     *
     * @param counterParty Endpoint to accept federation from
     * @param coreTransactionID transactionID for this transaction
     */
    public void acceptFederation(Endpoint counterParty, TransactionID coreTransactionID) {
        // The session is removed before requestToJoin is asked, so it is gone whether or not the
        // join is allowed.
        MiviViaSession session = salutationServerSessions.remove(counterParty.getEndpointID());
        if (ConnectionAgent.getInstance().requestToJoin(counterParty)) {
            Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
            if (session != null) {
                if (session.isConnected()) {
                    finishFederating(counterParty);
                    session.write(new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(),
                            Payload.requestRelationshipReply(myEndpoint)).toString());
                    LOG.log(Level.FINE, "Now associated with {0}", counterParty.getEndpointID());
                } else {
                    LOG.log(Level.FINE, "Not able to accept connection, session ended");
                }
            } else {
                FlowID flowID = tagSwitchedRequests.get(counterParty);
                if (flowID != null) {
                    tagSwitchedRequests.remove(counterParty);
                    Packet reply = new Packet(myEndpoint.getEndpointID(), counterParty.getSignet(), Payload.requestRelationshipReply(myEndpoint, coreTransactionID));
                    reply.setFlowID(flowID);
                    if (Transporter.getInstance().sendViaTagSwitch(reply, null)) {
                        finishFederating(counterParty);
                    }
                } else {
                    LOG.log(Level.FINE, "Accepted federation with {0} that has timed out", counterParty.getEndpointID());
                }
            }
        } else {
            // When the join is refused, no reply is sent: the session is destroyed, or the pending
            // tag-switched request is forgotten.
            if (session != null) {
                session.destroy();
            } else {
                tagSwitchedRequests.remove(counterParty);
            }
        }
    }

    /**
     * Finishes federating, moves the endpoint to the normal state and stores it
     *
     * @param counterParty to finish federating with
     */
    private void finishFederating(Endpoint counterParty) {
        counterParty.setEndpointState(EndpointState.normal);
        EndpointFactory.handlePutEndpoint(counterParty);
    }

    /**
     * Deletes the endpoint locally and tells my federation about it. For a device of my own federation a fraud assist
     * is registered with the replicator.
     *
     * @param endpointID endpoint to remove
     * @return true if successfully removed
     */
    public boolean removeDevice(EndpointID endpointID) {
        // The cached signet is removed first so it cannot stand in for a fresh one when recovering
        // the relationship later.
        purgeCache(endpointID); // Cached signets are not allowed to get in the way of recovering a broken relationship with device
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint == null) {
            return false;
        } else {
            FederationID counterPartyFederationID = endpoint.getFederationID();
            // Get the endpointID of the replicator from our federation
            EndpointID replicatorID = Transporter.getInstance().getReplicatorEndpointID();
            Semaphore semaphore = new Semaphore(0);
            AtomicBoolean result = new AtomicBoolean(false);
            long when = MiviVia.getSystemCurrentTimeMillis();
            EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
            // Handle this locally before telling anyone else
            EndpointFactory.handleDeleteEndpoint(endpointID, counterPartyFederationID, when);
            Transporter.getInstance().sendToFederation(myFederationID, Payload.deleteEndpoint(endpointID, counterPartyFederationID));
            if (Objects.equals(myFederationID, counterPartyFederationID)) {
                // Deleting a device from my federation
                if (replicatorID != null) {
                    Payload payload = Payload.assistRequest(AssistanceType.fraud, myEndpointID, endpointID, when, null);
                    // The 5 second request timeout is what ends the wait below through nak, since
                    // acquire has no timeout of its own.
                    Transporter.getInstance().sendRequest(replicatorID, payload, TimeUnit.SECONDS.toMillis(5), new ReplyHandler() {
                        @Override
                        public void ack(Payload payload) {
                            if (!payload.getBooleanValue()) {
                                LOG.log(Level.FINE, "Failed to register fraud assist, status is false");
                            } else {
                                LOG.log(Level.FINE, "Registered fraud assist");
                                result.set(true);
                            }
                            semaphore.release();
                        }

                        @Override
                        public void nak() {
                            LOG.log(Level.FINE, "Failed to register fraud assist, timeout");
                            semaphore.release();
                        }
                    });
                    try {
                        semaphore.acquire();
                        // For my own federation the result is the replicator's status, not the
                        // local delete, which has already happened.
                        return result.get();
                    } catch (InterruptedException ex) {
                        return false;
                    }
                } else {
                    // Without a replicator the device is still deleted locally and announced, but
                    // false is returned.
                    return false;
                }
            } else {
                // Deleting a device of another federation
                return true;
            }
        }
    }

    /**
     * Looks up the signet of a counterParty and, if it belongs to my federation, requests the relationship again.
     *
     * @param counterPartyID torn chain counterParty
     */
    public void attemptCohortRecoveryOf(EndpointID counterPartyID) {
        if (counterPartyID == null) {
            return;
        }
        // Only human endpoints try cohort recovery.
        if (!Constants.I_AM_A_HUMAN) {
            return;
        }
        LOG.log(Level.FINE, "Attempting cohortRecovery of {0}", counterPartyID);
        Projection projection = new Projection().setApplicationDefinedTag("cohortRecovery").addProjectionEntry(new ProjectionEntry()
                .setApplicationDefinedTag("get signet by endpointID").addMatchAnyField(FieldType.endpointID, Collections.singletonList(counterPartyID.toString()))
                .addReturnField(FieldType.signet));
        LookupService.lookup(projection, new ReplyHandler() {
            @Override
            public void ack(Payload payload) {
                try {
                    LookupResults lookupResults = payload.getLookupResults();
                    if (lookupResults == null) {
                        return;
                    }
                    List<Signet> signets = new ArrayList<>();
                    lookupResults.lookupResults.forEach(lookupResult -> LookupService.extractSignetsFromLookupResult(signets, lookupResult, LOG));
                    if (!signets.isEmpty()) {
                        // Only the first signet's federation is checked, but the whole list is
                        // passed on.
                        Signet signet = signets.get(0);
                        // Don't try to get cohort counterParties from outside my federation
                        if (EndpointFactory.getMyFederationID().equals(signet.getFederationID())) {
                            LOG.log(Level.INFO, "Repairing cohort with member {0}", counterPartyID);
                            requestRelationship(signets, false, false, null);
                        } else {
                            LOG.log(Level.INFO, "Cohort counterParty {0} is not part of my federation", counterPartyID);
                        }
                    }
                } catch (Exception ex) {
                    LOG.log(Level.FINE, "Fault during endpoint signet lookup", ex);
                }
            }

            @Override
            public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed endpoint signet lookup");
            }
        }, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Revokes a relationship with the entire federation. Each member of my federation is told, directly or through an
     * assist request left at the replicator, and the revocation is then handled locally.
     * Optionally puts the federation on the outcast list.
     *
     * @param counterPartyFederationID counterParty federationID to revoke
     * @param makeOutcast              true if this should be an outcast relationship
     */
    public void revokeRelationship(FederationID counterPartyFederationID, boolean makeOutcast) {
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        // Revoking my own federation is refused before anything is sent.
        if (myFederationID.equals(counterPartyFederationID)) {
            throw new MiviViaException("Not allowed to revoke your own federation");
        } else {
            long when = MiviVia.getSystemCurrentTimeMillis();
            List<EndpointID> myFederationMemberIDs = EndpointFactory.getFederationMemberIDs(myFederationID);
            EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
            myFederationMemberIDs.remove(myEndpointID);
            Transporter transporter = Transporter.getInstance();
            Payload payload = Payload.revokeRelationship(counterPartyFederationID, makeOutcast, when);
            // Send to all federation members, if they can't get it, leave a note at the replicator.
            myFederationMemberIDs.forEach(memberID -> {
                // A member that is not connected, or for which the send fails, gets an assist
                // request left at the replicator instead, carrying the same timestamp.
                if (transporter.isConnected(memberID)) {
                    if (!transporter.send(memberID, payload)) {
                        Payload assistRequestPayload = Payload.revokeRelationshipAssistRequest(memberID, counterPartyFederationID, makeOutcast, when);
                        transporter.sendToReplicator(assistRequestPayload, assistRequestPayload.toString());
                    }
                } else {
                    Payload assistRequestPayload = Payload.revokeRelationshipAssistRequest(memberID, counterPartyFederationID, makeOutcast, when);
                    transporter.sendToReplicator(assistRequestPayload, assistRequestPayload.toString());
                }
            });
            // Handle this myself
            handleRevokeRelationship(counterPartyFederationID, makeOutcast, when, true);
        }
    }

    /**
     * Handles a request to revoke a relationship
     *
     * @param counterPartyFederationID counterParty federation to break free from
     * @param makeOutcast              if true, add federation to outcast list
     * @param when                     when the request was processed by the generating endpoint
     * @param revokedByMe              true if the revocation was started by this endpoint
     */
    public void handleRevokeRelationship(FederationID counterPartyFederationID, boolean makeOutcast, long when, boolean revokedByMe) {
        LOG.log(Level.FINE, "Revoking relationship with {0}, makeOutcast is {1}", new Object[]{counterPartyFederationID, makeOutcast});
        // This is captured before any delete, so the purge below depends on whether a relationship
        // existed beforehand.
        boolean iHaveARelationshipWithCounterParty = EndpointFactory.doIHaveARelationshipWith(counterPartyFederationID);
        if (revokedByMe) {
            Transporter transporter = Transporter.getInstance();
            List<Endpoint> counterPartyMembers = EndpointFactory.getFederationMembers(counterPartyFederationID);
            FederationID myFederationID = EndpointFactory.getMyFederationID();
            // For each counterParty member, ask for my federation to be deleted there and delete the member locally
            counterPartyMembers.forEach(counterPartyMember -> {
                EndpointID counterPartyID = counterPartyMember.getEndpointID();
                Payload payload = Payload.deleteFederationAssistRequest(counterPartyID, myFederationID, when);
                // Check if we are the replicator or the guy sending things to it
                if (Constants.I_AM_A_REPLICATOR) {
                    if (!transporter.sendToMCP(payload)) {
                        LOG.log(Level.FINE, "Delete federation assist queued");
                    }
                } else if (!Constants.I_AM_A_REST_GATEWAY) {
                    if (!transporter.sendToReplicator(payload)) {
                        LOG.log(Level.FINE, "Delete federation assist queued");
                    }
                }
                LOG.log(Level.FINE, "Locally delete counterParty {0}", counterPartyID);
                EndpointFactory.handleDeleteEndpoint(counterPartyID, counterPartyFederationID, when);
            });
        } else {
            LOG.log(Level.FINE, "Locally delete federation {0}", counterPartyFederationID);
            EndpointFactory.handleDeleteFederation(counterPartyFederationID, when);
        }
        if (makeOutcast) {
            LOG.log(Level.FINE, "Outcast federation {0}", counterPartyFederationID);
            EndpointFactory.outcastFederation(counterPartyFederationID, when);
            if (!iHaveARelationshipWithCounterParty) {
                EndpointFactory.purgeFederation(counterPartyFederationID, null);
            }
        }
    }

    /**
     * @return true if the server is running, this means that the navigator is waiting for salutation requests.
     */
    private boolean isServerRunning() {
        return salutationServerRunning;
    }

    /**
     * @return true if the navigator policy is unrestricted or hybrid.
     */
    boolean isPeerToPeerEnabled() {
        return NavigatorPolicy.unrestricted.equals(navigatorPolicy) || NavigatorPolicy.hybrid.equals(navigatorPolicy);
    }

    /**
     * @return true if the navigator policy is offLine.
     */
    boolean isOffLineEnabled() {
        return NavigatorPolicy.offLine.equals(navigatorPolicy);
    }

    /**
     * Sets which type of connection navigator employs between the primary, replicator and peers
     * unrestricted > hybrid > coreOnly > offLine
     *
     * @param policy to be in effect
     */
    public void setNavigatorPolicy(NavigatorPolicy policy) {
        // The outer switch is on the current policy and the inner one on the requested policy. A
        // request for the same level or a sibling level does nothing, because the inner default
        // branch is empty. For example, going from hybrid to unrestricted leaves the policy at
        // hybrid, and going from offLine to offLine is ignored.
        switch (navigatorPolicy) {
            case hybrid, unrestricted -> {
                switch (policy) {
                    case coreOnly -> {
                        navigatorPolicy = policy;
                        LOG.log(Level.FINER, "Starting coreOnly mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                    }
                    case offLine -> {
                        navigatorPolicy = policy;
                        LOG.log(Level.FINER, "Starting off line mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                    }
                    default -> {
                    }
                }
            }
            case coreOnly -> {
                switch (policy) {
                    case hybrid, unrestricted -> {
                        navigatorPolicy = policy;
                        LOG.log(Level.FINER, "Starting {0} mode", policy);
                        if (!isServerRunning()) {
                            startSalutationServer();
                        }
                    }
                    case offLine -> {
                        LOG.log(Level.FINER, "Starting off line mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                        // On this path the policy is assigned after the server is stopped, while
                        // the other branches assign it first. Code that reads navigatorPolicy in
                        // between sees coreOnly until the stop has run.
                        navigatorPolicy = policy;
                    }
                    default -> {
                    }
                }
            }
            case offLine -> {
                switch (policy) {
                    case hybrid, unrestricted -> {
                        navigatorPolicy = policy;
                        LOG.log(Level.FINER, "Starting {0} mode", policy);
                        if (!isServerRunning()) {
                            startSalutationServer();
                        }
                    }
                    case coreOnly -> {
                        navigatorPolicy = policy;
                        LOG.log(Level.FINER, "Starting coreOnly mode");
                        if (isServerRunning()) {
                            stopSalutationServer();
                        }
                    }
                    default -> {
                    }
                }
            }
            // This default is reached only if the current policy is outside the four handled
            // values; it logs the requested policy, not the current one.
            default -> LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
        }
    }

    /**
     * Shuts down all services and removes listeners
     */
    public void shutdown() {
        // The keepRunning flag makes shutdown run at most once; later calls do nothing.
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutdown");
            // shutdownNow also drops the 30 minute timeouts still scheduled for pending
            // tag-switched requests.
            executorService.shutdownNow();
            // Clear from memory so as not to remain in memory even if no storage is available ;-}
            signetCache.clear();
            stopSalutationServer();
            listeners.clear();
        }
    }

    /**
     * Starts server for processing requests for relationships
     */
    private void startSalutationServer() {
        ServerBootstrap serverBootstrap = Transporter.getInstance().createServer(Transporter.ServerHandlerType.salutation);
        ChannelFuture ipv4ChannelFuture = serverBootstrap.bind(Navigator.getInstance().getSalutationIPV4Port());
        ChannelFuture ipv6ChannelFuture = serverBootstrap.bind(Navigator.getInstance().getSalutationIPV6Port());
        ipv4ServerFuture = ipv4ChannelFuture;
        ipv6ServerFuture = ipv6ChannelFuture;
        ipv4ChannelFuture.addListener(future -> {
            if (future.isSuccess()) {
                LOG.log(Level.FINE, "IPv4 Salutation Server Running");
                // The flag is set from a Netty callback when either address family binds, so one
                // successful bind counts as running.
                salutationServerRunning = true;
            } else {
                LOG.log(Level.SEVERE, "IPv4 Failed to start Salutation Server");
            }
        });
        ipv4ChannelFuture.channel().closeFuture().addListener(
                future -> LOG.log(Level.FINE, "IPv4 Salutation Server Stopped"));
        ipv6ChannelFuture.addListener(future -> {
            if (future.isSuccess()) {
                LOG.log(Level.FINE, "IPv6 Salutation Server Running");
                salutationServerRunning = true;
            } else {
                LOG.log(Level.SEVERE, "IPv6 Failed to start Salutation Server");
            }
        });
        ipv6ChannelFuture.channel().closeFuture().addListener(
                future -> LOG.log(Level.FINE, "IPv6 Salutation Server Stopped"));
    }

    /**
     * Stops server for processing requests for relationships
     */
    private void stopSalutationServer() {
        // The flag is cleared and the bound channels are closed.
        salutationServerRunning = false;
        if (ipv4ServerFuture != null) {
            ipv4ServerFuture.channel().close();
            ipv4ServerFuture = null;
        }
        if (ipv6ServerFuture != null) {
            ipv6ServerFuture.channel().close();
            ipv6ServerFuture = null;
        }
    }

    /**
     * Removes the federation from the federation cache.
     *
     * @param federationID federation to remove from the cache
     */
    public void purgeCache(FederationID federationID) {
        LOG.log(Level.FINE, "Purged cache for federation {0}", federationID);
        if (federationCache.remove(federationID)) {
            LOG.log(Level.FINE, "Federation {0} removed", federationID);
            writeBackCache();
        }
    }

    /**
     * Removes all traces of the endpoint from the caches
     *
     * @param endpoint the user wishes to be forgotten
     */
    private void purgeCache(Endpoint endpoint) {
        EndpointID endpointID = endpoint.getEndpointID();
        LOG.log(Level.FINER, "Purging endpoint {0}", endpointID);
        // Iterating a CopyOnWriteArrayList works on a snapshot, so removing inside the loop does
        // not throw. The break means only the first signet for the endpoint is removed.
        for (Signet signet : signetCache) {
            if (signet.getEndpointID().equals(endpointID)) {
                signetCache.remove(signet);
                LOG.log(Level.FINEST, "Removed signet for {0}", endpointID);
                writeBackCache();
                break;
            }
        }
        // Unlike the EndpointID overload, this also drops the federation from the federation
        // cache.
        purgeCache(endpoint.getFederationID());
    }

    /**
     * Removes all traces of the endpoint from the signet cache
     *
     * @param endpointID the user wishes to be forgotten
     */
    public void purgeCache(EndpointID endpointID) {
        LOG.log(Level.FINER, "Purging cache for endpoint {0}, but not the federation", endpointID);
        for (Signet signet : signetCache) {
            if (signet.getEndpointID().equals(endpointID)) {
                signetCache.remove(signet);
                writeBackCache();
                break;
            }
        }
    }

    /**
     * Handles changes in existing endpoints and new endpoints
     *
     * @param endpoint   endpoint new or changed
     * @param changeType insertion, update or delete
     * @param changeTarget endpoint or federation
     */
    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        // Once an endpoint is added, its cached signet and federation entry are no longer needed
        // and are purged.
        if (ChangeType.add.equals(changeType)) {
            purgeCache(endpoint);
        }
    }

    /**
     * Handles deleted endpoints and federation
     *
     * @param detail    deleted endpoint
     * @param changeTarget endpoint or federation
     */
    @Override
    public void endpointDeleted(Endpoint detail, ChangeTarget changeTarget) {
        if (ChangeTarget.endpoint.equals(changeTarget)) {
            purgeCache(detail);
        }
    }
}
