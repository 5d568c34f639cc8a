/*
 * Shows track info built from media metadata for one item. It closes dialog 3 and fills the
 * activity's track-info fields with the item's title and description, plus artist, album and year
 * from the metadata, which are left blank when the metadata is null. It then refreshes the views,
 * opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev28487.app291146;

final class Radio44476$16 implements MetadataListener {
    final Radio44476 radio;
    final AudioItem item;

    Radio44476$16(Radio44476 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.radio.trackInfoArtist = mediaMetadata.artist;
            this.radio.trackInfoAlbum = mediaMetadata.album;
            this.radio.trackInfoYear = mediaMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
