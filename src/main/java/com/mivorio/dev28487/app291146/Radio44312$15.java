package com.mivorio.dev28487.app291146;

// Referenced classes of package com.mivorio.dev28487.app291146:
//            Radio44312, ShoutcastInfoTask, LoadedTrack, AudioItem
final class Radio44312$15
    implements ShoutcastInfoTask.PlaybackCallback
{

    final Radio44312 radio;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        radio.showTrackInfo(item, loadedtrack);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the uri as lastBadHtml. Other codes have no effect.
        if (code == -3 || code == -1)
        {
            radio.lastBadHtml = uri;
        }
    }

    Radio44312$15(Radio44312 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }
}
