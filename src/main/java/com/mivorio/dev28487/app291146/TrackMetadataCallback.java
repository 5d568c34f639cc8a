package com.mivorio.dev28487.app291146;

final class TrackMetadataCallback implements MetadataCallback {
	final Radio44316 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio44316 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onMetadata(MediaMetadata currentMetadata) {
		// Dialog 3 is removed first, and the fields are filled before the views are updated and
		// dialog 2 is prepared and shown.
		radio.removeDialog(3);
		Radio44316.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings.
		if(null != currentMetadata) {
			radio.trackInfoArtist = currentMetadata.artist;
			radio.trackInfoAlbum = currentMetadata.album;
			radio.trackInfoYear = currentMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        Radio44316.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio44316.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
