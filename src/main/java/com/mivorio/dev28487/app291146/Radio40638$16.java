/*
 * Listener that, when metadata for item arrives, clears owner's pending track-info request, fills
 * the track-info fields from item and the metadata, replaces dialog 3 with dialog 2 and logs the
 * event.
 */
package com.mivorio.dev28487.app291146;

final class Radio40638$16
  implements MetadataListener
{
  final Radio40638 owner;
  final AudioItem item;

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    // With null metadata, artist, album and year become empty strings rather than null.
    if (metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  Radio40638$16(Radio40638 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
}
