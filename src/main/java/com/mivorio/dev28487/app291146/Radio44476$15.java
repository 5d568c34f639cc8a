package com.mivorio.dev28487.app291146;

final class Radio44476$15 implements ShoutcastInfoTask.PlaybackCallback {
    final Radio44476 radio;
    final AudioItem item;

    Radio44476$15(Radio44476 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this.radio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the stream's uri as the last bad one, so it is not asked
        // again. Other errors are dropped.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = uri;
        }
    }
}
