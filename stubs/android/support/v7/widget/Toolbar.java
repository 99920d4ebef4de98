// Stands in for the Android support library (appcompat-v7): Toolbar is the framework's
// android.widget.Toolbar, so AppCompatActivity can hand it to setActionBar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar
{
    public Toolbar(Context context)
    {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
