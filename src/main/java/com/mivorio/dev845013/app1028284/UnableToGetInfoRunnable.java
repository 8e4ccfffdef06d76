package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    UnableToGetInfoRunnable(Audio589187 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio589187 audio;
}
