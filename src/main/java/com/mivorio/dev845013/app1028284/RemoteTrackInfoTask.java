/*
 * Supplies only the data-source step to AssetInfoTask: the source must be a String URI, which is
 * handed to the retriever with an empty header map.
 */
package com.mivorio.dev845013.app1028284;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of the file at a URI, as AssetInfoTask does for an asset. */
final class RemoteTrackInfoTask extends AssetInfoTask {

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }
}
