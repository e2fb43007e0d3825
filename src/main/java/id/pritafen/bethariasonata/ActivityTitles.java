package id.pritafen.bethariasonata;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in R.array.activity_000_classes.
 */
public class ActivityTitles {

    /**
     * The manifest label of the screen at the given index of activity_000_classes. An index of
     * -1 (a screen that is not listed) or a screen the manifest does not declare gives "".
     */
    public static String getTitle(Context context, int index) {
        if (index < 0) {
            return "";
        }
        // The listed names are relative to the package.
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
        try {
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
