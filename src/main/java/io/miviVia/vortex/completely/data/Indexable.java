package io.miviVia.vortex.completely.data;

import java.util.List;

/**
 * An element the autocomplete engine can index: each field is analyzed into tokens.
 */
public interface Indexable {
    /**
     * WordWrapper returns a one-element list holding its word.
     */
    List<String> getFields();
}
