/*
 * Shows the app's settings screen. The activity hosts PodcastPreferencesFragment in a layout whose
 * toolbar serves as the action bar, with a title and Up navigation that closes the screen. The
 * static getDefaultPlayMode reads, from the default shared preferences, the same
 * "DEFAULT_PLAY_MODE" key that the fragment displays.
 */
package id.pritafen.bethariasonata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Get this device's preference for how it will deal with playing a podcast
     */
    public static PlayerMode getDefaultPlayMode(Context context) {
        // STREAM is the result when no preference object is available or the key is unset.
        PlayerMode mode = PlayerMode.STREAM;

        SharedPreferences podcastPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (podcastPreferences != null) {
            // The stored string must be a PlayerMode constant name, or valueOf throws
            // IllegalArgumentException.
            mode = PlayerMode.valueOf(podcastPreferences.getString(
                "DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()
            ));
        }
        return mode;
    }

    /**
     * Called when the preferences Activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The fragment replaces whatever sits in the content container.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        // The toolbar becomes the action bar only if the layout contains one.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Called when the Activity resumes
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when Activity becomes visible to user
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when Activity is no longer visible
     */
    @Override
    public void onStop() {

        super.onStop();
        // Runs each time the screen leaves view, not only when the activity is destroyed.
        AdLoader.release(this);
    }

    /*
     * Close this screen when the user navigates up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity; the call still falls through to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
