package com.mivorio.dev28487.app291146;

/**
 * Fallback used when metadata cannot be read: shows dialog 2 with only the item's title and
 * description.
 */
final class Radio44315$17
        implements Runnable {
    final Radio44315 this$0;
    final AudioItem item;

    Radio44315$17(Radio44315 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.updatePlaybackUi();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
