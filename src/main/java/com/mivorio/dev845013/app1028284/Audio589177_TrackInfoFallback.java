/*
 * A Runnable that completes an Audio589177 track-info request without fetched metadata: it ends
 * the pending request, writes the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev845013.app1028284;

/**
 * Shows track info using only the item's own title and description.
 */
final class Audio589177_TrackInfoFallback implements Runnable {

	final Audio589177 audio;
	final AudioItem item;
	
	Audio589177_TrackInfoFallback(
			final Audio589177 audio,
			final AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		// Unlike the metadata callback, this prepares the dialog before the fields are
		// filled.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		// Artist, album, year and server status are blanked so nothing from an earlier track
		// remains.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoText();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}

}
