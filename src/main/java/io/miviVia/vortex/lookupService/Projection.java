/*
 * Describes one lookup request and converts it to and from JSON. Callers chain
 * setApplicationDefinedTag, addProjectionEntry and addExclusions, each of which returns this.
 * toJSON always writes the tag, scope and entries, and writes exclusions only when there are some.
 * fromJSON sets each field from whichever keys it finds, so a projection without a scope key keeps
 * the default replicator scope.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lookup request: its entries, the values to leave out of every entry's results, and where it is
 * answered. Serialises to JSON under single-letter keys.
 */
public final class Projection {
    private static final String APPLICATION_DEFINED_TAG = "a";
    private static final String PROJECTION_SCOPE = "b";
    private static final String PROJECTION_ENTRIES = "c";
    private static final String EXCLUSIONS = "d";

    @Field(key = APPLICATION_DEFINED_TAG, description = "Application defined tag")
    public String applicationDefinedTag;

    @Field(key = PROJECTION_SCOPE, description = "Projection scope", example = "replicator")
    public ProjectionScope projectionScope = ProjectionScope.replicator;

    @Field(key = PROJECTION_ENTRIES, description = "Projection entries")
    public final List<ProjectionEntry> projectionEntries = new CopyOnWriteArrayList<>();

    @Field(key = EXCLUSIONS, description = "Exclusions")
    public final Map<FieldType, List<String>> exclusions = new ConcurrentHashMap<>();

    public Projection setApplicationDefinedTag(String applicationDefinedTag) {
        this.applicationDefinedTag = applicationDefinedTag;
        return this;
    }

    public Projection addProjectionEntry(ProjectionEntry projectionEntry) {
        projectionEntries.add(projectionEntry);
        return this;
    }

    /**
     * Excludes these endpoints (and with them their federations) from the results.
     */
    public Projection addExclusions(List<EndpointID> endpointIDs) {
        // computeIfAbsent reuses the list, so repeated calls append and keep duplicates. Even an
        // empty list of endpoints creates the entry, which makes isExclusions true and writes an
        // empty exclusion list.
        List<String> list = exclusions.computeIfAbsent(FieldType.endpointID, type -> new CopyOnWriteArrayList<>());
        endpointIDs.forEach(endpointID -> list.add(endpointID.toString()));
        return this;
    }

    public boolean isExclusions() {
        return !exclusions.isEmpty();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
        result.put(PROJECTION_SCOPE, projectionScope.name());
        JSONArray entries = new JSONArray();
        projectionEntries.forEach(entry -> entries.put(entry.toJSON()));
        result.put(PROJECTION_ENTRIES, entries);
        if (isExclusions()) {
            JSONObject map = new JSONObject();
            exclusions.forEach((fieldType, list) -> map.put(fieldType.name(), list));
            result.put(EXCLUSIONS, map);
        }
        return result;
    }

    /**
     * Unknown keys, and exclusions of unknown field types, are skipped.
     */
    public static Projection fromJSON(JSONObject json) {
        Projection result = new Projection();
        // Each key sets a different field, so the order of keySet does not matter.
        json.keySet().forEach(key -> {
            switch (key) {
                case APPLICATION_DEFINED_TAG -> result.applicationDefinedTag = json.getString(key);
                // An unknown scope name throws IllegalArgumentException from valueOf, which is not
                // caught, so the parse fails.
                case PROJECTION_SCOPE -> result.projectionScope = ProjectionScope.valueOf(json.getString(key));
                case PROJECTION_ENTRIES -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // Entries are appended in array order.
                        result.projectionEntries.add(ProjectionEntry.fromJSON(array.getJSONObject(i)));
                    }
                }
                case EXCLUSIONS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(fieldName -> {
                        // Any exception for one field type, such as an unknown name or a malformed
                        // array, skips only that type.
                        try {
                            JSONArray array = map.getJSONArray(fieldName);
                            List<String> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(array.getString(i));
                            }
                            // Copied into a CopyOnWriteArrayList so a later addExclusions can
                            // append to an endpointID list read from JSON.
                            result.exclusions.put(FieldType.valueOf(fieldName), new CopyOnWriteArrayList<>(list));
                        } catch (Exception e) {
                        }
                    });
                }
                default -> {
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
