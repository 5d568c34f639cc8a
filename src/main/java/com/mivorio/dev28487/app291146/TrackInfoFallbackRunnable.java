/*
 * Shows track info built from the audio item alone: removes dialog 3, fills the radio's track-info
 * fields with the item's title and description, blanks the other fields, shows dialog 2 and logs
 * an analytics event.
 */
package com.mivorio.dev28487.app291146;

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
		radio.clearTrackInfo();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.showingTrackInfo = true;
		// onPrepareDialog fills dialog 2's views from the fields.
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
