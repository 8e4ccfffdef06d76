package com.mivorio.dev845013.app1028284;

/**
 * Fills the info fields from track metadata and opens dialog 2 after removing dialog 3.
 */
final class ShowInfoCallback implements com.mivorio.dev845013.app1028284.TrackInfoCallback {
    ShowInfoCallback(Audio589187 audio, com.mivorio.dev845013.app1028284.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev845013.app1028284.TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio589187.finishTrackInfoRequest(audio);
        audio.infoTitle = item.title;
        // Null metadata blanks artist, album and genre, so values from an earlier track are not
        // shown.
        if (trackMetadata != null) {
            audio.infoArtist = trackMetadata.artist;
            audio.infoAlbum = trackMetadata.album;
            audio.infoGenre = trackMetadata.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment is always cleared, whether or not metadata arrived.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio589187.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio589187.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    final Audio589187 audio;
    final com.mivorio.dev845013.app1028284.AudioItem item;
}
