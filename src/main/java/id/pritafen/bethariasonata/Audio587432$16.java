package id.pritafen.bethariasonata;

/**
 * Receives the outcome of resolving one item. Error codes -3 and -1 store the message in
 * lastBadHtml, and all other codes are ignored.
 */
final class Audio587432$16 implements BadHtmlTask.Listener {
  final Audio587432 activity;
  final AudioItem item;

  Audio587432$16(Audio587432 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onItemResolved(TrackInfo paramTrackInfo)
  {
    activity.showTrackInfo(item, paramTrackInfo);
  }
  
  @Override
  public final void onItemError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3: 
      activity.lastBadHtml = paramString;
      break;
    case -1: 
      activity.lastBadHtml = paramString;
    }
  }
}
