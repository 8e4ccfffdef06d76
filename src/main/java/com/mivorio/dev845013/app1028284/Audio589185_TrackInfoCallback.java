package com.mivorio.dev845013.app1028284;

final class Audio589185_TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio589185 owner;
    final com.mivorio.dev845013.app1028284.AudioItem val$audioItem;

    Audio589185_TrackInfoCallback(Audio589185 paramAudio589185, com.mivorio.dev845013.app1028284.AudioItem paramAudioItem)
    {
        owner = paramAudio589185;
        val$audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new track info.
        owner.removeDialog(3);
        Audio589185.finishTrackInfoRequest(owner);
        owner.trackInfoTitle = val$audioItem.title;
        // Null metadata clears artist, album and year, so the dialog never shows values left from
        // an earlier track.
        if (trackMetadata == null)
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        }
        // Cleared on every call, with or without metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$audioItem.description;
        Audio589185.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audio589185.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
