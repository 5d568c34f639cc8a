/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev28487.app291146;

import android.widget.Toast;

final class Radio44307ToastRunnable implements Runnable {
  final Radio44307 owner;
  
  Radio44307ToastRunnable(final Radio44307 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }
}
