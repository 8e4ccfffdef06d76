package com.mivorio.dev845013.app1028284;

final class Audio589183_TrackInfoFallback
	implements Runnable
{
	final com.mivorio.dev845013.app1028284.Audio589183 this$0;
	final com.mivorio.dev845013.app1028284.AudioItem	 val$item;

	Audio589183_TrackInfoFallback(com.mivorio.dev845013.app1028284.Audio589183 audio589183, com.mivorio.dev845013.app1028284.AudioItem audioitem)
	{
		this$0 = audio589183;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with no metadata: only the item's title and description are filled in.
		// prepareTrackInfoDialog runs before the fields are set here.
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
