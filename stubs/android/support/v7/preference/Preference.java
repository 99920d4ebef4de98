// Stands in for the Android support library (preference-v7): Preference, one row of a preference
// screen showing its title and summary (the framework's two-line list item).
package android.support.v7.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference
{
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    // the row, once the screen is shown
    View view;

    Preference(Context context, XmlResourceParser attrs)
    {
        this.context = context;
        key = attrs.getAttributeValue(ANDROID_NS, "key");
        title = text(attrs, "title");
        summary = text(attrs, "summary");
    }

    /** setSummary(CharSequence); a shown row changes at once. */
    public void a(CharSequence summary)
    {
        this.summary = summary;
        if (view != null)
        {
            ((TextView) view.findViewById(android.R.id.text2)).setText(summary);
        }
    }

    /**
     * The summary line is shown even when the summary is empty, unlike the support Preference,
     * which hides its summary view then.
     */
    View getView(ViewGroup parent)
    {
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(summary);
        return view;
    }

    /** A tap on the row. */
    void onClick()
    {
    }

    // An attribute given either as a resource reference or as literal text.
    private CharSequence text(XmlResourceParser attrs, String name)
    {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }
}
