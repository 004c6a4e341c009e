/*
 * Stores several values per key by keeping one ArrayList per key in a HashMap, so values under a
 * key keep insertion order and duplicates are kept. put creates a key's list on first use, and
 * remove drops the key once its list empties.
 */
package io.miviVia.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ArrayHashMultiMap<K, V> implements MultiMap<K, V> {
	private final Map<K, List<V>> listMap = new HashMap<>();

	public ArrayHashMultiMap() {}

	/**
	 * Create a hash-multi-map based on list with the given contents
	 *
	 * @param map To use for create the hash-multi-map
	 */
	public ArrayHashMultiMap(MultiMap<K, V> map) {
		this();
		putAll(map);
	}

	@Override
	public void put(K key, V value) {
		listMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	@Override
	public Collection<V> get(K key) {
		// For an absent key a new empty list is returned and not stored, so adding to it leaves
		// the map unchanged; for a present key the stored list itself is returned.
		List<V> result = listMap.get(key);
		if (result == null) {
			result = new ArrayList<>();
		}
		return result;
	}

	@Override
	public Set<K> keySet() {
		return listMap.keySet();
	}

	@Override
	public void remove(K key, V value) {
		List<V> values = listMap.get(key);
		if (values != null) {
			// List.remove(Object) drops only the first equal value, so [x, x] becomes [x].
			values.remove(value);
			if (values.isEmpty()) {
				listMap.remove(key);
			}
		}
	}

	@Override
	public void removeAll(K key) {
		listMap.remove(key);
	}

	@Override
	public int size() {
		int sum = 0;
		// Sums the lengths of all lists: {a:[1,2], b:[3]} gives 3.
		sum = listMap
				.keySet()
				.stream()
				.map(key -> listMap.get(key).size())
				.reduce(sum, Integer::sum);
		return sum;
	}

	@Override
	public void putAll(MultiMap<K, V> map) {
		map.keySet().forEach(key -> map.get(key).forEach(val -> put(key, val)));
	}

	@Override
	public String toString() {
		return listMap.toString();
	}
}
