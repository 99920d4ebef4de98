/*
 * Robolectric checks of the launcher screens. One compares Podcast26295's list rows with its array
 * of track titles. The other goes from the list to an episode and then to preferences, and checks
 * that each screen's root paints the inset scrim over the system-window insets. Both tests start
 * screens through AppHost, and both build intents and read rows with Launcher.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Test
  public void launcherScreenShowsItsRowsFromTheArrays() {
    Activity activity = AppHost.launch(Launcher.launcherIntent("Podcast26295"));
    assertEquals(activity.getString(R.string.Podcast26295_activity_title), activity.getTitle().toString());
    List<String> rows = Launcher.rows(activity);
    String[] titles = activity.getResources().getStringArray(R.array.Podcast26295_track_titles);
    assertEquals(titles.length, rows.size());
    // A row may end with a bracketed status after two spaces, so only the part before it is
    // compared with the title.
    for (int i = 0; i < titles.length; i++) assertEquals(titles[i], rows.get(i).split("  \\[")[0]);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void listEpisodeAndPreferencesRootsDrawTheScrimOverTheirInsets() {
    Activity list = AppHost.launch(Launcher.launcherIntent("Podcast26295"));
    ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
    Activity episode = AppHost.launch(shadowOf(list).getNextStartedActivity());
    assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
    Activity preferences = AppHost.launch(shadowOf(episode).getNextStartedActivity());
    for (Activity screen : new Activity[] {list, episode, preferences}) {
      View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
      // The expected image is the root drawn before any insets, with the scrim painted on top
      // everywhere except the band from y=50 to y=770, which leaves the top 50 and bottom 30
      // pixels scrimmed.
      Bitmap expected = render(root);
      Canvas scrimmed = new Canvas(expected);
      int scrim = screen.getColor(R.color.inset_scrim);
      scrimmed.clipOutRect(0, 50, 480, 770);
      scrimmed.drawColor(scrim);
      // Insets of 50 px at the top and 30 px at the bottom must give exactly that picture; the
      // screen's class name labels a failure.
      root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 50, 0, 30)).build());
      assertTrue(screen.getLocalClassName(), expected.sameAs(render(root)));
    }
  }

  private static Bitmap render(View root) {
    // An exact 480x800 measure and layout gives both renders and the clip rectangle the same
    // coordinates.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    return bitmap;
  }
}
