package com.mivorio.dev845013.app1028284;

final class Audio589185_TrackInfoFallback
        implements Runnable
{
    final Audio589185 owner;
    final com.mivorio.dev845013.app1028284.AudioItem val$audioItem;

    Audio589185_TrackInfoFallback(Audio589185 paramAudio589185, com.mivorio.dev845013.app1028284.AudioItem paramAudioItem)
    {
        owner = paramAudio589185;
        val$audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the metadata callback, but artist, album and year are always blank; only
        // title and description come from the item.
        owner.removeDialog(3);
        Audio589185.finishTrackInfoRequest(owner);
        Audio589185.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = val$audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$audioItem.description;
        Audio589185.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
