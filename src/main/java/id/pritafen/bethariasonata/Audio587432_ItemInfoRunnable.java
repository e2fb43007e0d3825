package id.pritafen.bethariasonata;

/**
 * Shows track info with only the item's own title and description. The tag fields are blank, as in
 * the null-tag case of Audio587432_TagInfoListener.
 */
final class Audio587432_ItemInfoRunnable implements Runnable {
  final Audio587432 activity;
  final AudioItem item;

  Audio587432_ItemInfoRunnable(Audio587432 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio587432.PROGRESS_DIALOG);
    
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    activity.showDialog(Audio587432.TRACK_INFO_DIALOG);
  }
}
