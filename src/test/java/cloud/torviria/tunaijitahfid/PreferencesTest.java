/*
 * Robolectric tests for the PodcastPreferences screen, reached through the preferences item of the
 * options menu on the list and episode screens. They check its action bar and its single play-mode
 * row. Choosing a mode stores the PlayMode constant's name under DEFAULT_PLAY_MODE, and
 * getDefaultPlayMode turns that name back into the enum. The row's summary follows stored changes
 * only while the screen is resumed. The helpers go through the real menu click and the started
 * intent, so the wiring from each screen is tested too.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  private static SharedPreferences prefs() {
    return android.support.v7.preference.d.a(RuntimeEnvironment.getApplication());
  }

  /** Preferences in the screen's options menu; returns the screen it starts. */
  private static PodcastPreferences openFrom(Activity screen) {
    // clickMenuItem is true only when the screen handled the item. The intent it started must name
    // PodcastPreferences before AppHost launches it.
    assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
    return AppHost.launch(started);
  }

  private static ListView list(PodcastPreferences preferences) {
    // The preference fragment's root view is a ListView, so each preference is one child row.
    return (ListView) preferences.getFragmentManager().findFragmentById(R.id.podcast_pref_content).getView();
  }

  private static String summary(PodcastPreferences preferences) {
    // A row shows its title in text1 and its summary in text2; row 0 is the play-mode row.
    return ((TextView) list(preferences).getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
  }

  private static String entry(PodcastPreferences preferences, int index) {
    return preferences.getResources().getStringArray(R.array.pref_play_mode_entries)[index];
  }

  @Test
  public void listScreenOpensTitledScreenWithUpArrowAndOnePlayModeRow() {
    PodcastPreferences preferences = openFrom(AppHost.launch(Podcast26295.class));

    ActionBar actionBar = preferences.getActionBar();
    assertEquals(preferences.getString(R.string.options_menu_preferences), actionBar.getTitle().toString());
    // DISPLAY_HOME_AS_UP is one bit of the display options, so it is tested with a mask.
    assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    ListView list = list(preferences);
    assertEquals(1, list.getChildCount());
    assertEquals(preferences.getString(R.string.pref_play_mode_title),
        ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

    // The up arrow arrives as android.R.id.home and finishes the screen.
    shadowOf(preferences).clickMenuItem(android.R.id.home);
    assertTrue(preferences.isFinishing());
  }

  @Test
  public void episodeScreenOpensPreferences() {
    Activity list = AppHost.launch(Podcast26295.class);
    ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
    Intent episode = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast26295_Episode.class.getName(), episode.getComponent().getClassName());
    PodcastPreferences preferences = openFrom(AppHost.launch(episode));
    assertEquals(1, list(preferences).getChildCount());
  }

  @Test
  public void choosingTheOtherModeStoresItsNameAndChangesTheSummaryAtOnce() {
    PodcastPreferences preferences = openFrom(AppHost.launch(Podcast26295.class));
    ListView list = list(preferences);

    list.performItemClick(list.getChildAt(0), 0, 0);
    // Entry 1 of the choice dialog is DOWNLOAD_AND_PLAY, and entry 0 is STREAM (see the default
    // test below).
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

    assertEquals(PlayMode.DOWNLOAD_AND_PLAY.name(), prefs().getString("DEFAULT_PLAY_MODE", null));
    assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(preferences));
    // The summary updates while the screen stays open, with no relaunch.
    assertEquals(entry(preferences, 1), summary(preferences));
  }

  @Test
  public void nothingStoredShowsTheDefaultEntryAndStreams() {
    PodcastPreferences preferences = openFrom(AppHost.launch(Podcast26295.class));

    // No key is stored, so the summary shows entry 0 and the mode falls back to STREAM.
    assertFalse(prefs().contains("DEFAULT_PLAY_MODE"));
    assertEquals(entry(preferences, 0), summary(preferences));
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
  }

  // Rules

  @Test
  public void unknownStoredValueIsRejectedByGetDefaultPlayMode() {
    // commit writes synchronously, so the stored name is there before the read below.
    prefs().edit().putString("DEFAULT_PLAY_MODE", "SHUFFLE").commit();
    try {
      // Any Context will do: an Application is passed here, while an Activity is passed elsewhere.
      PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication());
      fail();
    } catch (IllegalArgumentException expected) {
      // valueOf refuses a name that is no PlayMode constant
    }
  }

  @Test
  public void summaryFollowsAStoredChangeAndIgnoresOtherKeys() {
    PodcastPreferences preferences = openFrom(AppHost.launch(Podcast26295.class));

    prefs().edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
    // A value written outside the screen also moves the summary, so it is driven by a preference
    // change listener.
    assertEquals(entry(preferences, 1), summary(preferences));
    prefs().edit().putString("UNRELATED", "x").commit();
    // A change to another key leaves the summary as it was.
    assertEquals(entry(preferences, 1), summary(preferences));
  }

  @Test
  public void pausedScreenNoLongerListensForChanges() {
    PodcastPreferences preferences = openFrom(AppHost.launch(Podcast26295.class));

    // After onPause the listener is gone, so the change below does not reach the summary.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(preferences);
    prefs().edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
    assertNotEquals(entry(preferences, 1), summary(preferences));
  }
}
