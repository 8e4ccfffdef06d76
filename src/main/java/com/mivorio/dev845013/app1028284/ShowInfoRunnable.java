package com.mivorio.dev845013.app1028284;

/**
 * Shows the info dialog using only the item's title and description, with every metadata field
 * blanked.
 */
final class ShowInfoRunnable implements Runnable
{
    ShowInfoRunnable(Audio589187 audio, com.mivorio.dev845013.app1028284.AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio589187.finishTrackInfoRequest(this.audio);
        Audio589187.prepareTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio589187.updateTrackInfoText(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    private final Audio589187 audio;
    private final AudioItem item;
}
