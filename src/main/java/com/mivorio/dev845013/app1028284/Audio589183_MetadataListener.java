/*
 * Listener for one metadata lookup made for Audio589183. Results go to showTrackInfo with the
 * captured item, and only two error codes write the URI to lastBadUri.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589183_MetadataListener implements OnlineMetadataTask.TrackListener
{
	final Audio589183 activity;
	final AudioItem	 item;

	Audio589183_MetadataListener(Audio589183 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(StreamStatus status)
	{
		activity.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -1 and -3 store the uri in lastBadUri; -2 and every other code are ignored.
		switch (code)
		{
		// The network error shares the default branch, so it returns without touching lastBadUri.
		case OnlineMetadataTask.ERROR_NETWORK:
		default:
			return;
		case OnlineMetadataTask.ERROR_BAD_PAGE:
		case OnlineMetadataTask.ERROR_NO_STATUS_PAGE:
			break;
		}
		activity.lastBadUri = uri;
	}
}
