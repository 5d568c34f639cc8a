package com.mivorio.dev28487.app291146;

final class TrackInfoPlaybackCallback implements TrackLoader.PlaybackCallback {

	final Radio40636 owner;
	final AudioItem item;
	
	TrackInfoPlaybackCallback(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack t) {
		
		owner.handleLoadedTrack(item, t);
	}

	@Override
	public final void onError(String title, int errorCode) {
		// Only codes -3 and -1 keep the title as the stream title. Other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.streamTitle = title;
			break;
		}
	}
}
