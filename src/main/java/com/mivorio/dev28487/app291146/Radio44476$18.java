/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class Radio44476$18 implements Runnable {
    final Radio44476 radio;

    Radio44476$18(Radio44476 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Replaces dialog 3 with a long toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
