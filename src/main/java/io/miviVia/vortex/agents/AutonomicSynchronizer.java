/*
 * Tracks a counter of changes to my stored state and, for each counterparty, the counter value
 * that counterparty last sent me. It exchanges state when connections come up.
 * validateDatabaseState compares the version a counterparty reports holding of mine with my
 * current one and, if they differ, builds getMyState on the agent's executor and sends it.
 * handleSynchronizeState records the sender's version and replays the journals it carries through
 * the factory handlers. Both values are written as JSON through a WriteBack built on the same
 * executor, and the private constructor restores them once before registering the instance as an
 * endpoint listener.
 */
package io.miviVia.vortex.agents;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.common.WriteBack;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationMetaData;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarkerJournal;
import io.miviVia.message.MessageFactory;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.DotTagJournals;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.tag.TagTarget;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps my database version (raised on every change to my stored state) and the version of each
 * counterparty I last synchronised with. When a connection comes up, a counterparty that has not
 * seen my latest version is sent my state; a state received records the sender's version and
 * merges what it carries. Both versions persist in the secure file "databaseVersions".
 */
public final class AutonomicSynchronizer implements EndpointChangeListener {
    private static final Logger LOG = Logger.getLogger(AutonomicSynchronizer.class.getSimpleName());
    private static final String FILE_NAME = "databaseVersions";
    /**
     * These are short JSON keys in the saved file: the first holds my version, the second an
     * object mapping endpoint ID strings to versions.
     */
    private static final String MY_DATABASE_VERSION = "a";
    private static final String COUNTER_PARTY_VERSIONS = "b";
    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 12;
    private static final long WRITE_BACK_DELAY_TIME = 5;

    /**
     * An AtomicLong, so increments from factory threads and reads on the executor see one
     * consistent counter.
     */
    private final AtomicLong myDatabaseVersion = new AtomicLong();
    /**
     * Holds each counterparty's own version as carried by the last state it sent me; entries are
     * added, replaced, cleared and removed from several methods.
     */
    private final ConcurrentMap<EndpointID, Long> counterPartyVersions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = new SelectorScheduler("Autonomic Synchronizer", true);
    /**
     * Each change below asks this for a save instead of calling doWriteBack directly.
     */
    private final WriteBack writeBack = new WriteBack(executor, MAX_WRITE_BACK_POSTPONEMENTS,
            WRITE_BACK_DELAY_TIME, TimeUnit.SECONDS, this::doWriteBack);
    /**
     * Cleared once by shutdown. Afterwards connection checks and community sync do nothing, and
     * version increments save on the calling thread.
     */
    private boolean keepRunning = true;

    private static class SingletonHelper {
        /**
         * The holder class is initialised on the first getInstance call, so restore and listener
         * registration run then, and once.
         */
        private static final AutonomicSynchronizer INSTANCE = new AutonomicSynchronizer();
    }

    public static AutonomicSynchronizer getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private AutonomicSynchronizer() {
        LOG.log(Level.INFO, "Starting Autonomic Synchronizer");
        // Restored before registering as a listener, so deletion callbacks act on the saved
        // entries.
        restore();
        EndpointFactory.addEndpointChangeListener(this);
    }

