// Stands in for the Android support library (appcompat-v7): AppCompatActivity, with only the
// members the app calls. Each hands on to the framework's android.app.Activity; the Toolbar
// becomes the framework action bar and the fragment manager is the framework's.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    /** The framework action bar wrapped under the support names; null when there is none. */
    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper comes back on each call, where the support activity keeps and returns one
        // ActionBar object.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void supportInvalidateOptionsMenu()
    {
        invalidateOptionsMenu();
    }

    public FragmentManager getSupportFragmentManager()
    {
        return getFragmentManager();
    }

    /** The framework asks this on a configuration change; subclasses answer through the custom hook. */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }
}
