package com.mivorio.dev28487.app291146;

final class Radio40638$17
  implements Runnable
{
  final Radio40638 this$0;
  final AudioItem item;

  @Override
  public final void run()
  {
    // Same display path as the metadata callback, but with no metadata, so only title and
    // description come from the item.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  Radio40638$17(Radio40638 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }
}
