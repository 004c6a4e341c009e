/*
 * Carries an endpoint's hashed email address plus the IDs of its public tags that have the
 * replicator flavor. It converts to and from a JSON object that uses the one-letter keys "a" and
 * "b". Tag IDs travel as strings and are parsed back with TagID.fromString.
 */
package io.miviVia.common;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.ArrayList;
import java.util.List;

public final class ReplicatorRequest {
    private static final String HASHED_EMAIL_ADDRESS = "a";
    @Field(key = HASHED_EMAIL_ADDRESS, description = "Hashed email address", example = "user@example.com")
    public String hashedEmailAddress;
    private static final String REPLICATOR_TAG_IDS = "b";
    @Field(key = REPLICATOR_TAG_IDS, description = "Replicator tag ids")
    public List<TagID> replicatorTagIDs = new ArrayList<>();

    public ReplicatorRequest() {
    }
    /**
     * Takes the hashed address from the endpoint's signed email address. It keeps, in the
     * endpoint's iteration order, only the tags that pass the replicator flavor check, and drops
     * every other public tag.
     */
    public ReplicatorRequest(Endpoint myEndpoint) {
        this.hashedEmailAddress = myEndpoint.getSignedEmailAddress().hashedEmailAddress;
        myEndpoint.getPublicTags().forEach(tag -> {
            if (tag.isTagFlavor("io.miviVia.replicator")) {
                this.replicatorTagIDs.add(tag.tagID);
            }
        });
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(HASHED_EMAIL_ADDRESS, this.hashedEmailAddress);
        // The tag-ID key is left out when the list is empty, so fromJSON on that output still
        // yields an empty list.
        if (!this.replicatorTagIDs.isEmpty()) {
            JSONArray array = new JSONArray();
            this.replicatorTagIDs.forEach(tagID -> {
                array.put(tagID.toString());
            });
            result.put(REPLICATOR_TAG_IDS, array);
        }
        return result;
    }
    public static ReplicatorRequest fromJSON(JSONObject json) {
        ReplicatorRequest result = new ReplicatorRequest();
        // Keys the switch does not match are skipped. A missing key leaves its field at the
        // default: a null address or an empty list.
        json.keySet().forEach(key -> {
            switch (key) {
                case HASHED_EMAIL_ADDRESS -> result.hashedEmailAddress = json.getString(key);
                case REPLICATOR_TAG_IDS -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.replicatorTagIDs.add(TagID.fromString(array.getString(i)));
                    }
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return this.toJSON().toString(0);
    }
}
