package com.mivorio.dev28487.app291146;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio40636 owner;
	final AudioItem item;
	
	TrackInfoFailureRunnable(final Radio40636 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and url. The other fields are emptied after
	 * clearing, and dialog 3 is dismissed first.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.updatePlayerControls();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		owner.formatTrackInfo();
		owner.trackInfoAvailable = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
