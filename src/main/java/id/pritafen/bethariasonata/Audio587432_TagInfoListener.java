/*
 * Fills the activity's track-info fields when tag loading finishes, then shows the track-info
 * dialog. The title and description come from the item. Artist, album and year come from the tag
 * data, or are blank when it is null. The shoutcast field is cleared and the scroll position reset
 * to the top.
 */
package id.pritafen.bethariasonata;

final class Audio587432_TagInfoListener implements TagInfoListener {
  final Audio587432 activity;
  final AudioItem item;

  Audio587432_TagInfoListener(Audio587432 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TagInfo tagInfo)
  {
    // The progress dialog is removed before the track info dialog is shown.
    activity.removeDialog(Audio587432.PROGRESS_DIALOG);
    
    activity.trackInfoTask = null;
    

    activity.trackInfoTitle = item.title;
    if (tagInfo != null)
    {
      activity.trackInfoArtist = tagInfo.artist;
      activity.trackInfoAlbum = tagInfo.album;
      activity.trackInfoYear = tagInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    



    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    
    activity.pendingTrackItem = null;
    activity.showDialog(Audio587432.TRACK_INFO_DIALOG);
  }
}
