/*
 * Tracks, for each foreign federation, a timestamped association state, and for each federation a
 * list of endpoint IDs marked deleted, and converts both to and from a compact JSON object. The
 * single-ID setters send each federation ID to a FederationStateMachine that is created on demand
 * in a concurrent map, and they skip the local federation reported by EndpointFactory. The list
 * overloads call those setters and report whether any entry changed. Queries filter the same map
 * by state, and the deleted-member lists back isDeleted and the copies the getters return.
 */
package io.miviVia.endpoint;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FederationJournal {

    /**
     * Key b is only read by fromJSON and never written by toJSON, so loading and saving again
     * moves its content under key c.
     */
    private static final String STATE_MACHINES = "a";
    private static final String ENDPOINTS_DELETED_FROM_MY_FEDERATION = "b";
    private static final String FEDERATION_IDS_TO_DELETED_MEMBERS = "c";

    /**
     * Keyed by foreign federation; entries appear only through the setters or fromJSON, and the
     * setters never add one for the local federation.
     */
    @Field(key = STATE_MACHINES, description = "State machines")
    public final ConcurrentMap<FederationID, FederationStateMachine> stateMachines = new ConcurrentHashMap<>();

    /**
     * CopyOnWriteArrayList lets addIfAbsent keep each ID at most once, and lets readers iterate
     * while another thread adds.
     */
    @Field(key = FEDERATION_IDS_TO_DELETED_MEMBERS, description = "Federation idto deleted members")
    public final ConcurrentMap<FederationID, CopyOnWriteArrayList<EndpointID>> federationIDToDeletedMembers = new ConcurrentHashMap<>();

    /**
     * Deep copy made by serialising and parsing again, so the copy shares no state machines or
     * lists with this journal; a lastChanged of 0 or below comes back as 0.
     */
    public FederationJournal createCopy() {
        return fromJSON(new JSONObject(toJSON().toString(0)));
    }

    public JSONObject toJSON() {
        var result = new JSONObject();
        // Empty collections are left out, so an empty journal becomes an empty object, and
        // fromJSON turns that back into an empty journal.
        if (!stateMachines.isEmpty()) {
            var map = new JSONObject();
            stateMachines.forEach((fid, stateMachine) -> map.put(fid.toString(), stateMachine.toJSON()));
            result.put(STATE_MACHINES, map);
        }
        if (!federationIDToDeletedMembers.isEmpty()) {
            var map = new JSONObject();
            federationIDToDeletedMembers.forEach((fid, memberIDs) -> {
                var array = new JSONArray();
                memberIDs.forEach(memberID -> array.put(memberID.toString()));
                map.put(fid.toString(), array);
            });
            result.put(FEDERATION_IDS_TO_DELETED_MEMBERS, map);
        }
        return result;
    }

    public static FederationJournal fromJSON(JSONObject json) {
        var federationJournal = new FederationJournal();
        // Unrecognised keys fall through the switch and are ignored.
        json.keySet().forEach(key -> {
            switch (key) {
                case STATE_MACHINES: {
                    var map = json.getJSONObject(key);
                    map.keySet().forEach(fid -> federationJournal.stateMachines.put(
                            FederationID.fromString(fid),
                            FederationStateMachine.fromJSON(map.getJSONObject(fid))));
                    break;
                }
                case ENDPOINTS_DELETED_FROM_MY_FEDERATION: {
                    // Older format: plain list of members deleted from my own federation
                    var array = json.getJSONArray(key);
                    // The HashSet drops duplicate IDs but loses the array order. The result
                    // replaces any list already loaded for the local federation from key c, and a
                    // later key c replaces it in turn.
                    var in_list = new HashSet<EndpointID>();
                    for (int i = 0; i < array.length(); i++)
                        in_list.add(EndpointID.fromString(array.getString(i)));
                    federationJournal.federationIDToDeletedMembers.put(
                            EndpointFactory.getMyFederationID(),
                            new CopyOnWriteArrayList<>(in_list));
                    break;
                }
                case FEDERATION_IDS_TO_DELETED_MEMBERS: {
                    var map = json.getJSONObject(key);
                    map.keySet().forEach(fidString -> {
                        var federationID = FederationID.fromString(fidString);
                        var array2 = map.getJSONArray(fidString);
                        var memberIDs = new CopyOnWriteArrayList<EndpointID>();
                        for (int i = 0; i < array2.length(); i++)
                            memberIDs.add(EndpointID.fromString(array2.getString(i)));
                        federationJournal.federationIDToDeletedMembers.put(federationID, memberIDs);
                    });
                    break;
                }
            }
        });
        return federationJournal;
    }

    /**
     * Applies associate to every ID and ORs the results, so the answer is true if at least one
     * federation changed; e.g. for [A, B, C] where only B changes, false | false | true | false
     * gives true.
     */
    boolean associate(List<FederationID> federationIDs, long when) {
        return federationIDs.stream()
                .map(federationID -> associate(federationID, when))
                .reduce(false, (accumulator, _item) -> accumulator | _item);
    }

    /**
     * The local federation gets false and no entry. An unknown federation gets a fresh machine
     * that starts revoked at time 0, so its first associate with a non-negative time switches it
     * and returns true.
     */
    public boolean associate(FederationID federationID, long when) {
        if (EndpointFactory.getMyFederationID().equals(federationID))
            return false;
        return stateMachines.computeIfAbsent(federationID, k -> new FederationStateMachine())
                .associate(when);
    }

    boolean revoke(List<FederationID> federationIDs, long when) {
        return federationIDs.stream()
                .map(federationID -> revoke(federationID, when))
                .reduce(false, (accumulator, _item) -> accumulator | _item);
    }

    /**
     * A fresh machine already starts revoked, so revoking an unknown federation returns false but
     * still leaves a revoked entry stamped with when, which purgeStateMachines can later remove.
     */
    public boolean revoke(FederationID federationID, long when) {
        if (EndpointFactory.getMyFederationID().equals(federationID))
            return false;
        return stateMachines.computeIfAbsent(federationID, k -> new FederationStateMachine())
                .revoke(when);
    }

    boolean outcast(List<FederationID> federationIDs, long when) {
        return federationIDs.stream()
                .map(federationID -> outcast(federationID, when))
                .reduce(false, (accumulator, _item) -> accumulator | _item);
    }

    /**
     * Outcasting an unknown federation creates its entry and returns true for any when of at least
     * 0, since the fresh machine is revoked.
     */
    public boolean outcast(FederationID federationID, long when) {
        if (EndpointFactory.getMyFederationID().equals(federationID))
            return false;
        return stateMachines.computeIfAbsent(federationID, k -> new FederationStateMachine())
                .outcast(when);
    }

    public boolean deleteFederationMember(EndpointID endpointID) {
        return deleteFederationMember(EndpointFactory.getMyFederationID(), endpointID);
    }

    /**
     * Creates the list on first use; returns false when the ID is already recorded, so repeated
     * deletes change nothing. IDs leave the list only through purgeJournal.
     */
    public boolean deleteFederationMember(FederationID federationID, EndpointID endpointID) {
        var memberIDs = federationIDToDeletedMembers.computeIfAbsent(federationID,
                k -> new CopyOnWriteArrayList<EndpointID>());
        return memberIDs.addIfAbsent(endpointID);
    }

    /**
     * Builds a new list on each call from a weakly consistent walk of the map, so entries that
     * change during the walk may or may not be included.
     */
    private List<FederationID> getFederationsByState(FederationStates state) {
        ArrayList<FederationID> result = new ArrayList<>();
        stateMachines.forEach((fid, sm) -> {
            if (state.equals(sm.state))
                result.add(fid);
        });
        return result;
    }

    private Map<FederationID, Long> getFederationsMapByState(FederationStates state) {
        Map<FederationID, Long> result = new HashMap<>();
        stateMachines.forEach((fid, sm) -> {
            if (state.equals(sm.state))
                result.put(fid, sm.lastChanged);
        });
        return result;
    }

    public List<FederationID> getAssociatedFederations() {
        return getFederationsByState(FederationStates.associated);
    }

    public Map<FederationID, Long> getAssociatedFederationsMap() {
        return getFederationsMapByState(FederationStates.associated);
    }

    /**
     * Unknown federations count as not associated, and unlike the setters this creates no entry.
     */
    public boolean isAssociated(FederationID federationID) {
        var federationStateMachine = stateMachines.get(federationID);
        if (federationStateMachine != null)
            return federationStateMachine.isAssociated();
        return false;
    }

    public List<FederationID> getRevokedFederations() {
        return getFederationsByState(FederationStates.revoked);
    }

    public Map<FederationID, Long> getRevokedFederationsMap() {
        return getFederationsMapByState(FederationStates.revoked);
    }

    public boolean isRevoked(FederationID federationID) {
        var federationStateMachine = stateMachines.get(federationID);
        if (federationStateMachine != null)
            return federationStateMachine.isRevoked();
        return false;
    }

    public List<FederationID> getOutcastedFederations() {
        return getFederationsByState(FederationStates.outcasted);
    }

    public Map<FederationID, Long> getOutcastedFederationsMap() {
        return getFederationsMapByState(FederationStates.outcasted);
    }

    /**
     * The null check comes first because ConcurrentHashMap.get rejects null keys.
     */
    public boolean isOutcast(FederationID federationID) {
        if (federationID != null) {
            var federationStateMachine = stateMachines.get(federationID);
            if (federationStateMachine != null)
                return federationStateMachine.isOutcast();
        }
        return false;
    }

    /**
     * An unknown endpoint, or one whose federation has no entry, counts as not outcast.
     */
    public boolean isOutcast(EndpointID endpointID) {
        if (endpointID != null) {
            var endpoint = EndpointFactory.getEndpoint(endpointID);
            if (endpoint != null)
                return isOutcast(endpoint.getFederationID());
        }
        return false;
    }

    public List<EndpointID> getDeletedFederationMemberIDs() {
        return getDeletedFederationMemberIDs(EndpointFactory.getMyFederationID());
    }

    /**
     * Returns a fresh ArrayList, so callers may change it without affecting the journal; an
     * unknown federation gives an empty list, never null.
     */
    public List<EndpointID> getDeletedFederationMemberIDs(FederationID federationID) {
        var memberIDs = federationIDToDeletedMembers.get(federationID);
        if (memberIDs != null)
            return new ArrayList<>(memberIDs);
        return new ArrayList<>();
    }

    public boolean isDeleted(EndpointID endpointID) {
        return isDeleted(EndpointFactory.getMyFederationID(), endpointID);
    }

    public boolean isDeleted(FederationID federationID, EndpointID endpointID) {
        var memberIDs = federationIDToDeletedMembers.get(federationID);
        if (memberIDs != null)
            return memberIDs.contains(endpointID);
        return false;
    }

    public long getTotalAssociated() {
        return stateMachines.values().stream().filter(sm -> FederationStates.associated.equals(sm.state)).count();
    }

    public long getTotalRevoked() {
        return stateMachines.values().stream().filter(sm -> FederationStates.revoked.equals(sm.state)).count();
    }

    public long getTotalOutcasted() {
        return stateMachines.values().stream().filter(sm -> FederationStates.outcasted.equals(sm.state)).count();
    }

    /**
     * Returns 0 both for an unknown federation and for one not currently associated, which a
     * caller cannot tell apart from an association stamped at 0.
     */
    public long getWhenLastChanged(FederationID federationID) {
        var sm = stateMachines.get(federationID);
        if (sm != null && FederationStates.associated.equals(sm.state))
            return sm.lastChanged;
        return 0;
    }

    /**
     * Removes revoked entries whose last change is strictly before olderThan; e.g. with olderThan
     * 1000, an entry at 999 goes and one at 1000 stays. ConcurrentHashMap allows removal inside
     * forEach, and the lambda needs the AtomicBoolean because it cannot assign a local variable.
     */
    boolean purgeStateMachines(long olderThan) {
        AtomicBoolean changed = new AtomicBoolean();
        stateMachines.forEach((fid, sm) -> {
            if (FederationStates.revoked.equals(sm.state) && (sm.lastChanged < olderThan)) {
                stateMachines.remove(fid);
                changed.set(true);
            }
        });
        return changed.get();
    }

    /**
     * Returns true only if at least one map held something, so purging an empty journal returns
     * false.
     */
    boolean purgeJournal() {
        boolean changed = false;
        if (!stateMachines.isEmpty()) {
            changed = true;
            stateMachines.clear();
        }
        if (!federationIDToDeletedMembers.isEmpty()) {
            changed = true;
            federationIDToDeletedMembers.clear();
        }
        return changed;
    }

}
