/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the audio item's title and
 * description. Artist, album, year and Shoutcast fields are set to empty strings, and the event is
 * logged to Analytics under an AssetFileDescriptor error label.
 */
package com.mivorio.dev28487.app291146;

    final class Radio73046$17 implements Runnable {
        final Radio73046 radio;
        final AudioItem audioItem;

        Radio73046$17(Radio73046 radio, AudioItem audioItem) {
            this.radio = radio;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.audioItem.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.audioItem.description;
            this.radio.showingTrackInfo = true;
            // onPrepareDialog fills dialog 2's views from the fields.
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
