/*
 * Preference fragment for the podcast settings built from R.xml.podcast_preferences; it keeps the
 * DEFAULT_PLAY_MODE entry as a ListPreference and, while resumed, listens for shared-preference
 * changes so that each changed list preference has its f() value passed back to it through a().
 * The listener is registered in onResume and removed in onPause, so no change callbacks arrive
 * while the fragment is paused.
 */
package cloud.torviria.tunaijitahfid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    /**
     * Throws unless field a was set by super.onCreate; the old screen in c gets l() and is
     * replaced only when the new screen differs, and message 1 is sent only if none is already
     * queued on e, so repeated calls do not stack duplicates.
     */
    @Override
    public final void a()
    {
        if (this.a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a.a(R.xml.podcast_preferences, this.b());

        android.support.v7.preference.d preferenceManager = this.a;
        boolean screenChanged = false;
        if (screen != preferenceManager.c)
        {
            if (preferenceManager.c != null)
            {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        }

        if (screenChanged && screen != null)
        {
            b = true;
            if (c && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume dereferences this field, so the XML must define a DEFAULT_PLAY_MODE list
        // preference, the same key getDefaultPlayMode reads.
        playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set play mode summary to the current selected preference value
        playModePreference.a(playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A key with no matching preference gives null, which fails the instanceof test and is
        // ignored, as is any preference that is not a list.
        Preference pref = a(key);

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            // This is required to update the preference summary with the selected option
            pref.a(listPref.f());
        }
    }
}
