package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class Radio44476$18 implements Runnable {
    final Radio44476 this$0;

    Radio44476$18(Radio44476 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Replaces dialog 3 with a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
