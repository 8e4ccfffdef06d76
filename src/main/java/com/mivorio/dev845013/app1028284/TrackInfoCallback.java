/*
 * A one-method callback that the tag-reading tasks call with their result.
 */
package com.mivorio.dev845013.app1028284;

/** Receives the tags of a file on the main thread; null when they could not be read. */
interface TrackInfoCallback {

    void onTrackInfo(TrackMetadata metadata);
}
