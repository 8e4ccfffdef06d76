/*
 * Fills the activity's track-info fields from fetched metadata, using empty strings for artist,
 * album and year when metadata is null, then removes dialog 3, refreshes the text and shows dialog
 * 2.
 */
package com.mivorio.dev845013.app1028284;

final class AudioItemLoadCallback implements TrackInfoCallback {

	final Audio589176 activity;
	final AudioItem item;
	AudioItemLoadCallback(Audio589176 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	public void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio589176.finishTrackInfoRequest(activity);
		activity.trackInfoTitle = item.title;
		// The title and description always come from the item, not from the metadata.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// All fields are set before updateTrackInfoText() runs.
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		Audio589176.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
