package com.mivorio.dev28487.app291146;

final class Radio44476$16 implements MetadataListener {
    final Radio44476 this$0;
    final AudioItem val$item;

    Radio44476$16(Radio44476 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before track-info dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata leaves artist, album and year blank instead of null. The title and
        // description always come from the item.
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // This is set before refresh and showDialog so both see the dialog as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
