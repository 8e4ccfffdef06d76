/*
 * Declares the callback an AudioCacheMap uses to report each changed cache state of a key to the
 * cache's clients.
 */
package com.mivorio.dev845013.app1028284;

/** The audio cache as its clients see it (AudioCacheService). */
public interface AudioCacheApi {

    /** Told of each change of an item's cache state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
