package com.mivorio.dev28487.app291146;

/**
 * Fills the track info fields from metadata and shows dialog 2.
 */
final class Radio44315$16
        implements MetadataListener {
	final Radio44315 this$0;
	final AudioItem item;

	Radio44315$16(Radio44315 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		// Missing metadata leaves artist, album and year empty rather than keeping the previous
		// track's values.
		if (mediaMetadata != null) {
			this$0.trackInfoArtist = mediaMetadata.artist;
			this$0.trackInfoAlbum = mediaMetadata.album;
			this$0.trackInfoYear = mediaMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.updatePlaybackUi();
		this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
