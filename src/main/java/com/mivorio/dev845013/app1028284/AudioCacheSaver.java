/*
 * Runs each save request on the IntentService worker thread while the service is in the
 * foreground. It looks up the map that AudioCacheService holds under the file name and serializes
 * it over the file of that name. It then broadcasts the outcome with the request's extras. The
 * notification builder is shared with AudioCacheUpdater.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files dir
 * and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service in the foreground, on the channel AudioCacheService makes. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread. The
        // IntentService stops itself once its queue is empty, which also ends the foreground
        // state.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
        // Null when AudioCacheService holds no map under that name. The file is then left
        // untouched and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                // Overwrites any earlier contents of the file with the map's current snapshot.
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Receivers tell requests apart by the copied FILENAME extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev845013.app1028284.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
