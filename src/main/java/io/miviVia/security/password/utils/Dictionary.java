package io.miviVia.security.password.utils;

import java.util.Map;

/**
 * Adds no behaviour of its own; lets callers use this package's type where nbvcxz expects a
 * Dictionary.
 */
public class Dictionary extends me.gosimple.nbvcxz.resources.Dictionary {

    /**
     * @param dictionary words with their rank, lower ranks are guessed first
     * @param exclusion true for words that must not be used at all, such as old passwords
     */
    public Dictionary(String name, Map<String, Integer> dictionary, boolean exclusion) {
        super(name, dictionary, exclusion);
    }
}
