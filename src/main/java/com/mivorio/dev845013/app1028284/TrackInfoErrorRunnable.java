/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio589176 activity;
	
	TrackInfoErrorRunnable(Audio589176 activity) {
		this.activity = activity;
	}
	
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
