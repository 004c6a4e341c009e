/*
 * Answers spelling and completion queries from a lazily created singleton. suggestions builds
 * candidates by character edits of the term and keeps those found in Dictionaries.allWords or
 * userVocabulary, ranked by the user's usage counts. autocomplete first brings the prefix index up
 * to date from Dictionaries.lemmatizedWords, then puts the user's matching words ahead of the
 * engine's hits. Both lowercase and trim their input with Locale.ROOT and return at most
 * MAX_RESULTS words, reading all dictionary state from Dictionaries at call time.
 */
package io.miviVia.vortex.autoCorrect;

import io.miviVia.vortex.completely.AutocompleteEngine;
import io.miviVia.vortex.completely.data.ScoredObject;
import io.miviVia.vortex.completely.data.WordWrapper;
import io.miviVia.vortex.completely.text.analyze.Analyzer;
import io.miviVia.vortex.completely.text.index.Index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spelling suggestions and word completion over the words Dictionaries has loaded and the user's
 * own vocabulary. Suggestions are the known words one edit away (two when none is one away); the
 * words the user writes most come first.
 */
public final class SyntacticAgent {
    private static final Logger LOG = Logger.getLogger(SyntacticAgent.class.getSimpleName());
    private static final int MAX_RESULTS = 10;
    /**
     * The 26 lowercase letters plus the apostrophe, used by edits for replacements and insertions.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz'";

    private final PrefixIndex index = new PrefixIndex();
    /**
     * Ranks engine hits by score first, since ScoredObject's natural order puts the higher score
     * first, then by higher usage count, then shorter word, then alphabetically; with equal
     * scores, "cart" used 5 times precedes "cat" used twice.
     */
    private final AutocompleteEngine<WordWrapper> engine = new AutocompleteEngine.Builder<WordWrapper>()
            .setIndex(index)
            .setAnalyzer(new Analyzer() {
                @Override
                public Collection<String> apply(Collection<String> input) {
                    List<String> result = new ArrayList<>();
                    // Lowercases and trims each text, then splits it on whitespace, so "  Hello
                    // World " gives hello and world; a blank text splits to one empty string,
                    // which the check drops.
                    input.forEach(text -> {
                        for (String token : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                            if (!token.isEmpty()) {
                                result.add(token);
                            }
                        }
                    });
                    return result;
                }
            })
            .setComparator(Comparator.<ScoredObject<WordWrapper>>naturalOrder()
                    .thenComparing(hit -> -usageCount(hit.getObject().toString()))
                    .thenComparing(hit -> hit.getObject().toString().length())
                    .thenComparing(hit -> hit.getObject().toString()))
            .build();
    /**
     * Size of Dictionaries.lemmatizedWords at the last indexing, read and written only inside
     * synchronized updateIndex.
     */
    private int indexedEntries;

    private SyntacticAgent() {
    }

    private static class SingletonHelper {
        private static final SyntacticAgent INSTANCE = new SyntacticAgent();
    }

