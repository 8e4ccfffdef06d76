package com.mivorio.dev845013.app1028284;

final class Audio589175_MetadataListener implements OnlineMetadataTask.TrackListener
{
	final Audio589175 audio;
	final AudioItem audioItem;

	@Override
	public final void onError(String responseBody, int responseCode)
	{
		// Only results -3 and -1 keep responseBody as lastBadHtml; all other codes are ignored.
		if(responseCode == -3 || responseCode == -1)
			audio.lastBadHtml = responseBody;
	}

	@Override
	public final void onTrackMetadata(StreamStatus metadata)
	{
		audio.showTrackInfo(audioItem, metadata);
	}

	Audio589175_MetadataListener(Audio589175 activity, AudioItem item)
	{
		audio = activity;
		audioItem = item;
	}
}
