package com.mivorio.dev28487.app291146;

/**
 * Only response codes -1 and -3 keep the returned HTML in lastBadHtml; any other code is ignored.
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
	public final void onError(String badHtml, int responseCode) {
		switch(responseCode) {
		case -1:
			radio.lastBadHtml = badHtml;
			break;
		case -3:
			radio.lastBadHtml = badHtml;
			break;
		}
	}
}
