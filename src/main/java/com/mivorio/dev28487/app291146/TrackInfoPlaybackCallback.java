package com.mivorio.dev28487.app291146;

/**
 * Sends a loaded track to the screen that asked for it, Radio40636 (owner) or Radio44311 (radio),
 * and on error keeps the stream's uri for two codes. One of owner and radio is set, the other null.
 */
final class TrackInfoPlaybackCallback implements ShoutcastInfoTask.PlaybackCallback {

	final Radio40636 owner;
	final Radio44311 radio;
	final AudioItem item;
	
	TrackInfoPlaybackCallback(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.radio = null;
		this.item = item;
	}

	TrackInfoPlaybackCallback(Radio44311 radio, AudioItem item) {
		this.owner = null;
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		if (radio != null) {
			radio.showTrackInfo(item, track);
			return;
		}
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 mark the stream's uri as bad, so it is not queried again. Other codes
		// (-2, a timeout) are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			if (radio != null) {
				radio.lastBadHtml = uri;
			} else {
				owner.lastBadTrackInfoHtml = uri;
			}
			break;
		}
	}
}
