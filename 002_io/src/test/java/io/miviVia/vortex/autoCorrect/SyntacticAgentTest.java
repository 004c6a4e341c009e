package io.miviVia.vortex.autoCorrect;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs over the shipped dictionary files, put into Dictionaries the way it loads them (its
 * loading needs a logged-in MiviVia).
 */
class SyntacticAgentTest {
    @BeforeAll
    static void loadShippedDictionaries() throws Exception {
        for (String line : read("dictionaries/lemmatized.txt")) {
            String[] words = line.split(" ");
            Dictionaries.allWords.add(words[0]);
            if (words.length > 1) {
                List<String> forms = Arrays.asList(words).subList(1, words.length);
                Dictionaries.lemmatizedWords.put(words[0], forms);
                forms.forEach(Dictionaries.allWords::add);
            }
        }
        for (String name : read("dictionaries/female-names.txt")) {
            Dictionaries.allWords.add(name);
        }
        for (String name : read("dictionaries/male-names.txt")) {
            Dictionaries.allWords.add(name);
        }
    }

    private static List<String> read(String asset) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                SyntacticAgentTest.class.getClassLoader().getResourceAsStream(asset), StandardCharsets.UTF_8))) {
            return reader.lines().filter(line -> !line.isBlank()).toList();
        }
    }

    @Test
    void misspeltWordGetsDictionaryWords() {
        assertTrue(SyntacticAgent.getInstance().suggestions("helo").contains("hello"));
        assertEquals("world", SyntacticAgent.getInstance().suggestions("wrold").get(0));
        assertTrue(SyntacticAgent.getInstance().suggestions("ricahrd").contains("richard"));
    }

    @Test
    void partialWordIsCompleted() {
        List<String> completions = SyntacticAgent.getInstance().autocomplete("hel");
        assertTrue(completions.contains("hello"), completions.toString());
        assertTrue(completions.contains("help"), completions.toString());
        assertFalse(completions.contains("hel"));
    }

    @Test
    void wordsTheUserWritesComeFirst() {
        Dictionaries.userVocabularyToUsageCount.put("helicopter", 7);
        Dictionaries.userVocabulary.add("helicopter");
        try {
            assertEquals("helicopter", SyntacticAgent.getInstance().autocomplete("heli").get(0));
            assertEquals("helicopter", SyntacticAgent.getInstance().autocomplete("hel").get(0));
        } finally {
            Dictionaries.userVocabularyToUsageCount.remove("helicopter");
        }
    }
}
