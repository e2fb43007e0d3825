package id.pritafen.bethariasonata;

import android.content.Context;

/**
 * The app's theme id and name, as its manifest gives them.
 */
public class AppTheme {

    /**
     * The theme resource id the manifest gives the application.
     */
    public static int loadThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name (the application label), for the "listening to" share text. The name is
     * the same under every theme.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
