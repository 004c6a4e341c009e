/*
 * Indexes elements for autocomplete and answers queries against that index. Each field of an
 * element goes through an analyzer, and every resulting token is stored against the element in an
 * index. A query is analyzed the same way: the first token's matches go into an Aggregator built
 * with the configured comparator, and each later token's matches are passed to retainAll.
 * Dictionary suggestions for the raw query are then added, and the aggregator supplies the
 * returned list. Adding and searching hold the read lock and removing holds the write lock, while
 * instances come only from Builder, which requires an analyzer and an index.
 */
package io.miviVia.vortex.completely;

import io.miviVia.common.Precondition;
import io.miviVia.vortex.autoCorrect.SyntacticAgent;
import io.miviVia.vortex.completely.data.Indexable;
import io.miviVia.vortex.completely.data.ScoredObject;
import io.miviVia.vortex.completely.data.WordWrapper;
import io.miviVia.vortex.completely.text.analyze.Analyzer;
import io.miviVia.vortex.completely.text.analyze.ChainedAnalyzer;
import io.miviVia.vortex.completely.text.index.Index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AutocompleteEngine<T extends Indexable> {
    private final IndexAdapter<T> index;
    private final Analyzer analyzer;
    private final Comparator<ScoredObject<T>> comparator;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private AutocompleteEngine(Builder<T> builder) {
        assert builder != null;
        this.analyzer = builder.analyzer;
        this.comparator = builder.comparator;
        this.index = builder.index;
    }

    public boolean add(T element) {
        return addAll(Collections.singletonList(element));
    }

    /**
     * Returns true if any single put reported a change, so an empty collection returns false. The
     * null check runs for one element at a time inside the loop, so elements before a null one are
     * already indexed when it is reached.
     */
    public boolean addAll(Collection<T> elements) {
        Precondition.checkPointer(elements != null);
        boolean result = false;
        for (T element : elements) {
            Precondition.checkPointer(element != null);
            // The lock is taken per element rather than for the whole batch, so other calls can
            // run between elements.
            lock.readLock().lock();
            try {
                // Every token of every field is stored against the same element; a field yielding
                // two tokens plus a field yielding one make three put calls.
                for (String field : element.getFields())
                    for (String token : analyzer.apply(field))
                        result |= index.put(token, element);
            } finally {
                lock.readLock().unlock();
            }
        }
        return result;
    }

    public boolean remove(T element) {
        return removeAll(Collections.singletonList(element));
    }

    public boolean contains(String key) {
        return index.contains(key);
    }

    /**
     * Removal is by element rather than by token, and returns true if any removal reported a
     * change; the write lock is taken separately for each element.
     */
    public boolean removeAll(Collection<T> elements) {
        Precondition.checkPointer(elements != null);
        boolean result = false;
        for (T element : elements) {
            Precondition.checkPointer(element != null);
            lock.writeLock().lock();
            try {
                result |= index.remove(element);
            } finally {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public List<T> search(String query) {
        Precondition.checkPointer(query != null);
        lock.readLock().lock();
        try {
            final Aggregator<T> aggregator = new Aggregator<>(comparator);
            Iterator<String> tokens = analyzer.apply(query).iterator();
            // An empty token list skips the index entirely, leaving only dictionary suggestions in
            // the result.
            if (tokens.hasNext())
                aggregator.addAll(index.get(tokens.next()));

            // Once the aggregator is empty, no later token is looked up.
            while (tokens.hasNext() && !aggregator.isEmpty())
                aggregator.retainAll(index.get(tokens.next()));

            // dictionary suggestions are added with a fixed score of -0.5
            Collection<ScoredObject<T>> classicWords = new ArrayList<>();
            // Suggestions come from the unanalyzed query and are added after the retainAll loop,
            // so later tokens never narrow them.
            SyntacticAgent.getInstance().suggestions(query)
                    .forEach(word -> classicWords.add(new ScoredObject<>(new WordWrapper(word), -0.5)));
            aggregator.addAll(classicWords);
            return aggregator.values();
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<T> search(String query, int limit) {
        Precondition.checkArgument(limit >= 0);
        List<T> result = search(query);
        // subList returns a view of the full result; with 10 results and limit 3 the first 3 come
        // back, and limit 0 gives an empty list.
        if (result.size() > limit)
            return result.subList(0, limit);
        return result;
    }

    public static final class Builder<T extends Indexable> {
        /**
         * Default analyzer passes its input through unchanged as a new list.
         */
        private Analyzer analyzer = new Analyzer() {
            @Override
            public Collection<String> apply(Collection<String> input) {
                return new ArrayList<>(input);
            }
        };
        private Comparator<ScoredObject<T>> comparator;
        private IndexAdapter<T> index;

        public Builder<T> setAnalyzer(Analyzer analyzer) {
            this.analyzer = analyzer;
            return this;
        }

        public Builder<T> setAnalyzers(Analyzer... analyzers) {
            this.analyzer = new ChainedAnalyzer(analyzers);
            return this;
        }

        public Builder<T> setComparator(Comparator<ScoredObject<T>> comparator) {
            this.comparator = comparator;
            return this;
        }

        public Builder<T> setIndex(Index<T> index) {
            Precondition.checkPointer(index != null);
            // Wraps a plain Index so every match carries a score of 0.0, compared with the -0.5
            // that search gives dictionary suggestions.
            return setIndex(new IndexAdapter<T>() {
                @Override
                public Collection<ScoredObject<T>> get(String token) {
                    List<ScoredObject<T>> result = new ArrayList<>();
                    for (T element : index.getAll(token))
                        result.add(new ScoredObject<>(element, 0.0));
                    return result;
                }

                @Override
                public boolean put(String token, T word) {
                    return index.put(token, word);
                }

                @Override
                public boolean remove(T word) {
                    return index.remove(word);
                }

                @Override
                public boolean contains(String key) {
                    return index.contains(key);
                }
            });
        }

        /**
         * Replaces any index set before, so the last setIndex call wins.
         */
        public Builder<T> setIndex(IndexAdapter<T> index) {
            this.index = index;
            return this;
        }

        public AutocompleteEngine<T> build() {
            // The comparator is not checked here and may reach the engine as null.
            Precondition.checkPointer(analyzer!= null);
            Precondition.checkPointer(index != null);
            return new AutocompleteEngine<>(this);
        }
    }
}
