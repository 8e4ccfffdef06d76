/*
 * Shows the track-info dialog for an item without metadata: closes dialog 3, ends the pending
 * request, fills only title and description from the item with the rest empty, and opens dialog 2.
 * Unlike ShowInfoCallback, it prepares the dialog before filling the fields.
 */
package com.mivorio.dev845013.app1028284;

final class ShowInfoRunnable implements Runnable
{
    ShowInfoRunnable(Audio589187 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio589187.finishTrackInfoRequest(this.activity);
        Audio589187.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio589187.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    private final Audio589187 activity;
    private final AudioItem item;
}
