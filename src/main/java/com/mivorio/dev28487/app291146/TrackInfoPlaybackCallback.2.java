package com.mivorio.dev28487.app291146;

/**
 * Sends a loaded track to the Radio44311 screen, and on error keeps the text for two codes.
 */
final class TrackInfoPlaybackCallback implements
	TrackLoader.PlaybackCallback {

	final Radio44311 radio;
	final AudioItem item;
	
	TrackInfoPlaybackCallback(Radio44311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		radio.showTrackInfo(this.item, loadedTrack);
	}
	
	@Override
	public final void onError(String toParse, int duration) {
		// Only codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
		switch (duration) {
			case -3 : 
			case -1: radio.lastBadHtml = toParse; break;
		}
	}
}
