package com.mivorio.dev28487.app291146;

/**
 * Only error codes -1 and -3 keep the stream's uri in lastBadHtml; any other code is ignored.
 */
final class TrackPlaybackCallback implements ShoutcastInfoTask.PlaybackCallback {
	final Radio44316 radio;
	final AudioItem item;
	TrackPlaybackCallback(Radio44316 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(LoadedTrack trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String uri, int errorCode) {
		switch(errorCode) {
		case -1:
		case -3:
			radio.lastBadHtml = uri;
			break;
		}
	}
}
