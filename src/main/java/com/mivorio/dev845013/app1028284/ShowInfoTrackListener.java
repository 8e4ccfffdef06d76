/*
 * Passes online metadata for one item to the activity's showTrackInfo; on error it keeps the
 * failing uri in lastBadUri, and only for the bad-page and no-status-page codes.
 */
package com.mivorio.dev845013.app1028284;

final class ShowInfoTrackListener implements OnlineMetadataTask.TrackListener {
    ShowInfoTrackListener(Audio589187 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(StreamStatus status) {
        activity.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri; all other codes are ignored.
        if (code != OnlineMetadataTask.ERROR_BAD_PAGE && code != OnlineMetadataTask.ERROR_NO_STATUS_PAGE) return;
        activity.lastBadUri = uri;
    }

    final Audio589187 activity;
    final AudioItem item;
}
