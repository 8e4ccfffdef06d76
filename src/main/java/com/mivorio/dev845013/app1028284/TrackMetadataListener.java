/*
 * Forwards each stream status from an OnlineMetadataTask to the owner's showTrackInfo for one
 * fixed item. On ERROR_BAD_PAGE or ERROR_NO_STATUS_PAGE it stores the failing URI in the owner's
 * lastBadUri.
 */
package com.mivorio.dev845013.app1028284;

final class TrackMetadataListener implements OnlineMetadataTask.TrackListener {

	final Audio589181 owner;
	final AudioItem item;
	TrackMetadataListener(Audio589181 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(StreamStatus status) {
		owner.showTrackInfo(item, status);
	}

	/**
	 * Only codes -3 and -1 record the URI on the owner. Other codes are ignored.
	 */
	@Override
	public final void onError(String uri, int code) {
		switch (code) {
			case OnlineMetadataTask.ERROR_BAD_PAGE:
			case OnlineMetadataTask.ERROR_NO_STATUS_PAGE:
				owner.lastBadUri = uri;
				break;
		}
	}

}
