/*
 * Metadata callback that removes dialog 3, fills the screen's track-info fields from the audio
 * item and the loaded metadata, and then shows dialog 2. It also logs the event to Analytics.
 */
package com.mivorio.dev28487.app291146;

    final class Radio73046$16 implements MetadataListener {
        final Radio73046 radio;
        final AudioItem audioItem;

        Radio73046$16(Radio73046 radio, AudioItem audioItem) {
            this.radio = radio;
            this.audioItem = audioItem;
        }

        @Override
        public final void onMetadataLoaded(MediaMetadata metadata) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.audioItem.title;
            // A null metadata leaves artist, album and year as empty strings rather than null.
            if (metadata != null) {
                this.radio.trackInfoArtist = metadata.artist;
                this.radio.trackInfoAlbum = metadata.album;
                this.radio.trackInfoYear = metadata.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            // There is no Shoutcast text on this path, so that section stays empty.
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.audioItem.description;
            this.radio.showingTrackInfo = true;
            // showDialog runs the screen's onPrepareDialog, which fills dialog 2's views from the
            // fields and hides its empty sections.
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
