/*
 * Checks that a GUIState saved as one JSON line reads back with the same size and position.
 */
package io.miviVia.hyperSpace.gui.swingExtensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.miviVia.json.JSONObject;

import org.junit.jupiter.api.Test;

class GUIStateTest {

    @Test
    void restoresFromTheOneLineTheWindowSaves() {
        // The GUI writes toJSON().toString(0, true) and restores from the file's first line only
        String line = new GUIState(900, 650, -1200, 80).toJSON().toString(0, true);
        // Any line break would cut the saved state short.
        assertFalse(line.contains("\n"));
        GUIState restored = GUIState.fromJSON(new JSONObject(line));
        assertEquals(900, restored.width);
        assertEquals(650, restored.height);
        // A negative x, -1200, must come back unchanged.
        assertEquals(-1200, restored.x);
        assertEquals(80, restored.y);
    }
}
