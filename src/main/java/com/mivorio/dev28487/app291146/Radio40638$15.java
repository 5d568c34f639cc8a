package com.mivorio.dev28487.app291146;

final class Radio40638$15
  implements ShoutcastInfoTask.PlaybackCallback
{
  final Radio40638 owner;
  final AudioItem item;

  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
    owner.showTrackInfo(item, track);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the stream's uri in lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1))
      owner.lastBadHtml = uri;
  }

  Radio40638$15(Radio40638 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
}
