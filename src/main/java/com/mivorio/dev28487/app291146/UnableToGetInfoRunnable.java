/*
 * Removes dialog 3 from the given Radio44311 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Radio44311 radio;
	
	UnableToGetInfoRunnable(Radio44311 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
