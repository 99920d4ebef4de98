// Stands in for the Android support library (preference-v7): ListPreference, a preference whose
// value is one of its entryValues, chosen in a single-choice dialog (the framework AlertDialog)
// and stored in the default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

public class ListPreference extends Preference
{
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, XmlResourceParser attrs)
    {
        super(context, attrs);
        // Without an entries or entryValues attribute this throws Resources.NotFoundException for
        // resource 0, where the support ListPreference just leaves the array null.
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
        defaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
    }

    /** getEntry(): the entry of the stored value (of the default when none is stored), or null. */
    public CharSequence f()
    {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    private int valueIndex()
    {
        String value = d.a(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++)
        {
            if (TextUtils.equals(entryValues[i], value))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onClick()
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    d.a(context).edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .show();
    }
}
