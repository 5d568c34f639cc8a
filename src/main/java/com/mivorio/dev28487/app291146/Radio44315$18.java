package com.mivorio.dev28487.app291146;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a toast.
 */
final class Radio44315$18
        implements Runnable {
    final Radio44315 this$0;

    Radio44315$18(Radio44315 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
