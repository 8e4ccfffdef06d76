package com.mivorio.dev845013.app1028284;

final class Audio589175_TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio589175 this$0;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio589175.finishTrackInfoRequest(this$0);
		this$0.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so no earlier track's values
		// remain.
		if(metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio589175.updateTrackInfoText(this$0);
		// Every field is set before showDialog(2) so the dialog shows this item's values.
		this$0.showingTrackInfo = true;
		Audio589175.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

	Audio589175_TrackInfoCallback(Audio589175 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}
}
