/*
 * A Runnable that reports a failed Audio589175 track-info request; it leaves the screen's pending
 * request fields as they are.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class Audio589175_TrackInfoError
        implements Runnable
{
	final Audio589175 audio;

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

	Audio589175_TrackInfoError(Audio589175 activity)
	{
		audio = activity;
	}
}
