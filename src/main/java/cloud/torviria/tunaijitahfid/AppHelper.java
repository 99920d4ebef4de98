/*
 * Looks up the app's name and the podcast names from the manifest and the activity_000_classes
 * array. A podcast id is only an index into that array, so getPodcastId and getPodcastTitle must
 * read the same array, and the array's order fixes the ids.
 */
package cloud.torviria.tunaijitahfid;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * App-wide names: the app's own title and the podcast screens listed in activity_000_classes.
 */
public class AppHelper {

  /** The string resource of the app's name. */
  public static int getAppNameResId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppTitle(Context context, int nameResId) {
    // A zero label resource means the manifest gives a literal label, so the label is loaded
    // through the PackageManager instead.
    return nameResId != 0 ? context.getString(nameResId)
        : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /** The podcast's place among the list screens, or -1 for a class that is not one. */
  public static int getPodcastId(Context context, String className) {
    return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
  }

  /** The label of the podcast's list screen, or "" when there is none. */
  public static String getPodcastTitle(Context context, int podcastId) {
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    // Out-of-range ids, including the -1 from getPodcastId, give "" without asking the
    // PackageManager.
    if (podcastId < 0 || podcastId >= classes.length) return "";
    try {
      PackageManager pm = context.getPackageManager();
      return pm.getActivityInfo(new ComponentName(context, classes[podcastId]), 0).loadLabel(pm).toString();
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
