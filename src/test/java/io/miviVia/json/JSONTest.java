package io.miviVia.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class JSONTest {
    @Test
    void nestedValuesSurviveTextRoundTrip() {
        JSONObject original = new JSONObject()
                .put("text", "a \"quoted\" line\nwith \\ and \u0001")
                .put("int", 42)
                .put("long", 1L << 40)
                .put("double", -2.5e-3)
                .put("flag", true)
                .put("none", JSONObject.NULL)
                .put("list", List.of("x", 7))
                .put("inner", new JSONObject().put("array", new JSONArray().put(new JSONObject().put("k", "v")).put(new JSONArray())));

        String text = original.toString(0);
        assertFalse(text.contains("\n"));
        JSONObject parsed = new JSONObject(text);
        assertEquals(text, parsed.toString());
        assertEquals(text, new JSONObject(original.toString(2)).toString());
        assertEquals(original.getString("text"), parsed.getString("text"));
        assertEquals(42, parsed.getInt("int"));
        assertEquals(Integer.class, parsed.get("int").getClass());
        assertEquals(Long.class, parsed.get("long").getClass());
        assertEquals(1L << 40, parsed.getLong("long"));
        assertEquals(-2.5e-3, parsed.getDouble("double"));
        assertSame(JSONObject.NULL, parsed.get("none"));
        assertEquals(7, parsed.getJSONArray("list").getInt(1));
        assertEquals("v", parsed.getJSONObject("inner").getJSONArray("array").getJSONObject(0).getString("k"));
    }

    @Test
    void byteArraysAreWrittenAsBase64() {
        byte[] bytes = {0, 1, -1, 127, -128, 42};
        JSONObject parsed = new JSONObject(new JSONObject().put("b", bytes).put("a", new JSONArray().put(bytes)).toString(0, true));
        assertEquals("AAH/f4Aq", parsed.getString("b"));
        assertArrayEquals(bytes, parsed.getByteArray("b"));
        assertArrayEquals(bytes, parsed.getJSONArray("a").getByteArray(0));
    }

    @Test
    void malformedTextThrowsJSONException() {
        for (String text : List.of("", "{", "{\"a\":1,}", "{a:1}", "[1 2]", "{\"a\":01}", "{\"a\":\"\\x\"}", "[tru]")) {
            assertThrows(JSONException.class, () -> new JSONTokener(text).nextValue(), text);
        }
        assertThrows(JSONException.class, () -> new JSONObject("{} x"));
        assertThrows(JSONException.class, () -> new JSONObject("{}").getString("missing"));
    }
}
