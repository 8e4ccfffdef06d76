/*
 * Receives metadata for one audio item, closes dialog 3 and ends the pending request, then fills
 * the activity's track-info fields and opens dialog 2. Null metadata leaves artist, album and
 * genre empty, comment is always cleared, and title and description always come from the item.
 */
package com.mivorio.dev845013.app1028284;

final class ShowInfoCallback implements TrackInfoCallback {
    ShowInfoCallback(Audio589187 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio589187.finishTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoGenre = metadata.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio589187.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio589187.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Audio589187 activity;
    final AudioItem item;
}
