/*
 * Drives playback of the three-row list screen through its context menu, player bar, options menu,
 * pending intents and direct service intents, and checks what AudioService, AudioCacheService and
 * the broadcasts report. setUp starts listening for the five AudioService broadcast actions before
 * any screen runs, so `heard` keeps every broadcast in order from the first one. launch() starts
 * the screen and fetches the running service, which the tests need before they call send or read
 * `service`. Each helper that acts then calls AppHost.runHost() so queued service work finishes
 * before anything is asserted. Media time moves only through playFor, and playFor(11) always runs
 * past the end of a 10 s track.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cloud.torviria.tunaijitahfid.CacheItem.CacheStatus;

/**
 * Playback through the list screen Podcast26295 (three rows: two episodes and a live stream, 10 s
 * each in the host) and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix for broadcast actions, extras and the preferences file name. X adds the extra
   * namespace, so the track index travels as P + "extra.TRACK_INDEX".
   */
  private static final String P = "cloud.torviria.tunaijitahfid.";
  private static final String X = P + "extra.";

  private Application app;
  private Podcast26295 screen;
  private AudioService service;
  private String[] files;
  /** Every AudioService broadcast, in order. */
  private List<Intent> heard;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // All five actions share the P + "broadcast." prefix. Registering here, before launch(), means
    // the first Preparing broadcast is already caught.
    List<String> actions = new ArrayList<>();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
      actions.add(P + "broadcast." + action);
    heard = AppHost.listen(actions.toArray(new String[0]));
    // Track file URLs in row order. The cache keys its state and progress on them, and the failing
    // data source is registered on files[0].
    files = app.getResources().getStringArray(R.array.Podcast26295_track_files);
  }

  private void launch() {
    screen = AppHost.launch(Podcast26295.class);
    service = AppHost.service(AudioService.class);
    assertNotNull(service);
  }

  /** Builds the row's context menu as the screen does and selects the entry with that label. */
  private boolean selectContextEntry(int row, int labelId) {
    // The menu is built freshly for each call, so the entries offered always reflect the service
    // state at that moment.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    screen.onCreateItemContextMenu(menu, row);
    MenuItem item = find(menu, screen.getString(labelId));
    // A missing entry returns false without selecting anything, so a test can assert that an entry
    // is not offered.
    if (item == null) return false;
    screen.onContextItemSelected(item);
    AppHost.runHost();
    return true;
  }

  private static MenuItem find(Menu menu, String title) {
    // getTitle returns a CharSequence, so contentEquals compares its text rather than object
    // identity.
    for (int i = 0; i < menu.size(); i++)
      if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
    return null;
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    AppHost.runHost();
  }

  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // A negative index leaves the extra out, as prev and next do, so the service keeps its own
    // current index.
    if (trackIndex >= 0) intent.putExtra(X + "TRACK_INDEX", trackIndex);
    app.startService(intent);
    AppHost.runHost();
  }

  /** Plays on for the given time: the host's media are 10 s long. */
  private static void playFor(int seconds) {
    // Idling the main looper advances the clock that drives player position and completion.
    // runHost then lets the service handle whatever that time produced.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    AppHost.runHost();
  }

  private CacheStatus cacheState(int row) {
    return AppHost.service(AudioCacheService.class).getItemState(files[row]);
  }

  private List<String> heardStates() {
    List<String> states = new ArrayList<>();
    for (Intent intent : heard)
      if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(X + "STATE"));
    return states;
  }

  private Intent lastHeard(String action) {
    Intent last = null;
    // Scans the whole list and keeps overwriting, so the latest match wins; returns null when the
    // action was never heard.
    for (Intent intent : heard) if (intent.getAction().equals(P + "broadcast." + action)) last = intent;
    return last;
  }

  @Test
  public void contextMenuStreamsRowThenPausesRewindsAndStopsIt() {
    launch();
    assertTrue(selectContextEntry(1, R.string.audio_context_menu_stream));
    assertTrue(service.isPlaying());
    assertEquals(1, service.currentIndex);
    assertEquals("Episode 2", service.getNowPlayingTitle());
    assertTrue(service.isStreamingNow());
    assertEquals(CacheStatus.STREAMING, cacheState(1));
    assertTrue(Launcher.rows(screen).get(1).contains("[" + CacheStatus.STREAMING.getLabel(screen)));
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);
    assertEquals(files[1], lastHeard("STATE_CHANGED").<AudioItem>getParcelableExtra(X + "CURRENT_ITEM").fileUrl);
    // The PLAYER_TYPE default here is 0, so a broadcast that lacks the extra fails this check
    // instead of passing.
    assertEquals(2, lastHeard("STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", 0));

    // Three seconds of playback should leave a position of at least 3000 ms. Pausing must also
    // store that same position as the cache item's progress.
    playFor(3);
    assertEquals(files[1], lastHeard("POSITION_CHANGED").getStringExtra(X + "FILE"));
    assertTrue(selectContextEntry(1, R.string.audio_context_menu_pause));
    assertTrue(service.isPaused());
    assertEquals(CacheStatus.PAUSED, cacheState(1));
    int paused = service.getCurrentPosition();
    assertTrue(paused >= 3000);
    assertEquals(paused, AppHost.service(AudioCacheService.class).getItemProgress(files[1]));

    assertTrue(selectContextEntry(1, R.string.audio_context_menu_rewind));
    // Rewinding while paused resets the position to 0 without adding a state broadcast, as the
    // state list checked below shows.
    assertEquals(0, service.getCurrentPosition());
    assertTrue(selectContextEntry(1, R.string.audio_context_menu_stop));
    assertTrue(service.isStopped());
    assertEquals(CacheStatus.STOPPED, cacheState(1));
    assertEquals(screen.getString(R.string.no_track), service.getNowPlayingTitle());
    // The states appear exactly once each, in order: repeated or missing transitions would change
    // this list.
    assertEquals(List.of("Preparing", "Playing", "Paused", "Stopped"), heardStates());
    // Pause and stop are offered only for the playing track.
    assertFalse(selectContextEntry(1, R.string.audio_context_menu_pause));
  }

  @Test
  public void playerBarAndOptionsMenuDriveTheService() {
    launch();
    // Before anything plays there is no current track to jump to, so the entry is hidden.
    assertFalse(AppHost.optionsMenu(screen).findItem(R.id.goto_current_track).isVisible());
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals(0, service.currentIndex);
    click(R.id.next);
    assertEquals(1, service.currentIndex);
    assertTrue(service.isPlaying());
    assertEquals(1, lastHeard("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
    click(R.id.prev);
    assertEquals(0, service.currentIndex);
    click(R.id.pause);
    assertTrue(service.isPaused());
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals(0, service.currentIndex);

    // From the starting mode, one tap on the indicator gives ONE_TRACK. The options entry then
    // sets ALL_TRACKS, which is also written to the preferences file.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
        .getString("REPEAT_MODE", null));

    Menu menu = AppHost.optionsMenu(screen);
    assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
    screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
    // Going to the current track starts the episode screen with the playing index, here row 0.
    Intent episode = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast26295_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

    // Stopping through the options menu and then again through the bar shows that a second stop
    // leaves the service stopped.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    AppHost.runHost();
    assertTrue(service.isStopped());
    click(R.id.stop);
    assertTrue(service.isStopped());
  }

  @Test
  public void playPendingIntentLoadsTheSavedPlaylistAndPlaysItsTrack() throws Exception {
    // The saved playlist file the load intent names; no screen is running.
    AppHost.runHost();
    // Builds the same three tracks under a fixed id. The SAVE intent writes them to a file, and
    // clearing the current playlist afterwards forces the PLAY to read that file back.
    Playlist.Expander expander = new Playlist.Expander(app);
    expander.id = "Podcast26295/podcast_playlist_1";
    Playlist saved = expander.addTracks(app, R.array.Podcast26295_track_files, R.array.Podcast26295_track_titles,
        R.array.Podcast26295_track_descriptions, R.array.Podcast26295_track_types).build();
    Podcast26295_PlaylistManager.setCurrentPlaylist(saved);
    app.startService(new Intent(P + "Podcast26295.PlaylistManager.action.SAVE", null, app, Podcast26295_PlaylistManager.class)
        .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast26295_playlist.json"));
    AppHost.runHost();
    Podcast26295_PlaylistManager.setCurrentPlaylist(null);

    // The pending intent names the saved playlist, row 1 and its title.
    PendingIntent play = Podcast26295.createPlayPendingIntent(app, saved, 1, "Episode 2", RequestCodes.nextRequestCode());
    play.send();
    // Loading from the file is asynchronous, so this waits up to 5000 ms for a service that is
    // both running and playing.
    assertTrue(AppHost.runUntil(() -> AppHost.service(AudioService.class) != null
        && AppHost.service(AudioService.class).isPlaying(), 5000));
    service = AppHost.service(AudioService.class);
    assertNotSame(saved, service.getPlaylist()); // read back from the file by the manager
    assertEquals("Podcast26295/podcast_playlist_1", service.getPlaylist().id);
    // The reloaded copy keeps all three tracks and its id, and both the service and the playlist
    // point at row 1.
    assertEquals(3, service.getPlaylist().size());
    assertEquals(1, service.currentIndex);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertEquals(2, service.getPlayerType());
  }

  @Test
  public void completionAdvancesAndTheNotificationOpensThePlayingList() {
    launch();
    assertTrue(selectContextEntry(0, R.string.audio_context_menu_stream));
    // While it streams, the service is in the foreground with a notification titled after the
    // current track.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Episode 1", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

    // Eleven seconds pass the 10 s end of row 0. With repeat off and rows left, playback advances
    // to row 1, and row 0's cache item returns to STOPPED with its progress reset to 0.
    playFor(11);
    assertEquals(1, service.currentIndex);
    assertTrue(service.isPlaying());
    assertEquals(CacheStatus.STOPPED, cacheState(0));
    assertEquals(0, AppHost.service(AudioCacheService.class).getItemProgress(files[0]));
    notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Episode 2", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    // Tapping the notification reopens the list screen with AutoPlayTrack set to the playing index
    // and fromNotification set.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Podcast26295.class.getName(), tap.getComponent().getClassName());
    assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
    assertTrue(tap.getBooleanExtra("fromNotification", false));

    // The list screen opened from the notification leaves the playing track alone.
    heard.clear();
    AppHost.launch(tap);
    assertTrue(service.isPlaying());
    assertEquals(1, service.currentIndex);
    assertNull(lastHeard("TRACK_CHANGED"));

    click(R.id.pause);
    // Pausing ends foreground mode.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void completionFollowsTheRepeatMode() {
    launch();
    // Repeat is OFF here, so finishing the last row (2) stops playback and leaves the index on 2.
    send(service.getPlayAction(), 2);
    playFor(11);
    assertTrue(service.isStopped()); // OFF: the last track ends the list
    assertEquals(2, service.currentIndex);

    // With ALL_TRACKS, finishing row 2 wraps round to row 0 and keeps playing.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), 2);
    playFor(11);
    assertTrue(service.isPlaying());
    assertEquals(0, service.currentIndex);

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    heard.clear();
    // With ONE_TRACK, row 0 ends and starts again. The index stays 0, yet TRACK_CHANGED is still
    // sent, carrying index 0.
    playFor(11);
    assertTrue(service.isPlaying());
    assertEquals(0, service.currentIndex);
    assertEquals(0, lastHeard("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
  }

  @Test
  public void prevAndNextStopAtTheEndsUnlessRepeatingAll() {
    launch();
    send(service.getPlayAction(), 0);
    heard.clear();
    // Prev on the first row changes nothing and sends no TRACK_CHANGED. Next on the last row
    // likewise stays on 2.
    send(service.getPrevAction(), -1);
    assertEquals(0, service.currentIndex);
    assertNull(lastHeard("TRACK_CHANGED"));
    send(service.getPlayAction(), 2);
    send(service.getNextAction(), -1);
    assertEquals(2, service.currentIndex);

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS both ends wrap: next from 2 gives 0, and prev from 0 gives 2.
    send(service.getNextAction(), -1);
    assertEquals(0, service.currentIndex);
    send(service.getPrevAction(), -1);
    assertEquals(2, service.currentIndex);
    assertTrue(service.isPlaying());
  }

  @Test
  public void playWithoutPlayerTypeKeepsItAndAHeldPlaylistPlaysWithoutLoading() throws Exception {
    launch();
    // Sets the field directly. A PLAY intent without a player type must leave 7 in place.
    service.playerType = 7;
    send(service.getPlayAction(), 0);
    assertEquals(7, service.getPlayerType());
    // The service holds this playlist: the PendingIntent's PLAY plays at once and loads nothing.
    Podcast26295.createPlayPendingIntent(app, service.getPlaylist(), 1, "Episode 2", RequestCodes.nextRequestCode()).send();
    AppHost.runHost();
    assertEquals(1, service.currentIndex);
    // The pending intent carries its own player type, 2, which replaces the 7.
    assertEquals(2, service.getPlayerType());
    assertTrue(service.isPlaying());
    // A loaded playlist that no PLAY waits for changes nothing.
    AudioService.onPlaylistLoaded(new Playlist());
    AppHost.runHost();
    // The stray load left the held three-track playlist in place.
    assertEquals(3, service.getPlaylist().size());
  }

  @Test
  public void unpreparableSourceReachesTheScreenAsError() {
    // Registered before launch, so preparing row 0's source throws. The service stops and reports
    // the error text both as a broadcast and in the screen's title line.
    ShadowMediaPlayer.addException(DataSource.toDataSource(files[0]), new IOException("no decoder"));
    launch();
    assertTrue(selectContextEntry(0, R.string.audio_context_menu_stream));
    assertTrue(service.isStopped());
    String message = app.getString(R.string.error_unable_to_play_track, "Episode 1");
    assertEquals(message, lastHeard("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    assertEquals(message, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    // The only state heard is Stopped: the failure is reported without a Playing broadcast.
    assertEquals(List.of("Stopped"), heardStates());
  }
}
