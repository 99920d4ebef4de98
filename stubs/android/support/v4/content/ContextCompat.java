// Stands in for the Android support library (support-compat): ContextCompat, with only the members
// the app calls, each handing on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent)
    {
        // Always calls the API 26 method, whereas ContextCompat calls startService below API 26.
        context.startForegroundService(intent);
    }
}
