package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class Audio589183_TrackInfoError
	implements Runnable
{
	final com.mivorio.dev845013.app1028284.Audio589183 this$0;

	Audio589183_TrackInfoError(com.mivorio.dev845013.app1028284.Audio589183 audio589183)
	{
		this$0 = audio589183;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
