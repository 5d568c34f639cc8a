package com.mivorio.dev28487.app291146;

/**
 * Fills the track-info fields from metadata and swaps dialog 3 for dialog 2, on the screen that
 * asked: Radio40636 (owner) or Radio44311 (radio). One of them is set, the other null.
 */
final class TrackInfoMetadataListener implements MetadataListener {
	final Radio40636 owner;
	final Radio44311 radio;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.radio = null;
		this.item = item;
	}
	
	TrackInfoMetadataListener(Radio44311 radio, AudioItem item) {
		this.owner = null;
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final MediaMetadata metadata) {
		if (radio != null) {
			onMetadataLoaded(radio, metadata);
			return;
		}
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

	private void onMetadataLoaded(Radio44311 radio, MediaMetadata info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year blank instead of keeping old values.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.showingTrackInfo = true;
		// onPrepareDialog fills dialog 2 from the fields.
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
