/*
 * Runs the Podcast26294 list screen and both playlist managers end to end and checks the
 * broadcasts, the shown rows, the saved file and the stored status. setUp runs the host, serves a
 * three-item feed, and captures each created screen through lifecycle callbacks. It also records
 * every manager broadcast along with whether the refresh spinner was expanded at that moment.
 * Tests seed the saved file with save, or serve another feed or a 404, then open the screen and
 * check the result. tearDown clears the JVM-wide proxy properties that route sets.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The playlist jobs as the app joins them: list screen -> playlist manager (IntentService, run by
 * AppHost) -> Playlist.Expander / Loader. Podcast26294's arrays name the feed
 * http://localhost:8000/podcast26294.xml; the tests route HTTP through the JDK's standard proxy
 * settings to a server on a free port of 127.0.0.1, so that URL reaches the test's feed and port
 * 8000 is never used.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Name of the list's saved file in app storage; save writes it and several tests read it back or
   * check that it exists.
   */
  private static final String FILE = "Podcast26294_playlist.json";
  /**
   * Action prefix of Podcast26294's manager; broadcasts are PREFIX plus "broadcast." plus a name,
   * so dropping PREFIX plus ten characters leaves the bare name.
   */
  private static final String PREFIX = "cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.";
  /**
   * Extra key prefix, used on the intents of both managers in these tests.
   */
  private static final String EXTRA = "cloud.torviria.tunaijitahfid.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  /** "BROADCAST STATUS" of each manager broadcast, and whether the spinner showed then. */
  private final List<String> received = new ArrayList<>();
  /**
   * Kept in step with received: entry i tells whether refresh was expanded when broadcast i
   * arrived.
   */
  private final List<Boolean> spinning = new ArrayList<>();
  /**
   * The last activity created, set by the lifecycle callback; it stays null until a screen is
   * created, which the receiver checks.
   */
  private Podcast26294 screen;

  @Before
  public void setUp() {
    AppHost.runHost(); // the host starts this test's process before the test sets the app's statics
    // Every test starts with a reachable three-item feed; tests that need a different answer serve
    // over it.
    serveFeed("Feed 1", "Feed 2", "Feed 3");
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    // An intent matches a filter only if every category it carries is in the filter, so adding
    // DEFAULT lets broadcasts carrying that category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      // The cast assumes that only Podcast26294 screens are created while these tests run.
      @Override public void onActivityCreated(Activity activity, Bundle state) { screen = (Podcast26294) activity; }
      @Override public void onActivityStarted(Activity activity) { }
      @Override public void onActivityResumed(Activity activity) { }
      @Override public void onActivityPaused(Activity activity) { }
      @Override public void onActivityStopped(Activity activity) { }
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
      @Override public void onActivityDestroyed(Activity activity) { }
    });
    // Registered before the screen's receiver, so it sees the spinner as the screen left it.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // For example, PREFIX plus "broadcast.ERROR" with STATUS set to ERROR_EXPANDING records
        // "ERROR ERROR_EXPANDING"; a missing STATUS extra records "null".
        received.add(intent.getAction().substring(PREFIX.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        // Records false while no screen exists, so a broadcast sent before open() does not call
        // refreshItem on null.
        spinning.add(screen != null && refreshItem().isActionViewExpanded());
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // System properties are JVM-wide, so clearing them keeps one test's routing out of the next.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("http.nonProxyHosts");
  }

  @Test
  public void openingWithNothingSavedExpandsTheFeedShowsItsRowsAndSavesThem() throws Exception {
    open();
    // No saved file gives NOT_LOADED with NOT_FOUND, and the screen then asks for an expansion;
    // the spinner was off at the first broadcast and on at the second.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null"), received);
    assertEquals(Arrays.asList(false, true), spinning);
    assertEquals(Arrays.asList("Feed 1", "Feed 2", "Feed 3"), rows());
    assertFalse(refreshItem().isActionViewExpanded());
    // The expanded list was written to FILE, and the stored status ends at SAVED.
    assertEquals(PlaylistStatus.SAVED, Podcast26294_PlaylistManager.readStatus(screen));
    assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8)
        .contains("\"title\":\"Feed 3\""));
  }

  @Test
  public void aPlayWaitingForTheListPlaysItsEpisodeOnceTheFeedIsExpanded() throws Exception {
    // The feed answers 404, so the expansion started on open fails.
    AppHost.serve("podcast26294.xml", "text/plain", new byte[0], 404);
    open(); // the feed cannot be reached: the list stays empty and nothing is saved
    serveFeed("Feed 1", "Feed 2", "Feed 3");
    // A play of the third episode (from the notification, say): its load finds nothing, the list
    // expands the feed again.
    Podcast26294.createPlayPendingIntent(app, Podcast26294_PlaylistManager.getSharedPlaylist(), 2, "Feed 3",
        RequestCodes.nextRequestCode()).send();
    // Runs the queued play and the reload it triggers; the asserts show that index 2 reached the
    // player once the served feed had expanded.
    AppHost.runHost();
    AudioService player = AppHost.service(AudioService.class);
    assertTrue(player.isPlaying());
    assertEquals(2, player.currentIndex);
    assertEquals("Feed 3", player.getCurrentItem().title);
  }

  @Test
  public void openingWithinADayShowsTheSavedListWithoutFetching() throws Exception {
    // With age zero the saved list counts as fresh, so only a LOADED broadcast comes and the rows
    // are Podcast26295's tracks rather than the served feed.
    save(0);
    open();
    assertEquals(Arrays.asList("PLAYLIST_LOADED null"), received);
    assertEquals(Arrays.asList("Episode 1", "Episode 2", "Live stream"), rows());
  }

  @Test
  public void openingWithAnOlderListExpandsTheFeedAgain() throws Exception {
    // A list one minute older than 86400000 ms is reported as STALE and replaced by the feed.
    save(86400000L + 60000L);
    open();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null"), received);
    assertEquals(Arrays.asList("Feed 1", "Feed 2", "Feed 3"), rows());
  }

  @Test
  public void refreshExpandsTheFeedAgain() {
    open();
    // A fourth item tells the refreshed list apart from the first expansion.
    serveFeed("Feed 1", "Feed 2", "Feed 3", "Feed 4");
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    AppHost.runHost();
    assertEquals(Arrays.asList("Feed 1", "Feed 2", "Feed 3", "Feed 4"), rows());
    // The third entry shows that the spinner was on when the refresh's expansion broadcast
    // arrived.
    assertEquals(Arrays.asList(false, true, true), spinning);
    assertFalse(refreshItem().isActionViewExpanded());
    // The scroll row saved before expanding, which refreshList scrolls back to.
    assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
  }

  @Test
  public void anUnreachableFeedEndsInErrorExpandingAndHidesTheSpinner() {
    AppHost.serve("podcast26294.xml", "text/plain", new byte[0], 404);
    // With the feed answering 404, the manager reports ERROR_EXPANDING, and the screen hides the
    // spinner and stays open.
    open();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), received);
    assertFalse(refreshItem().isActionViewExpanded());
    assertFalse(screen.isFinishing());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast26294_PlaylistManager.readStatus(screen));
  }

  @Test
  public void aBadFileEndsInErrorLoadingAndTheFeedIsExpanded() throws Exception {
    // Content that is not JSON makes the load fail as ERROR_LOADING, and the screen then falls
    // back to expanding the feed.
    try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      out.write("not json".getBytes(StandardCharsets.UTF_8));
    }
    open();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null"), received);
    assertEquals(Arrays.asList("Feed 1", "Feed 2", "Feed 3"), rows());
  }

  @Test
  public void cancelStopsARunningExpansion() throws Exception {
    // A server with a backlog of one that never writes back; if no fetch arrives within 30
    // seconds, accept times out and the canceller thread fails.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      silent.setSoTimeout(30000);
      // Sends the manager's HTTP to the silent server, so its fetch connects and then waits for an
      // answer.
      route(silent.getLocalPort());
      List<Socket> held = new ArrayList<>();
      // Sends CANCEL once the manager's fetch has connected; the server never answers it. The
      // main thread is busy running the host meanwhile, so this thread stands in for it.
      Thread canceller = new Thread(() -> {
        try {
          held.add(silent.accept());
          // Calls onStartCommand on the running manager directly from this thread, with start id
          // 99, because the main thread is inside open().
          AppHost.service(Podcast26294_PlaylistManager.class).onStartCommand(
              new Intent(PREFIX + "action.CANCEL", null, app, Podcast26294_PlaylistManager.class), 0, 99);
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      });
      canceller.start();
      long start = System.currentTimeMillis();
      open();
      canceller.join();
      // The held socket is closed only after open() returns, so the server neither answered nor
      // closed while the fetch ran.
      held.get(0).close();
      // open() must finish within ten seconds even though the server never answers.
      assertTrue(System.currentTimeMillis() - start < 10000);
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), received);
      // The cancelled expansion leaves the shared playlist empty and writes no file.
      assertEquals(0, Podcast26294_PlaylistManager.getSharedPlaylist().size());
      assertFalse(app.getFileStreamPath(FILE).exists());
    }
  }

  @Test
  public void cancelSentWithALoadEndsItAsCancelled() throws Exception {
    save(0);
    // LOAD and CANCEL are both queued before the host runs; the load then ends as
    // CANCELLED_LOADING, and no LOADED broadcast is received.
    app.startService(new Intent(PREFIX + "action.LOAD", null, app, Podcast26294_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", FILE));
    app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Podcast26294_PlaylistManager.class));
    AppHost.runHost();
    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast26294_PlaylistManager.readStatus(app));
  }

  /** Podcast26295's manager, driven the way its screen does, with the feed of Podcast26294. */
  @Test
  public void podcast26295ManagerExpandsSavesAndLoadsAFeed() throws Exception {
    String prefix = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.";
    // A playlist without tracks, carrying only an id and a detail class, is set as current before
    // the play is sent.
    Playlist.Expander seed = new Playlist.Expander(app);
    seed.id = "Podcast26295/podcast_playlist_1";
    seed.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26295_Episode";
    Podcast26295_PlaylistManager.setCurrentPlaylist(seed.build());
    // A play of the second track waits for the list, which is not saved yet.
    Podcast26295.createPlayPendingIntent(app, seed.build(), 1, "Feed 2", RequestCodes.nextRequestCode()).send();
    // The play is sent before the list is saved; after EXPAND saves it, the player's current item
    // is Feed 2, at index 1.
    AppHost.runHost();
    // Expands Podcast26294's arrays, whose feed is the one served in setUp, into Podcast26295's
    // file and saves it there.
    Intent expand = new Intent(prefix + "action.EXPAND", null, app, Podcast26295_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26294_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast26294_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26294_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26294_track_types)
        .putExtra(EXTRA + "FILENAME", "Podcast26295_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    app.startService(expand);
    AppHost.runHost();
    assertEquals(PlaylistStatus.SAVED, Podcast26295_PlaylistManager.readStatus(app));
    assertEquals("Feed 2", AppHost.service(AudioService.class).getCurrentItem().title);
    // Clears the current list, so the load below must rebuild it from the file.
    Podcast26295_PlaylistManager.setCurrentPlaylist(null);
    app.startService(Podcast26295_PlaylistManager.createLoadIntent(app, "Podcast26295_playlist.json"));
    AppHost.runHost();
    // A list that was just saved loads as FRESH; the full detail class name given to the seed
    // comes back as the simple name in activitySubclassName.
    assertEquals(PlaylistStatus.FRESH, Podcast26295_PlaylistManager.readStatus(app));
    Playlist loaded = Podcast26295_PlaylistManager.getCurrentPlaylist();
    assertEquals("Feed 2", loaded.getItem(1).title);
    assertEquals("Podcast26295_Episode", loaded.activitySubclassName);
  }

  private void open() {
    // Creating the activity here lets the lifecycle callback in setUp set screen.
    AppHost.launch(Podcast26294.class);
  }

  private MenuItem refreshItem() {
    // Refresh sits in the screen's Toolbar menu, and its action view is expanded while the spinner
    // shows.
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
  }

  private List<String> rows() {
    List<String> titles = new ArrayList<>();
    // Drops the bracketed status suffix that Launcher.rows adds, keeping only titles.
    for (String row : Launcher.rows(screen)) titles.add(row.split("  \\[")[0]);
    return titles;
  }

  /** Saves Podcast26295's three plain tracks as this screen's list, made ageMillis ago. */
  private void save(long ageMillis) throws Exception {
    // Builds the list from Podcast26295's arrays but under Podcast26294's id, so the rows it shows
    // differ from the served feed.
    Playlist.Expander builder = new Playlist.Expander(app).addTracks(app, R.array.Podcast26295_track_files,
        R.array.Podcast26295_track_titles, R.array.Podcast26295_track_descriptions, R.array.Podcast26295_track_types);
    builder.id = "Podcast26294/podcast_playlist_0";
    new Playlist.Loader(builder.build()).write(app, FILE);
    File file = app.getFileStreamPath(FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    JSONObject header = json.getJSONObject("header");
    // Subtracting the age makes the file look as if it was written ageMillis ago; 0 leaves it as
    // just written.
    header.put("timestamp", header.getLong("timestamp") - ageMillis);
    Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void serveFeed(String... titles) {
    // A minimal RSS 2.0 channel; each item has its title and a WAV enclosure named from the title
    // with spaces replaced, so "Feed 3" gives Feed_3.wav.
    StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
    for (String title : titles) {
      feed.append("<item><title>").append(title).append("</title><enclosure url=\"http://127.0.0.1/")
          .append(title.replace(' ', '_')).append(".wav\" type=\"audio/x-wav\"/></item>");
    }
    // serve returns the URL the feed is served at, and only its port is used, to route all HTTP
    // there.
    String url = AppHost.serve("podcast26294.xml", "application/rss+xml",
        feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    try {
      // Building the URL can throw MalformedURLException, an IOException, which is why the call is
      // wrapped.
      route(new URL(url).getPort());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void route(int port) {
    // Makes the JDK send plain HTTP through a proxy on the loopback address at this port, so any
    // host named in a feed URL reaches the test server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    // Empty: localhost too goes through the proxy (the JDK otherwise never proxies it).
    System.setProperty("http.nonProxyHosts", "");
  }
}
