/*
 * Shows the track-info dialog with only the item's title and description and with every other
 * field blank. It logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev28487.app291146;

final class Radio44315$17
        implements Runnable {
    final Radio44315 activity;
    final AudioItem item;

    Radio44315$17(Radio44315 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the metadata callback, this refreshes the playback UI before showingTrackInfo is
        // set.
        activity.updatePlaybackUi();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
