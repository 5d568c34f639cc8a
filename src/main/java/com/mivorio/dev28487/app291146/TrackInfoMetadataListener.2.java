package com.mivorio.dev28487.app291146;

/**
 * Fills the track-info fields from metadata and swaps dialog 3 for dialog 2.
 */
final class TrackInfoMetadataListener implements MetadataListener {

	final Radio44311 radio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Radio44311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(MediaMetadata info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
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
		// The views are filled before the dialog is prepared and shown, so it opens with current
		// data.
		radio.populateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
