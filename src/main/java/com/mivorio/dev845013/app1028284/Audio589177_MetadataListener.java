package com.mivorio.dev845013.app1028284;

final class Audio589177_MetadataListener implements OnlineMetadataTask.TrackListener {

	final Audio589177 audio;
	final AudioItem item;
	
	Audio589177_MetadataListener(
			final Audio589177 paramAudio,
			final AudioItem paramItem) {
		super();

		audio = paramAudio;
		item = paramItem;
	}

	@Override
	public final void onTrackMetadata(StreamStatus trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errCode) {
		// Only error codes -3 and -1 keep the returned HTML. All other codes are ignored.
		if ((errCode == -3) ||
			(errCode == -1)) {
			audio.lastBadHtml = html;
		}
	}

}
