/*
 * Passes an OnlineMetadataTask's outcome for one AudioItem to an Audio589177 screen: metadata
 * reaches its showTrackInfo with the stored item, and selected page errors are written to its
 * lastBadUri field.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589177_MetadataListener implements OnlineMetadataTask.TrackListener {

	final Audio589177 audio;
	final AudioItem item;
	
	Audio589177_MetadataListener(
			final Audio589177 audio,
			final AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(StreamStatus status) {
		audio.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only error codes -3 and -1 record the URI. All other codes are ignored.
		if ((code == OnlineMetadataTask.ERROR_BAD_PAGE) ||
			(code == OnlineMetadataTask.ERROR_NO_STATUS_PAGE)) {
			audio.lastBadUri = uri;
		}
	}

}
