/*
 * LinkedHashMap in access order that evicts the least recently accessed entry whenever an
 * insertion leaves more than maxSize entries. For example, with maxSize 2, inserting a third key
 * removes whichever of the two older keys was used least recently.
 */
package com.talsanix.client;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruMap extends LinkedHashMap
{
    private int maxSize;
    private LruCache owner;

    LruMap(final LruCache owner, int initialCapacity, float loadFactor, boolean accessOrder, int maxSize)
    {
        // The passed loadFactor and accessOrder are not used; 0.75 and access order are always
        // applied.
        super(initialCapacity, 0.75F, true);
        this.maxSize = maxSize;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest)
    {
        return size() > maxSize;
    }
}