    private void restore() {
        SecureFile secureFile = SecureFileSystem.getSecureFile(FILE_NAME);
        // An empty file, as on a first start, leaves my version at 0 and the map empty.
        if (!secureFile.isEmpty()) {
            try {
                JSONObject json = secureFile.getJSONObject();
                myDatabaseVersion.set(json.optLong(MY_DATABASE_VERSION, 0));
                JSONObject map = json.optJSONObject(COUNTER_PARTY_VERSIONS);
                if (map != null) {
                    map.keySet().forEach(id -> counterPartyVersions.put(EndpointID.fromString(id), map.getLong(id)));
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to restore database versions, starting over", e);
            }
        }
    }

    private void doWriteBack() {
        JSONObject map = new JSONObject();
        // Iteration over the ConcurrentHashMap does not fail on concurrent puts; an entry added
        // meanwhile may or may not be saved.
        counterPartyVersions.forEach((endpointID, version) -> map.put(endpointID.toString(), version));
        SecureFile secureFile = SecureFileSystem.getSecureFile(FILE_NAME);
        // The whole file is rewritten with both values each time.
        secureFile.putJSON(new JSONObject().put(MY_DATABASE_VERSION, myDatabaseVersion.get()).put(COUNTER_PARTY_VERSIONS, map));
        secureFile.save();
    }

    public void shutdown() {
        LOG.log(Level.INFO, "Shut down");
        // Repeated calls only log.
        if (keepRunning) {
            keepRunning = false;
            // The listener is removed first so endpoint deletions stop requesting saves during
            // shutdown.
            EndpointFactory.removeEndpointChangeListener(this);
            // A write-back still waiting is done before the executor stops
            writeBack.shutdown();
            executor.shutdownNow();
        }
    }

    public long getMyDatabaseVersion() {
        return myDatabaseVersion.get();
    }

    /**
     * The factories write their last changes at shutdown after I stop: those are counted and saved
     * at once.
     */
    public void incrementMyDatabaseVersion() {
        myDatabaseVersion.incrementAndGet();
        // Once shut down, the executor has been stopped, so the save is done here on the calling
        // thread.
        if (keepRunning) {
            writeBack.writeBack();
        } else {
            doWriteBack();
        }
    }

    /**
     * After joining another federation my stored state starts over, and so does what I knew of
     * the others.
     */
    public void resetMyDatabaseVersion() {
        // After this, a counterparty that reports 0 for me, as one that never synchronised does,
        // is not sent my state until my version is raised again.
        myDatabaseVersion.set(0);
        counterPartyVersions.clear();
        writeBack.writeBack();
    }

    /**
     * What I send when connecting: my version, and the counterparty's version I last
     * synchronised with (0 when never).
     */
    public DatabaseVersionContainer getDatabaseVersionContainer(EndpointID counterPartyID) {
        // My version comes first, then the counterparty's. Example: mine is 7 and its last state
        // carried 3, giving (7, 3); an unknown counterparty gives (7, 0).
        return new DatabaseVersionContainer(myDatabaseVersion.get(), counterPartyVersions.getOrDefault(counterPartyID, 0L));
    }

    /**
     * The state I share with a federation: my version and its members; my own federation also
     * gets the federation journal, the trusted tags and what the factories hold for it: each
     * conversation's last change and message references, my subscriptions (when joined), the
     * deleted and outcast conversations, outcast messages, markers, my conversation and message
     * votes, media markers and dot tags.
     */
    public DatabaseState getMyState(FederationID federationID) {
        DatabaseState result = new DatabaseState();
        result.databaseVersion = myDatabaseVersion.get();
        CopyOnWriteArrayList<EndpointStateContainer> members = new CopyOnWriteArrayList<>();
        // Each member is listed with its ID, when it was first associated and when it last
        // changed.
        EndpointFactory.getFederationMembers(federationID).forEach(endpoint -> members.add(
                new EndpointStateContainer(endpoint.getEndpointID(), endpoint.getWhenFirstAssociated(), endpoint.getLastChanged())));
        result.federationStateMap.put(federationID, members);
        if (federationID.equals(EndpointFactory.getMyFederationID())) {
            result.federationJournal = EndpointFactory.getFederationJournal();
            result.trustedTagsJournal = ConnectionAgent.getInstance().getTrustedTagsJournal();
            // These two maps are built fresh and filled per conversation below; the other journals
            // are taken as the factories return them.
            result.markerStates = new ConcurrentHashMap<>();
            result.conversationVoteJournal = new ConcurrentHashMap<>();
            ConversationFactory.getAllConversations().forEach(conversation -> {
                ConversationID id = conversation.getConversationID();
                result.conversationStateMap.put(id, conversation.getLastChanged());
                result.messageReferenceJournalMap.put(id, conversation.getMessageReferenceJournal());
                if (ConversationFactory.isSubscriber(id, federationID)) {
                    result.subscriptionMap.put(id, conversation.getTimeJoined(federationID));
                }
                ConversationMetaData metaData = ConversationFactory.getMetaData(id);
                // Markers are sent only once set (current marker above 0), and votes only once
                // cast (lastChanged above 0), so untouched conversations add no entries.
                if (metaData.currentMarker > 0) {
                    result.markerStates.put(id, new MarkerStateContainer(metaData.previousMarker, metaData.currentMarker));
                }
                if (metaData.myVote.lastChanged > 0) {
                    result.conversationVoteJournal.put(id, new VoteStateMachine(metaData.myVote));
                }
            });
            result.deletedConversationsJournal = ConversationFactory.getDeletedConversationsJournal();
            result.outcastConversationJournal = ConversationFactory.getOutcastConversationJournal();
            result.outcastMessageIDs.addAll(MessageFactory.getOutcasts());
            result.messageVoteJournal = MessageFactory.getMyVotes();
            SecureFile mediaMarkers = SecureFileSystem.getSecureFile(SecureFileSystem.MEDIA_MARKER_JOURNAL_FILE_NAME);
            // A missing media marker file is sent as null, which handleSynchronizeState skips.
            result.mediaMarkerJournal = mediaMarkers.isEmpty() ? null : MediaMarkerJournal.fromJSON(mediaMarkers.getJSONObject());
            result.dotTagJournals = DotTagFactory.getDotTagJournals();
        }
        return result;
    }

    /**
     * Called when a connection with a human or thing comes up, with the versions it sent. If it
     * has not seen my latest version, my state is sent to it.
     */
    public void validateDatabaseState(Endpoint counterParty, DatabaseVersionContainer databaseVersionContainer) {
        // Nothing is sent after shutdown or when the counterparty sent no versions.
        if (!keepRunning || databaseVersionContainer == null) {
            return;
        }
        EndpointID counterPartyID = counterParty.getEndpointID();
        long myVersion = myDatabaseVersion.get();
        LOG.log(Level.FINE, "Validating database state with {0}: it has {1} of my {2}, its own is {3}, I know {4}",
                new Object[]{counterPartyID, databaseVersionContainer.destinationVersion, myVersion,
                        databaseVersionContainer.originVersion, counterPartyVersions.get(counterPartyID)});
        // Any difference triggers a send, not only a newer version of mine. Example: after a reset
        // to 0, a counterparty still holding 12 gets my state too.
        if (databaseVersionContainer.destinationVersion != myVersion) {
            // The state is built and sent on the executor, off the caller's thread. It is built
            // for the counterparty's federation, which decides how much is included.
            executor.execute(() -> Transporter.getInstance().send(counterPartyID, Payload.synchronizeState(
                    EndpointFactory.getMyFederationID(), EndpointFactory.getMyEndpointID(),
                    getMyState(counterParty.getFederationID()))));
        }
    }

    /**
     * A counterparty's state: its version becomes the one I am synchronised with, and what a
     * member of my own federation sends is merged through the factories as its payloads would be.
     * Not merged, since nothing here fetches what they name: the conversation, message and
     * invitation maps and the federation journal.
     */
    public void handleSynchronizeState(EndpointID originID, DatabaseState databaseState) {
        if (originID == null || databaseState == null) {
            return;
        }
        // This is recorded for any sender before the membership check, so even a non-member gets
        // this version back from getDatabaseVersionContainer.
        counterPartyVersions.put(originID, databaseState.databaseVersion);
        writeBack.writeBack();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        // Only a member of my own federation has its journals merged into my data.
        if (!EndpointFactory.isMemberOfFederation(originID, myFederationID)) {
            return;
        }
        TrustedTagsJournal journal = databaseState.trustedTagsJournal;
        if (journal != null) {
            ConnectionAgent connectionAgent = ConnectionAgent.getInstance();
            journal.trustedTags.forEach((tagID, when) -> connectionAgent.handleAddTrustedTag(tagID, when, false));
            journal.noLongerTrustedTags.forEach((tagID, when) -> connectionAgent.handleRemoveTrustedTag(tagID, when, false));
        }
        databaseState.messageReferenceJournalMap.forEach(ConversationFactory::handleMessageReferenceJournal);
        // Each listed conversation gets my federation as a subscriber at the time the sender
        // recorded.
        databaseState.subscriptionMap.forEach((id, when) -> ConversationFactory.handleAddSubscribersToConversation(id, List.of(myFederationID), false, when));
        if (databaseState.deletedConversationsJournal != null) {
            // Deletions go through the same payload handler as a live delete, with the sender as
            // origin.
            databaseState.deletedConversationsJournal.getDeletedConversations().forEach((id, when) ->
                    ConversationFactory.handlePayload(originID, Payload.deleteConversation(id, when)));
        }
        if (databaseState.outcastConversationJournal != null) {
            databaseState.outcastConversationJournal.getOutcastConversations().forEach((id, when) -> ConversationFactory.outcastConversation(id, when, false));
            databaseState.outcastConversationJournal.getRestoredConversations().forEach((id, when) -> ConversationFactory.restoreOutcastConversation(id, when, false));
        }
        databaseState.outcastMessageIDs.forEach(id -> MessageFactory.outcastMessage(id, false));
        if (databaseState.markerStates != null) {
            databaseState.markerStates.forEach((id, markers) -> {
                // Markers only move forward. Example: mine is 40 and the received one is 35, so
                // mine stays 40.
                if (markers.currentMarker > ConversationFactory.getCurrentMarker(id)) {
                    ConversationFactory.handleSetMarkers(id, markers.previousMarker, markers.currentMarker, false);
                }
            });
        }
        if (databaseState.conversationVoteJournal != null) {
            databaseState.conversationVoteJournal.forEach((id, vote) -> ConversationFactory.castMyVote(id, vote.vote, vote.lastChanged, false));
        }
        if (databaseState.messageVoteJournal != null) {
            databaseState.messageVoteJournal.forEach((id, vote) -> MessageFactory.castMyVote(null, id, vote.vote, vote.lastChanged, false));
        }
        if (databaseState.mediaMarkerJournal != null) {
            databaseState.mediaMarkerJournal.getMediaMarkers().forEach((id, marker) -> MessageFactory.setMediaMarker(id, marker.marker, marker.lastChanged, false));
        }
        DotTagJournals dotTags = databaseState.dotTagJournals;
        if (dotTags != null) {
            // Federation, conversation and message tag journals are each replayed: active
            // references as adds and deleted ones as deletes, with the time recorded for each.
            dotTags.federationDotTags.forEach((id, tags) -> merge(tags, (tag, when) -> EndpointFactory.handleAddTag(tag, id, when, false, false),
                    (tag, when) -> EndpointFactory.handleDeleteTag(tag, id, when, false, false, false)));
            // Map.of pairs each conversation tag target with its journal map, so one pair of
            // handlers serves all three targets.
            Map.of(TagTarget.conversation, dotTags.conversationDotTags, TagTarget.subscribers, dotTags.conversationSubscribersDotTags,
                    TagTarget.messages, dotTags.conversationMessagesDotTags).forEach((target, map) -> map.forEach((id, tags) -> merge(tags,
                    (tag, when) -> ConversationFactory.handleAddTag(tag, id, when, target, false, false),
                    (tag, when) -> ConversationFactory.handleDeleteTag(tag, id, when, target, false, false, false))));
            dotTags.messageDotTags.forEach((id, tags) -> merge(tags, (tag, when) -> MessageFactory.handleAddTag(tag, id, when, false, false),
                    (tag, when) -> MessageFactory.handleDeleteTag(tag, id, when, false, false, false)));
        }
    }

    private static void merge(TagJournal journal, BiConsumer<Tag, Long> add, BiConsumer<Tag, Long> delete) {
        // Adds run before deletes, so a tag present in both sets reaches the delete handler last.
        journal.activeTagReferences.forEach(add);
        journal.deletedTagReferences.forEach(delete);
    }

    /**
     * Tells the replicator which communities I hold and when each last changed, so it can bring
     * them up to date.
     */
    public void synchronizeCommunities() {
        if (!keepRunning) {
            return;
        }
        // The whole scan and send run on the executor, off the caller's thread.
        executor.execute(() -> {
            DatabaseState state = new DatabaseState();
            state.databaseVersion = myDatabaseVersion.get();
            // subscriptionMap is reused here to carry each community's last change time.
            ConversationFactory.getAllConversationIDsByType(ConversationType.community).forEach(conversationID -> {
                Conversation conversation = ConversationFactory.getConversation(conversationID);
                // An ID whose conversation is gone by lookup time is skipped.
                if (conversation != null) {
                    state.subscriptionMap.put(conversationID, conversation.getLastChanged());
                }
            });
            if (!state.subscriptionMap.isEmpty()) {
                LOG.log(Level.FINE, "Synchronizing {0} communities", state.subscriptionMap.size());
                Transporter.getInstance().sendToReplicator(Payload.synchronizeState(state));
            }
        });
    }

    /**
     * Only deletions affect the stored versions, so changes are ignored.
     */
    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
    }

    /**
     * A deleted endpoint, or every endpoint of a deleted federation, is forgotten.
     */
    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // A save is requested only when an entry was actually removed.
        if (counterPartyVersions.remove(endpoint.getEndpointID()) != null) {
            writeBack.writeBack();
        }
    }
}
