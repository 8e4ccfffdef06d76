package com.mivorio.dev845013.app1028284;

final class Audio589175_MetadataListener implements OnlineMetadataTask.TrackListener
{
	final Audio589175 this$0;
	final AudioItem item;

	@Override
	public final void onError(String s, int i)
	{
		// Only results -3 and -1 keep s as lastBadHtml; all other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	@Override
	public final void onTrackMetadata(StreamStatus trackmetadata2)
	{
		this$0.showTrackInfo(item, trackmetadata2);
	}

	Audio589175_MetadataListener(Audio589175 activity, AudioItem audioitem)
	{
		this$0 = activity;
		item = audioitem;
	}
}
