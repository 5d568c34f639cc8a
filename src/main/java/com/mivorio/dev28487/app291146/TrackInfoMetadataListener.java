package com.mivorio.dev28487.app291146;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio40636 owner;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.infoTitle = item.title;
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			// Null metadata gives empty strings, so no values from a previous track remain.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		owner.formatTrackInfo();
		owner.trackInfoAvailable = true;
		owner.updatePlayerControls();					
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
