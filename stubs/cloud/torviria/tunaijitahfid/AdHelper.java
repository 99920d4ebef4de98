// Stands in for the ad service: shows no ad. The banner layout is left empty and the interstitial
// step runs the launcher at once.
package cloud.torviria.tunaijitahfid;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper()
    {
    }

    /** No banner: the layout stays empty. */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void onActivityRestarted()
    {
    }

    /** No interstitial: the launcher runs at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher)
    {
        launcher.run();
    }

    public static void release(Activity activity)
    {
    }
}
