/*
 * Completes one track info lookup for Audio589183. It writes the item and any metadata into the
 * activity's trackInfo fields and then shows the info dialog, using the activity and item bound in
 * the constructor.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589183_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio589183 activity;
	final AudioItem	 item;

	Audio589183_TrackInfoCallback(Audio589183 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		// Closes dialog 3 and shows dialog 2 with the item's title and description. Artist, album
		// and year come from the metadata, or are blank when it is null.
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared on this path, whatever the metadata holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after all fields are set, just before dialog 2 is requested.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
