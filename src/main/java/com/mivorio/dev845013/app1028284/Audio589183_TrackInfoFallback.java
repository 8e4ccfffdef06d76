/*
 * Runnable that opens the track info dialog on Audio589183 for an item with no metadata. It clears
 * artist, album, year and stream so no earlier track's values remain.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589183_TrackInfoFallback
	implements Runnable
{
	final Audio589183 activity;
	final AudioItem	 item;

	Audio589183_TrackInfoFallback(Audio589183 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with no metadata: only the item's title and description are filled in.
		// prepareTrackInfoDialog runs before the fields are set here.
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		// showingTrackInfo is raised before showDialog(2), after every field has been written.
		activity.showDialog(2);
	}
}
