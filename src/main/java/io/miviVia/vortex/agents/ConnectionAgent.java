/*
 * Decides whether relationship requests from other endpoints are accepted, keeps a persisted
 * journal of trusted tags, and runs a timed discovery window for joining a federation. The
 * constructor reads the local endpoint and creates an executor only on human or thing endpoints.
 * It then registers for salutation and endpoint change events, and on human or thing endpoints
 * also for connection changes, and loads the journal from the secure file "trustedFederations".
 * Every journal change is written back to that file. Locally made changes are also sent to the
 * federation and to the core, and an acknowledged send clears the tag's dirty mark; marks still
 * dirty are resent when a replicator connects.
 */
package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagType;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionAgent implements EndpointChangeListener,
        EndpointConnectionChangeListener, SalutationListener {
    private static final Logger LOG =
            Logger.getLogger(ConnectionAgent.class.getSimpleName());
    private static final long TIME_TO_WAIT_FOR_LOOKUP_RESULT =
            TimeUnit.SECONDS.toMillis(60);
    /**
     * Length of a discovery window: 120 seconds as 120000 milliseconds, the unit enableDiscovery
     * schedules with.
     */
    private static final long DISCOVERY_TIMEOUT =
            TimeUnit.SECONDS.toMillis(120);

    /**
     * Maps an email address to its federation. Filled from each federation's primary human
     * endpoint at startup and cleared per federation when that federation is deleted.
     */
    private final ConcurrentHashMap<String, FederationID>
            emailAddressToFederationID = new ConcurrentHashMap<>();
    /**
     * Maps a family name to its federation, filled and purged the same way as the email index.
     */
    private final ConcurrentHashMap<String, FederationID>
            familyNameToFederationID = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String>
            rejectedEmailAddresses = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String>
            rejectedFamilyNames = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<FederationID>
            revokedFederationIDs = new CopyOnWriteArrayList<>();
    private final EndpointID myEndpointID;
    /**
     * Last seen name of the local endpoint; endpointChanged compares against it, so it acts once
     * per real rename and not on every endpoint event.
     */
    private String myCurrentEndpointName;
    /**
     * Created only when Constants.I_AM_A_HUMAN_OR_THING is set, otherwise null;
     * requestRelationship and shutdown check for null before using it.
     */
    private final ScheduledExecutorService executor;
    /**
     * Pending end of the discovery window; a non-null value is what makes isDiscoverable return
     * true.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Guards shutdown so the executor is shut down at most once.
     */
    private boolean keepRunning = true;
    @Field(description = "Trusted tags journal")
    private TrustedTagsJournal trustedTagsJournal;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class SingletonHelper {
        private static final ConnectionAgent INSTANCE =
                new ConnectionAgent();
    }

    public static ConnectionAgent getInstance() {
        return ConnectionAgent.SingletonHelper.INSTANCE;
    }

    /**
     * The endpoint ID, the name and the executor are set before init registers listeners, because
     * those callbacks read these fields.
     */
    private ConnectionAgent() {
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        myEndpointID = myEndpoint.getEndpointID();
        myCurrentEndpointName = myEndpoint.getEndpointName();
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            executor = new SelectorScheduler("Connection Agent", true);
        } else {
            executor = null;
        }
        init();
    }

    private void init() {
        LOG.log(Level.INFO, "Starting Connection Agent");
        if (Constants.I_AM_A_HUMAN_OR_THING) {
            // Builds the email and family-name indexes from every known federation before
            // listeners are added, so a later federation deletion finds entries to purge.
            EndpointFactory.getAllFederationIDs().forEach(this::updateKnowledgeBaseFor);
            restoreWorkingMemory();
            Transporter.getInstance().addEndpointConnectionChangeListener(this);
        }
        SalutationManager.getInstance().addListener(this);
        EndpointFactory.addEndpointChangeListener(this);
        restoreTrustedFederationsJournal();
    }

    /**
     * An empty file, or any exception while reading or parsing, yields a new empty journal, so
     * trustedTagsJournal is non-null once this returns.
     */
    private void restoreTrustedFederationsJournal() {
        SecureFile secureFile =
                SecureFileSystem.getSecureFile("trustedFederations");
        if (!secureFile.isEmpty()) {
            try {
                JSONObject json = secureFile.getJSONObject();
                trustedTagsJournal = TrustedTagsJournal.fromJSON(json);
                LOG.log(Level.FINE, "Restored trusted federations");
            } catch (Exception ignored) {
                trustedTagsJournal = new TrustedTagsJournal();
            }
        } else {
            trustedTagsJournal = new TrustedTagsJournal();
        }
    }

    /**
     * Replaces the file content with the whole journal serialized as JSON and saves it; callers
     * invoke it only when a journal operation reports a change.
     */
    private void writeBackTrustedTagsJournal() {
        SecureFile secureFile =
                SecureFileSystem.getSecureFile("trustedFederations");
        secureFile.putJSON(trustedTagsJournal.toJSON());
        secureFile.save();
    }

    public TrustedTagsJournal getTrustedTagsJournal() {
        return trustedTagsJournal.getCopy();
    }

    /**
     * Applies an add with its timestamp and persists the journal only when addTrustedTag reports a
     * change. Only a local change (iDidThis) is broadcast to this endpoint's own federation and
     * routed toward the core; a change received from elsewhere is stored without being re-sent.
     */
    public void handleAddTrustedTag(TagID tagID, long when, boolean iDidThis) {
        if (trustedTagsJournal.addTrustedTag(tagID, when, iDidThis)) {
            writeBackTrustedTagsJournal();
            LOG.log(Level.FINE, "Added tagID {0} to trusted tag journal", tagID);
            if (iDidThis) {
                Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(),
                        Payload.addTrustedTag(tagID, when));
                sendAddTrustedTag(tagID);
            }
        }
    }

    /**
     * Removal counterpart of handleAddTrustedTag: persists only on change, and only local changes
     * go out to the federation and the core.
     */
    public void handleRemoveTrustedTag(TagID tagID, long when, boolean iDidThis) {
        if (trustedTagsJournal.removeTrustedTag(tagID, when, iDidThis)) {
            writeBackTrustedTagsJournal();
            LOG.log(Level.FINE, "Deleted tag {0} from trusted tags journal", tagID);
            if (iDidThis) {
                Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(),
                        Payload.deleteTrustedTag(tagID, when));
                sendRemoveTrustedTag(tagID);
            }
        }
    }

    /**
     * Routes the add-member payload by this endpoint's role. An MCP hands it straight to the
     * SubscriptionManager, a replicator sends it to the current MCP, and any other endpoint sends
     * it to its replicator. With no peer known the attempt is only logged, and nothing here clears
     * the tag's dirty mark.
     */
    private void sendAddTrustedTag(TagID tagID) {
        Payload payload = Payload.addTrustedTagMember(tagID);
        if (Constants.I_AM_AN_MCP) {
            SubscriptionManager.getInstance().
                    handleAddTrustedTagMember(payload.getTagID(), payload.getTrustedTagMember());
        } else {
            if (Constants.I_AM_A_REPLICATOR) {
                EndpointID mcpID = Transporter.getInstance().getMCPID();
                if (mcpID != null) {
                    sendAddTrustedMemberToCore(tagID, payload, mcpID);
                } else {
                    LOG.log(Level.INFO, "No MCP to send add trusted tag to");
                }
            } else {
                EndpointID replicatorID =
                        Transporter.getInstance().getReplicatorEndpointID();
                if (replicatorID != null) {
                        sendAddTrustedMemberToCore(tagID, payload, replicatorID);
                } else {
                    LOG.log(Level.INFO, "No replicator to send add trusted tag to");
                }
            }
        }
    }


    private void sendRemoveTrustedTag(TagID tagID) {
        Payload payload = Payload.removeTrustedTagMember(tagID);
        // As on the add path: an MCP applies the change directly; a replicator forwards it to the
        // MCP; every other endpoint forwards it to the replicator.
        if (Constants.I_AM_AN_MCP) {
            SubscriptionManager.getInstance().
                    handleRemoveTrustedTagMember(payload.getTagID(), payload.getTrustedTagMember());
        } else if (Constants.I_AM_A_REPLICATOR) {
            EndpointID mcpID = Transporter.getInstance().getMCPID();
            if (mcpID != null) {
                sendRemoveTrustedMemberToCore(tagID, payload, mcpID);
            } else {
                LOG.log(Level.INFO, "No mcp to send remove trusted tag to");
            }
        } else {
            EndpointID replicatorID =
                    Transporter.getInstance().getReplicatorEndpointID();
            if (replicatorID != null) {
                sendRemoveTrustedMemberToCore(tagID, payload, replicatorID);
            } else {
                LOG.log(Level.INFO, "No replicator to send remove trusted tag to");
            }
        }
    }

    /**
     * Sends with a 5 second reply timeout. Only an ack carrying true clears the add dirty mark,
     * and the journal is written only if clearDirty reports a change. A false ack or a timeout
     * leaves the mark, so a later resend retries the tag.
     */
    private void sendAddTrustedMemberToCore(TagID tagID, Payload payload, EndpointID endpointID) {
        Transporter.getInstance().sendRequest(endpointID, payload, TimeUnit.SECONDS.toMillis(5),
                new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        if (!payload.getBooleanValue()) {
                            LOG.log(Level.FINE, "Failed to add trusted tag {0}", tagID);
                        } else {
                            LOG.log(Level.FINE, "Added trusted tag {0}", tagID);
                            if (trustedTagsJournal.clearDirty(tagID,
                                    TrustedTagsJournal.DirtyFlavor.add)) {
                                writeBackTrustedTagsJournal();
                            }
                        }
                    }

                    @Override
                    public void nak() {
                        LOG.log(Level.FINE, "Failed to add trusted tag, timeout");
                    }
                });
    }

    /**
     * Same pattern for removal; the mcpID parameter also receives the replicator's ID when
     * sendRemoveTrustedTag runs on a plain endpoint.
     */
    private void sendRemoveTrustedMemberToCore(TagID tagID, Payload payload, EndpointID mcpID) {
        Transporter.getInstance().sendRequest(mcpID, payload, TimeUnit.SECONDS.toMillis(5),
                new ReplyHandler() {
                    @Override
                    public void ack(Payload payload) {
                        if (!payload.getBooleanValue()) {
                            LOG.log(Level.FINE, "Failed to remove trusted tag {0}", tagID);
                        } else {
                            LOG.log(Level.FINE, "Removed trusted tag {0}", tagID);
                            if (trustedTagsJournal.clearDirty(tagID,
                                    TrustedTagsJournal.DirtyFlavor.remove)) {
                                writeBackTrustedTagsJournal();
                            }
                        }
                    }

                    @Override
                    public void nak() {
                        LOG.log(Level.FINE, "Failed to remove trusted tag, timeout");
                    }
                });
    }

    public boolean isTagTrusted(TagID tagID) {
        return trustedTagsJournal.isTagTrusted(tagID);
    }

    public List<TagID> getTrustedTags() {
        return trustedTagsJournal.getTrustedTags();
    }

    public boolean isDiscoverable() {
        return scheduledFuture != null;
    }

    // Discovery stays enabled until the timeout clears the pending future.
    public void enableDiscovery() {
        // Cancels any earlier window first, so repeated calls restart the full 120 seconds instead
        // of leaving two timers.
        cancelDiscoveryTimeout();
        // The scheduled task clears the field itself, which makes isDiscoverable false once the
        // window elapses.
        scheduledFuture = executor.schedule(() -> scheduledFuture = null,
                DISCOVERY_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Joining needs an open discovery window and a human counterparty. Success closes the window
     * at once, so one window allows a single join.
     */
    public boolean requestToJoin(Endpoint counterParty) {
        if (isDiscoverable() && counterParty.isHuman()) {
            cancelDiscoveryTimeout();
            EndpointFactory.joinFederation(counterParty.getFederationID());
            LOG.log(Level.FINE, "Joined federation {0}", counterParty.getFederationID());
            return true;
        }
        LOG.log(Level.WARNING, "Request to join a federation while discovery is not enabled");
        return false;
    }

    /**
     * Reads the field once into a local, so the done check and the cancel act on the same future;
     * cancel(true) may interrupt the timeout task if it is running. The field is cleared in every
     * case.
     */
    private void cancelDiscoveryTimeout() {
        ScheduledFuture<?> future = scheduledFuture;
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        scheduledFuture = null;
    }


    /**
     * Sends a system notification carrying the reason, then joins a newly constructed
     * FederationID.
     */
    public void reFederate(Reason reason) {
        LOG.log(Level.INFO, "ReFederating");
        MiviVia.getInstance().sendSystemNotification(
                EndpointFactory.getMyEndpointID(),
                Notification.vortexFederating(reason));
        EndpointFactory.joinFederation(new FederationID());
    }

    @Override
    public void receiveSignet(String phoneNumber, String endpointName, Signet signet) {
    }

    /**
     * Waits 3 seconds on the executor, then walks every dirty entry. An add flavor resends the add
     * and any other flavor resends the removal, each through the role routing of the send methods.
     */
    public void replicatorDetected() {
        executor.schedule(() -> {
            trustedTagsJournal.dirtyMap.forEach((federationID, dirtyFlavor) -> {
                if (TrustedTagsJournal.DirtyFlavor.add.equals(dirtyFlavor)) {
                    sendAddTrustedTag(federationID);
                } else {
                    sendRemoveTrustedTag(federationID);
                }
            });
        }, 3, TimeUnit.SECONDS);
    }


    /**
     * Repeat calls only log, because keepRunning is already false; shutdownNow also drops tasks
     * still queued, such as a pending discovery timeout.
     */
    public void shutdown() {
        LOG.log(Level.INFO, "Shut down");
        if (keepRunning) {
            keepRunning = false;
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Indexes only federations whose primary endpoint is human and skips empty values. When two
     * federations share an email or family name, the one indexed later overwrites the earlier
     * entry.
     */
    private void updateKnowledgeBaseFor(FederationID federationID) {
        Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(federationID);
        if (endpoint != null && endpoint.isHuman()) {
            String emailAddress = endpoint.getSignedEmailAddress().emailAddress;
            if (!emailAddress.isEmpty()) {
                emailAddressToFederationID.put(emailAddress, federationID);
            }
            String familyName = endpoint.getFamilyName();
            if (!familyName.isEmpty()) {
                familyNameToFederationID.put(familyName, federationID);
            }
        }

    }

    /**
     * Removes every entry of either index that points at the given federation. Removing during
     * forEach is allowed because ConcurrentHashMap iteration is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    private void purgeKnowledgeBaseFor(FederationID federationID) {
        emailAddressToFederationID.forEach((email, fid) -> {
            if (fid.equals(federationID)) {
                emailAddressToFederationID.remove(email);
            }
        });
        familyNameToFederationID.forEach((familyName, fid) -> {
            if (fid.equals(federationID)) {
                familyNameToFederationID.remove(familyName);
            }
        });
    }

    private void restoreWorkingMemory() {
        LOG.log(Level.FINER, "Restoring working memory");
    }

    private void writeBackWorkingMemory() {
        LOG.log(Level.FINER, "Saving working memory");
    }

    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        // Acts only on thing endpoints, and only for a change to this endpoint's own record whose
        // name differs from the last seen one. For example, after a rename from A to B with two
        // trusted tags, two add requests go out; a later event still carrying B sends none.
        if (Constants.I_AM_A_THING && ChangeTarget.endpoint.equals(changeTarget) &&
                endpoint.getEndpointID().equals(myEndpointID) &&
                !Objects.equals(myCurrentEndpointName, endpoint.getEndpointName())) {
            myCurrentEndpointName = endpoint.getEndpointName();
            trustedTagsJournal.trustedTags.forEach((federationID, aLong) -> {
                // putIfAbsent keeps an existing mark, so a tag already dirty for removal keeps its
                // remove flavor even though the add is sent.
                trustedTagsJournal.dirtyMap.putIfAbsent(federationID, TrustedTagsJournal.DirtyFlavor.add);
                sendAddTrustedTag(federationID);
            });
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // Only the deletion of a whole federation purges the indexes; deleting a single endpoint
        // leaves them unchanged.
        if (ChangeTarget.federation.equals(changeTarget)) {
            purgeKnowledgeBaseFor(endpoint.getFederationID());
        }
    }

    @Override
    public void endpointConnected(Endpoint endpoint,
                                  boolean isConnected,
                                  ConnectionType connectionType) {
        // Only a replicator connecting, not disconnecting, triggers the resend of dirty tags.
        if (endpoint.isReplicator() && isConnected) {
            replicatorDetected();
        }
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {

    }

    @Override
    public void requestRelationship(Endpoint endpoint,
                                    ConversationID conversationID,
                                    TransactionID transactionID) {
        // The reaction depends on the configured connection decision policy; the switch has no
        // default, so a policy not listed does nothing.
        switch (EndpointFactory.getConnectionDecisionPolicy()) {
            // Accepts without any check; on replicators and MCPs the endpoint is recycled in the
            // Transporter before it is accepted.
            case autonomic:
                if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
                    Transporter.getInstance().recycleEndpoint(endpoint);
                }
                SalutationManager.getInstance().acceptRelationship(endpoint, conversationID, transactionID);
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                        Notification.vortexAcceptConnection(endpoint.getFederationID(),
                                Reason.automatic));
                break;
            // Only logs; no accept or reject is sent from this method.
            case user:
                LOG.log(Level.FINE, "User must decide about accepting connection from " +
                        "{0}", endpoint.getFederationID());
                break;
            // Rejects every request, giving lackOfKnowledge as the reason in both the notification
            // and the rejection.
            case vortex:
                MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                        Notification.vortexCanNotAcceptConnection(endpoint.getFederationID(),
                                Reason.lackOfKnowledge));
                SalutationManager.getInstance().rejectRelationship(endpoint,
                        transactionID, Reason.lackOfKnowledge);
                break;
            case acceptTrustedRelationships:
                // Runs on the agent's executor when it exists (only when I_AM_A_HUMAN_OR_THING is
                // set), otherwise on the calling thread as the other policies do.
                Runnable task = () -> {
                    // An incompatible application type is rejected before any tag is examined.
                    if (MiviVia.isIncompatible(endpoint.getApplicationType())) {
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                Notification.vortexRejectedConnection(endpoint.getFederationID(),
                                        Reason.incompatibleApplication));
                        SalutationManager.getInstance().rejectRelationship(endpoint,
                                transactionID, Reason.incompatibleApplication);
                    } else {
                        FederationID counterPartyFederationID = endpoint.getFederationID();
                        // The first trusted star tag decides acceptance or rejection.
                        for (Tag tag : endpoint.getPublicTags()) {
                            if (TagType.star.equals(tag.tagType)) {
                                // Star tags missing from the journal are skipped, so an endpoint
                                // whose star tags are all absent from the journal falls through to
                                // the noStarTagDetected rejection.
                                if (trustedTagsJournal.isTagTrusted(tag.tagID)) {
                                    // The signature check uses signing data built for the
                                    // counterparty's federation. A journal tag that fails the
                                    // check rejects at once, without trying later tags.
                                    if (io.miviVia.security.SecurityManager.getInstance().
                                            isStarTagValid(tag, tag.getSigningData(counterPartyFederationID))) {
                                        if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
                                            Transporter.getInstance().recycleEndpoint(endpoint);
                                        }
                                        SalutationManager.getInstance().acceptRelationship(endpoint, conversationID, transactionID);
                                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                Notification.vortexAcceptConnection(endpoint.getFederationID(),
                                                        Reason.validStarTag));
                                    } else {
                                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                                Notification.vortexRejectedConnection(endpoint.getFederationID(),
                                                        Reason.invalidStarTag));
                                        SalutationManager.getInstance().rejectRelationship(endpoint,
                                                transactionID, Reason.invalidStarTag);
                                    }
                                    // Ends the task after the first star tag found in the journal,
                                    // whether it was accepted or rejected.
                                    return;
                                }
                            }
                        }
                        // Reached when no public tag is a star tag found in the journal, including
                        // an endpoint with no public tags at all.
                        MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                                Notification.vortexRejectedConnection(endpoint.getFederationID(),
                                        Reason.noStarTagDetected));
                        SalutationManager.getInstance().rejectRelationship(endpoint,
                                transactionID, Reason.noStarTagDetected);
                    }
                };
                if (executor != null) {
                    executor.submit(task);
                } else {
                    task.run();
                }
        }
    }

    @Override
    public void requestToJoinFederation(Endpoint endpoint, TransactionID transactionID) {

    }

    @Override
    public void requestIntroduction(Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs) {
    }
}
