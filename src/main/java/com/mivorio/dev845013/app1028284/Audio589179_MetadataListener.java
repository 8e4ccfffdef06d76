package com.mivorio.dev845013.app1028284;

// Receives the results of a track info download.
final class Audio589179_MetadataListener implements OnlineMetadataTask.TrackListener {

	final Audio589179 this$0;
	final  AudioItem val$item;

	Audio589179_MetadataListener(final Audio589179 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackMetadata(final StreamStatus result) {
		// The result is forwarded to the outer object together with the item this request was made
		// for.
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String url, int response) {
		// Only these two status codes record the URL.
		if (response == -3 || 
			response == -1) {
			// Other codes leave the last recorded URL in place rather than clearing it.
			this$0.lastBadHtml = url;
		}
	}
}
