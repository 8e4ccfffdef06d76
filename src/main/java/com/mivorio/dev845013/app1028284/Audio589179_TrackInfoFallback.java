package com.mivorio.dev845013.app1028284;

// Shows the track info dialog using only the item's own title and description.
final class Audio589179_TrackInfoFallback implements Runnable {

	final Audio589179 this$0;
	final  AudioItem val$item;

	Audio589179_TrackInfoFallback(final Audio589179 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
		this$0.prepareTrackInfoDialog();
		
		this$0.trackInfoTitle = val$item.title;
		// Only the item's own title and description are used. The other fields are cleared so an
		// earlier track's values do not remain.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		// The fields are filled before this call, so the dialog is requested after all of this
		// item's values are in place.
		this$0.showDialog(2);
	}
}