    public static SyntacticAgent getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Known words close to the term, the term itself first when it is known. Empty for a blank
     * term.
     */
    public List<String> suggestions(String term) {
        String word = term.toLowerCase(Locale.ROOT).trim();
        if (word.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> known = new LinkedHashSet<>();
        if (isKnown(word)) {
            known.add(word);
        }
        // For "cat" the one-edit set holds 3 deletions, 2 transpositions, 81 replacements and 108
        // insertions before repeats and "cat" itself drop out. The two-edit pass expands every one
        // of those again, so it runs only when no word is one edit away.
        Set<String> edits = edits(word);
        edits.stream().filter(this::isKnown).forEach(known::add);
        if (known.isEmpty()) {
            edits.forEach(edit -> edits(edit).stream().filter(this::isKnown).forEach(known::add));
        }
        List<String> result = new ArrayList<>(known);
        // The term itself stays first; the rest by usage, then alphabetically
        result.subList(isKnown(word) ? 1 : 0, result.size())
                .sort(Comparator.comparing((String candidate) -> -usageCount(candidate)).thenComparing(candidate -> candidate));
        // Copies the capped view so the caller gets its own list rather than a window onto result.
        return new ArrayList<>(result.subList(0, Math.min(MAX_RESULTS, result.size())));
    }

    /**
     * Completions of a partial word: the user's own words that start with it (most used first),
     * then dictionary words, then spelling suggestions. The word itself is not repeated.
     */
    public List<String> autocomplete(String word) {
        String prefix = word.toLowerCase(Locale.ROOT).trim();
        if (prefix.isEmpty()) {
            return new ArrayList<>();
        }
        updateIndex();
        Set<String> result = new LinkedHashSet<>();
        // A key of the usage map counts only if it is also in userVocabulary; these words, most
        // used first, lead the set.
        Dictionaries.userVocabularyToUsageCount.keySet().stream()
                .filter(candidate -> candidate.startsWith(prefix) && Dictionaries.userVocabulary.contains(candidate))
                .sorted(Comparator.comparing((String candidate) -> -usageCount(candidate)).thenComparing(candidate -> candidate))
                .forEach(result::add);
        // Engine hits already added as user words keep their earlier place, since the set ignores
        // repeats.
        engine.search(prefix).forEach(wordWrapper -> result.add(wordWrapper.toString()));
        // Drops the exact prefix, so typing a complete word does not offer that word back.
        result.remove(prefix);
        return new ArrayList<>(result).subList(0, Math.min(MAX_RESULTS, result.size()));
    }

    private boolean isKnown(String word) {
        return Dictionaries.allWords.contains(word) || Dictionaries.userVocabulary.contains(word);
    }

    private static int usageCount(String word) {
        return Dictionaries.userVocabularyToUsageCount.getOrDefault(word, 0);
    }

    /**
     * All strings one deletion, transposition, replacement or insertion away.
     */
    private static Set<String> edits(String word) {
        Set<String> result = new LinkedHashSet<>();
        // Splits the word at every position from 0 to its length; deletion, transposition and
        // replacement need characters to the right, while insertion also works at the end.
        for (int i = 0; i <= word.length(); i++) {
            String left = word.substring(0, i);
            String right = word.substring(i);
            if (!right.isEmpty()) {
                result.add(left + right.substring(1));
            }
            if (right.length() > 1) {
                result.add(left + right.charAt(1) + right.charAt(0) + right.substring(2));
            }
            for (char c : ALPHABET.toCharArray()) {
                if (!right.isEmpty()) {
                    result.add(left + c + right.substring(1));
                }
                result.add(left + c + right);
            }
        }
        // Replacing a letter with itself yields the word again.
        result.remove(word);
        return result;
    }

    /**
     * Indexes the lemmatized dictionary (base words and their forms) once it has been loaded, and
     * again when it has grown.
     */
    private synchronized void updateIndex() {
        int entries = Dictionaries.lemmatizedWords.size();
        // Only the entry count is compared: zero means nothing has been loaded yet, and a change
        // that keeps the count the same does not trigger reindexing.
        if (entries != indexedEntries) {
            List<WordWrapper> words = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : Dictionaries.lemmatizedWords.entrySet()) {
                words.add(new WordWrapper(entry.getKey()));
                entry.getValue().forEach(form -> words.add(new WordWrapper(form)));
            }
            // Passes every base word and form again, not just new ones, and the log reports that
            // total; 2 entries with 3 forms each log 8.
            engine.addAll(words);
            indexedEntries = entries;
            LOG.log(Level.FINE, "Indexed {0} dictionary words", words.size());
        }
    }

    /**
     * Words keyed by themselves in sorted order, so getAll is a range scan over the prefix.
     */
    private static final class PrefixIndex implements Index<WordWrapper> {
        private final NavigableMap<String, Set<WordWrapper>> map = new ConcurrentSkipListMap<>();

        @Override
        public Collection<WordWrapper> getAll(String prefix) {
            Set<WordWrapper> result = new LinkedHashSet<>();
            // Keys from prefix up to prefix followed by Character.MAX_VALUE are, in sorted order,
            // those starting with prefix: "ca" covers "car" and "cat" but not "cb". A value stored
            // under several keys comes back once.
            map.subMap(prefix, true, prefix + Character.MAX_VALUE, false).values().forEach(result::addAll);
            return result;
        }

        @Override
        public boolean put(String key, WordWrapper value) {
            return map.computeIfAbsent(key, k -> new CopyOnWriteArraySet<>()).add(value);
        }

        @Override
        public boolean remove(WordWrapper value) {
            // Scans every key; emptied sets stay in the map, so contains still reports their keys.
            boolean result = false;
            for (Set<WordWrapper> set : map.values()) {
                result |= set.remove(value);
            }
            return result;
        }

        @Override
        public boolean contains(String key) {
            return map.containsKey(key);
        }
    }
}
