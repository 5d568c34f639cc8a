/*
 * Falls back to showing dialog 2 with only the item's title and description. It removes dialog 3,
 * clears the pending task and item, resets the scroll position, blanks the artist, album, year and
 * shoutcast fields, then logs an analytics event.
 */
package com.mivorio.dev28487.app291146;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio44316 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio44316 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
