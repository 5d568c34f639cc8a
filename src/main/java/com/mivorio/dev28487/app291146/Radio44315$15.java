package com.mivorio.dev28487.app291146;

/**
 * Playback callback bound to a single audio item.
 */
final class Radio44315$15
        implements TrackListener.PlaybackCallback {
    final Radio44315 this$0;
    final AudioItem item;

    Radio44315$15(Radio44315 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio44315.access$3300(this$0, item, trackInfo);
    }

    @Override
    public final void onFileError(String filename, int errorCode) {
        // Codes -1 and -3 record the filename in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = filename;
                break;
            case -2:
                break;
        }
    }
}
