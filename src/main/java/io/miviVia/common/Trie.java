/*
 * Stores words as paths of one node per character, starting from a shared root. add walks down and
 * creates missing nodes; contains walks down without creating any and reads the end flag of the
 * last node reached.
 */
package io.miviVia.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of words stored as a character tree. Safe for concurrent add and contains.
 */
public final class Trie {
    private final Node root = new Node();

    public void add(String word) {
        Node node = root;
        for (int i = 0; i < word.length(); i++) {
            // computeIfAbsent on the concurrent map means two threads adding words with the same
            // prefix share one child node, and neither replaces the other's.
            node = node.children.computeIfAbsent(word.charAt(i), c -> new Node());
        }
        node.word = true;
    }

    public boolean contains(String word) {
        Node node = root;
        for (int i = 0; i < word.length() && node != null; i++) {
            node = node.children.get(word.charAt(i));
        }
        // A path that runs out gives false; a prefix of a stored word gives false unless it was
        // added too. An empty word tests the root's flag.
        return node != null && node.word;
    }

    private static final class Node {
        private final Map<Character, Node> children = new ConcurrentHashMap<>();
        private volatile boolean word;
    }
}
