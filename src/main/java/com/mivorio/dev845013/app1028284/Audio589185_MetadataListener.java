package com.mivorio.dev845013.app1028284;

final class Audio589185_MetadataListener
        implements OnlineMetadataTask.TrackListener
{
    final Audio589185 owner;
    final com.mivorio.dev845013.app1028284.AudioItem val$audioItem;

    Audio589185_MetadataListener(Audio589185 paramAudio589185, com.mivorio.dev845013.app1028284.AudioItem paramAudioItem)
    {
        owner = paramAudio589185;
        val$audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackMetadata(StreamStatus downloadResult)
    {
        // The result is passed on with the item captured at construction.
        owner.showTrackInfo(val$audioItem, downloadResult);
    }

    @Override
    public final void onError(String s, int status)
    {
        if (status == -3 || status == -1)
        {
            // Only statuses -3 and -1 keep the text in lastBadHtml; all other statuses are
            // ignored.
            owner.lastBadHtml = s;
        }
    }
}
