package com.mivorio.dev845013.app1028284;

final class TrackMetadataListener implements OnlineMetadataTask.TrackListener {

	final Audio589181 owner;
	final AudioItem item;
	TrackMetadataListener(Audio589181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(StreamStatus metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Only ids -3 and -1 record the page text on the owner. Other ids are ignored.
	 */
	@Override
	public final void onError(String lastHtml, int id) {
		switch (id) {
			case -3:
			case -1:
				owner.lastBadHtml = lastHtml;
				break;
		}
	}

}
