/*
 * Holds a marker and a last-changed time as two longs and converts them to and from a JSON object
 * under one-letter keys, which toString also prints.
 */
package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public final class MediaMarker {

    private final static String MARKER = "a";
    private final static String LAST_CHANGED = "b";


    @Field(key = MARKER, example = "123", description = "Marker")
    public long marker;

    @Field(key = LAST_CHANGED, description = "Last changed", example = "123")
    public long lastChanged;

    /**
     * Used only by fromJSON, which fills both fields right after construction.
     */
    private MediaMarker() {
    }

    public MediaMarker(long marker, long lastChanged) {
        this.marker = marker;
        this.lastChanged = lastChanged;
    }
    
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(MARKER, marker);
        result.put(LAST_CHANGED, lastChanged);
        return result;
    }
    
    public static MediaMarker fromJSON(JSONObject json) {
        MediaMarker result = new MediaMarker();
        result.marker = json.getLong(MARKER);
        result.lastChanged = json.getLong(LAST_CHANGED);
        return result;
    }
    
    @Override
    public String toString() {
        return toJSON().toString(0);
    }

}
