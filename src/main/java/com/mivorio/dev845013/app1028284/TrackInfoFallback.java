/*
 * Runnable that ends the pending track-info request and shows dialog 2 filled only from the item's
 * own title and description, with the artist, album, year and shoutcast fields left empty.
 */
package com.mivorio.dev845013.app1028284;

final class TrackInfoFallback implements Runnable {

	final Audio589181 owner;
	final AudioItem item;
	TrackInfoFallback(Audio589181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
