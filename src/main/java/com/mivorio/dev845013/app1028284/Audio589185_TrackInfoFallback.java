/*
 * Runnable that shows the track info dialog on Audio589185 from the item alone, for when no
 * metadata can be read. It ends the pending request, prepares the dialog and fills the fields
 * before showDialog(2).
 */
package com.mivorio.dev845013.app1028284;

final class Audio589185_TrackInfoFallback
        implements Runnable
{
    final Audio589185 activity;
    final AudioItem item;

    Audio589185_TrackInfoFallback(Audio589185 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same fields as the metadata callback, but artist, album and year are always blank; only
        // title and description come from the item.
        activity.removeDialog(3);
        Audio589185.finishTrackInfoRequest(activity);
        // The dialog is prepared before the fields are written, the reverse of the metadata
        // callback's order.
        Audio589185.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio589185.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
