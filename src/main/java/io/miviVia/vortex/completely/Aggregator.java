package io.miviVia.vortex.completely;

import io.miviVia.vortex.completely.data.Indexable;
import io.miviVia.vortex.completely.data.ScoredObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects scored search hits, one per element (the best score wins), and returns the elements in
 * ranking order: the comparator's, or highest score first when there is none.
 */
final class Aggregator<T extends Indexable> {
    private final Comparator<ScoredObject<T>> comparator;
    private final Map<T, ScoredObject<T>> hits = new LinkedHashMap<>();

    Aggregator(Comparator<ScoredObject<T>> comparator) {
        // With no comparator, natural order ranks by descending score.
        this.comparator = comparator != null ? comparator : Comparator.naturalOrder();
    }

    void addAll(Collection<ScoredObject<T>> scoredObjects) {
        // Each element keeps its best hit. When two hits have the same score, the one seen first
        // stays.
        scoredObjects.forEach(hit -> hits.merge(hit.getObject(), hit,
                (kept, candidate) -> candidate.getScore() > kept.getScore() ? candidate : kept));
    }

    /**
     * Keeps only the elements that are also among these hits.
     */
    void retainAll(Collection<ScoredObject<T>> scoredObjects) {
        Map<T, ScoredObject<T>> others = new LinkedHashMap<>();
        scoredObjects.forEach(hit -> others.put(hit.getObject(), hit));
        // Only membership is taken from the other hits. Elements that remain keep their own
        // scores, and their insertion order is preserved.
        hits.keySet().retainAll(others.keySet());
    }

    boolean isEmpty() {
        return hits.isEmpty();
    }

    List<T> values() {
        List<ScoredObject<T>> sorted = new ArrayList<>(hits.values());
        // List.sort is stable, so hits the comparator ranks equal keep the order in which they
        // were first added.
        sorted.sort(comparator);
        List<T> result = new ArrayList<>(sorted.size());
        sorted.forEach(hit -> result.add(hit.getObject()));
        return result;
    }
}
