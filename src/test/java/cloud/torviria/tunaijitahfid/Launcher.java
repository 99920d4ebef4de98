/*
 * Finds a launcher activity of the app's own package by the end of its class name, starts it with
 * AppHost, and prints its title and the text of each list row. The other tests reuse
 * launcherIntent to build start intents and rows to read what a screen shows. rows walks the view
 * tree under R.id.recycler depth first, so rows come out in child order.
 */
package cloud.torviria.tunaijitahfid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: builds the manifest's MAIN/LAUNCHER screen named by -Dscreen
 * (Podcast26294 or Podcast26295; the first one when unset), runs it and prints its title and
 * the text of its rows. Run: mvn -q test -Dtest=Launcher -Dscreen=Podcast26295
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() {
    // An unset property gives the empty suffix, which every class name ends with, so the first
    // launcher activity returned by the query is used.
    Activity activity = AppHost.launch(launcherIntent(System.getProperty("screen", "")));
    System.out.println("Screen: " + activity.getTitle());
    for (String row : rows(activity)) System.out.println("  " + row);
  }

  /** The MAIN/LAUNCHER intent whose class name ends with the given name. */
  static Intent launcherIntent(String name) {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
      // Matches on the end of the name only, so if the name ends two activities' names, the one
      // the package manager lists first wins.
      if (info.activityInfo.name.endsWith(name)) {
        // Keeps the MAIN action, LAUNCHER category and package of the query intent, and names the
        // component, so the launch does not resolve the activity again.
        return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
      }
    }
    throw new IllegalArgumentException("no launcher screen " + name);
  }

  /** The text of each row of the screen's list: title, then status when there is one. */
  static List<String> rows(Activity activity) {
    List<String> rows = new ArrayList<>();
    collect(activity.findViewById(R.id.recycler), rows);
    return rows;
  }

  private static void collect(View view, List<String> rows) {
    TextView title = view.findViewById(R.id.row_title);
    // A view counts as a row only when row_title is its direct child; otherwise the search goes
    // down into its children, so for recycler > card > row_title the card is the row, with one
    // entry per card.
    if (title != null && title.getParent() == view) {
      TextView status = view.findViewById(R.id.row_status);
      String text = status != null ? status.getText().toString() : "";
      // The status is appended as two spaces plus "[status]" only when it is non-empty; callers
      // split on two spaces and a bracket to get the title back.
      rows.add(title.getText() + (text.isEmpty() ? "" : "  [" + text + "]"));
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), rows);
    }
  }
}
