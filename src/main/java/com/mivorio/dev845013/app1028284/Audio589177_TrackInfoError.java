/*
 * A Runnable for a failed Audio589177 track-info request; unlike the fallback, it neither ends the
 * screen's pending request nor opens dialog 2.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio589177_TrackInfoError implements Runnable {

    final Audio589177 audio;
    
    Audio589177_TrackInfoError(final Audio589177 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
