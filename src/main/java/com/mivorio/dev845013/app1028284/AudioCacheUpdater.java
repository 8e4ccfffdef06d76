/*
 * Applies one finished download to a cache file other than the one currently in use, on the
 * IntentService worker thread and in the foreground. It prefers the map AudioCacheService still
 * holds for that file. Otherwise it reads the file, or starts empty when the file is absent, and
 * then sets the entry and writes the file back. The broadcast carries every extra of the request,
 * so the receiver can act on AUTOPLAY.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (a file that
 * is not the current one) and broadcasts SAVED or ERROR with the request's extras, AUTOPLAY and
 * AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification with its own id, so the two services show separate
        // notifications.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.KEY");
        String result = "ERROR";
        try {
            // A map still registered for the file is the one the service switches back to, so it
            // takes the change as well as the file.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // With neither a registered map nor a file, the file gets created holding only
                // this key.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Path and cached flag are set before the status, so a registered map's status
            // listener sees them when setStatus fires it, here on the worker thread.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map came from AudioCacheService, so the file matches the map
            // that is switched back to.
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev845013.app1028284.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
