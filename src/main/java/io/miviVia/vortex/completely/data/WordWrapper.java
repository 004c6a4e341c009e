package io.miviVia.vortex.completely.data;

import java.util.List;

/**
 * A dictionary word as an Indexable element; equal when the words are equal.
 */
public final class WordWrapper implements Indexable {
    private final String word;

    public WordWrapper(String word) {
        this.word = word;
    }

    @Override
    public List<String> getFields() {
        // List.of rejects null, so a wrapper built from null throws here.
        return List.of(word);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on the word, so two wrappers of one word count as one
        // element in sets and in the Aggregator.
        return o instanceof WordWrapper other && word.equals(other.word);
    }

    @Override
    public int hashCode() {
        return word.hashCode();
    }

    @Override
    public String toString() {
        return word;
    }
}
