/*
 * Runnable that shows track info for an item using only its title and description: it closes
 * dialog 3, stops the progress refresh, blanks the other fields, shows dialog 2 and logs the
 * event.
 */
package com.mivorio.dev28487.app291146;

final class Radio44307ErrorInfoRunnable implements Runnable {
  final Radio44307 owner;
  final AudioItem item;

  Radio44307ErrorInfoRunnable(final Radio44307 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.stopRefreshProgress();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
