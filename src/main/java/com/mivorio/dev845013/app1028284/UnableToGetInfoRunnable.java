/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    UnableToGetInfoRunnable(Audio589187 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio589187 activity;
}
