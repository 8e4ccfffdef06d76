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
	
	public void onTrackMetadata(final StreamStatus trackData) {
		activity.showTrackInfo(item, trackData);
	}
	
	public void onError(String html, int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the activity; any other code is ignored.
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
