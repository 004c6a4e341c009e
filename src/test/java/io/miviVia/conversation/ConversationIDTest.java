/*
 * Checks that a ConversationID reads back equal from its toString text, from its JSON, and from a
 * file-system style path whose last two segments are the owner's and the ID's file names.
 */
package io.miviVia.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.io.File;

import org.junit.jupiter.api.Test;

class ConversationIDTest {
    private final FederationID owner = new FederationID();
    private final ConversationID id = new ConversationID(owner);

    @Test
    void toStringIsJSONThatFromStringAndFromJSONReadBack() {
        // toString is JSON text, so fromString and fromJSON both accept it and the owner survives
        // the trip.
        ConversationID fromText = ConversationID.fromString(id.toString());
        ConversationID fromJSON = ConversationID.fromJSON(new JSONObject(id.toString()));

        assertEquals(id, fromText);
        assertEquals(id, fromJSON);
        assertTrue(fromText.isOwner(owner));
        assertEquals(id.toString(), fromText.toString());
        assertEquals(id, ConversationID.fromString(id.toJSON().toString(0)));
    }

    @Test
    void fromStringReadsAVirtualPathEndingInOwnerAndUuid() {
        // Built with the platform separator, for example tags/conversation/<owner>/<id> on Unix.
        String path = "tags" + File.separator + "conversation" + File.separator + owner.getFileName() + File.separator + id.getFileName();

        ConversationID fromPath = ConversationID.fromString(path);

        assertEquals(id, fromPath);
        assertEquals(owner, fromPath.getOwner());
        assertEquals(id.getUuid(), fromPath.getUuid());
    }
}
