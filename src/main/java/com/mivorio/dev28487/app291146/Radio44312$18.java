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
        // Dialog 3 is removed before the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio44312$18(Radio44312 radio)
    {
        super();
        this.radio = radio;
    }
}
