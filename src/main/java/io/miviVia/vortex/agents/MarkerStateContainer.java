/*
 * Holds a previous and a current long marker and converts them to JSON. Only positive values are
 * written, and absent ones are restored as 0.
 */
package io.miviVia.vortex.agents;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public final class MarkerStateContainer {
    private static final String PREVIOUS_MARKER = "a";
    private static final String CURRENT_MARKER = "b";
    @Field(key = PREVIOUS_MARKER, description = "Previous marker", example = "123")
    public long previousMarker;
    @Field(key = CURRENT_MARKER, description = "Current marker", example = "123")
    public long currentMarker;

    /**
     * Used only by fromJSON, which then fills in whichever keys are present.
     */
    private MarkerStateContainer() {
    }

    public MarkerStateContainer(long previousMarker, long currentMarker) {
        this.previousMarker = previousMarker;
        this.currentMarker = currentMarker;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // Zero and negative values are omitted. (0, 5) writes only key b and reads back as (0, 5),
        // while a previous value of -3 would read back as 0.
        if (previousMarker > 0) {
            result.put(PREVIOUS_MARKER, previousMarker);
        }
        if (currentMarker > 0) {
            result.put(CURRENT_MARKER, currentMarker);
        }
        return result;
    }

    public static MarkerStateContainer fromJSON(JSONObject json) {
        MarkerStateContainer result = new MarkerStateContainer();
        json.keySet().forEach(key -> {
            // The switch has no default branch, so any other keys are ignored.
            switch (key) {
                case PREVIOUS_MARKER -> result.previousMarker = json.getLong(key);
                case CURRENT_MARKER -> result.currentMarker = json.getLong(key);
            }
        });
        return result;
    }
}
