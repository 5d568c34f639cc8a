package com.mivorio.dev28487.app291146;

/**
 * Callback tied to one item. On a successful load it shows that item's track info on the owner.
 */
final class Radio44307PlaybackHandler implements PlaybackListener.PlaybackCallback {
  final Radio44307 owner;
  final AudioItem item;

  Radio44307PlaybackHandler(final Radio44307 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFailure(final String html, final int cause) {
    // Only these two result codes keep the returned text.
    switch (cause) {
      case -3:
      case -1:
        // Any other cause leaves the owner's stored text untouched.
        owner.lastBadHtml = html;
        break;
    }
  }

  @Override
  public final void onLoaded(final LoadedTrack track) {
    owner.showTrackInfo(item, track);
  }
}
