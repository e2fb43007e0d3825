package id.pritafen.bethariasonata;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio587432$19 implements Runnable {
  final Audio587432 activity;

  Audio587432$19(Audio587432 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
