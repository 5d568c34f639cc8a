/*
 * Fills the activity's track-info fields from loaded media metadata, with blank artist, album and
 * year when the metadata is null, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev28487.app291146;

final class Radio44315$16
        implements MetadataListener {
	final Radio44315 activity;
	final AudioItem item;

	Radio44315$16(Radio44315 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (mediaMetadata != null) {
			activity.trackInfoArtist = mediaMetadata.artist;
			activity.trackInfoAlbum = mediaMetadata.album;
			activity.trackInfoYear = mediaMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		// Title and description come from the audio item rather than the metadata, so they appear
		// even when the metadata is null.
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.updatePlaybackUi();
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
