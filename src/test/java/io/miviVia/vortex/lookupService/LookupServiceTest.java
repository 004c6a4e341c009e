/*
 * Runs the lookup service against a logged-in MiviVia instance with two newly created communities.
 * A local-scope projection is answered in this process: the reply handler is acked with results
 * holding the kept community but not the excluded one. A replicator-scope projection, with no
 * replicator present, is nakked. The same projection sent without a reply handler reaches
 * registered listeners as a failedNoReplicator result.
 */
package io.miviVia.vortex.lookupService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaLibraryTest;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class LookupServiceTest {

    /** A ReplyHandler as LookupHelper's: "nak" for a nak, else the results of the acked payload */
    private static final class Reply implements ReplyHandler {
        /**
         * Holds either the LookupResults of an ack or the string "nak", so one field shows which
         * of the two callbacks ran.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();
        public void ack(Payload payload) { outcome.set(payload.getLookupResults()); }
        public void nak() { outcome.set("nak"); }
    }

    /**
     * Builds one entry, tagged "communities", that matches conversations of type community and
     * returns their conversation field; the projection itself is tagged "my communities", which
     * tells the two tags apart in the assertions below.
     */
    private static Projection communities(ProjectionScope scope) {
        Projection projection = new Projection().setApplicationDefinedTag("my communities");
        projection.projectionScope = scope;
        return projection.addProjectionEntry(new ProjectionEntry("communities")
                .addMatchAnyField(FieldType.conversationType, List.of(ConversationType.community.name()))
                .addReturnField(FieldType.conversation));
    }

    @Test
    void aLocalLookupIsAnsweredHereAndAReplicatorLookupWithNoReplicatorFails() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID keptID = ws.createCommunity("Kept", new HyperContent("k"), true, false).getConversationID();
        ConversationID excludedID = ws.createCommunity("Excluded", new HyperContent("e"), true, false).getConversationID();

        Projection local = communities(ProjectionScope.local);
        // Exclusions drop any match whose conversationID is listed, so only the excluded community
        // should vanish from the results.
        local.exclusions.put(FieldType.conversationID, List.of(excludedID.toString()));
        Reply reply = new Reply();
        // The outcome is read right after this call, so a local lookup has already called ack by
        // the time it returns true.
        assertTrue(LookupService.lookup(local, reply, 0));
        LookupResults results = (LookupResults) reply.outcome.get();
        assertEquals(LookupResultsStatus.success, results.lookupResultsStatus);
        assertEquals("communities", results.lookupResults.get(0).getApplicationDefinedTag());
        // Return values are byte arrays; turning each into a String and the list into one string
        // lets a substring search find each community's ID.
        String found = results.lookupResults.get(0).getReturnValues().get(FieldType.conversation).stream().map(String::new).toList().toString();
        assertTrue(found.contains(keptID.toString()), found);
        assertFalse(found.contains(excludedID.toString()), found);

        // No replicator: the request is nakked at once, and a listener hears failedNoReplicator under the tag
        reply = new Reply();
        // With no replicator to send to, lookup returns false and naks the handler before
        // returning.
        assertFalse(LookupService.lookup(communities(ProjectionScope.replicator), reply, 0));
        assertEquals("nak", reply.outcome.get());
        BlockingQueue<LookupResults> heard = new LinkedBlockingQueue<>();
        LookupServiceListener listener = heard::add;
        LookupService.addLookupServiceListener(listener);
        try {
            // This form takes no reply handler; the failure is delivered only through listeners,
            // which is why the listener is registered first and the poll waits up to five seconds.
            LookupService.lookup(communities(ProjectionScope.replicator));
            LookupResults failed = heard.poll(5, TimeUnit.SECONDS);
            assertNotNull(failed);
            // The failure carries the projection's tag, not the entry's "communities" tag.
            assertEquals("my communities", failed.applicationDefinedTag);
            assertEquals(LookupResultsStatus.failedNoReplicator, failed.lookupResultsStatus);
        } finally {
            // Removing the listener in finally keeps it from hearing lookups made elsewhere after
            // this test.
            LookupService.removeLookupServiceListener(listener);
        }
    }
}
