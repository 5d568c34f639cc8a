package com.mivorio.dev28487.app291146;

// Referenced classes of package com.mivorio.dev28487.app291146:
//            Radio44312, AudioItem, MediaMetadata, Analytics

final class Radio44312$16
    implements MetadataListener
{

    final Radio44312 radio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(MediaMetadata mediametadata)
    {
        // Dialog 3 is removed and the old state cleared before the fields are filled.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (mediametadata != null)
        {
            radio.trackInfoArtist = mediametadata.artist;
            radio.trackInfoAlbum = mediametadata.album;
            radio.trackInfoYear = mediametadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // showDialog(2) runs onPrepareDialog, which fills the dialog from the fields, so it opens
        // with the new values; removeDialog(3) above has closed the loading dialog.
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio44312$16(Radio44312 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }
}
