package io.miviVia.vortex.completely.data;

/**
 * An element with its relevance score; a higher score ranks first.
 * <p>
 * The constructor takes any Indexable, so a dictionary WordWrapper can be scored among results of
 * another element type.
 */
public final class ScoredObject<T extends Indexable> implements Comparable<ScoredObject<T>> {
    private final T object;
    private final double score;

    /**
     * The cast is unchecked. An element of the wrong type surfaces only as a ClassCastException
     * where getObject() is used as T.
     */
    @SuppressWarnings("unchecked")
    public ScoredObject(Indexable object, double score) {
        this.object = (T) object;
        this.score = score;
    }

    public T getObject() {
        return object;
    }

    public double getScore() {
        return score;
    }

    @Override
    public int compareTo(ScoredObject<T> other) {
        // The arguments are swapped so that the larger score sorts first: 0.9 ranks ahead of 0.4.
        // Double.compare treats NaN as the largest value, so a NaN score ranks ahead of all
        // others.
        return Double.compare(other.score, score);
    }

    @Override
    public String toString() {
        return object + ":" + score;
    }
}
