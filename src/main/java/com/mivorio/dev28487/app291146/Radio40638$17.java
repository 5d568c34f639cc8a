/*
 * Runnable for the AssetFileDescriptor error case: it fills owner's track-info fields from item
 * alone, leaves artist, album, year and shoutcast empty, replaces dialog 3 with dialog 2 and logs
 * the error label.
 */
package com.mivorio.dev28487.app291146;

final class Radio40638$17
  implements Runnable
{
  final Radio40638 owner;
  final AudioItem item;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  Radio40638$17(Radio40638 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
}
