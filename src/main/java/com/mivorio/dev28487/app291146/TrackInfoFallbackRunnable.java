package com.mivorio.dev28487.app291146;

/**
 * Fallback that shows track info with only the item's title and description when nothing more can
 * be read.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Radio44311 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio44311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// The dialog is prepared before the fields are set here; populateTrackInfoViews below
		// fills them in.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.populateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
