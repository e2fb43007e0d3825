package id.pritafen.bethariasonata;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that track info could not be fetched.
 */
final class Audio587432_TrackInfoErrorRunnable implements Runnable {
  final Audio587432 activity;

  Audio587432_TrackInfoErrorRunnable(Audio587432 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio587432.PROGRESS_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
