/*
 * Answers projection queries by turning each projection entry's match fields into
 * subscription-manager and conversation-store lookups, filtering the hits through exclusion lists,
 * and packing the encoded values into LookupResults. Queries from this endpoint either run locally
 * through processLocalProjection or go to a replicator, and projections from other endpoints are
 * answered by handleProcessProjection, which sends one reply back to the origin under the
 * request's transaction ID. Results meant for application listeners go into a static unbounded
 * queue, which one background thread, started when the class loads, drains and hands to each
 * registered listener. All state is static and shared by every caller, and shutdown stops that
 * thread and drops the listeners and any queued results.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.MiviVia;
import io.miviVia.common.GeoLocation;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.PostSummary;
import io.miviVia.conversation.SortedConversations;
import io.miviVia.conversation.SortedReplies;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.tag.TagID;
import io.miviVia.utils.MiviViaThreadFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Class: LookupService</p>
 * Lookup service allows an Endpoint to query a Replicator, and gather additional information
 * from the replicator's subscription manager.
 */
public final class LookupService {
    private final static Logger LOG = 
        Logger.getLogger(LookupService.class.getSimpleName());
    /**
     * Listeners that receive dispatched results. The copy-on-write list lets the dispatcher thread
     * iterate while other threads add or remove listeners without locking, and addIfAbsent keeps
     * each listener in the list at most once.
     */
    private final static CopyOnWriteArrayList<LookupServiceListener> 
        LISTENERS = new CopyOnWriteArrayList<LookupServiceListener>();
    /**
     * Unbounded hand-off between any thread calling handleLookupResults and the dispatcher thread.
     * offer never blocks and never refuses for capacity, so results pile up here if listeners are
     * slower than producers.
     */
    private static final BlockingQueue<LookupResults>
        EVENT_QUEUE = new LinkedBlockingQueue<LookupResults>();
    /**
     * A single worker thread, so listener callbacks run one result at a time, in queue order, and
     * never on the thread that queued the result.
     */
    private static final ScheduledExecutorService
        EXECUTOR = Executors.newScheduledThreadPool(1, new MiviViaThreadFactory("Lookup Service"));
    /**
     * Processors that receive external projections. Copy-on-write for the same reason as
     * LISTENERS: registration can change while handleProcessExternalProjection iterates.
     */
    private static final CopyOnWriteArrayList<ExternalProjectionProcessorInterface>
        EXTERNAL_PROCESSORS = new CopyOnWriteArrayList<ExternalProjectionProcessorInterface>();
    

    
    /**
     * Cleared only by shutdown. The dispatcher loop checks it both before each wait and after each
     * take, so a result taken after shutdown is dropped instead of delivered.
     */
    private static boolean keepRunning = true;
    
    /**
     * Thirty days in milliseconds (30 × 86,400,000 = 2,592,000,000). It is subtracted from the
     * current time in lookupReturnValuesByEndpointIDs to form the cutoff used to decide whether an
     * endpoint is discoverable.
     */
    private static final long DISCOVERY_GRACE_PERIOD = TimeUnit.DAYS.toMillis(30);
    
    static {
        // Runs once when the class is first initialized, so the dispatcher thread exists before
        // any result can be queued. Any first use of this class, even registering a listener,
        // starts the thread.
        startEventHandler();
    }
    
    /**
     * Submits the one long-running task on EXECUTOR. The task blocks on the queue and, for each
     * result, calls every listener in registration order, until keepRunning turns false.
     */
    private static void startEventHandler() {
        LOG.log(Level.INFO, "Starting lookup result event handler");
        EXECUTOR.submit(() -> {
            while (keepRunning) {
                try {
                    // take blocks until a result arrives. shutdownNow interrupts this wait, and
                    // the catch below returns control to the loop condition, which then sees
                    // keepRunning.
                    LookupResults lookupResults = EVENT_QUEUE.take();
                    // Checked again because shutdown offers an empty LookupResults only to wake
                    // this thread; that wake-up result must not reach listeners.
                    if (keepRunning) {
                        LISTENERS.forEach((listener) -> {
                            // Each listener gets its own try, so a listener that throws neither
                            // skips the listeners after it nor ends the dispatcher thread.
                            try {
                                listener.handleLookupResult(lookupResults);
                            }
                            catch(Exception ex) {
                                // Faults raised while shutdown is clearing state are dropped
                                // without logging.
                                if (keepRunning) {
                                    LOG.log(Level.INFO, "Fault in event dispatcher", ex);
                                }
                            }
                        });
                    }
                }
                catch(InterruptedException ex) {
                    // shutdown, no need to complain
                }
            }
        });
    }
    
    /**
     * Queues lookup results for delivery to the registered listeners
     * @param results the lookup results 
     */
    public static void handleLookupResults(LookupResults results){
        // The queue is unbounded, so offer always accepts and the call returns at once; delivery
        // happens later on the dispatcher thread. After shutdown, anything queued here reaches no
        // listener, because LISTENERS is empty and the flag is false.
        EVENT_QUEUE.offer(results);
    }
         
    /**
     * Adds a lookup service listener to the service. The lookup service
     * must be managed by the application. Never use single-use listeners.  
     * Every call to addLookupServiceListener must have a call to 
     * removeLookupServiceListener so that the MiviVia SDK can be 
     * safely garbage collected.
     * @param listener an instance of LookupServiceListener
     */
    public static void addLookupServiceListener(LookupServiceListener listener) {
        // addIfAbsent compares by equals, so registering the same listener twice still gives one
        // delivery per result.
        LISTENERS.addIfAbsent(listener);
    }

    /**
     * Removes a lookup service listener
     * @param listener an instance of LookupServiceListener
     */
    public static void removeLookupServiceListener(LookupServiceListener listener) {
        // Removal is by equals; removing a listener that was never added does nothing.
        LISTENERS.remove(listener);
    }
    
    /**
     * Adds an external projection processor to the service.
     * Never use single-use processors.  
     * Every call to addExternalProjectionProcessor must have a call to 
     * removeExternalProjectionProcessor so that the MiviVia SDK can be 
     * safely garbage collected.
     * @param processor an instance of ExternalProjectionProcessor
     */
    public static void addExternalProjectionProcessor(ExternalProjectionProcessorInterface processor) {
        // addIfAbsent keeps a processor from being registered twice, so each external projection
        // reaches it once.
        EXTERNAL_PROCESSORS.addIfAbsent(processor);
    }

    /**
     * Removes an external projection processor
     * @param processor an instance of ExternalProjectionProcessor
     */
    public static void removeExternalProjectionProcessor(ExternalProjectionProcessorInterface processor) {
        EXTERNAL_PROCESSORS.remove(processor);
    }
    
    /**
     * Performs a lookup of data from a replicator -or- from the local subscription service if the projectionScope
     * is local. The data will be delivered via LookupServiceListener's 
     * handleLookupResult. 
     * @param projection a Projection to analyze.
     */
    public static void lookup(Projection projection) {
        // Local scope never touches the network: the projection is answered from this process's
        // own stores, and the results go through the same listener queue as remote replies.
        if (ProjectionScope.local.equals(projection.projectionScope)) {
            // processLocalProjection wraps the results in a Payload and they are unwrapped again
            // here, so local and remote answers reach listeners as the same LookupResults shape.
            Payload payload = processLocalProjection(projection);
            handleLookupResults(payload.getLookupResults());
        } 
        else {
            // Remote scope: the request goes to a replicator and nothing here waits for the
            // answer, which arrives later through the transporter.
            Payload payload = Payload.lookup(EndpointFactory.getMyEndpointID(), projection);
            // When the send fails, listeners still get one answer for this projection: an empty
            // result set marked failedNoReplicator that carries the projection's
            // applicationDefinedTag, so it can be matched to the request.
            if (!Transporter.getInstance().sendToReplicator(payload)) {
                LookupResults lookupResults = new LookupResults();
                lookupResults.applicationDefinedTag = projection.applicationDefinedTag;
                lookupResults.lookupResultsStatus = LookupResultsStatus.failedNoReplicator;
                handleLookupResults(lookupResults);
            }
        }
    }
    
    /**
     * Performs a lookup of data from a replicator -or- from the local subscription service if the projectionScope
     * is local. The data will be delivered via the callback replyHandler.
     * @param projection a Projection to analyze.
     * @param replyHandler a ReplyHandler
     * @param timeToWait if positive, it will be raised to a minimum of 5 seconds.
     * @return true if the payload was successfully handled or transported, false otherwise.
     */
    public static boolean lookup(Projection projection,
            ReplyHandler replyHandler, 
            long timeToWait) {
        // Only positive waits are adjusted: 2000 becomes 5000 and 8000 stays 8000. Zero and
        // negative values pass through unchanged to sendRequestToCore.
        if (timeToWait > 0) {
            timeToWait = Math.max(TimeUnit.SECONDS.toMillis(5), timeToWait);
        }
        // The local path calls ack on the caller's thread before returning true, and timeToWait
        // plays no part in it.
        if (ProjectionScope.local.equals(projection.projectionScope)) {
            Payload payload = processLocalProjection(projection);
            replyHandler.ack(payload);
            return true;
        }
        else {
            // Unlike the listener overload, this one hands the request, the adjusted wait and the
            // handler to sendRequestToCore, so the reply goes to replyHandler instead of the
            // listener queue.
            if (Transporter.getInstance().sendRequestToCore(
                    Payload.lookup(EndpointFactory.getMyEndpointID(), projection, true), timeToWait, replyHandler)) {
                return true;
            }
            else {
                // A failed send is reported both through nak and through the false return, so a
                // caller that only watches the handler still learns of it.
                replyHandler.nak();
                return false;
            }
        }
    }

