package com.mivorio.dev845013.app1028284;

// Shows the track info dialog once the track info request has finished.
final class Audio589179_TrackInfoCallback implements TrackInfoCallback {

	final Audio589179 this$0;
	final  AudioItem val$item;

	Audio589179_TrackInfoCallback(final Audio589179 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata result) {
		// removeDialog discards dialog 3 entirely, so a later showDialog(3) builds it again
		// instead of reusing it.
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks these fields, so values from a previously shown track do not carry
		// over.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		// Every track info field is assigned before the dialog is requested.
		this$0.showDialog(2);
	}
}
