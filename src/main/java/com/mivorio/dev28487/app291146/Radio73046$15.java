package com.mivorio.dev28487.app291146;

    final class Radio73046$15 implements ShoutcastInfoTask.PlaybackCallback {
        final Radio73046 radio;
        final AudioItem audioItem;

        Radio73046$15(Radio73046 radio, AudioItem audioItem) {
            this.radio = radio;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack trackInfo) {
            this.radio.showTrackInfo(this.audioItem, trackInfo);
        }

        @Override
        public final void onError(String uri, int code) {
            // The stream's uri is kept as the last bad one only for codes -3 and -1, so it is not
            // queried again. All other error codes are dropped.
            if ((code == -3) || (code == -1))this.radio.lastBadHtml = uri;
        }
    }
