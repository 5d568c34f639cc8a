/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message
 * instead of any track info.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

    final class Radio73046$18 implements Runnable {
        final Radio73046 radio;

        Radio73046$18(Radio73046 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
