// Stands in for the Android support library (support-compat): ViewCompat under its renamed name r,
// with the one member the app calls, handing on to android.view.View.
package android.support.v4.view;

import android.view.View;

public class r
{
    /** postInvalidateOnAnimation(): redraw on the next animation frame. */
    public static void c(View view)
    {
        view.postInvalidateOnAnimation();
    }
}
