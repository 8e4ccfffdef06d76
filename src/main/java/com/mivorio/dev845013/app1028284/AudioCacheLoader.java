/*
 * Runs on the IntentService worker thread, one request at a time. It turns a saved cache file back
 * into a map and hands it to AudioCacheService before announcing the outcome.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files dir, registers its map with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev845013.app1028284.extra.FILENAME");
        // Stays ERROR unless the file is either found missing or read in full, so an IOException
        // from readFrom ends in an ERROR broadcast.
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result becomes the last part of the action. putExtras copies every extra of the
        // request, so receivers can match FILENAME and MERGE_AND_DELETE to what they asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev845013.app1028284.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