    /**
     * Processes a local projection
     * @param projection the projection, locally sourced
     * @return a payload packed with the encoded lookup results
     */
    public static Payload processLocalProjection(Projection projection) {
        // Mirrors handleProcessProjection with this endpoint as origin and a smaller set of
        // supported match fields. The four exclusion lists are filled once and shared by every
        // entry of the projection.
        LOG.log(Level.FINE, "Processing local projection {0}", projection.applicationDefinedTag);
        LookupResults lookupResults = new LookupResults();
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        List<EndpointID> excludeEndpointIDs = new ArrayList<>();
        List<MessageID> excludeMessageIDs = new ArrayList<>();
        List<ConversationID> excludeConversations = new ArrayList<>();
        List<FederationID> excludeFederationIDs = new ArrayList<>();
        // This endpoint's own ID is the origin for exclusion resolution and logging, and for the
        // parentConversationID and postReplyReference lookups.
        EndpointID originID = EndpointFactory.getMyEndpointID();
        gatherExclusions(originID, projection, subscriptionManager,
                excludeEndpointIDs, excludeMessageIDs, excludeConversations, excludeFederationIDs);
        lookupResults.applicationDefinedTag = projection.applicationDefinedTag;
        // Each entry yields at most one LookupResult. A fault anywhere in an entry is logged by
        // the outer catch and the remaining entries still run.
        projection.projectionEntries.forEach((projectionEntry) -> {
            try {
                LookupResult lookupResult = new LookupResult();
                lookupResult.applicationDefinedTag = projectionEntry.applicationDefinedTag;
                
                LOG.log(Level.FINE, "Processing local projection entry {0}",
                    lookupResult.applicationDefinedTag);            

                // Each match field is handled in its own try, so a bad value in one field, such as
                // an unparsable ID, skips only that field's lookup; whatever earlier fields put in
                // lookupResult stays.
                projectionEntry.matchAnyFields.forEach((matchFieldType, matchList)-> {
                    try {
                        switch(matchFieldType) {
                            case conversationType: {
                                ArrayList<ConversationType> conversationTypes = new ArrayList<>();
                                // Names that ConversationType.valueOf rejects are dropped without
                                // a log. If none are valid, the list is empty and this field adds
                                // nothing.
                                matchList.forEach((ct) -> {
                                    try {
                                        conversationTypes.add(ConversationType.valueOf(ct));
                                    }
                                    catch(Exception ex) {
                                        // ignore
                                    }
                                });
                                localLookupReturnValuesByConversationType(projectionEntry, conversationTypes,
                                        lookupResult, excludeConversations, excludeFederationIDs);
                                LOG.log(Level.FINER, "Local projection entry {0}, matchAny conversationType {1}", 
                                    new Object[]{lookupResult.applicationDefinedTag, matchList});
                                break;
                            }
                            case conversationID: {
                                // In this local path a conversationID match returns message IDs of
                                // a conversation, not the conversation bodies returned by the
                                // remote path.
                                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                                matchList.forEach((text) -> {
                                    conversationIDs.add(ConversationID.fromString(text));
                                });
                                localLookupReturnValuesByConversationReferences(projectionEntry, conversationIDs, 
                                        lookupResult, excludeFederationIDs, excludeMessageIDs);
                                LOG.log(Level.FINER, "Local projection entry {0}, matchAny messageIDs {1}", 
                                    new Object[]{lookupResult.applicationDefinedTag, matchList});
                            break;
                            }
                            case parentConversationID: {
                                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                                matchList.forEach((cid) -> {
                                    conversationIDs.add(ConversationID.fromString(cid));
                                });
                                // Shared with handleProcessProjection; with this endpoint as
                                // origin, stripping uses this endpoint's own federation
                                // information.
                                lookupReturnValuesByParentConversationIDs(originID,
                                        projectionEntry, conversationIDs, lookupResult, excludeConversations,
                                        excludeFederationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationID {2}", 
                                        new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                                break;
                            }
                            case postReplyReference: {
                                ArrayList<PostReplyReference> postReplyReferences = new ArrayList<>();
                                matchList.forEach((text) -> {
                                    // Each value must be a JSON object text; a parse failure skips
                                    // the whole postReplyReference field for this entry.
                                    postReplyReferences.add(PostReplyReference.fromJSON(new JSONObject(text)));
                                });
                                lookupReturnValuesByPostReplyReferences(originID, projectionEntry, 
                                    postReplyReferences, lookupResult, excludeFederationIDs, excludeMessageIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny postReplyReferences {2}", 
                                        new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                            break;
                            }
                            default: {
                                LOG.log(Level.WARNING, "Fault: Local projection entry {0}, matchAny unsupported field {1}", 
                                    new Object[]{lookupResult.applicationDefinedTag, matchFieldType});
                            break;
                            } 
                        }
                    }
                    catch(Exception ex1) {
                        LOG.log(Level.WARNING, "Fault processing local projection, matchAny fieldType = {0}, ex = {1}", 
                            new Object[]{matchFieldType, ex1});
                    }
                });

                projectionEntry.matchAllFields.forEach((matchFieldType, matchList)-> {
                });  
                                
                // Entries that found nothing are left out, so positions in lookupResults do not
                // line up with projectionEntries; each result carries its own entry's
                // applicationDefinedTag.
                if (lookupResult.hasResults()) {
                    lookupResults.lookupResults.add(lookupResult);
                    LOG.log(Level.FINE, "lookup {0} for local projection entry {1}, added lookupResult", 
                        new Object[]{projection.applicationDefinedTag, lookupResult.applicationDefinedTag});
                }
            }
            catch(Exception ex) {
                LOG.log(Level.WARNING, "Fault processing local projection, projectionEntry {0}, ex = {1}", 
                    new Object[]{projectionEntry.toString(), ex});
            }
        });
        // The payload is addressed from this endpoint. The listener overload of lookup unwraps it
        // again, while the ReplyHandler overload passes it to ack as is.
        return Payload.lookupResults(EndpointFactory.getMyEndpointID(), lookupResults);
    }

    /**
     * Only the conversation return field is answered; associated mode only logs and adds nothing.
     * All IDs of every requested type are collected, then filtered for exclusions and optionally
     * paged.
     */
    private static void localLookupReturnValuesByConversationType(ProjectionEntry projectionEntry, 
        List<ConversationType> conversationTypes, LookupResult lookupResult,
        List<ConversationID> excludeConversations,
        List<FederationID> excludedFederationIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results searching {0} conversationTypes", 
                new Object[]{conversationTypes.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results");
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case conversation: {
                        List<ConversationID> conversationIDs = new ArrayList<>();
                        // IDs are concatenated type by type, so a conversation listed under two
                        // requested types would appear twice in the list passed on.
                        conversationTypes.forEach((conversationType) -> {
                            conversationIDs.addAll(
                                ConversationFactory.getAllConversationIDsByType(conversationType));
                        });
                        addLocalConversationsToReturnValues(projectionEntry, conversationIDs, lookupResult,
                            excludeConversations, excludedFederationIDs);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }    

    /**
     * Unlike addConversationsToReturnValues, each conversation is encoded with toString rather
     * than compact JSON, and the paged branch hands the whole ID list to the factory to sort and
     * slice.
     */
    private static void addLocalConversationsToReturnValues(ProjectionEntry projectionEntry,
        List<ConversationID> conversationIDs, LookupResult lookupResult,
        List<ConversationID> excludeConversationIDs,
        List<FederationID> excludedFederationIDs) {
        // removeAll edits the caller's list in place. Excluded IDs are gone before paging, so they
        // do not take up page slots.
        conversationIDs.removeAll(excludeConversationIDs);
        if (projectionEntry.isPaginated()) {
            // An empty list after exclusions yields next = -1 without calling the factory.
            if (!conversationIDs.isEmpty()) {
                // A null limit means no cap; Long.MAX_VALUE is passed so the page runs to the end
                // of the list.
                long limit = (projectionEntry.limit != null)?projectionEntry.limit:Long.MAX_VALUE;
                SortedConversations sortedConversations =
                        ConversationFactory.getPageOfSortedConversationIDs(conversationIDs,
                            projectionEntry.sortOrder, projectionEntry.startPosition, limit);
                for(ConversationID conversationID : sortedConversations.conversationIDs) {
                    // Owner-federation filtering happens after paging, so a page can return fewer
                    // conversations than limit while next still refers to the full page the
                    // factory produced.
                    if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                        Conversation conversation = ConversationFactory.getConversation(conversationID);
                        if (conversation != null) {
                            // computeIfAbsent creates the list on the first hit only, so an entry
                            // where nothing survives has no conversation key at all. getBytes uses
                            // the platform default charset.
                            lookupResult.returnValues.computeIfAbsent(FieldType.conversation,
                                type -> new ArrayList<>()).add(conversation.toString().getBytes());
                        }
                    }
                }
                // next is copied from the factory's page, whatever was filtered out after the page
                // was taken.
                lookupResult.next = sortedConversations.next;
            }
            else {
                lookupResult.next = -1L;
            }
        }
        else {
            // The non-paged branch returns every remaining conversation in list order and leaves
            // next unchanged.
            for(ConversationID conversationID : conversationIDs) {
                if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                        lookupResult.returnValues.computeIfAbsent(FieldType.conversation,
                            type -> new ArrayList<>()).add(conversation.toString().getBytes());
                    }
                }
            }
        }
    }    

    /**
     * Answers only the messageID return field; associated mode only logs. Any other requested
     * return field logs a warning and adds nothing.
     */
    private static void localLookupReturnValuesByConversationReferences(ProjectionEntry projectionEntry,
        List<ConversationID> conversationIDs, LookupResult lookupResult,
        List<FederationID> excludeFederationIDs, List<MessageID> excludeMessageIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results, searching {0} conversationIDs", 
                new Object[]{conversationIDs.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results");
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case messageID: {
                        // An empty matchList makes get(0) throw, and the caller's per-field catch
                        // logs it; IDs after the first are ignored.
                        ConversationID conversationID = conversationIDs.get(0); // only one conversation allowed
                        // Paging applies only when isPaginated. For example, paginated with limit
                        // 20 and startPosition 40 asks for 20 IDs from index 40; a non-paginated
                        // entry asks for everything from index 0.
                        long count = (projectionEntry.isPaginated() && projectionEntry.limit != null)?
                            projectionEntry.limit:Long.MAX_VALUE;
                        long beginIndex = projectionEntry.isPaginated()?
                            projectionEntry.startPosition:0;
                        SortedReplies sortedReplies = ConversationFactory.getSortedMessageIDs(
                            conversationID, projectionEntry.sortOrder, beginIndex, count);
                        // Excluded message IDs are removed after the page is fetched, so a page
                        // may come back short while next keeps the factory's value.
                        sortedReplies.replyIDs.removeAll(excludeMessageIDs);
                        List<byte[]> byteArrayList = new ArrayList<>();
                        sortedReplies.replyIDs.forEach((id) -> {
                            // Replies owned by an excluded federation are skipped too; each kept
                            // ID is sent as the bytes of its string form.
                            if (!excludeFederationIDs.contains(id.getOwner())) {
                                byteArrayList.add(id.toString().getBytes());
                            }
                        });
                        lookupResult.returnValues.computeIfAbsent(FieldType.messageID,
                            type -> new ArrayList<>()).addAll(byteArrayList);
                        lookupResult.next = sortedReplies.next;
                        break;
                    }
                    default: {
                        LOG.log(Level.WARNING, "Unsupported return type [{0}] for projection {1}", 
                                new Object[]{returnField, projectionEntry});
                        break;
                    }
                }
            });
        }
    }    

    /**
     * Shuts down the lookup service -- application is in process of terminating
     */
    public static void shutdown() {
        // Guarded by keepRunning, so a second call does nothing. shutdownNow interrupts the
        // dispatcher's take, and the cleared listener list keeps any result already taken from
        // reaching a listener.
        if (keepRunning) {
            EXECUTOR.shutdownNow();
            LISTENERS.clear();
            keepRunning = false;
            // keepRunning is already false when the wake-up result below is offered, so once the
            // thread returns from take it skips dispatch and leaves the loop; queued results are
            // discarded first.
            EVENT_QUEUE.clear();

            // release event handler thread
            EVENT_QUEUE.offer(new LookupResults());
        }
    }
    
    /**
     * Passes an external projection to every registered external projection processor
     * @param originID the endpointID of the origin
     * @param projection the projection
     * @param transactionID the associated transaction ID
     */
    public static void handleProcessExternalProjection(EndpointID originID, Projection projection, 
        TransactionID transactionID) {
        // Every registered processor gets the same arguments, in registration order, on the
        // caller's thread. An exception from one processor propagates to the caller and the
        // processors after it are not called.
        EXTERNAL_PROCESSORS.forEach((processor)-> {
            processor.handleProcessExternalProjection(originID, projection, transactionID);
        });
    }

    /**
     * Processes a projection and sends the lookup results back to the origin
     * @param originID the endpointID of the origin
     * @param projection the projection
     * @param transactionID the associated transaction ID
     */
    public static void handleProcessProjection(EndpointID originID, Projection projection, 
        TransactionID transactionID) {
        // Runs on behalf of a remote origin: exclusions are resolved once, every entry is
        // answered, and one reply with all non-empty results goes back to originID, even when
        // every entry failed or found nothing.
        LOG.log(Level.FINE, "Processing projection {0} for {1}", new Object[]{projection.applicationDefinedTag, originID});
        LookupResults lookupResults = new LookupResults();
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        List<EndpointID> excludeEndpointIDs = new ArrayList<>();
        List<MessageID> excludeMessageIDs = new ArrayList<>();
        List<ConversationID> excludeConversations = new ArrayList<>();
        List<FederationID> excludeFederationIDs = new ArrayList<>();
        gatherExclusions(originID, projection, subscriptionManager, excludeEndpointIDs, 
                excludeMessageIDs, excludeConversations, excludeFederationIDs);
        // Shared by all entries of this projection. An endpoint whose associated details or signet
        // were already returned is recorded here, so later signet lookups in the same reply skip
        // it.
        HashSet<EndpointID> foundEndpointIDs = new HashSet<>();

        lookupResults.applicationDefinedTag = projection.applicationDefinedTag;
        projection.projectionEntries.forEach((projectionEntry) -> {
            try {
                LookupResult lookupResult = new LookupResult();
                lookupResult.applicationDefinedTag = projectionEntry.applicationDefinedTag;
                
                LOG.log(Level.FINE, "Processing projection entry {0} for {1}", 
                    new Object[]{lookupResult.applicationDefinedTag, originID});            

                // As in processLocalProjection, each match field has its own try, so one bad value
                // list costs only that field's lookup for this entry.
                projectionEntry.matchAnyFields.forEach((matchFieldType, matchList)-> {
                    try {
                        switch(matchFieldType) {
                            case conversationType: {
                                ArrayList<ConversationType> conversationTypes = new ArrayList<>();
                                matchList.forEach((ct) -> {
                                    try {
                                        // Names that valueOf rejects are skipped without a log,
                                        // leaving only the valid types.
                                        conversationTypes.add(ConversationType.valueOf(ct));
                                    }
                                    catch(Exception ex) {
                                        // ignore
                                    }
                                });
                                lookupReturnValuesByConversationType(originID, projectionEntry, conversationTypes,
                                        lookupResult, excludeConversations, excludeFederationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationType {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                                break;
                            }
                            // Here conversationID returns conversations, communities, post
                            // summaries or titles, not message IDs as in the local path.
                            case conversationID: {
                                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                                matchList.forEach((cid) -> {
                                    conversationIDs.add(ConversationID.fromString(cid));
                                });
                                lookupReturnValuesByConversationIDs(originID, projectionEntry, conversationIDs, 
                                        lookupResult, excludeConversations, excludeFederationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationID {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                            break;
                            }
                            // Each value names a parent; what comes back depends on the entry's
                            // return fields, as routed by
                            // lookupReturnValuesByParentConversationIDs.
                            case parentConversationID: {
                                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                                matchList.forEach((cid) -> {
                                    conversationIDs.add(ConversationID.fromString(cid));
                                });
                                lookupReturnValuesByParentConversationIDs(originID,
                                        projectionEntry, conversationIDs, lookupResult, excludeConversations,
                                        excludeFederationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny conversationID {2}", 
                                        new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                                break;
                            }
                            case postReplyReference: {
                                ArrayList<PostReplyReference> postReplyReferences = new ArrayList<>();
                                matchList.forEach((text) -> {
                                    postReplyReferences.add(PostReplyReference.fromJSON(new JSONObject(text)));
                                });
                                lookupReturnValuesByPostReplyReferences(originID, projectionEntry, 
                                    postReplyReferences, lookupResult, excludeFederationIDs, excludeMessageIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny postReplyReferences {2}", 
                                        new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                            break;
                            }
                            // The value list is ignored: every public replicator known to the
                            // subscription manager, minus excluded endpoints, is looked up.
                            case publicReplicator: {
                                List<EndpointID> publicReplicatorIDs = subscriptionManager.getPublicReplicatorIDs();
                                publicReplicatorIDs.removeAll(excludeEndpointIDs);
                                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs, subscriptionManager, 
                                        lookupResult, publicReplicatorIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, match all public replicators", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID});
                                break;
                            }
                            // Each value is a tag ID string; replicators from all tags are
                            // concatenated, so one listed under two tags is passed on twice.
                            case privateReplicators: {
                                List<EndpointID> privateReplicatorIDs = new ArrayList<>();
                                matchList.forEach((tagIDString) -> {
                                    privateReplicatorIDs.addAll(
                                        subscriptionManager.getPrivateReplicators(TagID.fromString(tagIDString)));
                                });
                                privateReplicatorIDs.removeAll(excludeEndpointIDs);
                                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs, subscriptionManager, 
                                        lookupResult, privateReplicatorIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, match given private replicators", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID});
                                break;
                            }
                            // Values are hashed email addresses, matched as given; one address may
                            // resolve to several endpoints, all of which are looked up.
                            case email: {
                                ArrayList<EndpointID> endpointIDs = new ArrayList<>();
                                matchList.forEach((emailAddress) -> {
                                    endpointIDs.addAll(subscriptionManager.findEndpointIDsByHashedEmailAddress(
                                           emailAddress));
                                });
                                endpointIDs.removeAll(excludeEndpointIDs);
                                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs,
                                        subscriptionManager, lookupResult, endpointIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny Email {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                                break;
                            }
                            // A federationID match does two things: the federations' endpoints are
                            // looked up as endpoints, and the federations themselves are asked for
                            // public keys. When publicKey is requested, both calls add keys.
                            case federationID: {
                                List<EndpointID> endpointIDs = new ArrayList<>();
                                List<FederationID> federationIDs = new ArrayList<>();
                                matchList.forEach((federationIDString) -> {
                                    FederationID federationID = FederationID.fromString(federationIDString);
                                    federationIDs.add(federationID);
                                    endpointIDs.addAll(
                                        subscriptionManager.findEndpointIDsByFederationID(federationID));
                                });
                                endpointIDs.removeAll(excludeEndpointIDs);
                                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs,
                                        subscriptionManager, lookupResult, endpointIDs);
                                lookupReturnValuesByFederationIDs(originID, projectionEntry, 
                                        lookupResult, federationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny federationID {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                            break;
                            }
                            // tagID is resolved by lookupReturnValuesByTagIDs, which also reads
                            // matchAllFields itself; this case writes no FINER log.
                            case tagID: {
                                List<TagID> tagIDs = new ArrayList<>();
                                matchList.forEach((tagIDString) -> {
                                    tagIDs.add(TagID.fromString(tagIDString));
                                });
                                lookupReturnValuesByTagIDs(originID, projectionEntry, 
                                    lookupResult, tagIDs, excludeEndpointIDs, excludeFederationIDs);
                                break;
                            }
                            case endpointID: {
                                ArrayList<EndpointID> endpointIDs = new ArrayList<>();
                                matchList.forEach((endpointIDString) -> {
                                    endpointIDs.add(EndpointID.fromString(endpointIDString));
                                });
                                // Excluded endpoints are removed by equals before lookup, so an
                                // excluded ID listed here is simply absent from the results.
                                endpointIDs.removeAll(excludeEndpointIDs);
                                lookupReturnValuesByEndpointIDs(originID, projectionEntry, foundEndpointIDs,
                                        subscriptionManager, lookupResult, endpointIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny endpointID {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                                break;
                            }
                            // Values are conversation IDs of posts whose summaries are wanted.
                            case postSummaryID: {
                                ArrayList<ConversationID> conversationIDs = new ArrayList<>();
                                matchList.forEach((cid) -> {
                                    conversationIDs.add(ConversationID.fromString(cid));
                                });
                                lookupReturnValuesByPostSummaryIDs(originID, projectionEntry, conversationIDs, 
                                        lookupResult, excludeConversations, excludeFederationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny postSummaryID {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                                break;
                            }
                            // Values stay strings here; each address is converted and located
                            // separately later, so one bad address does not stop the others.
                            case ipAddress: {
                                lookupReturnValuesByIPAddress(originID, projectionEntry, matchList, 
                                    lookupResult);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAny ipAddress {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList});
                            break;
                            }
                            default: {
                                LOG.log(Level.WARNING, "Fault: Projection entry {0} for {1}, matchAny unsupported field {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchFieldType});
                            break;
                            } 
                        }
                    }
                    catch(Exception ex1) {
                        // printStackTrace also writes the fault to standard error, next to the
                        // WARNING log.
                        LOG.log(Level.WARNING, "Fault processing projection for {0}, matchAny fieldType = {1}, ex = {2}", 
                            new Object[]{originID, matchFieldType, ex1});
                        ex1.printStackTrace();
                    }
                });
                
                // matchAll fields run after all matchAny fields of the entry and add to the same
                // lookupResult; they do not narrow what matchAny found.
                projectionEntry.matchAllFields.forEach((matchFieldType, matchList)-> {
                    try {
                        switch(matchFieldType) {
                            // In matchAll, a federationID asks only for federation public keys,
                            // without the endpoint lookup done for matchAny.
                            case federationID: {
                                List<FederationID> federationIDs = new ArrayList<>();
                                matchList.forEach((federationIDString) -> {
                                    FederationID federationID = FederationID.fromString(federationIDString);
                                    federationIDs.add(federationID);
                                });
                                lookupReturnValuesByFederationIDs(originID, projectionEntry, 
                                    lookupResult, federationIDs);
                                LOG.log(Level.FINER, "Projection entry {0} for {1}, matchAll federationID {2}, {3}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchList, projectionEntry.matchAllFields});
                            break;
                            }
                            // applicationType yields nothing by itself; lookupReturnValuesByTagIDs
                            // reads it as a filter when it runs.
                            case applicationType: {
                                break;
                            }
                            // If tagID appears in both matchAny and matchAll,
                            // lookupReturnValuesByTagIDs runs twice. It checks the maps rather
                            // than which caller it came from, so each run repeats both blocks over
                            // its own tag list, and nothing removes repeats across runs.
                            case tagID: {
                                List<TagID> tagIDs = new ArrayList<>();
                                matchList.forEach((tagIDString) -> {
                                    tagIDs.add(TagID.fromString(tagIDString));
                                });
                                lookupReturnValuesByTagIDs(originID, projectionEntry,
                                        lookupResult, tagIDs, excludeEndpointIDs, excludeFederationIDs);
                                break;
                            }
                            default: {
                                LOG.log(Level.WARNING, "Fault: Projection entry {0} for {1}, matchAll unsupported field {2}", 
                                    new Object[]{lookupResult.applicationDefinedTag, originID, matchFieldType});
                            }
                        }
                    }
                    catch(Exception ex1) {
                        LOG.log(Level.WARNING, "Fault processing projection for {0}, matchAll fieldType = {1}, ex = {2}", 
                            new Object[]{originID, matchFieldType, ex1});
                        ex1.printStackTrace();
                    }
                });  
                                
                // As in the local path, only entries that found something are sent, each tagged
                // with its entry's applicationDefinedTag.
                if (lookupResult.hasResults()) {
                    lookupResults.lookupResults.add(lookupResult);
                    LOG.log(Level.FINE, "lookup {0} for projection entry {1} for {2}, added lookupResult", 
                        new Object[]{
                            projection.applicationDefinedTag, lookupResult.applicationDefinedTag, originID});
                }
            }
            catch(Exception ex) {
                LOG.log(Level.WARNING, "Fault processing projection for {0}, projectionEntry {1}, ex = {2}", 
                    new Object[]{originID, projectionEntry.toString(), ex});
                ex.printStackTrace();
            }
        });
        // The reply goes to originID with the request's transactionID, so the origin can pair it
        // with the request it sent.
        Transporter.getInstance().send(originID, 
            Payload.fastLookupResults(originID, lookupResults, transactionID));
    }

    /**
     * Fills the four caller-owned lists from projection.exclusions. Exclusions widen each other:
     * an excluded email or endpoint also excludes its federations, and an excluded federation also
     * excludes its endpoints. A field type that fails is logged and the others still run.
     */
    private static void gatherExclusions(EndpointID originID, Projection projection,
            SubscriptionManager subscriptionManager,
            List<EndpointID> excludeEndpointIDs, List<MessageID> excludeMessageIDs,
            List<ConversationID> excludeConversations, List<FederationID> excludeFederationIDs) {
        if (projection.isExclusions()) {
            projection.exclusions.forEach((fieldType, valueList)-> {
                try {
                    switch(fieldType) {
                        case conversationID: {
                            valueList.forEach((stringValueOfConversationID) -> {
                                excludeConversations.add(ConversationID.fromString(stringValueOfConversationID));
                            });
                            break;
                        }
                        case messageID: {
                            valueList.forEach((stringValueOfMessageID) -> {
                                excludeMessageIDs.add(MessageID.fromString(stringValueOfMessageID));
                            });
                            break;
                        }
                        case email: {
                            valueList.forEach((hashedEmailAddress) -> {
                                // Each hashed address may resolve to several endpoints, all of
                                // which are excluded.
                                excludeEndpointIDs.addAll(
                                    subscriptionManager.findEndpointIDsByHashedEmailAddress(hashedEmailAddress));
                            });
                            // findFederationIDsByEndpointIDs runs over excludeEndpointIDs as it
                            // stands, including endpoints added by field types handled earlier, so
                            // lists can hold repeats; those only change the logged counts, since
                            // the lists are used with contains and removeAll.
                            excludeFederationIDs.addAll(
                                subscriptionManager.findFederationIDsByEndpointIDs(excludeEndpointIDs));
                            break;
                        }
                        case federationID: {
                            valueList.forEach((federationIDString) -> {
                                excludeFederationIDs.add(FederationID.fromString(federationIDString));
                            });
                            // Iterates every federation excluded so far, not just the ones parsed
                            // above. Example: with email E handled first, E's endpoints and their
                            // federation G are excluded, and then the federationID case also
                            // excludes all of G's endpoints; with federationID handled first, G's
                            // other endpoints stay.
                            excludeFederationIDs.forEach((federationID) -> {
                                excludeEndpointIDs.addAll(
                                    subscriptionManager.findEndpointIDsByFederationID(federationID));
                            });
                            break;
                        }
                        case endpointID: {
                            valueList.forEach((stringValueOfEndpointID) -> {
                                excludeEndpointIDs.add(EndpointID.fromString(stringValueOfEndpointID));
                            });
                            excludeFederationIDs.addAll(
                                subscriptionManager.findFederationIDsByEndpointIDs(excludeEndpointIDs));
                            break;
                        }
                        // Tag exclusions are accepted with no effect and no warning.
                        case starTag:
                        case hashTag: {
                            // not applicable
                            break;
                        }
                        default: {
                            LOG.log(Level.WARNING, "{0} used an unsupported exclusion {1}", 
                                new Object[]{originID,fieldType});
                            break;
                        }
                    }
                }
                catch(Exception ex) {
                    LOG.log(Level.WARNING, "Fault processing projection for {0}, exclusion fieldType = {1}, ex = {2}", 
                        new Object[]{originID, fieldType, ex});
                }
            });
        }
        // These counts include any repeats described above.
        if (!excludeEndpointIDs.isEmpty()) {
            LOG.log(Level.FINE, "Excluding {0} endpointIDs from projection for {1}", 
                new Object[]{excludeEndpointIDs.size(), originID});
        }
        if (!excludeFederationIDs.isEmpty()) {
            LOG.log(Level.FINE, "Excluding {0} federationIDs from projection for {1}", 
                new Object[]{excludeFederationIDs.size(), originID});
        }
        if (!excludeConversations.isEmpty()) {
            LOG.log(Level.FINE, "Excluding {0} conversationIDs from projection for {1}", 
                new Object[]{excludeConversations.size(), originID});
        }
        if (!excludeMessageIDs.isEmpty()) {
            LOG.log(Level.FINE, "Excluding {0} messageIDs from projection for {1}", 
                new Object[]{excludeMessageIDs.size(), originID});
        }
    }
    
    /**
     * Only the geoLocation return field is answered; associated mode logs a warning and returns
     * nothing.
     */
    private static void lookupReturnValuesByIPAddress(EndpointID originID, 
        ProjectionEntry projectionEntry, 
        List<String> ipAddresses, 
        LookupResult lookupResult) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.WARNING, "Can not current gather associated values by ip address");
        }
        else {
            LOG.log(Level.FINE, "Gather non-associated results for {0}",
                new Object[]{originID});
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case geoLocation: {
                        addGeoLocationToReturnValues(ipAddresses, lookupResult);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }

    /**
     * Each address is handled on its own. InetAddress.getByName accepts literal addresses and may
     * perform a DNS lookup for a host name; a failure or a missing location is logged and only
     * that address is skipped.
     */
    private static void addGeoLocationToReturnValues(List<String> ipAddresses, LookupResult lookupResult) {
        ipAddresses.forEach((ipAddress) -> {
            try {
                GeoLocation geoLocation = Navigator.getInstance().getGeoLocation(InetAddress.getByName(ipAddress));
                if (geoLocation != null) {
                    // Locations go into one flat list in input order, and addresses that fail
                    // leave no placeholder, so positions do not map back to ipAddresses.
                    lookupResult.returnValues.computeIfAbsent(FieldType.geoLocation,
                            type -> new ArrayList<>()).add(LookupResult.toFieldValue(geoLocation));
                }
                else{
                    LOG.log(Level.WARNING, "Unable to determine the geoLocation of {0}", ipAddress);
                }
            }
            catch(Exception ex) {
                LOG.log(Level.WARNING, "Failed to convert " + ipAddress + " to an INetAddress", ex);
            }
        });
    }

    /**
     * Every requested return field is served from the same conversationIDs list. The helpers
     * remove excluded IDs from that list in place, so later fields see it already filtered.
     */
    private static void lookupReturnValuesByConversationIDs(EndpointID originID, ProjectionEntry projectionEntry,
        List<ConversationID> conversationIDs, LookupResult lookupResult,
        List<ConversationID> excludeConversations,
        List<FederationID> excludedFederationIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} conversationIDs", 
                new Object[]{originID, conversationIDs.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case conversation: {
                        addConversationsToReturnValues(conversationIDs, lookupResult, 
                            excludeConversations, excludedFederationIDs, FieldType.conversation);
                        break;
                    }
                    case community: {
                        // community uses the same compact-JSON encoding as conversation; only the
                        // result key differs.
                        addConversationsToReturnValues(conversationIDs, lookupResult, 
                            excludeConversations, excludedFederationIDs, FieldType.community);
                        break;
                    }
                    case postSummary: {
                        addPostSummariesToResults(projectionEntry, conversationIDs, 
                            lookupResult, excludeConversations, excludedFederationIDs);
                        break;
                    }
                    case title: {
                        addTitlesToResults(projectionEntry, conversationIDs, 
                            lookupResult, excludeConversations, excludedFederationIDs);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }    

    /**
     * No paging and no limit: every listed conversation that is not excluded by ID or by owner
     * federation, and that the factory still finds, is added as compact JSON bytes under the given
     * key.
     */
    private static void addConversationsToReturnValues(List<ConversationID> conversationIDs, 
            LookupResult lookupResult, List<ConversationID> excludeConversations, 
            List<FederationID> excludedFederationIDs, FieldType fieldType) {
        // removeAll changes the caller's list, which later return fields of the same entry reuse.
        conversationIDs.removeAll(excludeConversations);
        for(ConversationID conversationID : conversationIDs) {
            if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                Conversation conversation = ConversationFactory.getConversation(conversationID);
                if (conversation != null) {
                    lookupResult.returnValues.computeIfAbsent(fieldType, type -> 
                        new ArrayList<>()).add(conversation.toJSON().toString(0).getBytes());
                }
            }
        }
    }

    /**
     * Treats each ID as a parent. conversation returns posts under it stripped for the origin's
     * federation, community returns child communities, and postSummary returns summaries of its
     * posts.
     */
    private static void lookupReturnValuesByParentConversationIDs(EndpointID originID, 
        ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, 
        LookupResult lookupResult, List<ConversationID> excludeConversations, 
        List<FederationID> excludedFederationIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} conversationIDs", 
                new Object[]{originID, conversationIDs.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case conversation: {
                        addStrippedConversationsToResults(originID, projectionEntry, 
                            conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
                        break;
                    }
                    case community: {
                        addSubCommunitiesToResults(originID, projectionEntry, 
                            conversationIDs, lookupResult, excludeConversations, excludedFederationIDs);
                        break;
                    }
                    case postSummary: {
                        addPostSummariesToResults(projectionEntry, conversationIDs, 
                            lookupResult, excludeConversations, excludedFederationIDs);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }    

    /**
     * Answers only postSummary; associated mode only logs. No sorting or startPosition applies;
     * summaries come back in the order the IDs were listed.
     */
    private static void lookupReturnValuesByPostSummaryIDs(EndpointID originID, 
        ProjectionEntry projectionEntry, List<ConversationID> conversationIDs, 
        LookupResult lookupResult, List<ConversationID> excludeConversations, 
        List<FederationID> excludedFederationIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} postSummaryIDs", 
                new Object[]{originID, conversationIDs.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
            // Excluded post IDs are removed before the loop, so they never count toward limit.
            conversationIDs.removeAll(excludeConversations);
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case postSummary: {
                        // A summary counts toward limit only when it is added. With limit 3, the
                        // loop stops after the third kept summary; a null limit returns all. The
                        // check follows the add, so a limit of 0 still returns one summary.
                        long count = 0;
                        for(ConversationID postSummaryID : conversationIDs) {
                            PostSummary postSummary = ConversationFactory.getPostSummary(postSummaryID);
                            if (postSummary != null) {
                                // Both the parent conversation's owner and the post's own owner
                                // must be outside the excluded federations.
                                if (!excludedFederationIDs.contains(postSummary.parentConversationID.getOwner())) {
                                    if (!excludedFederationIDs.contains(postSummary.conversationID.getOwner())) {
                                        lookupResult.returnValues.computeIfAbsent(FieldType.postSummary,
                                            type -> new ArrayList<>()).add(postSummary.fieldValue);
                                        if (projectionEntry.limit != null) {
                                            count++;
                                            if (count >= projectionEntry.limit) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }    

    /**
     * Answers only messageID. The first reference's postID and parentID select which replies are
     * sorted and paged; associated mode only logs.
     */
    private static void lookupReturnValuesByPostReplyReferences(EndpointID originID,
        ProjectionEntry projectionEntry, List<PostReplyReference> postReplyReferences, 
        LookupResult lookupResult, List<FederationID> excludeFederationIDs, 
        List<MessageID> excludeMessageIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} postReplyReferences", 
                new Object[]{originID, postReplyReferences.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case messageID: {
                        PostReplyReference postReplyReference = postReplyReferences.get(0); // only 1 max supported
                        // Same paging rule as the conversation-reference lookup: limit and
                        // startPosition apply only when isPaginated; otherwise everything from
                        // index 0 is asked for.
                        long count = (projectionEntry.isPaginated() && projectionEntry.limit != null)?
                            projectionEntry.limit:Long.MAX_VALUE;
                        long beginIndex = projectionEntry.isPaginated()?
                            projectionEntry.startPosition:0;
                        SortedReplies sortedReplies = ConversationFactory.getSortedReplyIDs(
                                postReplyReference.postID, projectionEntry.sortOrder, 
                                postReplyReference.parentID,
                                beginIndex, count);
                        
                        // Direct exclusions are removed first. This, like the descendant removal
                        // below, happens after the page was taken, so a page may come back short
                        // while next keeps the factory's value.
                        sortedReplies.replyIDs.removeAll(excludeMessageIDs);
                        
                        // also drop every reply beneath an excluded message
                        for(MessageID excludeMessageID : excludeMessageIDs) {
                            // Descendants are looked up within the same post, with one lookup per
                            // excluded message ID, so a long exclusion list means many lookups.
                            sortedReplies.replyIDs.removeAll(
                                ConversationFactory.getDescendantsOf(postReplyReference.postID, 
                                    excludeMessageID));
                        }
                        
                        List<byte[]> byteArrayList = new ArrayList<>();
                        sortedReplies.replyIDs.forEach((id) -> {
                            // Replies owned by an excluded federation are skipped, and each kept
                            // ID is sent as its string's bytes.
                            if (!excludeFederationIDs.contains(id.getOwner())) {
                                byteArrayList.add(id.toString().getBytes());
                            }
                        });
                        lookupResult.returnValues.computeIfAbsent(FieldType.messageID,
                            type -> new ArrayList<>()).addAll(byteArrayList);
                        lookupResult.next = sortedReplies.next;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }    

    /**
     * Returns child communities of a parent, each stripped for the origin's federation. The paged
     * branch uses the entry's sortOrder; the non-paged branch always sorts aToZ from 0 with no
     * cap.
     */
    private static void addSubCommunitiesToResults(EndpointID originID, ProjectionEntry projectionEntry, 
            List<ConversationID> conversationIDs, LookupResult lookupResult,
            List<ConversationID> excludeConversations, 
            List<FederationID> excludedFederationIDs) {
        conversationIDs.removeAll(excludeConversations);
        if (projectionEntry.isPaginated()) {
            if (!conversationIDs.isEmpty()) {
                long limit = (projectionEntry.limit != null)?projectionEntry.limit:Long.MAX_VALUE;
                // Only the first remaining ID is used as parent; other listed parents are ignored.
                ConversationID parentCommunityID = conversationIDs.get(0);
                SortedConversations sortedConversations = ConversationFactory.getSortedCommunityIDs(
                    parentCommunityID, 
                    projectionEntry.sortOrder, 
                    projectionEntry.startPosition, 
                    limit);
                // Excluded IDs are taken out of the fetched page, so a page can be shorter than
                // limit.
                sortedConversations.conversationIDs.removeAll(excludeConversations);
                // Stripping needs the origin's federation. If the subscription manager has none
                // for originID, no communities are added, but next is still set below.
                FederationInformation federationInformation = 
                    SubscriptionManager.getInstance().getFederationInformation(originID);
                if (federationInformation != null) {
                    FederationID federationID = federationInformation.federationID;
                    for(ConversationID conversationID : sortedConversations.conversationIDs) {
                        if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                            Conversation conversation = ConversationFactory.getConversation(conversationID);
                            if (conversation != null) { 
                                lookupResult.returnValues.computeIfAbsent(FieldType.community,
                                    type -> new ArrayList<>()).add(conversation
                                        .getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                            }
                        }
                    }
                }
                lookupResult.next = sortedConversations.next;
            }
            else {
                lookupResult.next = -1L;
            }
        }
        else {
            // If exclusions emptied the list, get(0) throws IndexOutOfBoundsException here, which
            // the caller's per-field catch logs.
            ConversationID parentCommunityID = conversationIDs.get(0);
            SortedConversations sortedConversations = ConversationFactory.getSortedCommunityIDs(parentCommunityID, 
                SortOrder.aToZ, 0L, Long.MAX_VALUE);
            sortedConversations.conversationIDs.removeAll(excludeConversations);
            FederationInformation federationInformation = 
                SubscriptionManager.getInstance().getFederationInformation(originID);
            if (federationInformation != null) {
                FederationID federationID = federationInformation.federationID;
                for(ConversationID conversationID : sortedConversations.conversationIDs) {
                    if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                        Conversation conversation = ConversationFactory.getConversation(conversationID);
                        if (conversation != null) { 
                            lookupResult.returnValues.computeIfAbsent(FieldType.community,
                                type -> new ArrayList<>()).add(conversation
                                    .getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns posts under communities. Paged: posts of the first community only, sorted and sliced
     * by getSortedPOSTIDs and stripped here. Non-paged: posts of every listed community, stripped
     * by getPostConversationsByCommunity.
     */
    private static void addStrippedConversationsToResults(EndpointID originID, ProjectionEntry projectionEntry, 
            List<ConversationID> conversationIDs, LookupResult lookupResult, 
            List<ConversationID> excludeConversations, 
            List<FederationID> excludedFederationIDs) {
        conversationIDs.removeAll(excludeConversations);
        if (projectionEntry.isPaginated()) {
            if (!conversationIDs.isEmpty()) {
                long limit = (projectionEntry.limit != null)?projectionEntry.limit:Long.MAX_VALUE;
                ConversationID communityID = conversationIDs.get(0);
                SortedConversations sortedConversations = ConversationFactory.getSortedPOSTIDs(
                    communityID, 
                    projectionEntry.sortOrder, 
                    projectionEntry.startPosition, 
                    limit);
                // Excluded posts are removed after the page is fetched, so the page may be short
                // while next is unchanged.
                sortedConversations.conversationIDs.removeAll(excludeConversations);
                FederationInformation federationInformation = 
                    SubscriptionManager.getInstance().getFederationInformation(originID);
                // Without federation information for the origin, nothing is added, but next is
                // still set from the page.
                if (federationInformation != null) {
                    FederationID federationID = federationInformation.federationID;
                    for(ConversationID conversationID : sortedConversations.conversationIDs) {
                        if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                            Conversation conversation = ConversationFactory.getConversation(conversationID);
                            if (conversation != null) { 
                                lookupResult.returnValues.computeIfAbsent(FieldType.conversation,
                                    type -> new ArrayList<>()).add(conversation
                                        .getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                            }
                        }
                    }
                }
                lookupResult.next = sortedConversations.next;
            }
            else {
                lookupResult.next = -1L;
            }
        }
        else {
            // Non-paged: without federation information for the origin nothing is added, and next
            // stays unchanged.
            FederationInformation federationInformation = 
                SubscriptionManager.getInstance().getFederationInformation(originID);
            if (federationInformation != null) {
                FederationID federationID = federationInformation.federationID;
                for(ConversationID communityID : conversationIDs) {
                    if (!excludedFederationIDs.contains(communityID.getOwner())) {
                        // These conversations are already stripped for federationID, so they are
                        // encoded directly; each post's own owner and ID are then checked against
                        // the exclusions.
                        List<Conversation> conversations = getPostConversationsByCommunity(communityID, federationID);
                        for(Conversation conversation : conversations) {
                            if (!excludedFederationIDs.contains(conversation.getConversationID().getOwner())) {
                                if (!excludeConversations.contains(conversation.getConversationID())) {
                                    lookupResult.returnValues.computeIfAbsent(FieldType.conversation,
                                        type -> new ArrayList<>()).add(conversation.toJSON().toString(0).getBytes());
                                }
                            }
                        }
                    }
                }
            }
            
        }
    }

    /**
     * Returns post summaries of communities, with the same paged and non-paged split as
     * addStrippedConversationsToResults. The bytes are postSummary.fieldValue as stored, not
     * encoded again here.
     */
    private static void addPostSummariesToResults(ProjectionEntry projectionEntry, 
            List<ConversationID> conversationIDs, LookupResult lookupResult, 
            List<ConversationID> excludeConversations,
            List<FederationID> excludedFederationIDs) {
        conversationIDs.removeAll(excludeConversations);
        if (projectionEntry.isPaginated()) {
            if (!conversationIDs.isEmpty()) {
                long limit = (projectionEntry.limit != null)?projectionEntry.limit:Long.MAX_VALUE;
                // Paging uses only the first remaining community; other listed IDs are ignored.
                ConversationID communityID = conversationIDs.get(0);
                SortedConversations sortedConversations = ConversationFactory.getSortedPOSTIDs(
                    communityID, projectionEntry.sortOrder,
                    projectionEntry.startPosition, limit);
                // Exclusions are applied after the page is taken, so the page may be short while
                // next keeps the factory's value.
                sortedConversations.conversationIDs.removeAll(excludeConversations);
                for(ConversationID conversationID : sortedConversations.conversationIDs) {
                    if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                        PostSummary postSummary = ConversationFactory.getPostSummary(conversationID);
                        if (postSummary != null) {
                            lookupResult.returnValues.computeIfAbsent(FieldType.postSummary,
                                type -> new ArrayList<>()).add(postSummary.fieldValue);
                        }
                    }
                }
                lookupResult.next = sortedConversations.next;
            }
            else {
                lookupResult.next = -1L;
            }
        }
        else {
            // Non-paged: summaries of every listed community not owned by an excluded federation,
            // with each post checked again against excluded federations and conversation IDs;
            // order follows the Set from getConversationIDsByCommunity.
            for(ConversationID communityID : conversationIDs) {
                if (!excludedFederationIDs.contains(communityID.getOwner())) {
                    List<PostSummary> postSummaries = getPostsByCommunity(communityID);
                        for(PostSummary postSummary : postSummaries) {
                            if (!excludedFederationIDs.contains(postSummary.conversationID.getOwner())) {
                                if (!excludeConversations.contains(postSummary.conversationID)) {
                                    lookupResult.returnValues.computeIfAbsent(FieldType.postSummary,
                                        type -> new ArrayList<>()).add(postSummary.fieldValue);
                                }
                            }
                        }
                    
                }
            }
        }
    }

    /**
     * Adds one title per eligible conversation in list order, stopping at limit when one is set;
     * sortOrder and startPosition are not used.
     */
    private static void addTitlesToResults(ProjectionEntry projectionEntry, 
            List<ConversationID> conversationIDs, LookupResult lookupResult, 
            List<ConversationID> excludeConversations, List<FederationID> excludedFederationIDs) {
        conversationIDs.removeAll(excludeConversations);
        int count = 0;
        for(ConversationID conversationID : conversationIDs) {
            if (excludedFederationIDs.contains(conversationID.getOwner())) {
                continue;
            }
            Conversation conversation = ConversationFactory.getConversation(conversationID);
            if (conversation == null) {
                continue;
            }
            lookupResult.returnValues.computeIfAbsent(FieldType.title,
                type -> new ArrayList<>()).add(conversation.getTitle().getBytes());
            // A null limit means no cap, so counting is skipped.
            if (projectionEntry.limit == null) {
                continue;
            }
            // count rises only for added titles. With limit 2 and five eligible conversations, two
            // titles come back. The check follows the add, so a limit of 0 still returns one
            // title.
            count++;
            if (count >= projectionEntry.limit) {
                break;
            }
        }
    }

    /**
     * conversation, postSummary and title expand each requested type to all of its conversation
     * IDs; community behaves differently depending on whether the entry is paginated.
     */
    private static void lookupReturnValuesByConversationType(EndpointID originID, 
            ProjectionEntry projectionEntry, List<ConversationType> conversationTypes, 
            LookupResult lookupResult, List<ConversationID> excludeConversations, 
            List<FederationID> excludedFederationIDs) {
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} conversationTypes", 
                new Object[]{originID, conversationTypes.size()});
        }
        else {
            LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case conversation: {
                        List<ConversationID> conversationIDs = new ArrayList<>();
                        conversationTypes.forEach((conversationType) -> {
                            conversationIDs.addAll(
                                ConversationFactory.getAllConversationIDsByType(conversationType));
                        });
                        addConversationsToReturnValues(conversationIDs, lookupResult, excludeConversations,
                                excludedFederationIDs, FieldType.conversation);
                        break;
                    }
                    case community: {
                        // The paged community branch does not use conversationTypes: it pages over
                        // getSortedCommunityIDs with a null parent, then strips each community for
                        // the origin's federation.
                        if (projectionEntry.isPaginated()) {
                            long limit = (projectionEntry.limit != null)?projectionEntry.limit:Long.MAX_VALUE;
                            SortedConversations sortedConversations = ConversationFactory.getSortedCommunityIDs(null,
                                projectionEntry.sortOrder,
                                projectionEntry.startPosition,
                                limit);
                            sortedConversations.conversationIDs.removeAll(excludeConversations);
                            FederationInformation federationInformation = 
                                SubscriptionManager.getInstance().getFederationInformation(originID);
                            // Without federation information for the origin, nothing is added,
                            // though next is still set below.
                            if (federationInformation != null) {
                                FederationID federationID = federationInformation.federationID;
                                sortedConversations.conversationIDs.forEach((conversationID1) -> {
                                    if (!excludedFederationIDs.contains(conversationID1.getOwner())) {
                                        Conversation conversation1 = ConversationFactory.getConversation(conversationID1);
                                        if (conversation1 != null) {
                                            lookupResult.returnValues.computeIfAbsent(FieldType.community,
                                                type -> new ArrayList<>()).add(conversation1.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                                        }
                                    }
                                });
                            }
                            lookupResult.next = sortedConversations.next;
                        }
                        else {
                            // Non-paged: every conversation of the requested types, minus
                            // exclusions, stripped for the origin's federation.
                            List<ConversationID> conversationIDs = new ArrayList<>();
                            conversationTypes.forEach((conversationType) -> {
                                conversationIDs.addAll(
                                    ConversationFactory.getAllConversationIDsByType(conversationType));
                            });
                            conversationIDs.removeAll(excludeConversations);
                            FederationInformation federationInformation = 
                                SubscriptionManager.getInstance().getFederationInformation(originID);
                            if (federationInformation != null) {
                                FederationID federationID = federationInformation.federationID;
                                for(ConversationID conversationID : conversationIDs) {
                                    if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                                        Conversation conversation = ConversationFactory.getConversation(conversationID);
                                        if (conversation != null) {
                                            lookupResult.returnValues.computeIfAbsent(FieldType.community,
                                                type -> new ArrayList<>()).add(conversation.getStrippedConversation(federationID).toJSON().toString(0).getBytes());
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // The collected IDs are treated as communities; in paged mode
                    // addPostSummariesToResults uses only the first of them.
                    case postSummary: {
                        List<ConversationID> conversationIDs = new ArrayList<>();
                        conversationTypes.forEach((conversationType) -> {
                            conversationIDs.addAll(
                                ConversationFactory.getAllConversationIDsByType(conversationType));
                        });
                        addPostSummariesToResults(projectionEntry, conversationIDs, lookupResult, 
                                excludeConversations, excludedFederationIDs);
                        break;
                    }
                    // Titles here ignore limit and return one per eligible conversation.
                    case title: {
                        List<ConversationID> conversationIDs = new ArrayList<>();
                        conversationTypes.forEach((conversationType) -> {
                            conversationIDs.addAll(
                                ConversationFactory.getAllConversationIDsByType(conversationType));
                        });
                        conversationIDs.removeAll(excludeConversations);
                        for(ConversationID conversationID : conversationIDs) {
                            if (!excludedFederationIDs.contains(conversationID.getOwner())) {
                                Conversation conversation = ConversationFactory.getConversation(conversationID);
                                if (conversation != null) {
                                    lookupResult.returnValues.computeIfAbsent(FieldType.title,
                                        type -> new ArrayList<>()).add(conversation.getTitle().getBytes());
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
        }
    }    

    /**
     * Returns signets or trusted tag members for the given tags. The matchAny block runs when
     * matchAny lists tagID and the matchAll block when matchAll is non-empty, whichever map the
     * call came from.
     */
    private static void lookupReturnValuesByTagIDs(EndpointID originID, 
            ProjectionEntry projectionEntry, LookupResult lookupResult,
            List<TagID> tagIDs, List<EndpointID> excludedEndpointIDs, 
            List<FederationID> excludedFederationIDs) {
        // Both return fields start from the trusted members of each tag, and excluded federations
        // are skipped; signets also walk each member federation's endpoints.
        LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
        projectionEntry.returnFields.forEach((returnField) -> {
            switch(returnField) {
                case signet: {
                    // matched is shared by both blocks of this call, so an endpoint added by the
                    // matchAny block is skipped by the matchAll block, and one in several trusted
                    // federations or tags is added once.
                    HashSet<EndpointID> matched = new HashSet<>();
                    // This runs only when the entry lists tagID among its matchAny fields.
                    if (projectionEntry.matchAnyFields.containsKey(FieldType.tagID)) {
                        tagIDs.forEach((tagID) -> {
                            // Path: tag, then its trusted members, then each member's federation,
                            // then that federation's endpoints, then each endpoint's signet;
                            // excluded federations and endpoints are skipped at their level.
                            Set<TrustedTagMember> trustedTagMembers = 
                                SubscriptionManager.getInstance().getTrustedTagMembers(tagID);
                            if (trustedTagMembers != null) {
                                trustedTagMembers.forEach((trustedTagMember) -> {
                                    if (!excludedFederationIDs.contains(trustedTagMember.federationID)) {
                                        FederationInformation federationInformation = 
                                            SubscriptionManager.getInstance().getFederationInformation(
                                                trustedTagMember.federationID);
                                        if (federationInformation != null) {
                                            federationInformation.endpointIDs.forEach((endpointID) -> {
                                                if (!excludedEndpointIDs.contains(endpointID)) {
                                                    if (!matched.contains(endpointID)) {
                                                        matched.add(endpointID);
                                                        EndpointInformation endpointInformation = 
                                                            SubscriptionManager.getInstance().getEndpointInformation(endpointID);
                                                        if (endpointInformation != null) {
                                                            List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.signet,
                                                                    type -> new ArrayList<>());
                                                            fieldValues.add(endpointInformation.signet.toByteArray());
                                                        }
                                                    }
                                                }
                                            });                                
                                        }
                                    }
                                });
                            }
                        });
                    }
                    // Runs whenever matchAll has any field, but adds nothing unless
                    // applicationType is among them.
                    if (!projectionEntry.matchAllFields.isEmpty()) {
                        LOG.log(Level.FINE, "Match ALL fields {0}", projectionEntry.matchAllFields);
                        List<String> applicationTypes = projectionEntry.matchAllFields.get(FieldType.applicationType);
                        if (applicationTypes != null) {
                            LOG.log(Level.FINER, "Match All Application {0}", applicationTypes);
                            tagIDs.forEach((tagID) -> {
                                Set<TrustedTagMember> trustedTagMembers = 
                                    SubscriptionManager.getInstance().getTrustedTagMembers(tagID);
                                if (trustedTagMembers != null) {
                                    trustedTagMembers.forEach((trustedTagMember) -> {
                                        if (excludedFederationIDs.contains(trustedTagMember.federationID)) {
                                            LOG.log(Level.FINER, "Filtered {0} because federation {1} was excluded", 
                                                new Object[]{trustedTagMember.name, trustedTagMember.federationID});
                                        }
                                        else {
                                            // The application type is checked twice: first on the
                                            // trusted member, then on the endpoint's signet below.
                                            if (applicationTypes.contains(trustedTagMember.applicationType)) {
                                                FederationInformation federationInformation = 
                                                    SubscriptionManager.getInstance().getFederationInformation(
                                                        trustedTagMember.federationID);
                                                if (federationInformation != null) {
                                                    federationInformation.endpointIDs.forEach((endpointID) -> {
                                                        if (excludedEndpointIDs.contains(endpointID)) {
                                                            LOG.log(Level.FINER, "Filtered {0} because endpoint {1} was excluded", 
                                                                new Object[]{trustedTagMember.name, endpointID});                                                        
                                                        }
                                                        else {
                                                            if (!matched.contains(endpointID)) {
                                                                // The endpoint is marked before its information is
                                                                // checked, so one that fails the signet's
                                                                // application-type test is not tried again in this
                                                                // call.
                                                                matched.add(endpointID);
                                                                EndpointInformation endpointInformation = 
                                                                    SubscriptionManager.getInstance().getEndpointInformation(endpointID);
                                                                if (endpointInformation != null) {
                                                                    if (applicationTypes.contains(endpointInformation.signet.getApplicationType())) {
                                                                        List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.signet,
                                                                               type -> new ArrayList<>());
                                                                        fieldValues.add(endpointInformation.signet.toByteArray());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });                                
                                                }
                                            }
                                            else {
                                                LOG.log(Level.FINER, "Filtered {0} because application was {1}, expected {2}", 
                                                    new Object[]{trustedTagMember.name, trustedTagMember.applicationType, 
                                                    applicationTypes});
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    break;
                }
                case trustedTagMember: {
                    // Trusted members are returned as their own bytes, with no endpoint lookup and
                    // nothing removing repeats, so a member trusted under two listed tags appears
                    // twice.
                    if (projectionEntry.matchAnyFields.containsKey(FieldType.tagID)) {
                        tagIDs.forEach((tagID) -> {
                            Set<TrustedTagMember> trustedTagMembers = 
                                SubscriptionManager.getInstance().getTrustedTagMembers(tagID);
                            if (trustedTagMembers != null) {
                                trustedTagMembers.forEach((trustedTagMember) -> {
                                    if (!excludedFederationIDs.contains(trustedTagMember.federationID)) {
                                        List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.trustedTagMember,
                                               type -> new ArrayList<>());
                                        fieldValues.add(trustedTagMember.toByteArray());
                                    }
                                });
                            }
                        });
                    }
                    if (!projectionEntry.matchAllFields.isEmpty()) {
                        LOG.log(Level.FINE, "Match ALL fields {0}", projectionEntry.matchAllFields);
                        List<String> applicationTypes = projectionEntry.matchAllFields.get(FieldType.applicationType);
                        if (applicationTypes != null) {
                            LOG.log(Level.FINER, "Match All Application {0}", applicationTypes);
                            tagIDs.forEach((tagID) -> {
                                Set<TrustedTagMember> trustedTagMembers = 
                                    SubscriptionManager.getInstance().getTrustedTagMembers(tagID);
                                if (trustedTagMembers != null) {
                                    trustedTagMembers.forEach((trustedTagMember) -> {
                                        // Excluded federations and wrong application types end in
                                        // the same FINER message, which reports only the
                                        // application type.
                                        if (applicationTypes.contains(trustedTagMember.applicationType) &&
                                                (!excludedFederationIDs.contains(trustedTagMember.federationID))) {
                                            List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.trustedTagMember,
                                                   type -> new ArrayList<>());
                                            fieldValues.add(trustedTagMember.toByteArray());
                                        }
                                        else {
                                            LOG.log(Level.FINER, "Filtered {0} because application was {1}, expected {2}", 
                                                new Object[]{trustedTagMember.name, trustedTagMember.applicationType, 
                                                applicationTypes});
                                        }
                                    });
                                }
                            });
                        }
                    }
                    
                    break;
                }
                default: {
                    break;
                }
            }
        });
    }    

    /**
     * Answers only publicKey. This endpoint's own federation gives the local SecurityManager key
     * once; any other federation gives one key per known endpoint, so a federation with three
     * known endpoints adds three keys.
     */
    private static void lookupReturnValuesByFederationIDs(EndpointID originID,
            ProjectionEntry projectionEntry,
            LookupResult lookupResult, List<FederationID> federationIDs) {
        LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
        projectionEntry.returnFields.forEach((returnField) -> {
            switch(returnField) {
                case publicKey: {
                    FederationID myFederationID = EndpointFactory.getMyFederationID();
                    federationIDs.forEach((federationID) -> {
                        if (federationID.equals(myFederationID)) {
                            byte[] encodedPublicKey = io.miviVia.security.SecurityManager.getInstance().getEncodedPQDSAPublicKey();
                            List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.publicKey,
                                    type -> new ArrayList<>());
                            fieldValues.add(encodedPublicKey);
                        }
                        else {
                            FederationInformation federationInformation = 
                                SubscriptionManager.getInstance().getFederationInformation(federationID);
                            if (federationInformation != null) {
                                federationInformation.endpointIDs.forEach((endpointID) -> {
                                    EndpointInformation endpointInformation = 
                                        SubscriptionManager.getInstance().getEndpointInformation(endpointID);
                                    if (endpointInformation != null) {
                                        List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.publicKey,
                                                type -> new ArrayList<>());
                                        fieldValues.add(endpointInformation.getSignet().getEncodedPQDSAPublicKey());
                                    }
                                });
                            }
                        }
                    });
                    break;
                }
                default: {
                    break;
                }
            }
        });
    }    

    private static void lookupReturnValuesByEndpointIDs(EndpointID originID, 
            ProjectionEntry projectionEntry, HashSet<EndpointID> foundEndpointIDs,
            SubscriptionManager subscriptionManager, LookupResult lookupResult,
            List<EndpointID> endpointIDs) {
        // Discoverability cutoff. For example, a current time of 5,000,000,000 gives 5,000,000,000
        // − 2,592,000,000 = 2,408,000,000, which isDiscoverable and lookupSignetByEndpointID are
        // given.
        long discoveryGraceTime = MiviVia.getSystemCurrentTimeMillis() - DISCOVERY_GRACE_PERIOD;
        if (projectionEntry.associateReturnValues) {
            LOG.log(Level.FINE, "Gathering associated results for {0}, searching {1} endpoints", 
                new Object[]{originID, endpointIDs.size()});
            endpointIDs.forEach((endpointID) -> {
                EndpointInformation endpointInformation = 
                    subscriptionManager.getEndpointInformation(endpointID);
                // Missing or non-discoverable endpoints get no map at all, so
                // associatedReturnValues can be shorter than endpointIDs.
                if ((endpointInformation != null) && endpointInformation.isDiscoverable(discoveryGraceTime)) {
                    LOG.log(Level.FINE, "Gathering associated results for {0} from {1}", 
                        new Object[]{originID, endpointID});
                    Map<FieldType, byte[]> map = new HashMap<>();
                    // The map is added before it is filled; fields that produce nothing leave it
                    // smaller, possibly empty.
                    lookupResult.associatedReturnValues.add(map);
                    // Recording the endpoint here makes later non-associated signet lookups in the
                    // same projection skip it.
                    foundEndpointIDs.add(endpointID);
                    projectionEntry.returnFields.forEach((returnField) -> {
                        switch(returnField) {
                            case email: {
                                FederationInformation federationInformation = 
                                    subscriptionManager.getFederationInformation(
                                        endpointInformation.signet.getFederationID());
                                if (federationInformation != null) {
                                    // put replaces the value on each pass, so the map ends with
                                    // the federation's last hashed address; the non-associated
                                    // path returns all of them.
                                    federationInformation.hashedEmailAddresses.forEach((emailAddress) -> {
                                        map.put(FieldType.email, LookupResult.toFieldValue(emailAddress));
                                    });
                                }
                                break;
                            }
                            case federationID: {
                                map.put(FieldType.federationID, LookupResult.toFieldValue(
                                    endpointInformation.signet.getFederationID()));
                                break;
                            }
                            case endpointID: {
                                map.put(FieldType.endpointID, LookupResult.toFieldValue(endpointID));
                                break;
                            }
                            case signet: {
                                map.put(FieldType.signet, LookupResult.toFieldValue(endpointInformation.signet));
                                break;
                            }
                            case publicKey: {
                                map.put(FieldType.publicKey, endpointInformation.signet.getEncodedPQDSAPublicKey());
                                break;
                            }
                            case online: {
                                map.put(FieldType.online, LookupResult.toFieldValue(endpointInformation.isConnected()));
                                break;
                            }
                            case nextHopID: {
                                // nextHopID is left out of the map when it is null.
                                if (endpointInformation.nextHopID != null)
                                    map.put(FieldType.nextHopID, LookupResult.toFieldValue(endpointInformation.nextHopID));
                                break;
                            }
                            case lastConnected: {
                                map.put(FieldType.lastConnected, LookupResult.toFieldValue(endpointInformation.lastConnected));
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    });
                    LOG.log(Level.FINEST, "Found the following results for {0} -> {1} : {2} entries", 
                        new Object[]{originID, endpointID, map.size()});
                }
                else{
                    LOG.log(Level.INFO, "Not gathering associated results for endpoint {0}: endpointInformation is {1}",
                        new Object[]{endpointID, endpointInformation});
                }
            });
        }
        else {
            // Non-associated mode appends to flat per-field lists, so values from different
            // endpoints are not grouped together.
            LOG.log(Level.FINE, "Gathering non-associated results for {0}", originID);
            projectionEntry.returnFields.forEach((returnField) -> {
                switch(returnField) {
                    case email: {
                        endpointIDs.forEach((endpointID) -> {
                            addEmailAddressesToResults(subscriptionManager, lookupResult, endpointID);
                        });
                        break;
                    }
                    case federationID: {
                        endpointIDs.forEach((endpointID) -> {
                            addFederationIDToResults(subscriptionManager, lookupResult, endpointID);
                        });
                        break;
                    }
                    // Signets are subject to the discovery cutoff and to foundEndpointIDs, unlike
                    // the other fields here.
                    case signet: {
                        endpointIDs.forEach((endpointID) -> {
                            addSignetToResults(foundEndpointIDs, subscriptionManager, lookupResult, endpointID, discoveryGraceTime);
                        });
                        break;
                    }
                    // publicKey here ignores discoverability and foundEndpointIDs; every known
                    // endpoint contributes its key.
                    case publicKey: {
                        endpointIDs.forEach((endpointID) -> {
                            EndpointInformation endpointInformation = 
                                SubscriptionManager.getInstance().getEndpointInformation(endpointID);
                            if (endpointInformation != null) {
                                List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.publicKey,
                                        type -> new ArrayList<>());
                                fieldValues.add(endpointInformation.signet.getEncodedPQDSAPublicKey());
                            }
                        });
                        break;
                    }
                    default: {
                        break;
                    }
                }
            });
            
        }
    }

    /**
     * getFederationInformation is called with an endpoint ID. The email list key is created only
     * when the federation has at least one hashed address.
     */
    private static void addEmailAddressesToResults(SubscriptionManager subscriptionManager, 
            LookupResult lookupResult, EndpointID endpointID) {
        FederationInformation federationInformation = 
            subscriptionManager.getFederationInformation(endpointID);
        if (federationInformation != null) {
            List<String> emailAddresses = federationInformation.hashedEmailAddresses;
            if (!emailAddresses.isEmpty()) {
                List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.email,
                        type -> new ArrayList<>());
                emailAddresses.forEach((emailAddress) -> {
                    fieldValues.add(LookupResult.toFieldValue(emailAddress));
                });
            }
        }
    }

    /**
     * Adds nothing when the endpoint is unknown or its signet has no federation ID.
     */
    private static void addFederationIDToResults(SubscriptionManager subscriptionManager, 
            LookupResult lookupResult,
            EndpointID endpointID) {
        EndpointInformation endpointInformation = 
            subscriptionManager.getEndpointInformation(endpointID);
        if (endpointInformation != null) {
            FederationID federationID = endpointInformation.signet.getFederationID();
            if (federationID != null) {
                List<byte[]>fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.federationID,
                        type -> new ArrayList<>());
                fieldValues.add(LookupResult.toFieldValue(federationID));
            }
        }
    }

    /**
     * At most one signet per endpoint per projection: skipped when the endpoint is already in
     * foundEndpointIDs, and recorded only once a signet is found, so a null lookup lets a later
     * entry try again.
     */
    private static void addSignetToResults(HashSet<EndpointID> foundEndpointIDs, 
        SubscriptionManager subscriptionManager, LookupResult lookupResult, 
        EndpointID endpointID, long discoveryGracePeriod) {
        if (!foundEndpointIDs.contains(endpointID)) {
            Signet signet = subscriptionManager.lookupSignetByEndpointID(endpointID, discoveryGracePeriod);
            if (signet != null) {
                List<byte[]> fieldValues = lookupResult.returnValues.computeIfAbsent(FieldType.signet,
                        type -> new ArrayList<>());
                fieldValues.add(LookupResult.toFieldValue(signet));
                foundEndpointIDs.add(endpointID);
            }
        }
    }

    /**
     * Extracts Signet's from a Lookup Result
     * @param signets the list of signet's to be populated -- items are added to the existing array
     * @param lookupResult the lookup result
     * @param log the logger to report any errors -- for traceability
     */
    public static void extractSignetsFromLookupResult(List<Signet> signets, LookupResult lookupResult, Logger log) {
        // Only the signet key is read. A byte array that cannot be decoded is logged with the
        // caller's logger and skipped, and the rest are still added to signets.
        lookupResult.returnValues.forEach((fieldType, list) -> {
            if (fieldType == FieldType.signet) {
                list.forEach((byteArray) -> {
                    try {
                        signets.add(LookupResult.toSignetValue(byteArray));
                    }
                    catch(Exception ex) {
                        log.log(Level.INFO, "Failed to extract signet", ex);
                    }
                });
            }
        });
    }

    /**
     * Returns a Stripped version of the community conversations for a given conversation ID. 
     * @param communityID community conversation for which the children must be gathered
     * @param federationID the federationID passed to the stripping
     * @return a list of stripped conversations
     */
    public static List<Conversation> getPostConversationsByCommunity(ConversationID communityID, FederationID federationID) {
        // Posts whose conversation can no longer be loaded are skipped; order follows the Set
        // returned by getConversationIDsByCommunity.
        Set<ConversationID> conversationIDs = ConversationFactory.getConversationIDsByCommunity(communityID);
        List<Conversation> result = new ArrayList<>();
        conversationIDs.forEach((conversationID) -> {
            Conversation conversation = ConversationFactory.getConversation(conversationID);
            if (conversation != null) {
                result.add(conversation.getStrippedConversation(federationID));
            }
        });
        return result;
    }

    /**
     * Returns a List of PostSummary articles for a given community
     * @param communityID community conversation for which the children must be gathered
     * @return a list of post summary's
     */
    public static List<PostSummary> getPostsByCommunity(ConversationID communityID) {
        // Posts without a summary are skipped; order follows the Set returned by
        // getConversationIDsByCommunity.
        Set<ConversationID> conversationIDs = ConversationFactory.getConversationIDsByCommunity(communityID);
        List<PostSummary> result = new ArrayList<>();
        conversationIDs.forEach((conversationID) -> {
            PostSummary postSummary = ConversationFactory.getPostSummary(conversationID);
            if (postSummary != null) {
                result.add(postSummary);
            }
        });
        return result;
    }
}
