/*
 * Keeps one SubscriberStateMachine per federation ID, tracking each peer as invited, subscribed,
 * moderator or deleted. Each mutator creates a machine on first sight and delegates to it. A
 * machine applies a change only if its timestamp is no older than the last one it recorded, and
 * reports whether it did. The queries scan the map by state, and moderators count as subscribers.
 * Deleted entries stay as timestamped tombstones until purgeStateMachines drops those older than a
 * cutoff. toJSON and fromJSON save the whole map under a single key.
 */
package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subscriber list maintenance
 */
public final class SubscriberReferenceJournal {
    /**
     * The only top-level key; the map inside it is keyed by the federation ID string.
     */
    private static final String STATE_MACHINES = "d";

    /**
     * Concurrent map so that entries can be read and changed from different threads; each machine
     * guards its own fields with its lock.
     */
    @Field (key = STATE_MACHINES, description = "State machines")
    final ConcurrentMap<FederationID, SubscriberStateMachine> stateMachines = new ConcurrentHashMap<>();

    /**
     * Produces {"d": {fidString: machineJSON, ...}}, which fromJSON reads back through
     * FederationID.fromString.
     */
    JSONObject toJSON () {
        JSONObject result = new JSONObject();
        JSONObject map = new JSONObject();
        stateMachines.forEach((fid, stateMachine) -> {
            map.put(fid.toString(), stateMachine.toJSON());
        });
        result.put(STATE_MACHINES, map);
        return result;
    }

    /**
     * Unknown top-level keys are ignored, and input without key d yields an empty journal.
     */
    static SubscriberReferenceJournal fromJSON (JSONObject json) {
        SubscriberReferenceJournal result = new SubscriberReferenceJournal();
        // Parse the elements generically so we don't break in the event of changes
        json.keySet()
            .forEach(key -> {
                switch (key) {
                    case STATE_MACHINES:
                        JSONObject map = json.getJSONObject(key);
                        map.keySet()
                            .forEach(fid -> {
                                result.stateMachines.put(FederationID.fromString(fid),
                                        SubscriberStateMachine.fromJSON(map.getJSONObject(fid)));
                            });
                        break;
                }
            });
        return result;
    }

    /**
     * The new journal holds the same machine object, not a copy, so later changes through either
     * journal show in both; an unknown ID gives an empty journal.
     */
    public SubscriberReferenceJournal strip (FederationID federationID) {
        SubscriberReferenceJournal result = new SubscriberReferenceJournal();
        SubscriberStateMachine stateMachine = this.stateMachines.get(federationID);
        if (stateMachine != null) {
            result.stateMachines.put(federationID, stateMachine);
        }
        return result;
    }

    //-----------------------------------------------------------------------------
    // Moderator handling
    //-----------------------------------------------------------------------------
    boolean addModerators (List<FederationID> federationIDs, long time) {
        // True if at least one ID's change was applied; an empty list gives false.
        return federationIDs.stream()
                            .map(federationID -> addModerator(federationID, time))
                            .reduce(false, (accumulator, item) -> accumulator | item);
    }

    /**
     * A new machine starts deleted with lastChanged 0, so the first add with any time of 0 or more
     * is applied.
     */
    boolean addModerator (FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.addModerator(lastChanged);
    }

    boolean deleteModerators (List<FederationID> federationIDs, long time) {
        return federationIDs.stream()
                            .map(federationID -> deleteModerator(federationID, time))
                            .reduce(false, (accumulator, item) -> accumulator | item);
    }

    /**
     * Deleting an unknown ID still records a tombstone, which blocks older adds. For example,
     * delete at 200 and then add at 150: the add returns false.
     */
    boolean deleteModerator (FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.deleteModerator(lastChanged);
    }

    /**
     * Unknown IDs return false without creating an entry, unlike the mutators.
     */
    boolean isModerator (FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        return (sm != null) ? sm.isModerator() : false;
    }

