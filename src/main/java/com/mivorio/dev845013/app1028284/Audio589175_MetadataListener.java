/*
 * Passes the outcome of an online metadata fetch for one AudioItem back to an Audio589175 screen:
 * metadata goes to its showTrackInfo together with the stored item, and certain page errors are
 * written to its lastBadUri field.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589175_MetadataListener implements OnlineMetadataTask.TrackListener
{
	final Audio589175 audio;
	final AudioItem audioItem;

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -3 and -1 record the URI as lastBadUri; all other codes are ignored.
		if(code == OnlineMetadataTask.ERROR_BAD_PAGE || code == OnlineMetadataTask.ERROR_NO_STATUS_PAGE)
			audio.lastBadUri = uri;
	}

	@Override
	public final void onTrackMetadata(StreamStatus status)
	{
		audio.showTrackInfo(audioItem, status);
	}

	Audio589175_MetadataListener(Audio589175 activity, AudioItem item)
	{
		audio = activity;
		audioItem = item;
	}
}
