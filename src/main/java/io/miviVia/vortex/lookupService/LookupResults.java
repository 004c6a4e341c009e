/*
 * Wraps the per-entry results of one projection with its tag and a status, and converts them to
 * and from JSON. toJSON always writes the status and the results array, even when it is empty, and
 * hands each entry to LookupResult.toJSON. fromJSON reverses this, treating a missing status as
 * success and a missing array as no results.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The answer to a projection: one LookupResult per entry that found something, under the
 * projection's tag. A new instance reports success; only a lookup that could not be sent says
 * otherwise.
 */
public final class LookupResults {
    private static final String APPLICATION_DEFINED_TAG = "a";
    private static final String LOOKUP_RESULTS_STATUS = "b";
    private static final String LOOKUP_RESULTS = "c";

    @Field(key = APPLICATION_DEFINED_TAG, description = "Application defined tag of the projection")
    public String applicationDefinedTag;

    @Field(key = LOOKUP_RESULTS_STATUS, description = "Lookup results status", example = "success")
    public LookupResultsStatus lookupResultsStatus = LookupResultsStatus.success;

    @Field(key = LOOKUP_RESULTS, description = "Lookup results")
    public final List<LookupResult> lookupResults = new CopyOnWriteArrayList<>();

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
        result.put(LOOKUP_RESULTS_STATUS, lookupResultsStatus.name());
        JSONArray array = new JSONArray();
        lookupResults.forEach(lookupResult -> array.put(lookupResult.toJSON()));
        result.put(LOOKUP_RESULTS, array);
        return result;
    }

    public static LookupResults fromJSON(JSONObject json) {
        LookupResults result = new LookupResults();
        result.applicationDefinedTag = json.optString(APPLICATION_DEFINED_TAG, null);
        // An unknown status name is not caught: valueOf throws IllegalArgumentException and the
        // whole parse fails, unlike LookupResult's unknown field types.
        result.lookupResultsStatus = LookupResultsStatus.valueOf(
                json.optString(LOOKUP_RESULTS_STATUS, LookupResultsStatus.success.name()));
        JSONArray array = json.optJSONArray(LOOKUP_RESULTS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Results keep the order of the JSON array.
                result.lookupResults.add(LookupResult.fromJSON(array.getJSONObject(i)));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Text of the JSON object that toJSON builds.
        return toJSON().toString(0);
    }
}
