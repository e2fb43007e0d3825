/*
 * Shows the preference screen defined in XML and keeps each list preference's summary equal to its
 * chosen entry. The play-mode summary is set in onResume. Later changes arrive through the
 * shared-preference listener, which is registered in onResume and removed in onPause, so updates
 * are handled only while the fragment is resumed.
 */
package id.pritafen.bethariasonata;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        // Cached so onResume can show its current entry as the summary.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Stop receiving events for changing components
     */
    @Override
    public void onPause() {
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
        playModePreference.setSummary(playModePreference.getEntry().toString());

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
        // Only list preferences are updated, and the summary shows the entry label, not the stored
        // value.
        Preference changedComponent = findPreference(key);
        if (changedComponent instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)changedComponent;
            changedComponent.setSummary(listPreference.getEntry());
        }
    }
}
