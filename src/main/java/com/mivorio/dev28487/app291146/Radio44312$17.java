package com.mivorio.dev28487.app291146;

// Referenced classes of package com.mivorio.dev28487.app291146:
//            Radio44312, AudioItem, Analytics

final class Radio44312$17
    implements Runnable
{

    final Radio44312 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Same as the metadata path but with no metadata. Everything except title and description
        // is blanked; the loading dialog is already closed.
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

    Radio44312$17(Radio44312 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }
}
