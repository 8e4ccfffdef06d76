/*
 * Shows track info for an item without fetched metadata: title and description come from the item
 * and every other field is set empty before dialog 2 is shown.
 */
package com.mivorio.dev845013.app1028284;

final class AudioItemLoadRunnable implements Runnable {

	final Audio589176 activity;
	final AudioItem item;
	
	AudioItemLoadRunnable(Audio589176 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public void run() {
		activity.removeDialog(3);
		Audio589176.finishTrackInfoRequest(activity);
		// prepareTrackInfoDialog runs before the fields are filled, unlike AudioItemLoadCallback,
		// which runs it afterwards.
		Audio589176.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
