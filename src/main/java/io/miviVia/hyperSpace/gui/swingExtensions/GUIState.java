/*
 * An immutable value of four ints that converts to and from a JSONObject under four fixed keys.
 */
package io.miviVia.hyperSpace.gui.swingExtensions;

import io.miviVia.json.JSONObject;

/**
 * The main window's size and place, kept on disk as one line of JSON between runs.
 */
public final class GUIState {
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String X = "x";
    private static final String Y = "y";

    public final int width;
    public final int height;
    public final int x;
    public final int y;

    public GUIState(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public JSONObject toJSON() {
        // The chained puts build a single object that holds all four keys.
        return new JSONObject().put(WIDTH, width).put(HEIGHT, height).put(X, x).put(Y, y);
    }

    /**
     * Reads back the same four keys that toJSON writes, so a round trip returns equal values.
     */
    public static GUIState fromJSON(JSONObject json) {
        return new GUIState(json.getInt(WIDTH), json.getInt(HEIGHT), json.getInt(X), json.getInt(Y));
    }
}
