package id.pritafen.bethariasonata;

/**
 * Receives the outcome of resolving one item. Error codes -3 and BAD_HTML store the URI in
 * lastBadHtml, and all other codes are ignored.
 */
final class Audio587432_StreamStatusListener implements BadHtmlTask.Listener {
  final Audio587432 activity;
  final AudioItem item;

  Audio587432_StreamStatusListener(Audio587432 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onItemResolved(TrackInfo info)
  {
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onItemError(String uri, int code)
  {
    switch (code)
    {
    case -3: 
      activity.lastBadHtml = uri;
      break;
    case BadHtmlTask.BAD_HTML: 
      activity.lastBadHtml = uri;
    }
  }
}
