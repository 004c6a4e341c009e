package io.miviVia.common;

import java.util.Collection;
import java.util.Set;

/**
 * Maps each key to several values. size counts values, not keys.
 */
public interface MultiMap<K, V> {
	/**
	 * Put an entry to the multi-map
	 *
	 * @param key	Entry key
	 * @param value Entry value
	 */
	void put(K key, V value);

	/**
	 * Copies the map to this one
	 *
	 * @param map Map to put to this one
	 */
	void putAll(MultiMap<K, V> map);

	/**
	 * Get the entries associated to a key
	 *
	 * @param key Key to retrieve the entries for
	 * @return Entries in the multi-map
	 */
	Collection<V> get(K key);

	/**
	 * Get the collection of keys in use in the multi-map
	 *
	 * @return Collection of keys in use in the multi-map
	 */
	Set<K> keySet();

	/**
	 * Remove the entry with the given key & value from the multi-map
	 *
	 * @param key	Key to match
	 * @param value Value to match
	 */
	void remove(K key, V value);

	/**
	 * Remove all entries with the given key
	 *
	 * @param key Key to match
	 */
	void removeAll(K key);

	/**
	 * @return The number of entries in the multi-map
	 */
	int size();
}
