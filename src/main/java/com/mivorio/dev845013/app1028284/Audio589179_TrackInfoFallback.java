/*
 * Runnable that shows the track info dialog with no looked-up metadata. It uses only the item's
 * title and description and blanks every other field before dialog 2 is requested.
 */
package com.mivorio.dev845013.app1028284;

// Shows the track info dialog using only the item's own title and description.
final class Audio589179_TrackInfoFallback implements Runnable {

	final Audio589179 audio;
	final AudioItem item;

	Audio589179_TrackInfoFallback(final Audio589179 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		// prepareTrackInfoDialog runs here before any field is assigned, unlike the metadata
		// callback, which calls it after the fields are set.
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		// Only the item's own title and description are used. The other fields are cleared so an
		// earlier track's values do not remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		// The fields are filled before this call, so the dialog is requested after all of this
		// item's values are in place.
		audio.showDialog(2);
	}
}
