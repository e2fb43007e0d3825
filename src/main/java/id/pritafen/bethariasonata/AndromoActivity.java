package id.pritafen.bethariasonata;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. It sets the screen's layout, uses R.id.toolbar as the action bar,
 * shows the Up arrow when the parent screen can be reached, and tells the screen the toolbar
 * colours once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: the manifest names a parent activity for
     * the screen, and that parent is one of the class names the screen lists as its parents.
     */
    public static class ReachabilityChecker {

        /**
         * @param activity  the screen asking
         * @param styleName the navigation style the screen is shown in; the app has only the one,
         *                  so it does not change the answer
         */
        public boolean isReachable(AndromoActivity activity, String styleName) {
            String parentName = NavUtils.getParentActivityName(activity);
            if (parentName == null) {
                return false;
            }
            // The listed names are relative to the package.
            String classPrefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray()) {
                if (parentName.equals(classPrefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate, before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * True when the layout's R.id.toolbar is to be the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the parent screen can be reached, which shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names, relative to the package, of the screens that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen shows a single item of another screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's title, as analytics would report it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's type, as analytics would report it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar colours are known.
     *
     * @param toolbarColor the toolbar's background colour, -1 when it has no plain colour
     * @param titleColor   the toolbar's title colour, -1 when it is not known here (the screen
     *                     then takes it from the toolbar theme)
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    /**
     * Loads ads that were held back. AdLoader shows no ads, so there is nothing to add here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views the screen colours exist by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = -1;
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Ends the screens' own onCreateOptionsMenu. The screens have inflated their menus already
     * and the base adds no items, so the inflater and the flag change nothing; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Up arrow goes to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the title in the action bar (or the window, without one).
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }
}
