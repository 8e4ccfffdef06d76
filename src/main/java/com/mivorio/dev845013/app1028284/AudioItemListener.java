package com.mivorio.dev845013.app1028284;

/**
 * Forwards metadata results for one item to the activity.
 */
final class AudioItemListener implements OnlineMetadataTask.TrackListener {
	
	final Audio589176 activity;
	final AudioItem item;
	
	AudioItemListener(Audio589176 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public void onTrackMetadata(final StreamStatus status) {
		activity.showTrackInfo(item, status);
	}
	
	public void onError(String uri, int code) {
		switch (code) {
		// Only codes -3 and -1 record the URI on the activity; any other code is ignored.
		case OnlineMetadataTask.ERROR_BAD_PAGE:
		case OnlineMetadataTask.ERROR_NO_STATUS_PAGE:
			activity.lastBadUri = uri;
			break;
		}
	}
}
