/*
 * Checks that data put into a ScifFile after openForPersist is not lost when setRootMessageID
 * follows.
 */
package io.miviVia.fileSystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MessageID;

import org.junit.jupiter.api.Test;

class ScifFileTest {
    @Test
    void dataPutWhileBeingPersistedIsKept() {
        ScifFile file = new ScifFile("notes");
        file.putString("old");
        file.openForPersist();
        file.putString("new");
        file.setRootMessageID(new MessageID(new FederationID()));
        // pendingData must hold the later write, new, not old.
        assertArrayEquals("new".getBytes(), file.pendingData);
    }
}
