// Stands in for the Android support library (preference-v7): the PreferenceManager, under the
// obfuscated name the app calls. It hands on to the framework's default SharedPreferences and
// parses the preference XML with the resources' XmlResourceParser.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class d
{
    /** The current preference screen. */
    public PreferenceScreen c;

    private final Context context;

    d(Context context)
    {
        this.context = context;
    }

    /** getDefaultSharedPreferences(Context). */
    public static SharedPreferences a(Context context)
    {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * inflateFromResource: adds the preferences of the XML resource to root (a new screen when
     * root is null) and returns it.
     */
    public PreferenceScreen a(int resId, PreferenceScreen root)
    {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try
        {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event != XmlPullParser.START_TAG || "PreferenceScreen".equals(parser.getName()))
                {
                    continue;
                }
                // Every other tag, a PreferenceCategory or nested screen included, becomes a plain
                // Preference in one flat list, unlike the support inflater, which builds each
                // tag's own class and nests groups.
                screen.preferences.add("ListPreference".equals(parser.getName())
                        ? new ListPreference(context, parser) : new Preference(context, parser));
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new InflateException(parser.getPositionDescription(), e);
        }
        finally
        {
            parser.close();
        }
        return screen;
    }
}
