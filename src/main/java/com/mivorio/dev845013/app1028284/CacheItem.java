/*
 * A serializable record of one key's cache state, download flag, file path and progress. Its
 * fields are volatile, so readers outside the map's lock see current values.
 */
package com.mivorio.dev845013.app1028284;

import java.io.Serializable;

/** One entry of the audio cache: a track's state, whether its file is downloaded, the file's path. */
public class CacheItem implements Serializable {

    /**
     * Fixed, so cache files written by one build stay readable by readFrom after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every absent key. AudioCacheMap's setters never touch it, because they make a real
     * entry instead.
     */
    private static final CacheItem NULL = new CacheItem();

    // Volatile: the service writes these on the main thread while the screens' sync tasks read them.
    public volatile CacheState state = CacheState.NONE;
    public volatile boolean downloaded;
    /**
     * Starts empty rather than null, so readers of an unknown key get "" from getPath.
     */
    public volatile String filePath = "";
    public volatile int progress;

    /** The item of a key the cache does not hold. */
    public static CacheItem getNull() {
        return NULL;
    }
}
