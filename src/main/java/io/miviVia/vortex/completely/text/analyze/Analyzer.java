package io.miviVia.vortex.completely.text.analyze;

import java.util.Arrays;
import java.util.Collection;

/**
 * Turns texts into the tokens that are indexed or searched.
 */
public abstract class Analyzer {
    /**
     * Arrays.asList gives a fixed-size list, so an implementation must not add to or remove from
     * its input.
     */
    public final Collection<String> apply(String... input) {
        return apply(Arrays.asList(input));
    }

    public abstract Collection<String> apply(Collection<String> input);
}
