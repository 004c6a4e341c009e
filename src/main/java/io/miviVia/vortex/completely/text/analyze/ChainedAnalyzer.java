package io.miviVia.vortex.completely.text.analyze;

import io.miviVia.common.Precondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs the analyzers one after the other, each on the tokens of the one before.
 */
public final class ChainedAnalyzer extends Analyzer {
    private final List<Analyzer> analyzers;

    public ChainedAnalyzer(Analyzer... analyzers) {
        Precondition.checkPointer(analyzers != null);
        // List.of copies the array, so later changes to the caller's array do not affect the
        // chain. A null analyzer in the array throws NullPointerException.
        this.analyzers = List.of(analyzers);
    }

    @Override
    public Collection<String> apply(Collection<String> input) {
        // Copies the input so the first analyzer never works on the caller's collection. An empty
        // chain returns that copy unchanged.
        Collection<String> result = new ArrayList<>(input);
        for (Analyzer analyzer : analyzers) {
            result = analyzer.apply(result);
        }
        return result;
    }
}
