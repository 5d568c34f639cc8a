/*
 * Dismisses dialog 3 on the owner screen and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Radio40636 owner;
	
	TrackInfoToastRunnable(final Radio40636 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
