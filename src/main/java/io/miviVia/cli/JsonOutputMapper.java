package io.miviVia.cli;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.Base64;
import java.util.Map;

/**
 * Maps a command's result to a JSON value with the same shape RESTShell publishes in its OpenAPI schema:
 * {@link Field} classes and records become objects keyed by {@link Field#key()} (else the field's name).
 */
public final class JsonOutputMapper {
    private JsonOutputMapper() {
    }

    /**
     * Maps null to {@link JSONObject#NULL}; JSON values, strings, numbers and booleans pass unchanged; enums and
     * characters become strings, byte[] a Base64 string, maps objects, collections and arrays arrays
     * (other iterables, such as an IP address or a path that iterates over itself, become their toString()). Objects
     * without any {@link Field} become their toString().
     */
    public static Object toJsonValue(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) return value;
        // Enums become toString(), which is the constant name unless the enum overrides it.
        // convertInput parses by name, so an overridden toString does not read back.
        if (value instanceof Enum<?> || value instanceof Character) return value.toString();
        // Checked before the array branch, so bytes come out as one Base64 string instead of an
        // array of numbers.
        if (value instanceof byte[] bytes) return Base64.getEncoder().encodeToString(bytes);
        if (value instanceof Map<?, ?> map) {
            JSONObject json = new JSONObject();
            // Keys become String.valueOf(k): a null key becomes "null", and two keys with the same
            // text leave only the last value.
            map.forEach((k, v) -> json.put(String.valueOf(k), toJsonValue(v)));
            return json;
        }
        // Collections and arrays are handled before any Field lookup, so a Field-annotated
        // collection class still maps to an array.
        if (value instanceof java.util.Collection<?> collection) {
            JSONArray json = new JSONArray();
            collection.forEach(v -> json.put(toJsonValue(v)));
            return json;
        }
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJsonValue(Array.get(value, i)));
            }
            return json;
        }
        JSONObject json = fieldsToJson(value);
        // A value with no Field members becomes toString(). Iterables that are not Collections
        // land here too.
        return json != null ? json : value.toString();
    }

    private static JSONObject fieldsToJson(Object value) {
        JSONObject json = new JSONObject();
        boolean annotated = false;
        try {
            // Records read only their Field components, through the accessors. Other classes use
            // RESTShell.annotatedFields, so output keys match the published schema and the input
            // mapping.
            if (value instanceof Record) {
                for (RecordComponent component : value.getClass().getRecordComponents()) {
                    Field field = component.getAnnotation(Field.class);
                    if (field != null) {
                        // Lets the accessor be called even when the record type is not public.
                        component.getAccessor().setAccessible(true);
                        json.put(key(field, component.getName()), toJsonValue(component.getAccessor().invoke(value)));
                        annotated = true;
                    }
                }
            } else {
                for (RESTShell.AnnotatedFieldInfo info : RESTShell.annotatedFields(value.getClass())) {
                    info.field().setAccessible(true);
                    json.put(info.key(), toJsonValue(info.field().get(value)));
                    annotated = true;
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot read " + value.getClass().getName(), ex);
        }
        // null tells toJsonValue to fall back to toString(). A Field class whose fields all hold
        // null still becomes an object, with JSON nulls.
        return annotated ? json : null;
    }

    private static String key(Field field, String name) {
        return field.key().isBlank() ? name : field.key();
    }
}