    //-----------------------------------------------------------------------------
    // Subscriber handling
    //-----------------------------------------------------------------------------
    boolean addSubscribers (List<FederationID> federationIDs, long time) {
        return federationIDs.stream()
                            .map(federationID -> addSubscriber(federationID, time))
                            // True if any entry changed
                            .reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean addSubscriber (FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.addSubscriber(lastChanged);
    }

    boolean deleteSubscribers (List<FederationID> federationIDs, long time) {
        return federationIDs.stream()
                            .map(federationID -> deleteSubscriber(federationID, time))
                            .reduce(false, (accumulator, item) -> accumulator | item);
    }

    boolean deleteSubscriber (FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.deleteSubscriber(lastChanged);
    }

    /**
     * True for both subscribed and moderator states.
     */
    boolean isSubscriber (FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        return (sm != null) ? sm.isSubscriber() : false;
    }

    /**
     * Scans every entry; the order follows map iteration, not the order in which IDs were added.
     */
    private List<FederationID> getSubscribersByState (SubscriberState state) {
        ArrayList<FederationID> result = new ArrayList<>();
        this.stateMachines.forEach((fid, sm) -> {
            if (state.equals(sm.state)) {
                result.add(fid);
            }
        });
        return result;
    }

    /**
     * Subscribed IDs come first and moderators after; no ID appears twice because each machine
     * holds one state.
     */
    List<FederationID> getSubscriberReferences () {
        List<FederationID> result = this.getSubscribersByState(SubscriberState.subscribed);
        // Moderators are also subscribers
        result.addAll(this.getSubscribersByState(SubscriberState.moderator));
        return result;
    }

    List<FederationID> getModerators () {
        return this.getSubscribersByState(SubscriberState.moderator);
    }

    List<FederationID> getDeletedSubscriberReferences () {
        return this.getSubscribersByState(SubscriberState.deleted);
    }

    /**
     * List.remove(Object) drops the local ID if it is present; otherwise the list is unchanged.
     */
    List<FederationID> getOtherSubscriberReferences () {
        // Holds everyone
        List<FederationID> result = this.getSubscriberReferences();
        // Remove self
        result.remove(EndpointFactory.getMyFederationID());
        return result;
    }

    /**
     * Count of subscribed and moderator entries; invited and deleted entries are not counted.
     */
    long getTotalSubscribers () {
        return this.getSubscriberReferences()
                   .size();
    }

    List<String> getActiveSubscriberNames () {
        List<String> result = new ArrayList<>();
        this.getSubscriberReferences()
            .forEach(subscriberID -> {
                // IDs with no primary endpoint are skipped, so this list can be shorter than
                // getTotalSubscribers.
                Endpoint endpoint = EndpointFactory.getPrimaryEndpoint(subscriberID);
                if (endpoint != null) {
                    result.add(endpoint.getEndpointName());
                }
            });
        return result;
    }

    boolean inviteSubscribers (List<FederationID> federationIDs, long time) {
        return federationIDs.stream()
                            .map(federationID -> inviteSubscriber(federationID, time))
                            // True if any entry changed
                            .reduce(false, (accumulator, item) -> accumulator | item);
    }

    /**
     * Inviting changes only the state and lastChanged; timeJoined keeps its earlier value.
     */
    boolean inviteSubscriber (FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.inviteSubscriber(lastChanged);
    }

    /**
     * Moves the entry to deleted under the same timestamp rule as deleteSubscriber, so the
     * rejection also works as a tombstone.
     */
    boolean rejectInvitation (FederationID federationID, long lastChanged) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if (sm == null) {
            sm = new SubscriberStateMachine();
            this.stateMachines.put(federationID, sm);
        }
        return sm.rejectInvitation(lastChanged);
    }

    boolean isInvited (FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        return (sm != null) ? sm.isInvited() : false;
    }

    /**
     * Gives the same count as getInvitedFederationIDs().size(), without building the list.
     */
    long getTotalInvited () {
        return this.stateMachines.values()
                                 .stream()
                                 .filter(s -> s.isInvited())
                                 .count();
    }

    List<FederationID> getInvitedFederationIDs () {
        return this.getSubscribersByState(SubscriberState.invited);
    }

    /**
     * Time of the last applied change while invited; 0 means the ID is unknown or not invited.
     */
    long getWhenInvited (FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if ((sm != null) && (sm.isInvited())) {
            return sm.lastChanged;
        }
        return 0;
    }

    /**
     * lastChanged moves on each applied repeat, but timeJoined does not. For example, subscribe at
     * 100 and add again at 300: this returns 300 and getWhenFirstSubscribed returns 100.
     */
    long getWhenSubscribed (FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if ((sm != null) && (sm.isSubscriber())) {
            return sm.lastChanged;
        }
        return 0;
    }

    long getWhenFirstSubscribed (FederationID federationID) {
        SubscriberStateMachine sm = this.stateMachines.get(federationID);
        if ((sm != null) && (sm.isSubscriber())) {
            return sm.timeJoined;
        }
        return 0;
    }

    /**
     * Removes deleted entries with lastChanged strictly below the cutoff; ConcurrentHashMap allows
     * removal during forEach. After removal, a stale add for that ID is accepted again.
     */
    boolean purgeStateMachines (long olderThan) {
        AtomicBoolean changed = new AtomicBoolean();
        this.stateMachines.forEach((fid, sm) -> {
            // Cruft clean-up
            if (sm.isDeleted() && (sm.lastChanged < olderThan)) {
                this.stateMachines.remove(fid);
                changed.set(true);
            }
        });
        return changed.get();
    }

    /**
     * Counts every entry, including deleted tombstones and invitations.
     */
    long getTotalStateMachines () {
        return this.stateMachines.size();
    }

    long getTotalDeleted () {
        return this.stateMachines.values()
                                 .stream()
                                 .filter(s -> s.isDeleted())
                                 .count();
    }

}
