/*
 * A Runnable bound to one Audio589172 activity and one audio item. When run, it closes dialog 3
 * and finishes the request in the same order as the track info callback, then fills the fields
 * from the item alone and opens dialog 2.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Fallback that shows only the title and description, with every other field emptied.
 */
final class Audio589172_TrackInfoFallback implements Runnable {

    private final AudioItem audioItem;
    private final Audio589172 audio;

    Audio589172_TrackInfoFallback(Audio589172 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio589172.finishTrackInfoRequest(audio);
        Audio589172.prepareTrackInfoDialog(audio);

        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;

        // All fields are set before updateTrackInfoText and showDialog(2), so the dialog is
        // prepared from these values.
        Audio589172.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
