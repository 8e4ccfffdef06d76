package com.mivorio.dev845013.app1028284;

/**
 * Forwards track metadata and keeps only selected error messages for the activity.
 */
final class ShowInfoTrackListener implements com.mivorio.dev845013.app1028284.OnlineMetadataTask.TrackListener {
    ShowInfoTrackListener(Audio589187 audio, com.mivorio.dev845013.app1028284.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(com.mivorio.dev845013.app1028284.StreamStatus trackMetadata2) {
        audio.showTrackInfo(item, trackMetadata2);
    }

    @Override
    public final void onError(java.lang.String s, int i) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (i != -3 && i != -1) return;
        audio.lastBadHtml = s;
    }

    final Audio589187 audio;
    final com.mivorio.dev845013.app1028284.AudioItem item;
}
