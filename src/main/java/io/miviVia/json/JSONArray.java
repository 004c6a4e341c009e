/*
 * Stores JSON values in an ArrayList in insertion order and reads them back by index. Typed
 * getters throw JSONException, and opt getters fall back to null or a default. Values enter
 * through put, which stores NULL for null and lets JSONObject.wrap turn collections and maps into
 * nested arrays and objects. Number, boolean and Base64 conversion and the text output reuse
 * JSONObject's static helpers, so both types follow the same rules.
 */
package io.miviVia.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of JSON values. Values are stored as in JSONObject: collections and maps
 * become JSONArray and JSONObject, null becomes JSONObject.NULL, byte[] is written as Base64.
 */
public class JSONArray implements Iterable<Object> {
    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    /**
     * Parses with JSONTokener and throws unless the first value is an array; end() runs on the
     * tokener before the parsed values are copied into this array.
     */
    public JSONArray(String source) {
        JSONTokener tokener = new JSONTokener(source);
        if (!(tokener.nextValue() instanceof JSONArray array)) {
            throw tokener.syntaxError("A JSONArray text must begin with '['");
        }
        tokener.end();
        list.addAll(array.list);
    }

    /**
     * Each element goes through put, so null elements become NULL and nested collections and maps
     * are converted recursively.
     */
    JSONArray(Collection<?> source) {
        source.forEach(this::put);
    }

    /**
     * Returns this so calls can be chained, e.g. new JSONArray().put(1).put("a").
     */
    public JSONArray put(Object value) {
        list.add(value == null ? JSONObject.NULL : JSONObject.wrap(value));
        return this;
    }

    /**
     * put never stores null, so a null from opt means the index lies outside 0 to length()-1; on a
     * three-element array, get(3) and get(-1) both throw, while a stored NULL is returned.
     */
    public Object get(int index) {
        Object value = opt(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return value;
    }

    public Object opt(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public int length() {
        return list.size();
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    public String getString(int index) {
        if (get(index) instanceof String string) {
            return string;
        }
        throw wrongType(index, "a string");
    }

    /**
     * Numeric strings are accepted as well: "1.9" becomes a BigDecimal, and intValue drops the
     * fraction, giving 1.
     */
    public int getInt(int index) {
        return JSONObject.toNumber(index, get(index)).intValue();
    }

    public long getLong(int index) {
        return JSONObject.toNumber(index, get(index)).longValue();
    }

    public double getDouble(int index) {
        return JSONObject.toNumber(index, get(index)).doubleValue();
    }

    public JSONObject getJSONObject(int index) {
        if (get(index) instanceof JSONObject object) {
            return object;
        }
        throw wrongType(index, "a JSONObject");
    }

    public JSONArray getJSONArray(int index) {
        if (get(index) instanceof JSONArray array) {
            return array;
        }
        throw wrongType(index, "a JSONArray");
    }

    /**
     * A byte[] is returned as stored; a string is Base64-decoded, and bad Base64 throws
     * JSONException; any other value is reported as the wrong type.
     */
    public byte[] getByteArray(int index) {
        byte[] value = JSONObject.toByteArray(get(index));
        if (value == null) {
            throw wrongType(index, "a Base64 byte array");
        }
        return value;
    }

    public JSONObject optJSONObject(int index) {
        return opt(index) instanceof JSONObject object ? object : null;
    }

    /**
     * NULL counts as absent; any other value gives its toString, so 5 yields "5" and a nested
     * object yields its one-line JSON text.
     */
    public String optString(int index, String defaultValue) {
        Object value = opt(index);
        return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
    }

    public double optDouble(int index, double defaultValue) {
        try {
            // A missing index returns the default; NULL or a non-numeric string makes toNumber
            // throw, and that exception also turns into the default.
            return opt(index) == null ? defaultValue : JSONObject.toNumber(index, opt(index)).doubleValue();
        } catch (JSONException ex) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int indentFactor) {
        StringBuilder builder = new StringBuilder();
        JSONObject.write(builder, this, indentFactor, 0);
        return builder.toString();
    }

    private JSONException wrongType(int index, String type) {
        return new JSONException("JSONArray[" + index + "] is not " + type);
    }
}
