/*
 * Robolectric tests for two things. The first is PodcastPreferences: its toolbar, its default play
 * mode setting as shown, stored and read back through getDefaultPlayMode, and its home button. The
 * second is the ScrimInsets root layouts, which are drawn into a 120x240 bitmap before and after
 * window insets are applied. Pixels inside the inset bands must change while the centre stays the
 * same. A plain ScrimInsetsFrameLayout with no attributes must paint nothing.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen and its play mode; the ScrimInsets roots of the app's layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndScrimTest
{
    @Test
    public void preferencesShowAndStoreTheDefaultPlayMode() throws Exception
    {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar carries the screen title and a navigation icon for going back.
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Default play mode", mode.getTitle().toString());
        // Before any choice, the summary shows Stream and the helper returns PlayerMode.STREAM.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The user taps the setting and picks Download from its list.
        RecyclerView list = fragment.getListView();
        // Position 0 is the play mode entry; tapping it opens the list dialog.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two choices, Stream and Download; item 1 is Download.
        assertEquals(2, choices.getListView().getCount());
        shadowOf(choices.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", mode.getSummary().toString());
        // The choice is stored as the string "DOWNLOAD" under DEFAULT_PLAY_MODE, which
        // getDefaultPlayMode maps to PlayerMode.DOWNLOAD.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // The home (up) item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * NATIVE graphics mode makes draw() produce real pixels, so before and after bitmaps can
     * differ.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsPaintedOverTheInsets()
    {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Parallel arrays: each layout must inflate to the root class at the same index.
        int[] layouts = {R.layout.audio_main, R.layout.audio_episode_main, R.layout.podcast_preferences_layout};
        Class<?>[] roots = {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class};
        for (int i = 0; i < layouts.length; i++)
        {
            // Inflating with a null parent makes the inflated root itself the returned view.
            View root = LayoutInflater.from(context).inflate(layouts[i], null);
            assertEquals(roots[i], root.getClass());
            Bitmap before = draw(root);
            insets(root);
            Bitmap after = draw(root);
            String name = roots[i].getSimpleName();
            // Bands: 20 px at the top, 30 px at the bottom, 10 px left and right.
            assertNotEquals(name, before.getPixel(60, 10), after.getPixel(60, 10));
            assertNotEquals(name, before.getPixel(60, 225), after.getPixel(60, 225));
            assertNotEquals(name, before.getPixel(5, 120), after.getPixel(5, 120));
            assertNotEquals(name, before.getPixel(115, 120), after.getPixel(115, 120));
            assertEquals(name, before.getPixel(60, 120), after.getPixel(60, 120));
        }

        // Without the scrim attribute nothing is painted, insets or not.
        View plain = new ScrimInsetsFrameLayout(context, null);
        insets(plain);
        // A fresh ARGB_8888 bitmap is fully transparent, so sameAs proves nothing was drawn.
        assertTrue(draw(plain).sameAs(Bitmap.createBitmap(120, 240, Bitmap.Config.ARGB_8888)));
    }

    /** The insets the window hands its content: 20 px top, 30 px bottom, 10 px left and right. */
    private static void insets(View root)
    {
        // Insets.of takes left, top, right, bottom, giving 10, 20, 10, 30.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 10, 30)).build());
    }

    private static Bitmap draw(View root)
    {
        // Exact 120x240 measure and layout at the origin make the bitmap coordinates match the
        // view's, so the sample points land where expected.
        root.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 120, 240);
        Bitmap bitmap = Bitmap.createBitmap(120, 240, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
