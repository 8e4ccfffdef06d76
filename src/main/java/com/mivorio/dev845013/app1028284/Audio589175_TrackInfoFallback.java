/*
 * A Runnable that completes an Audio589175 track-info request with no fetched metadata: it ends
 * the pending request, writes the screen's info fields from the item alone, and then opens dialog
 * 2.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589175_TrackInfoFallback
        implements Runnable
{
	final Audio589175 audio;
	final AudioItem audioItem;
	
	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description.
		audio.removeDialog(3);
		Audio589175.finishTrackInfoRequest(audio);
		// Here the dialog is prepared before the fields are written, whereas the metadata callback
		// writes the fields first.
		Audio589175.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are blanked so no earlier track's values remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio589175.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio589175_TrackInfoFallback(Audio589175 activity, AudioItem item)
	{
		audio = activity;
		audioItem = item;
	}
}
