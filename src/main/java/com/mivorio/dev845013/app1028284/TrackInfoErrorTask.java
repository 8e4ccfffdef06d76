/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev845013.app1028284;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio589181 owner;
	TrackInfoErrorTask(Audio589181 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
