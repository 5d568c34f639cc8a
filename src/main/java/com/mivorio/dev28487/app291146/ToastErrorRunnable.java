/*
 * Removes dialog 3 from the given Radio44316 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Radio44316 radio;

	ToastErrorRunnable(Radio44316 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
