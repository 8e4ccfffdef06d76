/*
 * Holds one cache file's entries in a HashMap guarded by the map's own monitor. It gives unlocked
 * readers a shared null item instead of null. Setters create entries on demand, and setStatus
 * notifies a volatile listener after leaving the lock. merge and writeTo copy the entries under
 * one lock at a time before working on them. writeTo and readFrom serialize the bare HashMap of
 * CacheItems, so each reads exactly what the other writes.
 */
package com.mivorio.dev845013.app1028284;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file, by key (the track's URI). Thread-safe: the service, the screens'
 * sync tasks and the loader, saver and updater threads share it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with no delete listener, for callers that need a map before any is loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Every access holds this map's lock, either through a synchronized method or through item(),
     * whose callers hold it.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of key, made when absent; the caller holds the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get the shared null item rather than a new entry, so reads never grow the
        // map and callers never see null.
        return (item != null) ? item : CacheItem.getNull();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Tells the status listener of a change, outside the lock. */
    public void setStatus(String key, CacheItem.CacheState status) {
        // An unchanged state returns here without notifying, so listeners hear only real changes.
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // The volatile field is read once, so a listener cleared by another thread cannot turn
        // null between the check and the call. The call runs outside the lock, so a listener that
        // calls back into the map does not hold it.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /** The app's own folder on external storage (what Context.getExternalCacheDir gives), as no Context is at hand. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev845013.app1028284/cache/audio").getPath();
    }

    /** The file a key downloads to; the hash keeps URIs that end in the same name apart. */
    public String getGenericPath(String key) {
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /** This map takes in the other map's entries, which win over its own. */
    public void merge(AudioCacheMap other) {
        HashMap<String, CacheItem> entries;
        // The other map is copied under its own lock, then the copy is added under this one. No
        // two locks are ever held together, so two maps merging into each other cannot deadlock.
        // putAll stores the same CacheItem objects, so both maps then share those entries.
        synchronized (other) {
            entries = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    void writeTo(File file) throws IOException {
        HashMap<String, CacheItem> entries;
        // The snapshot lets the slow file write run without holding the lock.
        synchronized (this) {
            entries = new HashMap<String, CacheItem>(items);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(entries);
        } finally {
            // Closing in finally releases the file even when writeObject throws.
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // The new map has no listeners. A ClassNotFoundException from readObject is wrapped,
            // so callers only handle IOException.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
