package id.pritafen.bethariasonata;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity Intent when run, for instance once an interstitial ad is done.
 */
public class LaunchAction implements Runnable {

    private final Context context;
    private final Intent intent;

    public LaunchAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
