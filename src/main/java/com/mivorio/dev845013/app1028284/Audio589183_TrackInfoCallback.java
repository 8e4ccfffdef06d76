package com.mivorio.dev845013.app1028284;

final class Audio589183_TrackInfoCallback
	implements TrackInfoCallback
{
	final com.mivorio.dev845013.app1028284.Audio589183 this$0;
	final com.mivorio.dev845013.app1028284.AudioItem	 val$item;

	Audio589183_TrackInfoCallback(com.mivorio.dev845013.app1028284.Audio589183 audio589183, com.mivorio.dev845013.app1028284.AudioItem audioitem)
	{
		this$0 = audio589183;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		// Closes dialog 3 and shows dialog 2 with the item's title and description. Artist, album
		// and year come from the metadata, or are blank when it is null.
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared on this path, whatever the metadata holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
