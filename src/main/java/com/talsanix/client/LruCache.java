/*
 * Bounded map with least-recently-used eviction. Every operation takes one private lock and
 * delegates to an access-ordered LruMap, which drops the eldest entry once the size exceeds the
 * capacity.
 */
package com.talsanix.client;

import java.util.Map;

final class LruCache<K, V>
{
	private final Object lock = new Object();
    private final Map<K, V> cache;

	public LruCache(int capacity)
	{
		// LruMap ignores the load factor and access-order arguments passed here; only 40 (initial
		// capacity) and capacity take effect.
		cache = new LruMap(this, 40, 0.75F, true, capacity);
	}

    private void clear()
    {
        synchronized (lock)
        {
            cache.clear();
        }
    }

	private int size()
    {
        synchronized (lock)
        {
            return cache.size();
        }
    }

	public final V put(K key, V value)
	{
        synchronized (lock) {
            return cache.put(key, value);
        }
    }

    public final boolean containsKey(K key)
    {
        synchronized (lock)
        {
            return cache.containsKey(key);
        }
    }

	public final V get(K key)
    {

        synchronized (lock)
        {
            // In an access-ordered map, get also reorders entries, so reads change state too and
            // must hold the lock.
            return cache.get(key);
        }
    }
}
