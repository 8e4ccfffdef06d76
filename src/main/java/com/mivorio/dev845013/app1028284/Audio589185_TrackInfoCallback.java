/*
 * Finishes a track info lookup for Audio589185 by filling the activity's trackInfo fields from the
 * item and the optional metadata, then showing dialog 2. The helpers are static methods on
 * Audio589185 that take the activity as an argument.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589185_TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio589185 activity;
    final AudioItem item;

    Audio589185_TrackInfoCallback(Audio589185 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new track info.
        activity.removeDialog(3);
        // Runs before any field changes. The activity is passed explicitly because the helper is
        // static.
        Audio589185.finishTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata clears artist, album and year, so the dialog never shows values left from
        // an earlier track.
        if (metadata == null)
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        // Cleared on every call, with or without metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio589185.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        // The dialog is prepared only after every field and the text update are done.
        Audio589185.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
