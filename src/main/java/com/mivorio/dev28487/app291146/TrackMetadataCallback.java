/*
 * When metadata arrives, removes dialog 3 and clears the pending task and item. It fills artist,
 * album and year from the metadata, or with empty strings when the metadata is null, and takes
 * title and description from the item. It then blanks shoutcast, resets scroll, shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev28487.app291146;

final class TrackMetadataCallback implements MetadataListener {
	final Radio44316 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio44316 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(MediaMetadata currentMetadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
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
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
