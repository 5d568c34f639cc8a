package com.mivorio.dev28487.app291146;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev28487.app291146:
//            Radio44312, R

final class Radio44312$18
    implements Runnable
{

    final Radio44312 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio44312$18(Radio44312 radio1)
    {
        super();
        radio = radio1;
    }
}
