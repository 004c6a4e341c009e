/*
 * Exercises MessageFactory's static state, both directly and through a logged-in MiviVia instance.
 * It covers the paste buffer with its listeners and copy or move into a conversation, vote
 * bookkeeping against repeated and remote votes, outcast deletion, and a byte-array file transfer.
 * The buffer and listeners are static, so each test that registers a listener removes it in
 * finally. Events that may arrive on other threads are collected in LinkedBlockingQueues and read
 * with timed polls.
 */
package io.miviVia.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaLibraryTest;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.networking.Payload;
import io.miviVia.vortex.agents.AutonomicSynchronizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageFactoryTest {

    @Test
    void pasteBufferHoldsEachMessageOnceAndReportsChanges() throws InterruptedException {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Each notification is recorded as ready/count, so the test can check both values and the
        // order they came in.
        PasteBufferListener listener = (ready, count) -> events.add(ready + "/" + count);
        MessageFactory.addPasteBufferListener(listener);
        MessageID first = new MessageID(new FederationID());
        MessageID second = new MessageID(new FederationID());
        try {
            // first appears twice in this call and second is added again in the next call, yet the
            // count stays 2, because duplicates are held once.
            MessageFactory.addToPasteBuffer(List.of(first, second, first));
            MessageFactory.addToPasteBuffer(List.of(second));
            assertTrue(MessageFactory.isPasteBufferReady());
            assertEquals(2, MessageFactory.getPasteBufferCount());
            MessageFactory.clearPasteBuffer();
            assertFalse(MessageFactory.isPasteBufferReady());
            // Three events are expected in order: one per add call, each reporting 2 entries, then
            // false/0 after the clear.
            assertEquals("true/2", events.poll(5, TimeUnit.SECONDS));
            assertEquals("true/2", events.poll(5, TimeUnit.SECONDS));
            assertEquals("false/0", events.poll(5, TimeUnit.SECONDS));
        } finally {
            MessageFactory.removePasteBufferListener(listener);
        }
    }

    @Test
    void pastedMessagesStandInTheTargetInThePasteBuffersOrder() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID source = ws.createConversation("Paste source", null).getConversationID();
        ConversationID copies = ws.createConversation("Paste copies", null).getConversationID();
        ConversationID moved = ws.createConversation("Paste moved", null).getConversationID();
        List<MessageID> pasted = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            texts.add("message " + i);
            pasted.add(ws.createMessage(source, new HyperContent("message " + i)).getMessageID());
        }
        ws.addToPasteBuffer(pasted);
        // The first paste lands as copies and is checked by text in order. The second, with the
        // flags reversed, keeps the original IDs, so it is compared with the pasted list itself.
        // Both pastes read the same buffer, which is not cleared in between.
        ws.copyFromPasteBuffer(copies, true, false);
        assertEquals(texts, ws.getRootMessageReferences(copies).stream().map(id -> ws.getMessage(id).extractTextFromMessage()).toList());
        ws.copyFromPasteBuffer(moved, false, true);
        assertEquals(pasted, ws.getRootMessageReferences(moved));
    }

    @Test
    void aVoteChangesTheOwnersScoreByItsDifferenceOnce() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID chatID = ws.createConversation("Votes", null).getConversationID();
        MessageID id = ws.createMessage(chatID, new HyperContent("vote on me")).getMessageID();
        ws.castMyVote(chatID, id, Vote.up);
        // Up, then down twice: the score follows the latest vote, and the repeated down changes
        // nothing, leaving -1 rather than -2.
        ws.castMyVote(chatID, id, Vote.down);
        ws.castMyVote(chatID, id, Vote.down);
        assertEquals(-1, ws.getMessage(id).getVote());

        // My vote again from another endpoint of mine (older) and from a sync: nothing changes
        EndpointID me = EndpointFactory.getMyEndpointID();
        MessageFactory.handleVotePayload(me, Payload.castMyVote(chatID, id, Vote.up, 1));
        // Feeding my own state back through the synchronizer must not count my vote a second time.
        AutonomicSynchronizer.getInstance().handleSynchronizeState(me, AutonomicSynchronizer.getInstance().getMyState(EndpointFactory.getMyFederationID()));
        assertEquals(Vote.down, ws.getMessageVote(id));
        assertEquals(-1, ws.getMessage(id).getVote());

        // Another federation's vote, from down to up, reaches me, the owner, as its change
        MessageFactory.handleVotePayload(new EndpointID(), Payload.putVoteChange(chatID, id, 2));
        // A change of 2 moves the score from -1 to 1, a down vote of -1 replaced by an up vote of
        // +1.
        assertEquals(1, ws.getMessage(id).getVote());
    }

    @Test
    void anOutcastMessageStoredHereIsDeleted() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID chatID = ws.createConversation("Outcasts", null).getConversationID();
        MessageID id = ws.createMessage(chatID, new HyperContent("outcast me")).getMessageID();
        // The message is marked as outcast, then clearOutcasts deletes the outcasts stored here,
        // so getMessage finds nothing.
        MessageFactory.outcastMessage(id, false);
        MessageFactory.clearOutcasts();
        assertNull(MessageFactory.getMessage(id));
    }

    @Test
    void aByteArrayTransferCompletesOnceWithTheWholeFile() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID community = ws.createCommunity("Transfers", new HyperContent("transfers"), true, false).getConversationID();
        byte[] content = new byte[1_300_000]; // three chunks
        // A fixed seed makes the content the same on every run, while it stays varied enough that
        // chunks out of order would not compare equal.
        new Random(7).nextBytes(content);
        ConversationID post = ws.createPost("Three chunks", community, new HyperContent("a file"), true, false, false,
                List.of(new ContentDescriptor("three.dat", FileType.dat, content)), null).getConversationID();
        Message root = ws.getRootMessages(post).getFirst();
        // The post's root message carries the file as a body part. The ID of that body part's root
        // chunk is how the listener picks out this transfer's events.
        RootChunk rootChunk = root.getHyperContent().getBodyParts().stream().filter(BodyPart::isRootChunk).findFirst().orElseThrow().getRootChunk();
        LinkedBlockingQueue<byte[]> ends = new LinkedBlockingQueue<>();
        // A completion queues the received bytes and an abort queues an empty array, both only for
        // this file. A failed transfer therefore fails the assertion at once instead of waiting
        // out the timeout.
        TransferChangeListener listener = new TransferChangeListener() {
            public void transferUpdate(ConversationID c, MessageID m, RootChunk r, FederationID f, long t, long b, long n) { }
            public void transferComplete(ConversationID c, MessageID m, RootChunk r, TransferTarget t, byte[] byteArray, String f, long n) {
                if (r.rootChunkID.equals(rootChunk.rootChunkID)) {
                    ends.add(byteArray);
                }
            }
            public void transferAbort(ConversationID c, MessageID m, RootChunk r) {
                if (r.rootChunkID.equals(rootChunk.rootChunkID)) {
                    ends.add(new byte[0]);
                }
            }
            public void transferAbort(ConversationID c, MessageID m, RootChunk r, FederationID f) { }
        };
        MessageFactory.addTransferChangeListener(listener);
        try {
            // The root chunk goes through a JSON round trip, so the agent gets a descriptor
            // decoded from JSON instead of the object the message holds.
            MessageFactory.createTransferAgent(post, root.getMessageID(), RootChunk.fromJSON(rootChunk.toJSON()), TransferTarget.byteArray,
                    null, "three.dat", false, false);
            // The whole file gets up to 20 seconds to arrive. The second, shorter poll must find
            // nothing, which shows the transfer ended exactly once.
            assertArrayEquals(content, ends.poll(20, TimeUnit.SECONDS));
            assertNull(ends.poll(2, TimeUnit.SECONDS));
        } finally {
            MessageFactory.removeTransferChangeListener(listener);
        }
    }
}
