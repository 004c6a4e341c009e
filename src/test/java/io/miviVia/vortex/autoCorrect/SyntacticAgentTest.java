/*
 * Checks spelling suggestions and word completion in SyntacticAgent, and that words in the user's
 * vocabulary with a usage count rank first.
 */
package io.miviVia.vortex.autoCorrect;

import io.miviVia.MiviViaLibraryTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs over the shipped dictionary files, which Dictionaries loads when a MiviVia with the
 * syntactic agent enabled logs in.
 */
class SyntacticAgentTest {
    @BeforeAll
    static void loadShippedDictionaries() throws Exception {
        MiviViaLibraryTest.loggedIn();
    }

    @Test
    void misspeltWordGetsDictionaryWords() {
        assertTrue(SyntacticAgent.getInstance().suggestions("helo").contains("hello"));
        // A swap of two adjacent letters must put the intended word first, not merely include it.
        assertEquals("world", SyntacticAgent.getInstance().suggestions("wrold").get(0));
        assertTrue(SyntacticAgent.getInstance().suggestions("ricahrd").contains("richard"));
    }

    @Test
    void partialWordIsCompleted() {
        List<String> completions = SyntacticAgent.getInstance().autocomplete("hel");
        // The list is the failure message, so a miss shows what was offered.
        assertTrue(completions.contains("hello"), completions.toString());
        assertTrue(completions.contains("help"), completions.toString());
        // The typed prefix itself must not be offered as a completion.
        assertFalse(completions.contains("hel"));
    }

    @Test
    void wordsTheUserWritesComeFirst() {
        // A usage count of 7 plus vocabulary membership must rank helicopter first for both a
        // longer and a shorter prefix.
        Dictionaries.userVocabularyToUsageCount.put("helicopter", 7);
        Dictionaries.userVocabulary.add("helicopter");
        try {
            assertEquals("helicopter", SyntacticAgent.getInstance().autocomplete("heli").get(0));
            assertEquals("helicopter", SyntacticAgent.getInstance().autocomplete("hel").get(0));
        } finally {
            // The usage count is removed even when an assertion fails.
            Dictionaries.userVocabularyToUsageCount.remove("helicopter");
        }
    }
}
