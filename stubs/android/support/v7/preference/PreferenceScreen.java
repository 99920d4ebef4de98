// Stands in for the Android support library (preference-v7): PreferenceScreen, the root of the
// preferences inflated from XML, with the obfuscated member names the app calls.
package android.support.v7.preference;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen
{
    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen()
    {
    }

    /** findPreference: the preference with this key, or null. */
    public Preference c(CharSequence key)
    {
        // Only the flat list is searched, where the support screen also searches inside nested
        // groups.
        for (Preference preference : preferences)
        {
            if (TextUtils.equals(preference.key, key))
            {
                return preference;
            }
        }
        return null;
    }

    /** onDetached: the screen was replaced; its preferences no longer update their rows. */
    public void l()
    {
        for (Preference preference : preferences)
        {
            preference.view = null;
        }
    }
}
