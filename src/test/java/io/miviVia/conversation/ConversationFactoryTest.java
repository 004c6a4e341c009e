/*
 * Tests ConversationFactory against its static CACHE and against a logged-in MiviVia: paging of
 * sorted conversation IDs, the JSON form of ConversationMetaData, vote arithmetic from replayed
 * and foreign payloads, moderator checks on subscriber changes, and removing files from a post.
 * Tests that seed CACHE directly record each ID in ids so clear() removes them after every test.
 */
package io.miviVia.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaLibraryTest;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;
import io.miviVia.vortex.lookupService.SortOrder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConversationFactoryTest {
    /**
     * IDs seeded into the shared static CACHE by this test instance; JUnit makes a new instance
     * per test, so the list starts empty.
     */
    private final List<ConversationID> ids = new ArrayList<>();

    /**
     * Builds a conversation from minimal JSON, the ID under l and the title under m, and caches it
     * under that ID.
     */
    private ConversationID conversation(String title) {
        ConversationID id = new ConversationID(new FederationID());
        JSONObject json = new JSONObject();
        json.put("l", id.toJSON());
        json.put("m", title);
        ConversationFactory.CACHE.put(id, Conversation.fromJSON(json));
        ids.add(id);
        return id;
    }

    @AfterEach
    void clear() {
        ids.forEach(ConversationFactory.CACHE::remove);
    }

    @Test
    void pagesFollowTheSortOrderAndNextEndsAtMinusOne() {
        ConversationID c = conversation("charlie");
        ConversationID a = conversation("Alpha");
        ConversationID b = conversation("bravo");

        // With aToZ the titles order as Alpha, bravo, charlie; a page of 2 from offset 0 holds a
        // and b with next 2, and the page from 2 holds only c with next -1 marking the end.
        SortedConversations first = ConversationFactory.getPageOfSortedConversationIDs(ids, SortOrder.aToZ, 0, 2);
        SortedConversations second = ConversationFactory.getPageOfSortedConversationIDs(ids, SortOrder.aToZ, first.next, 2);

        assertEquals(List.of(a, b), first.conversationIDs);
        assertEquals(2, first.next);
        assertEquals(List.of(c), second.conversationIDs);
        assertEquals(-1, second.next);
    }

    @Test
    void localStateSurvivesItsJSONForm() {
        ConversationMetaData metaData = new ConversationMetaData();
        metaData.currentMarker = 20;
        metaData.previousMarker = 10;
        metaData.pinned = true;
        metaData.summaryOfLastMessage = "hello";
        metaData.myVote.castVote(Vote.up, 5);

        // Round-trips through text; muted is never set, so it must come back false.
        ConversationMetaData copy = ConversationMetaData.fromJSON(new JSONObject(metaData.toJSON().toString(0)));

        assertEquals(20, copy.currentMarker);
        assertEquals(10, copy.previousMarker);
        assertEquals(true, copy.pinned);
        assertEquals(false, copy.muted);
        assertEquals("hello", copy.summaryOfLastMessage);
        assertEquals(Vote.up, copy.myVote.vote);
    }

    @Test
    void aVoteChangesTheOwnersScoreByItsDifferenceOnce() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID id = ws.createConversation("Voted", null).getConversationID();
        ws.castMyVote(id, Vote.up);
        ws.castMyVote(id, Vote.down);
        // Scores step by step: up gives +1 and the change to down gives -1; replaying down with
        // the current time and an up stamped 1 must leave the score at -1 and my vote down.
        ConversationFactory.handlePayload(EndpointFactory.getMyEndpointID(), Payload.castMyVote(id, Vote.down, MiviVia.getSystemCurrentTimeMillis()));
        ConversationFactory.handlePayload(EndpointFactory.getMyEndpointID(), Payload.castMyVote(id, Vote.up, 1));
        assertEquals(-1, ConversationFactory.getConversation(id).getVote());
        assertEquals(Vote.down, ws.getMyVote(id));

        // Another federation's first vote reaches me, the owner, as its change
        ConversationFactory.handlePayload(new EndpointID(), Payload.putVoteChange(id, 1));
        // The foreign change of +1 is added to the owner's -1, giving 0.
        assertEquals(0, ConversationFactory.getConversation(id).getVote());
    }

    @Test
    void onlyAModeratorAddsOrRemovesOtherSubscribers() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID id = ws.createConversation("Moderated", null).getConversationID();
        FederationID member = new FederationID();
        FederationID stranger = new FederationID();
        long when = MiviVia.getSystemCurrentTimeMillis();
        // My own endpoint first adds member as a plain subscriber, so there is someone for the
        // foreign endpoint to try to remove.
        ConversationFactory.handlePayload(EndpointFactory.getMyEndpointID(), Payload.addSubscribersToConversation(id, List.of(member), false, when));

        // An endpoint without moderator rights can neither raise a moderator nor remove a member
        ConversationFactory.handlePayload(new EndpointID(), Payload.addSubscribersToConversation(id, List.of(stranger), true, when + 1));
        // Both attempts are stamped when + 1, newer than the add, so only the missing rights can
        // keep them from applying.
        ConversationFactory.handlePayload(new EndpointID(), Payload.deleteSubscribersFromConversation(id, List.of(member), when + 1));
        assertEquals(false, ConversationFactory.getConversation(id).isModerator(stranger));
        assertEquals(true, ConversationFactory.getConversation(id).isSubscriber(member));
    }

    @Test
    void modifyPostRemovesTheNamedFilesFromThePost() throws Exception {
        MiviVia ws = MiviViaLibraryTest.loggedIn();
        ConversationID community = ws.createCommunity("Files", new HyperContent("files"), true, false).getConversationID();
        ContentDescriptor kept = new ContentDescriptor("kept.txt", FileType.txt, "kept".getBytes());
        ContentDescriptor removed = new ContentDescriptor("removed.txt", FileType.txt, "removed".getBytes());
        ConversationID post = ws.createPost("With files", community, new HyperContent("two files"), true, false, false,
                List.of(kept, removed), null).getConversationID();

        // Only the list of root chunk IDs to remove is given; the other arguments are null and the
        // three flags repeat those used at creation.
        assertEquals(true, ws.modifyPost(post, null, null, true, false, false, null, List.of(removed.rootChunkID), null, null));
        // Collects root-chunk IDs from every body part of the post's root messages; only kept must
        // remain.
        assertEquals(List.of(kept.rootChunkID), ws.getRootMessages(post).stream().flatMap(m -> m.getHyperContent().getBodyParts().stream())
                .filter(BodyPart::isRootChunk).map(b -> b.getRootChunk().rootChunkID).toList());
    }
}
