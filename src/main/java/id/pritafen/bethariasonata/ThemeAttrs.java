package id.pritafen.bethariasonata;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of a context's theme.
 */
public class ThemeAttrs {

    /**
     * The resource (such as a theme style) that the attribute refers to, or 0 when it is unset.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    /**
     * A context whose theme is the given theme style laid over the context's own theme.
     */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour the attribute gives in the context's theme, or 0 when it is unset.
     */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary).
     */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary), or defaultColor when the
     * theme has none.
     */
    public static int getSecondaryColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // A colour state list gives its default colour.
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
