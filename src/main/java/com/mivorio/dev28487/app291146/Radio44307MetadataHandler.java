/*
 * Receives loaded media metadata for one item and puts it on the owner's track-info dialog,
 * closing dialog 3 first and logging the event after the fields are filled.
 */
package com.mivorio.dev28487.app291146;

final class Radio44307MetadataHandler implements MetadataListener {
  final Radio44307 owner;
  final AudioItem item;

  Radio44307MetadataHandler(final Radio44307 owner,
      final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;

    // A null result still opens the dialog, with artist, album and year blank, so the title and
    // description are shown in every case.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.stopRefreshProgress();
    // onPrepareDialog fills dialog 2's views from these fields.
    owner.showDialog(2);    
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
