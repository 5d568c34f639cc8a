package com.mivorio.dev28487.app291146;

/**
 * Callback tied to one item. On a successful load it shows that item's track info on the owner.
 */
final class Radio44307PlaybackHandler implements ShoutcastInfoTask.PlaybackCallback {
  final Radio44307 owner;
  final AudioItem item;

  Radio44307PlaybackHandler(final Radio44307 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(final String uri, final int cause) {
    // Only these two result codes (no page, or not a status line) mark the stream's uri as bad, so
    // its server is not asked again.
    switch (cause) {
      case -3:
      case -1:
        // Any other cause (-2, a timeout) leaves the owner's stored uri untouched.
        owner.lastBadHtml = uri;
        break;
    }
  }

  @Override
  public final void onTrackLoaded(final LoadedTrack track) {
    owner.showTrackInfo(item, track);
  }
}
