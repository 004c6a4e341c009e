/*
 * Keeps JSON members in a LinkedHashMap so keys come out in insertion order. Typed get methods
 * throw JSONException, and opt methods return null or a default. Values added with put pass
 * through wrap, which converts collections and maps into nested JSONArray and JSONObject; a null
 * value removes the key instead. The static helpers toNumber, toBoolean, toByteArray, wrap, quote
 * and write are shared with JSONArray, so both types convert and render values by the same rules.
 * write walks nested objects and arrays recursively, and the NULL object is what it prints as JSON
 * null.
 */
package io.miviVia.json;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object whose keys keep their insertion order. Putting a null value removes the key.
 * Collections and maps are stored as JSONArray and JSONObject; byte[] values are written as
 * standard Base64 strings and read back with getByteArray.
 */
public class JSONObject {
    /**
     * The JSON null value, distinct from a missing key.
     */
    public static final Object NULL = new Object() {
        // write prints NULL as null through its default branch, and optString treats it like a
        // missing key.
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Putting an existing key again replaces its value but keeps its first position in the order.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    /**
     * Parses with JSONTokener and throws unless the first value is an object; end() runs on the
     * tokener before the parsed members are copied in.
     */
    public JSONObject(String source) {
        JSONTokener tokener = new JSONTokener(source);
        if (!(tokener.nextValue() instanceof JSONObject object)) {
            throw tokener.syntaxError("A JSONObject text must begin with '{'");
        }
        tokener.end();
        map.putAll(object.map);
    }

    JSONObject(Map<?, ?> source) {
        // Keys are converted with String.valueOf, so the keys 1 and "1" both become "1" and the
        // later one wins; null values are dropped by put.
        source.forEach((key, value) -> put(String.valueOf(key), value));
    }

    /**
     * To store a JSON null, put NULL; putting null makes has(key) false afterwards.
     */
    public JSONObject put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, wrap(value));
        }
        return this;
    }

    public Object get(String key) {
        // put never stores null, so a null here can only mean the key is absent.
        Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found");
        }
        return value;
    }

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public int length() {
        return map.size();
    }

    /**
     * Returns the map's own key view, so removing a key from it removes that member.
     */
    public Set<String> keySet() {
        return map.keySet();
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public String getString(String key) {
        if (get(key) instanceof String string) {
            return string;
        }
        throw wrongType(key, "a string");
    }

    public boolean getBoolean(String key) {
        // toBoolean accepts Boolean or the strings true and false in any case: "TRUE" gives true,
        // while "yes" yields null and is reported as the wrong type.
        Boolean value = toBoolean(get(key));
        if (value == null) {
            throw wrongType(key, "a boolean");
        }
        return value;
    }

    public int getInt(String key) {
        return toNumber(key, get(key)).intValue();
    }

    public long getLong(String key) {
        return toNumber(key, get(key)).longValue();
    }

    public double getDouble(String key) {
        return toNumber(key, get(key)).doubleValue();
    }

    public JSONObject getJSONObject(String key) {
        if (get(key) instanceof JSONObject object) {
            return object;
        }
        throw wrongType(key, "a JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        if (get(key) instanceof JSONArray array) {
            return array;
        }
        throw wrongType(key, "a JSONArray");
    }

    public byte[] getByteArray(String key) {
        byte[] value = toByteArray(get(key));
        if (value == null) {
            throw wrongType(key, "a Base64 byte array");
        }
        return value;
    }

    public String optString(String key, String defaultValue) {
        Object value = opt(key);
        return value == null || value == NULL ? defaultValue : value.toString();
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Boolean value = toBoolean(opt(key));
        return value == null ? defaultValue : value;
    }

    public int optInt(String key, int defaultValue) {
        // optNumber turns a missing key, NULL, or a non-numeric string into null, so optInt("k",
        // 7) returns 7 for {"k":"abc"}.
        Number value = optNumber(key);
        return value == null ? defaultValue : value.intValue();
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long defaultValue) {
        Number value = optNumber(key);
        return value == null ? defaultValue : value.longValue();
    }

    public double optDouble(String key) {
        // NaN is the default, so a missing or non-numeric value can be told apart from 0 with
        // Double.isNaN.
        return optDouble(key, Double.NaN);
    }

    public double optDouble(String key, double defaultValue) {
        Number value = optNumber(key);
        return value == null ? defaultValue : value.doubleValue();
    }

    public JSONObject optJSONObject(String key) {
        return opt(key) instanceof JSONObject object ? object : null;
    }

    public JSONArray optJSONArray(String key) {
        return opt(key) instanceof JSONArray array ? array : null;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * With indentFactor 0 the text is on one line; otherwise each member is on its own line,
     * indented by indentFactor spaces per level.
     */
    public String toString(int indentFactor) {
        // With indentFactor 2, {"a":1} comes out as {, then a line with two spaces and "a": 1,
        // then }.
        StringBuilder builder = new StringBuilder();
        write(builder, this, indentFactor, 0);
        return builder.toString();
    }

    /**
     * With singleLine set the text is on one line whatever the indentFactor.
     */
    public String toString(int indentFactor, boolean singleLine) {
        return toString(singleLine ? 0 : indentFactor);
    }

    private Number optNumber(String key) {
        Object value = opt(key);
        try {
            return value == null ? null : toNumber(key, value);
        } catch (JSONException ex) {
            return null;
        }
    }

    private JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[" + quote(key) + "] is not " + type);
    }

    /**
     * where is only the key or index used in the error message. Strings are trimmed and parsed as
     * BigDecimal, so " 42 " gives 42, while "0x1F" fails parsing and ends in the JSONException.
     */
    static Number toNumber(Object where, Object value) {
        if (value instanceof Number number) {
            return number;
        }
        if (value instanceof String string) {
            try {
                return new BigDecimal(string.trim());
            } catch (NumberFormatException ex) {
                // falls through to the type error
            }
        }
        throw new JSONException("JSON value at " + where + " is not a number");
    }

    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String string && (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false"))) {
            // Boolean.valueOf ignores case, so "False" gives false.
            return Boolean.valueOf(string);
        }
        return null;
    }

    static byte[] toByteArray(Object value) {
        // A byte[] is returned as the same array. A string is decoded with the basic Base64
        // decoder, so "" gives an empty array. Any other type returns null, which the callers
        // report as the wrong type.
        if (value instanceof byte[] bytes) {
            return bytes;
        }
        if (value instanceof String string) {
            try {
                return Base64.getDecoder().decode(string);
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Not a Base64 string", ex);
            }
        }
        return null;
    }

    static Object wrap(Object value) {
        // Only collections and maps are converted, through constructors that call put again, so
        // nesting is converted all the way down. The source map or collection is copied at that
        // moment, and later changes to it do not show here.
        if (value instanceof Collection<?> collection) {
            return new JSONArray(collection);
        }
        if (value instanceof Map<?, ?> source) {
            return new JSONObject(source);
        }
        return value;
    }

    static String quote(String string) {
        StringBuilder builder = new StringBuilder();
        quote(builder, string);
        return builder.toString();
    }

    static void quote(StringBuilder builder, String string) {
        builder.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                default -> {
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
                }
            }
        }
        builder.append('"');
    }

    /**
     * Writes any value; level is the nesting depth used for indentation.
     */
    static void write(StringBuilder builder, Object value, int indentFactor, int level) {
        switch (value) {
            case null -> builder.append("null");
            case JSONObject object -> {
                builder.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> entry : object.map.entrySet()) {
                    // The comma goes before every member except the first, and the newline follows
                    // it, so no member ends with a trailing comma.
                    builder.append(first ? "" : ",");
                    newLine(builder, indentFactor, level + 1);
                    quote(builder, entry.getKey());
                    builder.append(indentFactor > 0 ? ": " : ":");
                    write(builder, entry.getValue(), indentFactor, level + 1);
                    first = false;
                }
                // first stays true for an empty object, which therefore prints as {} with no line
                // break inside.
                if (!first) {
                    newLine(builder, indentFactor, level);
                }
                builder.append('}');
            }
            case JSONArray array -> {
                builder.append('[');
                for (int i = 0; i < array.length(); i++) {
                    builder.append(i == 0 ? "" : ",");
                    newLine(builder, indentFactor, level + 1);
                    write(builder, array.opt(i), indentFactor, level + 1);
                }
                if (array.length() > 0) {
                    newLine(builder, indentFactor, level);
                }
                builder.append(']');
            }
            case String string -> quote(builder, string);
            case byte[] bytes -> quote(builder, Base64.getEncoder().encodeToString(bytes));
            // These guarded cases must come before the Number case, which would otherwise append
            // NaN or Infinity as bare text.
            case Double number when number.isNaN() || number.isInfinite() ->
                    throw new JSONException("JSON does not allow non-finite numbers");
            case Float number when number.isNaN() || number.isInfinite() ->
                    throw new JSONException("JSON does not allow non-finite numbers");
            // Appends the number's toString, so a BigDecimal parsed from "1000E0" is written as
            // 1.000E+3.
            case Number number -> builder.append(number);
            case Boolean bool -> builder.append(bool);
            case Enum<?> constant -> quote(builder, constant.name());
            default -> {
                // NULL prints as null; any other object is written as its quoted toString.
                builder.append(value == NULL ? "null" : quote(value.toString()));
            }
        }
    }

    private static void newLine(StringBuilder builder, int indentFactor, int level) {
        // With indentFactor 0 nothing is added, which keeps the text on one line; with
        // indentFactor 2 at level 3 the newline is followed by six spaces.
        if (indentFactor > 0) {
            builder.append('\n').append(" ".repeat(indentFactor * level));
        }
    }
}
