/*
 * Checks MessageReferenceJournal as a reply tree with time-stamped adds and deletes: queries over
 * a fixed three-level tree, cascading deletes, and tombstones that make an add or delete lose
 * against a newer opposite operation. Each message ID is created with an owner federation so
 * getMessagesOwnedBy can be checked.
 */
package io.miviVia.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.List;

import org.junit.jupiter.api.Test;

class MessageReferenceJournalTest {
    private final FederationID alice = new FederationID();
    private final FederationID bob = new FederationID();
    private final MessageID root = new MessageID(alice);
    private final MessageID reply1 = new MessageID(bob);
    private final MessageID reply2 = new MessageID(alice);
    private final MessageID reply11 = new MessageID(alice);

    /**
     * root
     * +- reply1
     * |  +- reply11
     * +- reply2
     */
    private MessageReferenceJournal tree() {
        // Adds are stamped 10, 20, 30 and 40 in tree order, so tests can place deletes before or
        // after them.
        MessageReferenceJournal journal = new MessageReferenceJournal();
        // A null parent makes root a root message.
        assertTrue(journal.addMessageReference(null, root, 10));
        assertTrue(journal.addMessageReferences(root, List.of(reply1), 20));
        assertTrue(journal.addMessageReference(reply1, reply11, 30));
        assertTrue(journal.addMessageReference(root, reply2, 40));
        return journal;
    }

    @Test
    void replyTreeQueries() {
        MessageReferenceJournal journal = tree();

        assertEquals(List.of(root), journal.getRootMessageReferences());
        // Children and descendants come back in insertion order, descendants depth first, so
        // reply11 precedes reply2.
        assertEquals(List.of(reply1, reply2), journal.getChildrenOf(root));
        assertEquals(List.of(reply1, reply11, reply2), journal.getDescendantsOf(root));
        // Counts direct children only: 2, although root has three descendants.
        assertEquals(2, journal.getTotalChildrenOf(root));
        assertFalse(journal.hasChildren(reply2));
        assertEquals(reply1, journal.getParentOf(reply11));
        assertEquals(0, journal.getDepth(root));
        assertEquals(2, journal.getDepth(reply11));
        // reply1 is the only ID created with the bob field as owner.
        assertEquals(List.of(reply1), journal.getMessagesOwnedBy(bob));
        assertEquals(journal, MessageReferenceJournal.fromJSON(new JSONObject(journal.toJSON().toString(0))));
    }

    @Test
    void deleteTakesTheRepliesBelowAlong() {
        MessageReferenceJournal journal = tree();

        // Deleting reply1 at 50 returns it together with its reply reply11, leaving only root and
        // reply2 active.
        assertEquals(List.of(reply1, reply11), journal.deleteMessageReference(reply1, 50));

        assertEquals(List.of(root, reply2), journal.getAllMessageReferences());
        assertEquals(List.of(reply2), journal.getChildrenOf(root));
        assertNull(journal.getParentOf(reply11));
        assertEquals(2, journal.getTotalActiveMessages());
    }

    @Test
    void tombstonesOrderAddsAndDeletesByTime() {
        // Timeline for reply2: added at 40, a delete at 35 loses, a delete at 60 wins, an add at
        // 55 loses to it, and an add at 60 wins on the tie.
        MessageReferenceJournal journal = tree();
        assertEquals(List.of(), journal.deleteMessageReference(reply2, 35));   // older than the add
        assertTrue(journal.referencesMessage(reply2));

        journal.deleteMessageReference(reply2, 60);
        assertFalse(journal.addMessageReference(root, reply2, 55));           // older than the delete
        assertFalse(journal.referencesMessage(reply2));
        assertTrue(journal.addMessageReference(root, reply2, 60));            // a tie favours the later call
        assertTrue(journal.referencesMessage(reply2));

        // A delete recorded before any add still blocks older adds and replies under the message
        // until an add newer than 70 arrives.
        MessageID unseen = new MessageID(bob);
        journal.deleteMessageReference(unseen, 70);                            // arrives before its add
        assertFalse(journal.addMessageReference(root, unseen, 65));
        assertFalse(journal.addMessageReference(unseen, new MessageID(alice), 68));   // reply to a deleted message
        assertTrue(journal.addMessageReference(root, unseen, 80));
    }
}
