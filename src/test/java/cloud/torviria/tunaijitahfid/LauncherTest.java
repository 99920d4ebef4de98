package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Test
  public void launcherScreenShowsItsRowsFromTheArrays() {
    Activity activity = AppHost.launch(Launcher.launcherIntent("Podcast26295"));
    assertEquals(activity.getString(R.string.Podcast26295_activity_title), activity.getTitle().toString());
    List<String> rows = Launcher.rows(activity);
    String[] titles = activity.getResources().getStringArray(R.array.Podcast26295_track_titles);
    assertEquals(titles.length, rows.size());
    for (int i = 0; i < titles.length; i++) assertEquals(titles[i], rows.get(i).split("  \\[")[0]);
  }
}
