/*
 * Acts as the TrackInfoCallback of a fetch for one AudioItem on an Audio589177 screen, writing
 * straight into the screen's package-visible fields and then calling its instance helpers in a
 * fixed order.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Fills in the track-info fields from the fetched metadata, then shows dialog 2.
 */
final class Audio589177_TrackInfoCallback implements TrackInfoCallback {

	final Audio589177 audio;
	final AudioItem item;
	
	Audio589177_TrackInfoCallback(
			final Audio589177 audio,
			final AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();

		// The title and description always come from the item, never from the metadata.
		audio.trackInfoTitle = item.title;

		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			// Without metadata the three fields are blanked rather than left holding an earlier
			// track's values.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The server-status text is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoText();

		audio.showingTrackInfo = true;

		audio.prepareTrackInfoDialog();

		audio.showDialog(2);
	}

}
