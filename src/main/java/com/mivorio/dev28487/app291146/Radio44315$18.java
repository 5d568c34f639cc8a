/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained. No track-info
 * field is changed.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class Radio44315$18
        implements Runnable {
    final Radio44315 activity;

    Radio44315$18(Radio44315 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
