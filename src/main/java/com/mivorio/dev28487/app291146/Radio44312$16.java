package com.mivorio.dev28487.app291146;

// Referenced classes of package com.mivorio.dev28487.app291146:
//            Radio44312, AudioItem, MediaMetadata, Analytics

final class Radio44312$16
    implements MetadataListener
{

    final Radio44312 radio;
    final AudioItem item;

    @Override
    public final void onMetadata(MediaMetadata mediametadata)
    {
        // Dialog 3 is removed and the old state cleared before the fields are filled.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackTitle = item.title;
        if (mediametadata != null)
        {
            radio.trackArtist = mediametadata.artist;
            radio.trackAlbum = mediametadata.album;
            radio.trackYear = mediametadata.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackGenre = "";
        radio.trackDescription = item.description;
        // The text is refreshed before showDialog(2), so the dialog opens with the new values.
        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.dismissTrackInfoLoading();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio44312$16(Radio44312 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }
}
