package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class Audio589185_TrackInfoError
        implements Runnable
{
    final Audio589185 owner;

    Audio589185_TrackInfoError(Audio589185 paramAudio589185)
    {
        owner = paramAudio589185;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
