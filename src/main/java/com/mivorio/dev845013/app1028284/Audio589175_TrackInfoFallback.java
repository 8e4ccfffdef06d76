package com.mivorio.dev845013.app1028284;

final class Audio589175_TrackInfoFallback
        implements Runnable
{
	final Audio589175 this$0;
	final AudioItem item;
	
	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description.
		this$0.removeDialog(3);
		Audio589175.finishTrackInfoRequest(this$0);
		Audio589175.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so no earlier track's values remain.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio589175.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio589175_TrackInfoFallback(Audio589175 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}
}
