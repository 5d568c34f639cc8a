package com.mivorio.dev28487.app291146;

final class Radio44476$15 implements ShoutcastInfoTask.PlaybackCallback {
    final Radio44476 this$0;
    final AudioItem val$item;

    Radio44476$15(Radio44476 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this.this$0.showTrackInfo(this.val$item, loadedTrack);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the stream's uri as the last bad one, so it is not asked
        // again. Other errors are dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
