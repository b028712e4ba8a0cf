/*
 * Maps each key to a set of values, backed by a HashMap of HashSets. put creates the set on a
 * key's first use, and adding a duplicate value has no effect. get returns the live set, or null
 * for a key never put.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.googlebase;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class HashMultimap<K, V> implements Multimap<K, V> {

    HashMap<K, Collection<V>> _map;

    public HashMultimap() {
        _map = new HashMap<K, Collection<V>>();
    }

    @Override
    public void put(K key, V value) {
        Collection<V> exist = get(key);
        if (exist == null) {
            exist = new HashSet<V>();
            _map.put(key, exist);
        }
        exist.add(value);
    }

    @Override
    public Collection<V> get(K key) {
        return _map.get(key);
    }

    @Override
    public boolean containsKey(K key) {
        return _map.containsKey(key);
    }

    public static <K, V> HashMultimap<K, V> create() {
        return new HashMultimap<K, V>();
    }
}
