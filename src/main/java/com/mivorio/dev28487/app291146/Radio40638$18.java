package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class Radio40638$18
  implements Runnable
{
  final Radio40638 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Radio40638$18(Radio40638 radio)
  {
    this$0 = radio;
  }
}
