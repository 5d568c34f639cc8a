package com.mivorio.dev28487.app291146;

final class Radio40638$16
  implements MetadataListener
{
  final Radio40638 this$0;
  final AudioItem item;

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    this$0.trackInfoTitle = item.title;
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set and dialog 2 shown only after every trackInfo field has been filled in.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  Radio40638$16(Radio40638 radio, AudioItem audioItem)
  {
    this$0 = radio;
    item = audioItem;
  }
}
