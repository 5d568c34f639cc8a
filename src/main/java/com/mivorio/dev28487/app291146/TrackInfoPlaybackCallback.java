package com.mivorio.dev28487.app291146;

final class TrackInfoPlaybackCallback implements ShoutcastInfoTask.PlaybackCallback {

	final Radio40636 owner;
	final AudioItem item;
	
	TrackInfoPlaybackCallback(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack t) {
		
		owner.showTrackInfo(item, t);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 mark the stream's uri as bad, so it is not queried again. Other codes
		// (-2, a timeout) are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadTrackInfoHtml = uri;
			break;
		}
	}
}
