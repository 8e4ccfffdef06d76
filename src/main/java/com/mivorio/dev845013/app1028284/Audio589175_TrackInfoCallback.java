/*
 * Completes a track-info fetch for one AudioItem on an Audio589175 screen by writing into that
 * screen's package-visible fields and calling its static helpers. The title and description always
 * come from the item, while artist, album and year come from the metadata when there is any.
 */
package com.mivorio.dev845013.app1028284;

final class Audio589175_TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio589175 audio;
	final AudioItem audioItem;
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio589175.finishTrackInfoRequest(audio);
		audio.trackInfoTitle = audioItem.title;
		// Without metadata, artist, album and year are blanked so no earlier track's values
		// remain.
		if(metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The server-status text is blanked on this path, so none left from an earlier stream
		// lookup shows.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio589175.updateTrackInfoText(audio);
		// Every field is set before showDialog(2) so the dialog shows this item's values.
		audio.showingTrackInfo = true;
		Audio589175.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}

	Audio589175_TrackInfoCallback(Audio589175 activity, AudioItem audioItem)
	{
		this.audio = activity;
		this.audioItem = audioItem;
	}
}
