/*
 * Turns the result of a track info lookup for one audio item into the Audio589172 activity's track
 * info dialog. It closes dialog 3 and marks the request finished through finishTrackInfoRequest.
 * It then copies the item's title and description, plus any returned artist, album and year, into
 * the activity's fields, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589172_TrackInfoCallback implements TrackInfoCallback {

    private final AudioItem audioItem;
    private final Audio589172 audio;

    Audio589172_TrackInfoCallback(Audio589172 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed and the request finished before the track info fields are filled.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio589172.finishTrackInfoRequest(audio);

        audio.trackInfoTitle = audioItem.title;
        // Missing metadata yields empty strings rather than nulls for artist, album and year.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This callback only carries tag metadata, so the stream section of the dialog is always
        // cleared here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;

        // The text is updated before the dialog is prepared, so dialog 2 shows these values.
        Audio589172.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio589172.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
