/*
 * Keeps one ad material string per slot id in memory for the life of the process, each stamped
 * when stored, and serves it back only while it is younger than the age the caller passes.
 */
package com.elvenor.advlib.__remote__.business;

import android.os.SystemClock;
import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last ad material of each slot in memory, with the time it was saved.
 */
public class AdMaterialCacheManager {

    private static final AdMaterialCacheManager sManager = new AdMaterialCacheManager();
    private final ConcurrentHashMap<String, Pair<Long, String>> mCache = new ConcurrentHashMap<>();

    public static AdMaterialCacheManager getInstance() {
        return sManager;
    }

    public void putAdMaterialToCache(String adSlotId, String adMaterial) {
        // Overwrites the slot's earlier material and restarts its age; a null slot id throws,
        // since ConcurrentHashMap rejects null keys.
        mCache.put(adSlotId, new Pair<>(SystemClock.elapsedRealtime(), adMaterial));
    }

    /**
     * Returns the material saved less than maxAgeMs ago, else "".
     */
    public String getAdMaterialFromCache(String adSlotId, long maxAgeMs) {
        Pair<Long, String> saved = mCache.get(adSlotId);
        // Age runs on elapsedRealtime, which keeps counting through sleep: stored at 1000 ms and
        // read at 3000 ms with maxAgeMs 2000, the age 2000 is not below the limit, so the read
        // misses. An expired entry is never removed here.
        return saved != null && SystemClock.elapsedRealtime() - saved.first < maxAgeMs ? saved.second : "";
    }
}
