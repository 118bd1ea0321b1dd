/*
 * Volley disk cache whose lookups turn a NegativeArraySizeException from a damaged entry into a
 * null result, the same as a miss.
 */
package com.ralnoren.android.util;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class FixedDiskBasedCache extends DiskBasedCache {
    public FixedDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    @Override
    public synchronized Cache.Entry get(String key) {
        try {
            return super.get(key);
        } catch (NegativeArraySizeException e) {
            // A corrupt cache entry is treated as a cache miss
        }

        return null;
    }
}
