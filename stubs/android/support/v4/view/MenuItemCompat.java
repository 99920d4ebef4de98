// Stands in for the Android support library (support-compat): MenuItemCompat, with the renamed
// members the app calls, each handing on to android.view.MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
    /** collapseActionView(): the refresh item's progress view goes away. */
    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }

    /** expandActionView(): the refresh item shows its progress view. */
    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }
}
