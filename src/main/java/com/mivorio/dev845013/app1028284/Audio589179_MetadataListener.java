/*
 * Hands the outcome of one online track metadata lookup back to the outer audio object. A status
 * goes to showTrackInfo together with the item captured at construction. Two of the error codes
 * write the failing URI to lastBadUri.
 */
package com.mivorio.dev845013.app1028284;

// Receives the results of a track info download.
final class Audio589179_MetadataListener implements OnlineMetadataTask.TrackListener {

	/**
	 * Both references are fixed in the constructor, so one listener serves exactly one lookup for
	 * one item.
	 */
	final Audio589179 audio;
	final AudioItem item;

	Audio589179_MetadataListener(final Audio589179 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(final StreamStatus status) {
		// The status is forwarded to the outer object together with the item this request was made
		// for.
		audio.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these two error codes record the URI.
		if (code == OnlineMetadataTask.ERROR_BAD_PAGE || 
			code == OnlineMetadataTask.ERROR_NO_STATUS_PAGE) {
			// Other codes leave the last recorded URI in place rather than clearing it.
			audio.lastBadUri = uri;
		}
	}
}
