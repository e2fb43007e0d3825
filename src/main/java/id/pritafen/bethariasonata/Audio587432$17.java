package id.pritafen.bethariasonata;

final class Audio587432$17 implements TagInfoListener {
  final Audio587432 activity;
  final AudioItem item;

  Audio587432$17(Audio587432 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TagInfo paramTagInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    
    activity.trackInfoTask = null;
    

    activity.trackInfoTitle = item.title;
    // Without tag info the fields are blanked, so values from an earlier track never show in the
    // dialog.
    if (paramTagInfo != null)
    {
      activity.trackInfoArtist = paramTagInfo.artist;
      activity.trackInfoAlbum = paramTagInfo.album;
      activity.trackInfoYear = paramTagInfo.year;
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
    activity.showDialog(2);
  }
}
