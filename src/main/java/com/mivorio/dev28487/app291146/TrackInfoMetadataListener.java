package com.mivorio.dev28487.app291146;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio40636 owner;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final MediaMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Null metadata gives empty strings, so no values from a previous track remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.refreshPlaybackUi();					
		// onPrepareDialog fills dialog 2 from the fields.
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
