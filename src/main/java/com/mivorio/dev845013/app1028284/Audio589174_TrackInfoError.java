/*
 * A Runnable tied to one Audio589174 activity that ends a failed track info request on screen.
 * Unlike the fallback, it leaves the track info fields and the showing flag untouched and opens no
 * dialog.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio589174_TrackInfoError implements Runnable {

    private final Audio589174 audio;

    Audio589174_TrackInfoError(Audio589174 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
