/*
 * Runnable that removes dialog 3 from Audio589185 and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class Audio589185_TrackInfoError
        implements Runnable
{
    final Audio589185 activity;

    Audio589185_TrackInfoError(Audio589185 activity)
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
