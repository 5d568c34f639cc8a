/*
 * Runnable that removes owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class Radio40638$18
  implements Runnable
{
  final Radio40638 owner;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio40638$18(Radio40638 radio)
  {
    owner = radio;
  }
}
