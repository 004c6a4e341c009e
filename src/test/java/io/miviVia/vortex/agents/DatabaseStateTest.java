/*
 * Checks that the synchronizer merges a DatabaseState for my own federation sent from my endpoint,
 * so new message references, outcast conversations and marker positions all reach
 * ConversationFactory. The test takes my current state, copies it through JSON, adds what another
 * endpoint would have done since, and passes it to handleSynchronizeState.
 */
package io.miviVia.vortex.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaLibraryTest;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import org.junit.jupiter.api.Test;

class DatabaseStateTest {

    @Test
    void myStateSentByAnotherEndpointOfMyFederationIsMerged() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID chatID = ws.createConversation("Synced", null).getConversationID();
        ConversationID unwantedID = ws.createConversation("Unwanted", null).getConversationID();
        DatabaseState state = DatabaseState.fromJSON(new JSONObject(
                AutonomicSynchronizer.getInstance().getMyState(EndpointFactory.getMyFederationID()).toJSON().toString(0)));
        assertTrue(state.subscriptionMap.containsKey(chatID));

        // What the other endpoint did since
        long later = MiviVia.getSystemCurrentTimeMillis() + 1000;
        // later is 1000 ms ahead of now so the added changes are newer than anything stored, and
        // the new id is referenced nowhere else, so finding it afterwards shows the merge added
        // it.
        MessageID messageID = new MessageID(EndpointFactory.getMyFederationID());
        state.messageReferenceJournalMap.get(chatID).addMessageReference(null, messageID, later);
        state.outcastConversationJournal.outcastConversation(unwantedID, later);
        // The second value, later, is what the current marker must equal after the merge.
        state.markerStates.put(chatID, new MarkerStateContainer(later - 1, later));
        AutonomicSynchronizer.getInstance().handleSynchronizeState(EndpointFactory.getMyEndpointID(), state);

        assertTrue(ConversationFactory.getAllMessageReferences(chatID).contains(messageID));
        assertTrue(ConversationFactory.getOutcastConversationIDs().contains(unwantedID));
        // Outcasting must remove the conversation itself, not only record its id.
        assertNull(ConversationFactory.getConversation(unwantedID));
        assertEquals(later, ConversationFactory.getCurrentMarker(chatID));
    }
}
