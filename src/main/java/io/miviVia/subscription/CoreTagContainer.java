/*
 * Holds one tag's ID, name, timestamp and string attributes, and converts them to and from a
 * JSONObject keyed by the one-letter constants below. toJSON and fromJSON share those constants,
 * so changing a key changes the format in both directions. ownerID is neither written nor read by
 * either method. Equality and hashing use only tagID.
 */
package io.miviVia.subscription;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.LinkedHashMap;

public final class CoreTagContainer {
    private static final String TAG_NAME = "a";
    private static final String WHEN = "c";
    private static final String TAG_ID = "d";
    private static final String ATTRIBUTES = "e";

    @Field(key = TAG_NAME, description = "Tag name", example = "example-name")
    public String tagName;

    public FederationID ownerID;

    @Field(key = TAG_ID, description = "Tag ID")
    public TagID tagID;

    @Field(key = ATTRIBUTES, description = "Attributes")
    public LinkedHashMap<String,String> attributes;

    @Field(key = WHEN, example = "1700000000000", description = "When Milliseconds since epoch time.")
    public long when;

    /**
     * Used only by fromJSON, which leaves tagID null unless the JSON has key "d".
     */
    private CoreTagContainer() {}

    public CoreTagContainer(TagID tagID) {
        this.tagID = tagID;
    }

    public CoreTagContainer(TagID tagID, String tagName, LinkedHashMap<String,String> attributes, long when) {
        this.tagID = tagID;
        this.tagName = tagName;
        this.attributes = attributes;
        this.when = when;
    }

    public JSONObject toJSON() {
        var result = new JSONObject();
        // tagID is dereferenced here, so toJSON, toString, equals and hashCode all need a non-null
        // tagID.
        result.put(TAG_ID, tagID.toString());
        result.put(TAG_NAME, tagName);
        result.put(WHEN, when);

        // A null attributes map writes no "e" key, and fromJSON then leaves attributes null rather
        // than empty.
        if (attributes != null) {
            var map = new JSONObject();
            attributes.forEach(map::put);
            result.put(ATTRIBUTES, map);
        }

        return result;
    }

    public static CoreTagContainer fromJSON(JSONObject json) {
        var result = new CoreTagContainer();
        // Unknown keys are ignored, and missing keys keep their defaults: null for objects and 0
        // for when.
        json.keySet().forEach(key -> {
            switch(key) {
                case TAG_ID -> result.tagID = TagID.fromString(json.getString(key));
                case TAG_NAME -> result.tagName = json.getString(key);
                case WHEN -> result.when = json.getLong(key);
                case ATTRIBUTES -> {
                    var map = json.getJSONObject(key);
                    result.attributes = new LinkedHashMap<>();
                    // Each attribute value is read with getString, so attributes come back as
                    // strings only.
                    map.keySet().forEach(k -> result.attributes.put(k, map.getString(k)));
                }
            }
        });
        return result;
    }

    @Override public String toString() {
        return toJSON().toString(0);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        var that = (CoreTagContainer) o;
        // Two containers with the same tag ID are equal even if their names, attributes or times
        // differ.
        return tagID.equals(that.tagID);
    }

    @Override public int hashCode() {
        return tagID.hashCode();
    }
}
