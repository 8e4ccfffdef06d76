/*
 * Runnable that closes dialog 3 on Audio589183 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class Audio589183_TrackInfoError
	implements Runnable
{
	final Audio589183 activity;

	Audio589183_TrackInfoError(Audio589183 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
