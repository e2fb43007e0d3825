package id.pritafen.bethariasonata;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast settings and keeps the play-mode summary in step with the stored value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws unless this is called after super.onCreate.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a_4.a(d_3, b());

        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged = false;

        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = screen;
            screenChanged = true;
        }

        if (screenChanged && screen != null) {
            this.b = true;

            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // The key must match the one read by PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * Stop receiving events for changing components
     */
    @Override
    public void onPause() {
        // Paired with registration in onResume. Changes made while paused show up only when
        // onResume refreshes the summary.
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Display the default play mode setting
        playModePreference.a(playModePreference.f().toString());

        // If not already, register to receive events for changing components
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * A component has changed, update the display
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary updated. Any other kind of preference is left
        // unchanged.
        Preference changedComponent = a(key);
        if (changedComponent instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)changedComponent;
            changedComponent.a(listPreference.f());
        }
    }
}
