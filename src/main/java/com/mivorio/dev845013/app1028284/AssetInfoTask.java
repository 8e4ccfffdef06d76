/*
 * Fetches an asset's tags in the two halves of one TrackInfoTask run. doInBackground points a
 * MediaMetadataRetriever at the descriptor and copies artist, album, year and genre into a
 * TrackMetadata. onPostExecute then passes that result to the callback, or null after any
 * exception. The retriever is released and the descriptor closed on every path, so one task owns
 * both for the whole run. setDataSource is kept apart so the cast and the descriptor handling sit
 * in one place.
 */
package com.mivorio.dev845013.app1028284;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset, given as the AssetFileDescriptor it runs with (closed here),
 * and hands them to the callback on the main thread.
 */
class AssetInfoTask extends TrackInfoTask<TrackMetadata> {

    /**
     * Receives the result exactly once; null means the tags could not be read.
     */
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                setDataSource(retriever, params[0]);
                return new TrackMetadata(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            // An unreadable file still reaches the callback, so the screen closes its progress dialog.
            return null;
        }
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
