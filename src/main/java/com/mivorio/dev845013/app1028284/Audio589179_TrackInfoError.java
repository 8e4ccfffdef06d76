/*
 * Runnable that ends a failed track info request: it drops dialog 3 and shows a long toast saying
 * the info could not be retrieved.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved.
final class Audio589179_TrackInfoError implements Runnable {

	final Audio589179 audio;

	Audio589179_TrackInfoError(final Audio589179 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// removeDialog also discards dialog 3, so it is rebuilt on its next showDialog.
		audio.removeDialog(3);
		// The outer object serves as the Context for the toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
