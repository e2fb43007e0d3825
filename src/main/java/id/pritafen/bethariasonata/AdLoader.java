package id.pritafen.bethariasonata;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad network, which this project does not rebuild: no ad is ever
 * shown, the banner layouts stay empty, and showInterstitial runs its LaunchAction at once.
 */
public class AdLoader {

    /**
     * Would fill the screen's banner layout; the layout stays empty.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would resume the ads after the screen comes back; there are none.
     */
    public static void resume() {
    }

    /**
     * Would release the screen's ads; there are none.
     */
    public static void release(Activity activity) {
    }

    /**
     * No interstitial ad is shown, so the action that follows it runs at once.
     */
    public static void showInterstitial(Activity activity, LaunchAction action) {
        action.run();
    }
}
