/*
 * A fallback used when track info cannot be read for an item. It closes dialog 3 and resets the
 * track-info fields, keeping only the item's title and description with the other fields blank. It
 * then opens dialog 2 and logs the error case to analytics.
 */
package com.mivorio.dev28487.app291146;

final class Radio44476$17 implements Runnable {
    final Radio44476 radio;
    final AudioItem item;

    Radio44476$17(Radio44476 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.refreshTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
