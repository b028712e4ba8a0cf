/*
 * Minimal contract for a map from one key to many values.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.googlebase;

import java.util.Collection;

public interface Multimap<K, V> {

	public void put(K key, V value);
	public Collection<V> get(K key);
	public boolean containsKey(K key);
}
