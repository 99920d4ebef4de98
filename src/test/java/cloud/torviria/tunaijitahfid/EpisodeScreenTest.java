/*
 * Runs every test twice through the parameterised runner, once for the feed-based screen and once
 * for the fixed-list screen; `feed` picks the classes, the playlist source and the served file
 * names. open() serves two wav bodies and, for the feed screen, an RSS document pointing at them.
 * It hands the expanded feed to the list and broadcasts PLAYLIST_EXPANDED so the rows appear, then
 * taps a row and launches the episode screen that the tap started. Helpers read the episode
 * screen's views, drive its context menu through the dialog a long press opens, and advance time
 * with playFor. The tests fall into the user's jobs and then the rules the screen keeps.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import cloud.torviria.tunaijitahfid.CacheItem.CacheStatus;

/**
 * The episode screens as the app reaches them: a row tap on the list screen starts the episode
 * screen, which drives AudioService and AudioCacheService (run by AppHost). Every test runs on
 * both screens. Rows 0 and 1 play files served on 127.0.0.1: Podcast26294's come from a served
 * feed handed to the list as its manager does, Podcast26295's rows get served sources.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
  private static final String X = "cloud.torviria.tunaijitahfid.extra.";
  /**
   * Size of each served audio body. The progress bar counts in KiB, so 100 000 bytes gives a
   * maximum of 100000 / 1024 = 97.
   */
  private static final int BODY = 100_000;

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() {
    // The name pattern labels each run with the screen name.
    return Arrays.asList(new Object[] {"Podcast26294"}, new Object[] {"Podcast26295"});
  }

  private final boolean feed;
  private Activity list;
  private AndromoActivity ep;
  private String[] urls;

  public EpisodeScreenTest(String screen) {
    // Any name other than "Podcast26294" runs the fixed-list path.
    feed = screen.equals("Podcast26294");
  }

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** Launches the list screen, taps the row and launches the episode screen it starts. */
  private void open(int row) {
    // The tag keeps the two screens' served paths apart, for example f1.wav against p1.wav. Later
    // tests re-serve the same path to change what row 0 downloads.
    String tag = feed ? "f" : "p";
    urls = new String[] {AppHost.serve(tag + "1.wav", "audio/wav", new byte[BODY]),
        AppHost.serve(tag + "2.wav", "audio/wav", new byte[BODY])};
    if (feed) {
      list = AppHost.launch(Podcast26294.class);
      // The first item has a description, a date, a 0:42 duration and an author. The second has
      // only a title and an enclosure, which the tests use for the missing-description and
      // hidden-date cases.
      String rss = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
          + "<title>Feed</title><item><title>One</title><description>First</description>"
          + "<pubDate>Tue, 10 Jun 2003 11:00:00 GMT</pubDate><enclosure url=\"" + urls[0] + "\" type=\"audio/wav\"/>"
          + "<itunes:duration>0:42</itunes:duration><itunes:author>Host</itunes:author></item>"
          + "<item><title>Two</title><enclosure url=\"" + urls[1] + "\" type=\"audio/wav\"/></item></channel></rss>";
      String feedUrl = AppHost.serve("feed.xml", "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8));
      Playlist.Expander expander = new Playlist.Expander("Podcast26294", "Podcast 26294");
      expander.detailActivityClassName = Podcast26294_Episode.class.getName();
      // Stores the expanded feed as the shared playlist that the list screen and episode screen
      // both read.
      Podcast26294_PlaylistManager.setSharedPlaylist(expander.expand(new String[] {feedUrl}, new String[] {"Feed"},
          new String[] {""}, new String[] {"podcast_feed"}).build());
      // Sent with CATEGORY_DEFAULT, as every broadcast here is. LocalBroadcastManager matches
      // categories, so a filter without the category would not receive it.
      LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(Podcast26294_PlaylistManager.getActionPrefix()
          + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
      AppHost.runHost();
    } else {
      list = AppHost.launch(Podcast26295.class);
    }
    // The fixed-list playlist exists only once the list screen is running. Its URLs and artist are
    // rewritten after the tap but before the episode screen starts, so the episode shows them and
    // plays from the local server. The artist matches the feed's author, so both runs expect
    // "Host".
    Intent intent = tap(row);
    if (!feed) for (int i = 0; i < 2; i++) playlist().getItem(i).fileUrl = urls[i];
    if (!feed) playlist().getItem(0).artist = "Host";
    ep = AppHost.launch(intent);
  }

  private Intent tap(int row) {
    ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(feed ? Podcast26294_Episode.class.getName() : Podcast26295_Episode.class.getName(),
        intent.getComponent().getClassName());
    return intent;
  }

  /** Hands the intent to the episode screen on top, as a second row tap does. */
  private void newIntent(Intent intent) {
    // onNewIntent is called on the concrete screen class, so each run casts to its own type.
    if (feed) ((Podcast26294_Episode) ep).onNewIntent(intent);
    else ((Podcast26295_Episode) ep).onNewIntent(intent);
    AppHost.runHost();
  }

  private Playlist playlist() {
    return feed ? Podcast26294_PlaylistManager.getSharedPlaylist() : Podcast26295_PlaylistManager.getCurrentPlaylist();
  }

  private static void downloadMode() {
    // commit writes synchronously, so the download play mode is already stored when open() starts
    // the screens.
    android.support.v7.preference.d.a(RuntimeEnvironment.getApplication()).edit()
        .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
  }

  private AudioService player() {
    return AppHost.service(AudioService.class);
  }

  private AudioCacheService cache() {
    return AppHost.service(AudioCacheService.class);
  }

  private String text(int id) {
    return ((TextView) ep.findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return ep.findViewById(id).getVisibility();
  }

  private String label(CacheStatus status) {
    return status.getLabel(ep);
  }

  private SeekBar seekBar() {
    return ep.findViewById(R.id.seekbar);
  }

  private void click(int id) {
    ep.findViewById(id).performClick();
    AppHost.runHost();
  }

  private static void playFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    AppHost.runHost();
  }

  /** Long-presses the controls: the context menu the screen builds opens as a dialog. */
  private ListView longPress() {
    assertTrue(ep.findViewById(R.id.buttons).performLongClick());
    // The screen shows its context menu as a dialog, and its list holds the entries in menu order.
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  /** The entries of the context menu a long press opens now. */
  private List<String> contextMenu() {
    ListView entries = longPress();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) titles.add(entries.getAdapter().getItem(i).toString());
    // Dismissing leaves the next long press to open and read a fresh dialog.
    ShadowDialog.getLatestDialog().dismiss();
    return titles;
  }

  private List<String> labels(int... ids) {
    List<String> titles = new ArrayList<>();
    for (int id : ids) titles.add(ep.getString(id));
    return titles;
  }

  /** Long-presses the controls and taps the context menu entry with that label. */
  private void select(int labelId) {
    // Reads the titles first so a missing entry fails with its label as the message. Only then
    // does it press again and click the entry by position.
    int index = contextMenu().indexOf(ep.getString(labelId));
    assertTrue(ep.getString(labelId), index >= 0);
    shadowOf(longPress()).performItemClick(index);
    AppHost.runHost();
  }

  private static IntentFilter filter(String action) {
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  private void option(int id) {
    // A bare RoboMenuItem carries only the id, which is all the screen's handler needs.
    ep.onOptionsItemSelected(new RoboMenuItem(id));
    AppHost.runHost();
  }

  // === Jobs ===

  @Test
  public void rowTapOpensTheEpisodeWithItsDetails() {
    open(0);
    AudioItem item = playlist().getItem(0);
    int title = feed ? R.string.Podcast26294_activity_title : R.string.Podcast26295_activity_title;
    // Shows the list's title in the action bar, and the track line reads "1 of N" from the
    // playlist size.
    assertEquals(ep.getString(title), ep.getActionBar().getTitle().toString());
    assertEquals(item.title, text(R.id.title_text));
    assertEquals(ep.getString(R.string.x_of_y, 1, playlist().size()), text(R.id.track_text));
    assertEquals(feed ? "First" : "The first episode.", text(R.id.description_text));
    assertEquals(feed ? View.VISIBLE : View.GONE, visibility(R.id.date_text));
    assertEquals("Host", text(R.id.artist_text));
    assertEquals(View.VISIBLE, visibility(R.id.artist_heading));
    if (feed) {
      // Only the feed supplies a date and a 0:42 duration, so before playback the seek bar maximum
      // is 42 000 ms.
      assertEquals("Jun 10, 2003", text(R.id.date_text));
      assertEquals("0:42", text(R.id.time_total));
      assertEquals(42_000, seekBar().getMax());
    }
    assertTrue(ep.findViewById(R.id.music_controls) instanceof LinearLayout);
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(View.GONE, visibility(R.id.pause));

    // Up navigation is enabled, the home item is handled, and the parent intent leads back to the
    // list that opened the episode.
    assertTrue(ep.isParentReachable());
    assertTrue((ep.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertTrue(ep.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(list.getClass().getName(), ep.getParentActivityIntent().getComponent().getClassName());
  }

  @Test
  public void playAndPauseFollowTheService() {
    open(0);
    click(R.id.play);
    assertTrue(player().isPlaying());
    assertEquals(0, player().currentIndex);
    assertTrue(player().isStreamingNow());
    assertEquals(label(CacheStatus.STREAMING), text(R.id.status_text));
    assertEquals(View.GONE, visibility(R.id.play));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    // Once playing, the player's real 10 s length replaces any length from the feed.
    assertEquals(10_000, seekBar().getMax());
    assertEquals("0:10", text(R.id.time_total));

    playFor(3);
    assertTrue(seekBar().getProgress() >= 3000);
    // The current-time text is formatted from the bar's progress, so both show the same position.
    assertEquals(TimeFormat.formatPosition(seekBar().getProgress()), text(R.id.time_current));

    click(R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(label(CacheStatus.PAUSED), text(R.id.status_text));
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertEquals(View.GONE, visibility(R.id.pause));
  }

  @Test
  public void downloadModeShowsProgressThenPlaysFromTheCache() {
    downloadMode();
    open(0);
    List<String> seen = new ArrayList<>();
    // Checks each progress broadcast as it arrives. The status line and bar must already match its
    // byte counts, with bar values in KiB.
    LocalBroadcastManager.getInstance(ep).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        long done = intent.getLongExtra(X + "PROGRESS_BYTES", 0);
        long total = intent.getLongExtra(X + "TOTAL_BYTES", 0);
        ProgressBar bar = ep.findViewById(R.id.download_progress);
        assertEquals(TimeFormat.formatProgressBytes(ep, done, total, ep.getString(R.string.downloading_x_of_y_bytesize)),
            text(R.id.status_text));
        assertEquals(done / 1024, bar.getProgress());
        assertEquals(total / 1024, bar.getMax());
        seen.add(bar.getVisibility() == View.VISIBLE ? "shown" : "hidden");
      }
    }, filter("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS"));

    click(R.id.play);
    assertTrue(AppHost.runUntil(() -> player().isPlaying(), 10_000));
    // The bar is visible for the first progress report and hidden by the last one. Playback then
    // runs from the cached file.
    assertEquals("shown", seen.get(0));
    assertEquals("hidden", seen.get(seen.size() - 1));
    assertTrue(cache().isDownloaded(urls[0]));
    assertTrue(player().isPlayingFromCache());
    assertEquals(0, player().currentIndex);
    assertEquals(View.VISIBLE, visibility(R.id.pause));
  }

  @Test
  public void cancelAndErrorShowInTheStatusLine() {
    downloadMode();
    open(0);
    // Cancelled while queued: the cancel reaches the downloader before it starts, or at the
    // latest while it reads the large file.
    AppHost.serve((feed ? "f" : "p") + "1.wav", "audio/wav", new byte[8_000_000]);
    // Only the main looper idles here, so the item is seen QUEUED before the 8 000 000-byte
    // download can finish.
    ep.findViewById(R.id.play).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(label(CacheStatus.QUEUED), text(R.id.status_text));
    select(R.string.audio_context_menu_cancel_download);
    assertEquals(label(CacheStatus.CANCELLED), text(R.id.status_text));
    assertEquals(View.GONE, visibility(R.id.download_progress));
    assertFalse(cache().isDownloaded(urls[0]));

    // Row 0 is now served as an empty 404 response. The next play ends in ERROR, and the status
    // line shows the HTTP status text.
    AppHost.serve((feed ? "f" : "p") + "1.wav", "text/plain", new byte[0], 404);
    click(R.id.play);
    assertTrue(AppHost.runUntil(() -> cache().getItemState(urls[0]) == CacheStatus.ERROR, 10_000));
    assertEquals(ep.getString(R.string.error_message, "HTTP 404 Not Found"), text(R.id.status_text));
    assertFalse(player().isPlaying());
  }

  @Test
  public void contextMenuEntriesDoWhatTheySay() {
    downloadMode();
    open(0);
    // Streaming is offered even in download mode and plays without caching.
    select(R.string.audio_context_menu_stream);
    assertTrue(player().isPlaying());
    assertTrue(player().isStreamingNow());
    playFor(2);
    select(R.string.audio_context_menu_pause);
    assertTrue(player().isPaused());
    select(R.string.audio_context_menu_rewind);
    assertEquals(0, player().getCurrentPosition());
    assertEquals(0, seekBar().getProgress());
    select(R.string.audio_context_menu_stop);
    assertTrue(player().isStopped());

    // Downloaded: plain play (from the cache) and delete.
    click(R.id.play);
    // In download mode a plain play downloads first and then plays, so this waits up to 10 s.
    assertTrue(AppHost.runUntil(() -> player().isPlaying(), 10_000));
    select(R.string.audio_context_menu_stop);
    select(R.string.audio_context_menu_play);
    assertTrue(player().isPlaying());
    assertTrue(player().isPlayingFromCache());
    select(R.string.audio_context_menu_stop);
    select(R.string.audio_context_menu_delete);
    // Deletion is asynchronous, so this waits until the cache no longer reports the file.
    assertTrue(AppHost.runUntil(() -> !cache().isDownloaded(urls[0]), 10_000));
    assertEquals(ep.getString(R.string.status_deleted), text(R.id.status_text));
  }

  @Test
  public void optionsMenuGoesToTheCurrentTrackRewindsStopsAndOpensPreferences() {
    open(0);
    click(R.id.play);
    // With row 0 playing, the screen moves to row 1. Its status line is blank because the player
    // is busy with another episode.
    newIntent(tap(1));
    assertEquals("", text(R.id.status_text)); // the player plays the other episode
    Menu menu = AppHost.optionsMenu(ep);
    assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
    // The download, cancel and delete entries stay hidden, and the menu has no share item at all.
    for (int id : new int[] {R.id.download, R.id.cancel_download, R.id.delete})
      assertFalse(menu.findItem(id).isVisible());
    assertEquals(null, menu.findItem(R.id.share));
    // Going to the current track takes the screen back to the playing row 0.
    option(R.id.goto_current_track);
    assertEquals(playlist().getItem(0).title, text(R.id.title_text));

    playFor(3);
    option(R.id.rewind);
    // Playback continues after the rewind, so the position is only bounded below 1000 ms.
    assertTrue(player().getCurrentPosition() < 1000);
    assertEquals(0, seekBar().getProgress());
    option(R.id.stop);
    assertTrue(player().isStopped());
    assertEquals(View.VISIBLE, visibility(R.id.play));

    option(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(ep).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void newIntentWithAnotherTrackIndexSwitchesTrack() {
    open(0);
    newIntent(tap(1));
    assertEquals(playlist().getItem(1).title, text(R.id.title_text));
    assertEquals(ep.getString(R.string.x_of_y, 2, playlist().size()), text(R.id.track_text));
    // The feed's second item has no description, so the placeholder text appears. Neither run has
    // a date for row 1.
    assertEquals(feed ? ep.getString(R.string.no_description) : "The second episode.", text(R.id.description_text));
    assertEquals(View.GONE, visibility(R.id.date_text));
    click(R.id.play);
    assertEquals(1, player().currentIndex);
  }

  @Test
  public void listRepeatIndicatorCyclesThroughTheModes() {
    open(0);
    // Each tap writes the next mode to preferences. Four taps cover the whole cycle and its wrap
    // back to ONE_TRACK.
    for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"}) {
      list.findViewById(R.id.indicator_repeat).performClick();
      assertEquals(mode, list.getSharedPreferences("cloud.torviria.tunaijitahfid.SoundBoardActivity",
          Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }
  }

  // === Rules ===

  @Test
  public void anotherPlaylistChangingTrackLeavesTheScreenOnItsEpisode() {
    open(0);
    // A different playlist id built from the same track arrays, so even the fixed-list run sees a
    // foreign playlist.
    Playlist.Expander other = new Playlist.Expander("Other", "Other");
    other.addTracks(ep, R.array.Podcast26295_track_files, R.array.Podcast26295_track_titles,
        R.array.Podcast26295_track_descriptions, R.array.Podcast26295_track_types);
    player().setPlaylist(other.build());
    ep.startService(new Intent(player().getPlayAction(), null, ep, AudioService.class).putExtra(X + "TRACK_INDEX", 1));
    AppHost.runHost();
    assertEquals(1, player().currentIndex);
    // The track change in the other playlist must not move the screen away from its own episode.
    assertEquals(playlist().getItem(0).title, text(R.id.title_text));
  }

  @Test
  public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsSavedPosition() {
    downloadMode();
    open(0);
    select(R.string.audio_context_menu_stream);
    // Row 0 streams while the screen shows row 1 and the bar is dragged to 4000. That drag is
    // stored as row 1's progress rather than seeking the player.
    playFor(3);
    newIntent(tap(1));
    SeekBar bar = seekBar();
    bar.setProgress(4000);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    List<Integer> saved = new ArrayList<>();
    LocalBroadcastManager.getInstance(ep).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Reads row 1's saved progress at the moment its download completes.
        saved.add(cache().getItemProgress(urls[1]));
      }
    }, filter("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED"));
    click(R.id.play);
    assertTrue(AppHost.runUntil(() -> !saved.isEmpty(), 10_000));
    // Exactly one completion is seen, and it kept the dragged 4000 ms.
    assertEquals(List.of(4000), saved);
  }

  @Test
  public void statusLineShowsEachCacheStateForThisEpisodeOnly() {
    open(0);
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ep);
    // For each state, row 0 gets that state and row 1 gets ERROR. The status line must follow row
    // 0 only, and the state name labels any failure.
    for (CacheStatus status : CacheStatus.values()) {
      for (String url : new String[] {urls[0], urls[1]}) {
        broadcasts.sendBroadcast(new Intent("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FILE", url)
            .putExtra(X + "STATUS", url == urls[0] ? status.name() : CacheStatus.ERROR.name()));
      }
      AppHost.runHost();
      // STOPPED and READY leave the status line empty, while every other state shows its label.
      boolean blank = status == CacheStatus.STOPPED || status == CacheStatus.READY;
      assertEquals(status.name(), blank ? "" : label(status), text(R.id.status_text));
    }
  }

  @Test
  public void contextMenuEntriesFollowTheState() {
    open(0);
    // Idle and not downloaded, only streaming is offered. A QUEUED item adds a cancel entry in
    // front of it.
    assertEquals(labels(R.string.audio_context_menu_stream), contextMenu());
    cache().setItemState(urls[0], CacheStatus.QUEUED);
    assertEquals(labels(R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_stream), contextMenu());
    // Resets the item so the stream entry below starts from a plain state.
    cache().setItemState(urls[0], CacheStatus.NONE);

    select(R.string.audio_context_menu_stream);
    playFor(2);
    // The entries change with playback: playing offers pause, stop and rewind, and paused offers
    // stop and rewind.
    assertEquals(labels(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
        R.string.audio_context_menu_rewind), contextMenu());
    select(R.string.audio_context_menu_pause);
    assertEquals(labels(R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind), contextMenu());
    select(R.string.audio_context_menu_stop);

    // A downloaded item offers play and delete instead of stream.
    cache().setItemDownloaded(urls[0], true);
    assertEquals(labels(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), contextMenu());
  }

  @Test
  public void draggingTheSeekBarSeeksOnlyTheTrackInThePlayer() {
    open(0);
    click(R.id.play);
    SeekBar bar = seekBar();
    // A drag by the user seeks the player and saves the position as the item's progress. The 500
    // ms allowance covers playback that continues after the seek.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
    AppHost.runHost();
    int sought = player().getCurrentPosition();
    assertTrue(sought >= 6000 && sought < 6500);
    assertEquals("0:06", text(R.id.time_current));
    assertEquals(6000, cache().getItemProgress(urls[0]));
    // Not dragged by the user: nothing is sought.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, false);
    // A change not made by the user must leave the player's position where it was.
    assertTrue(player().getCurrentPosition() >= sought);

    // Another track on screen: the drag is saved for it, the player keeps its place.
    newIntent(tap(1));
    // The bar belongs to the episode now on screen, so it is fetched again after the switch.
    bar = seekBar();
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
    AppHost.runHost();
    assertTrue(player().getCurrentPosition() >= sought);
    assertEquals(0, player().currentIndex);
    // The player stays on row 0 and keeps its place, and the drag is stored for row 1 alone.
    assertEquals(4000, cache().getItemProgress(urls[1]));
  }
}
