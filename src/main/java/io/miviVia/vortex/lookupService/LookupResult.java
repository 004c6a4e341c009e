/*
 * Holds what one projection entry found and converts it to and from JSON. Producers fill
 * returnValues, a list of values per field type, or associatedReturnValues, one map per found
 * record, using the toFieldValue encoders. Consumers decode the values with toSignetValue,
 * toGeoLocationValue, getSignet and getOnline. toJSON leaves out empty collections and a zero
 * next, and fromJSON restores them as empty and zero, so they survive a round trip. Field types
 * are written by name(), and names this side does not know are dropped on reading.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.cli.Field;
import io.miviVia.common.GeoLocation;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The answer to one projection entry. Values travel as byte arrays: text forms in UTF-8, signets
 * and geo locations as their JSON text. Plain results are lists per field; associated results are
 * one field map per found record.
 */
public final class LookupResult {
    private static final String APPLICATION_DEFINED_TAG = "a";
    private static final String RETURN_VALUES = "b";
    private static final String ASSOCIATED_RETURN_VALUES = "c";
    private static final String NEXT = "d";

    @Field(key = APPLICATION_DEFINED_TAG, description = "Application defined tag of the projection entry")
    public String applicationDefinedTag;

    @Field(key = RETURN_VALUES, description = "Return values")
    public final Map<FieldType, List<byte[]>> returnValues = new ConcurrentHashMap<>();

    @Field(key = ASSOCIATED_RETURN_VALUES, description = "Associated return values")
    public final List<Map<FieldType, byte[]>> associatedReturnValues = new CopyOnWriteArrayList<>();

    /**
     * Start position of the next page, -1 when there is none.
     */
    @Field(key = NEXT, description = "Next start position", example = "20")
    public long next;

    /**
     * A result that carries only a next position counts as having no results.
     */
    public boolean hasResults() {
        return !returnValues.isEmpty() || !associatedReturnValues.isEmpty();
    }

    public String getApplicationDefinedTag() {
        return applicationDefinedTag;
    }

    public Map<FieldType, List<byte[]>> getReturnValues() {
        return returnValues;
    }

    public static byte[] toFieldValue(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toFieldValue(long value) {
        // 20 becomes the bytes of the text "20".
        return toFieldValue(Long.toString(value));
    }

    public static byte[] toFieldValue(boolean value) {
        return toFieldValue(Boolean.toString(value));
    }

    public static byte[] toFieldValue(EndpointID endpointID) {
        return toFieldValue(endpointID.toString());
    }

    public static byte[] toFieldValue(FederationID federationID) {
        return toFieldValue(federationID.toString());
    }

    public static byte[] toFieldValue(Signet signet) {
        // The signet's JSON text, read back by toSignetValue.
        return toFieldValue(signet.toJSON().toString(0));
    }

    public static byte[] toFieldValue(GeoLocation geoLocation) {
        return toFieldValue(geoLocation.toJSON().toString(0));
    }

    public static Signet toSignetValue(byte[] value) {
        return Signet.fromJSON(new JSONObject(new String(value, StandardCharsets.UTF_8)));
    }

    public static GeoLocation toGeoLocationValue(byte[] value) {
        return GeoLocation.fromJSON(new JSONObject(new String(value, StandardCharsets.UTF_8)));
    }

    /**
     * The signet of an associated record, or null when the record has none.
     */
    public static Signet getSignet(Map<FieldType, byte[]> map) {
        byte[] value = map.get(FieldType.signet);
        return value == null ? null : toSignetValue(value);
    }

    /**
     * Whether an associated record is online; false when the record does not say.
     */
    public static boolean getOnline(Map<FieldType, byte[]> map) {
        byte[] value = map.get(FieldType.online);
        // Boolean.parseBoolean accepts "true" in any letter case: "TRUE" gives true, while "yes"
        // or any other text gives false.
        return value != null && Boolean.parseBoolean(new String(value, StandardCharsets.UTF_8));
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
        if (!returnValues.isEmpty()) {
            JSONObject map = new JSONObject();
            returnValues.forEach((fieldType, list) -> {
                JSONArray array = new JSONArray();
                list.forEach(array::put);
                map.put(fieldType.name(), array);
            });
            result.put(RETURN_VALUES, map);
        }
        if (!associatedReturnValues.isEmpty()) {
            JSONArray array = new JSONArray();
            associatedReturnValues.forEach(record -> {
                JSONObject map = new JSONObject();
                record.forEach((fieldType, value) -> map.put(fieldType.name(), value));
                array.put(map);
            });
            result.put(ASSOCIATED_RETURN_VALUES, array);
        }
        // Zero is what fromJSON assumes when the key is absent, so it is not written.
        if (next != 0) {
            result.put(NEXT, next);
        }
        return result;
    }

    /**
     * Values of field types this side does not know are skipped.
     */
    public static LookupResult fromJSON(JSONObject json) {
        LookupResult result = new LookupResult();
        // A missing tag stays null.
        result.applicationDefinedTag = json.optString(APPLICATION_DEFINED_TAG, null);
        result.next = json.optLong(NEXT, 0);
        JSONObject map = json.optJSONObject(RETURN_VALUES);
        if (map != null) {
            map.keySet().forEach(fieldName -> {
                try {
                    // The array is read before the field name is checked, so a field of unknown
                    // type is parsed and then dropped by the catch; only IllegalArgumentException
                    // is caught here.
                    JSONArray array = map.getJSONArray(fieldName);
                    List<byte[]> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getByteArray(i));
                    }
                    result.returnValues.put(FieldType.valueOf(fieldName), list);
                } catch (IllegalArgumentException e) {
                }
            });
        }
        JSONArray array = json.optJSONArray(ASSOCIATED_RETURN_VALUES);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each record is added even when all its field types are unknown, then as an empty
                // map, so record positions still match the sender's.
                JSONObject record = array.getJSONObject(i);
                Map<FieldType, byte[]> values = new HashMap<>();
                record.keySet().forEach(fieldName -> {
                    try {
                        values.put(FieldType.valueOf(fieldName), record.getByteArray(fieldName));
                    } catch (IllegalArgumentException e) {
                    }
                });
                result.associatedReturnValues.add(values);
            }
        }
        return result;
    }
}
