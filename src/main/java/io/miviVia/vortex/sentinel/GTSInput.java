/*
 * Holds one point of a time series and renders it two ways: as a line of the backend's text input
 * format through toInputFormat, and as a JSON object that fromJSON reads back. The chained setters
 * fill public fields that both renderings read, so a point can be built with builder().setX(...)
 * calls or filled from JSON. Strings that go into the line are percent-encoded by encode, and a
 * string value is encoded once, when it is set.
 */
package io.miviVia.vortex.sentinel;

import io.miviVia.cli.Field;
import io.miviVia.common.GeoLocation;
import io.miviVia.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * One Geo Time Series data point, written to the GTS backend as one line of its input format:
 * {@code TS/LAT:LON/ELEV class{labels} value}, the time stamp in microseconds. A point without a
 * value records that the event happened, as the boolean T.
 */
public final class GTSInput {
    private static final String TIME_STAMP = "a";
    private static final String LATITUDE = "b";
    private static final String LONGITUDE = "c";
    private static final String ELEVATION = "d";
    private static final String CLASS_NAME = "e";
    private static final String LABELS = "f";
    private static final String VALUE = "g";

    @Field(key = TIME_STAMP, description = "Time stamp in microseconds since epoch", example = "1700000000000000")
    public Long timeStamp;

    @Field(key = LATITUDE, description = "Latitude in decimal degrees", example = "37.7749")
    public Double latitude;

    @Field(key = LONGITUDE, description = "Longitude in decimal degrees", example = "-122.4194")
    public Double longitude;

    @Field(key = ELEVATION, description = "Elevation in meters", example = "15")
    public Long elevation;

    @Field(key = CLASS_NAME, description = "GTS class name", example = "io.miviVia.log")
    public String gtsClassName;

    /**
     * A TreeMap keeps the labels sorted by name, so the line always lists them in name order
     * whatever order they were added in.
     */
    @Field(key = LABELS, description = "Labels")
    public final Map<String, String> labels = new TreeMap<>();

    /**
     * The value already in input format: a quoted, percent-encoded string, or T / F.
     */
    @Field(key = VALUE, description = "Value in GTS input format", example = "'text'")
    public String value = "T";

    public static GTSInput builder() {
        return new GTSInput();
    }

    public GTSInput setTimeStamp(long time, TimeUnit timeUnit) {
        // TimeUnit converts to microseconds, e.g. 1700000000000 MILLISECONDS becomes
        // 1700000000000000, and saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of
        // overflowing.
        timeStamp = timeUnit.toMicros(time);
        return this;
    }

    /**
     * Unknown parts of the location (null, or a null location) are left unset.
     */
    public GTSInput setGeoLocation(GeoLocation geoLocation) {
        if (geoLocation != null) {
            latitude = geoLocation.latitude();
            longitude = geoLocation.longitude();
            elevation = geoLocation.elevation();
        }
        return this;
    }

    public GTSInput setGTSClassName(String gtsClassName) {
        this.gtsClassName = gtsClassName;
        return this;
    }

    public GTSInput setLabels(Map<String, String> labels) {
        // Merges into the labels already set rather than replacing them: a name given again takes
        // the new label.
        this.labels.putAll(labels);
        return this;
    }

    public GTSInput setValue(String value) {
        // The text is encoded, then quoted, so "a b" is stored as 'a%20b'.
        this.value = "'" + encode(value) + "'";
        return this;
    }

    public GTSInput setValue(boolean value) {
        this.value = value ? "T" : "F";
        return this;
    }

    /**
     * The line for the backend's update endpoint. The location is written only when both
     * coordinates are known.
     */
    public String toInputFormat() {
        // Trace with time 1700000000000000, location 37.7749/-122.4194, elevation 15, class
        // io.miviVia.log, labels {b=2, a=1} and value 'text': the result is
        // 1700000000000000/37.7749:-122.4194/15 io.miviVia.log{a=1,b=2} 'text'. Each unknown part
        // leaves its slot empty, but the two slashes are always written.
        StringBuilder builder = new StringBuilder();
        if (timeStamp != null) {
            builder.append(timeStamp);
        }
        builder.append('/');
        if (latitude != null && longitude != null) {
            builder.append(latitude).append(':').append(longitude);
        }
        builder.append('/');
        if (elevation != null) {
            builder.append(elevation);
        }
        builder.append(' ').append(encode(gtsClassName)).append('{');
        labels.forEach((name, label) -> builder.append(encode(name)).append('=').append(encode(label)).append(','));
        // Each label is written with a trailing comma, so the last comma is cut; with no labels
        // the braces stay empty as {}.
        if (!labels.isEmpty()) {
            builder.setLength(builder.length() - 1);
        }
        return builder.append("} ").append(value).toString();
    }

    private static String encode(String text) {
        // URLEncoder form-encodes a space as '+', which is turned into %20 here; a literal '+' has
        // already become %2B, so the replace does not touch it.
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8).replace("+", "%20");
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TIME_STAMP, timeStamp);
        result.put(LATITUDE, latitude);
        result.put(LONGITUDE, longitude);
        result.put(ELEVATION, elevation);
        result.put(CLASS_NAME, gtsClassName);
        // Empty labels are left out of the JSON, and fromJSON then leaves the map empty, so a
        // round trip keeps it the same.
        if (!labels.isEmpty()) {
            result.put(LABELS, labels);
        }
        result.put(VALUE, value);
        return result;
    }

    public static GTSInput fromJSON(JSONObject json) {
        GTSInput result = new GTSInput();
        // Unknown keys are ignored, and any missing key keeps its default, so a JSON object
        // without the value key yields the value T. The value is taken as it is, already in input
        // format, and is not encoded again.
        json.keySet().forEach(key -> {
            switch (key) {
                case TIME_STAMP -> result.timeStamp = json.getLong(key);
                case LATITUDE -> result.latitude = json.getDouble(key);
                case LONGITUDE -> result.longitude = json.getDouble(key);
                case ELEVATION -> result.elevation = json.getLong(key);
                case CLASS_NAME -> result.gtsClassName = json.getString(key);
                case LABELS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(name -> result.labels.put(name, map.getString(name)));
                }
                case VALUE -> result.value = json.getString(key);
                default -> {
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return toInputFormat();
    }
}
