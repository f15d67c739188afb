/*
 * Maps keys to softly referenced values, so the garbage collector may reclaim cached values under
 * memory pressure. get returns null for missing or reclaimed entries and removes reclaimed ones
 * from the table.
 */
package com.mirabex.tunekast3.utils;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftCache<K, V> {
    private Hashtable<K, SoftReference<V>> cache = new Hashtable<K, SoftReference<V>>();

    public V get(K key) {
        V val = null;
        SoftReference<V> ref = cache.get(key);
        if (ref != null) {
            val = ref.get();
            if (val == null) {
                cache.remove(key);
            }
        }
        return val;
    }

    public void put(K key, V value) {
        SoftReference<V> ref = new SoftReference<V>(value);
        cache.put(key, ref);
    }
}
