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
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml. Other codes have no effect.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    Radio44312$15(Radio44312 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }
}
