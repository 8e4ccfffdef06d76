/*
 * TrackInfoCallback that closes the progress dialog 3, ends the request and fills the owner's
 * track-info fields. It takes the title and description from the item and the artist, album and
 * year from the metadata, then shows dialog 2.
 */
package com.mivorio.dev845013.app1028284;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio589181 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio589181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null metadata still shows the dialog, with empty artist, album and year.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		// Set before prepareTrackInfoDialog so that call sees the info as showing.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
