package com.mivorio.dev28487.app291146;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio40636 owner;
	final AudioItem item;
	
	TrackInfoFailureRunnable(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. The other fields are emptied after
	 * clearing, and dialog 3 is dismissed first.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshPlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
