/*
 * Fills the outer object's track info fields from a finished lookup and then opens dialog 2. The
 * item supplies title and description, the metadata supplies artist, album and year, and the
 * stream field is always blanked.
 */
package com.mivorio.dev845013.app1028284;

// Shows the track info dialog once the track info request has finished.
final class Audio589179_TrackInfoCallback implements TrackInfoCallback {

	final Audio589179 audio;
	final AudioItem item;

	Audio589179_TrackInfoCallback(final Audio589179 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// removeDialog discards dialog 3 entirely, so a later showDialog(3) builds it again
		// instead of reusing it.
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		
		// The title always comes from the item, even when metadata is present.
		audio.trackInfoTitle = item.title;
		// Null metadata blanks these fields, so values from a previously shown track do not carry
		// over.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		// Here the dialog is prepared only after every field and the text update are in place.
		audio.prepareTrackInfoDialog();
		// Every track info field is assigned before the dialog is requested.
		audio.showDialog(2);
	}
}
