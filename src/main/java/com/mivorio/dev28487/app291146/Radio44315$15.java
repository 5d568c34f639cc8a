package com.mivorio.dev28487.app291146;

/**
 * Playback callback bound to a single audio item.
 */
final class Radio44315$15
        implements ShoutcastInfoTask.PlaybackCallback {
    final Radio44315 activity;
    final AudioItem item;

    Radio44315$15(Radio44315 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        activity.showTrackInfo(item, loadedTrack);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Codes -1 and -3 record the stream's uri in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = uri;
                break;
            case -2:
                break;
        }
    }
}
