/*
 * Robolectric tests for three of Podcast26295's context-menu actions on a track: track info,
 * share, and setting the alarm sound. They also cover the helpers behind those actions.
 * PageFetchTask parses a live stream's status page into IcecastInfo. DateParser reads feed dates.
 * SetRingtoneService reports its outcome by local broadcast. setUp records the action suffix of
 * each such broadcast, and tests wait for it with AppHost.runUntil. Each menu action is chosen by
 * the item's group id, and the row by its item id.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The broadcast actions and extras of SetRingtoneService are this prefix plus a suffix.
   */
  private static final String RINGTONE = "cloud.torviria.tunaijitahfid.SetRingtoneService.";
  /**
   * The body holds six numbers and then the stream title. The title itself contains commas and an
   * &amp; entity, so the parser must keep everything after the sixth comma and decode the entity.
   * The numbers are current listeners, status, peak, max, unique listeners and bitrate (see the
   * parse test).
   */
  private static final String STATUS_PAGE =
      "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,12,100,2,128,Live A, B &amp; C</body></html>";

  private Podcast26295 screen;
  private Playlist playlist;
  private final List<String> ringtoneBroadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
    filter.addAction(RINGTONE + "ERROR");
    // IntentFilter.match fails on any category of the intent that the filter lacks. Listing
    // DEFAULT lets intents that carry it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only the part after the prefix is kept, for example "RINGTONE_SET" or "ERROR".
        ringtoneBroadcasts.add(intent.getAction().substring(RINGTONE.length()));
      }
    }, filter);
  }

  @Test
  public void trackInfoShowsTheTagsOfAFileAndToastsAFailure() {
    launch();
    AudioItem item = playlist.getItem(0);
    // The shadow retriever serves these tags for this exact URL.
    ShadowMediaMetadataRetriever.addMetadata(item.fileUrl, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
    ShadowMediaMetadataRetriever.addMetadata(item.fileUrl, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
    Dialog dialog = showTrackInfo(0);
    assertEquals(item.title, text(dialog, R.id.title_text));
    assertEquals("The Reader", text(dialog, R.id.artist_text));
    assertEquals("2003", text(dialog, R.id.year_text));
    // Tags with no value hide their rows. A track that is not live hides the stream-status
    // heading.
    assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

    String failing = playlist.getItem(1).fileUrl;
    // Tag retrieval for track 1 now throws, which drives the failure path.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(failing), new IllegalArgumentException("no tags"));
    select(6, 1);
    String failed = screen.getString(R.string.unable_to_get_track_info);
    assertTrue(AppHost.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
    // The task reference is cleared after the failure.
    assertNull(screen.pendingTask);
  }

  @Test
  public void liveStreamTrackInfoShowsTheServerStatusPage() {
    launch();
    // Only 7.html is served, yet the live track's info shows its data. So the status page is
    // fetched at 7.html on the stream's own host, and the stream path itself is never served.
    String page = AppHost.serve("7.html", "text/html", STATUS_PAGE.getBytes());
    AudioItem live = playlist.getItem(2);
    live.fileUrl = page.replace("7.html", "live.wav");
    Dialog dialog = showTrackInfo(2);
    String newline = System.getProperty("line.separator");
    // The title is the track title, a blank line, then the stream title with &amp; decoded.
    assertEquals(live.title + newline + newline + "Live A, B & C", text(dialog, R.id.title_text));
    // There is one line each for status, current listeners (3 of 2 unique), peak (12), max (100)
    // and bitrate (128).
    assertEquals(screen.getString(R.string.metadata_status_online) + newline
        + screen.getString(R.string.metadata_current_listeners, 3, 2) + newline
        + screen.getString(R.string.metadata_peak_listeners, 12) + newline
        + screen.getString(R.string.metadata_max_listeners, 100) + newline
        + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void shareSendsTheTrackDescriptionOrTheAppTitle() {
    launch();
    // Forced on so the share action runs for the track.
    ReflectionHelpers.setField(screen, "shareEnabled", true);
    AudioItem item = playlist.getItem(0);
    item.artist = "The Reader";
    item.pubDate = "Tue, 10 Jun 2003 04:00:00 GMT";
    // Group 4 is share, on row 0.
    select(4, 0);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    // 1055217600000 ms is Tue 10 Jun 2003 04:00:00 GMT, the pubDate set above, formatted as the
    // app formats it.
    String date = DateUtils.formatDateTime(screen, 1055217600000L,
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    // The text is the title, then the artist and date in parentheses, then the file URL.
    assertEquals(screen.getString(R.string.listening_to, item.title + " (The Reader, " + date + ") " + item.fileUrl),
        send.getStringExtra(Intent.EXTRA_TEXT));

    // Nothing playing and no track selected: the action names the app.
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
    assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void alarmSoundIsSetAfterTheWriteSettingsStep() throws Exception {
    launch();
    ReflectionHelpers.setField(screen, "alarmAllowed", true);
    // Storage is mounted and the storage permission granted, so only the write-settings step
    // stands in the way.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    byte[] audio = "RIFF-audio-bytes".getBytes();
    playlist.getItem(0).fileUrl = AppHost.serve("episode1.wav", "audio/x-wav", audio);
    // Write-settings access is denied at first, so choosing the alarm shows the rationale dialog.
    setCanWriteSettings(false);

    // Group 3 is the alarm sound, on row 0.
    select(3, 0);
    AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
    rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the host's pending work so the settings request is started.
    AppHost.runHost();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Access is granted before the result comes back, so the return from settings continues to the
    // ringtone service.
    setCanWriteSettings(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

    assertTrue(AppHost.runUntil(() -> !ringtoneBroadcasts.isEmpty(), 5000));
    assertEquals("RINGTONE_SET", ringtoneBroadcasts.get(0));
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
    // The alarm ringtone's content must be byte for byte the audio served above.
    try (InputStream copy = screen.getContentResolver().openInputStream(alarm)) {
      assertArrayEquals(audio, copy.readAllBytes());
    }
  }

  // The rules the jobs rest on.

  @Test
  public void statusPageIsParsedAndAnythingElseGivesNoInfo() {
    // The stream address differs from the page address only in its path.
    String stream = AppHost.serve("7.html", "text/html", STATUS_PAGE.getBytes()).replace("7.html", "live");
    Object[] result = fetch(stream);
    IcecastInfo info = (IcecastInfo) result[0];
    assertArrayEquals(new int[] {3, 1, 12, 100, 2, 128}, new int[] {info.currentListeners, info.status,
        info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
    assertEquals("Live A, B & C", info.getStreamTitle());

    AppHost.serve("7.html", "text/html", "<html><body>Stream offline</body></html>".getBytes());
    // A page without the numbers gives onNoInfo with the stream URL, not the page URL.
    assertArrayEquals(new Object[] {null, stream}, fetch(stream));
    // Serving the same name again replaces the page; a 404 status also gives no info.
    AppHost.serve("7.html", "text/html", STATUS_PAGE.getBytes(), 404);
    assertArrayEquals(new Object[] {null, stream}, fetch(stream));
  }

  @Test
  public void unreachableStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
    launch();
    int port;
    // The port is bound and then released, so nothing listens on it and the fetch fails to
    // connect.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    AudioItem live = playlist.getItem(2);
    live.fileUrl = "http://127.0.0.1:" + port + "/live.wav";
    Dialog dialog = showTrackInfo(2);
    // The failed stream URL is remembered, and the dialog still opens with the plain title and no
    // status text.
    assertEquals(live.fileUrl, screen.lastBadHtml);
    assertEquals(live.title, text(dialog, R.id.title_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

    // The flag is reset so the wait below needs a fresh dialog.
    screen.showingTrackInfo = false;
    select(6, 2);
    // No task is pending right after the select, so no new fetch was started for the remembered
    // URL.
    assertNull(screen.pendingTask);
    assertTrue(AppHost.runUntil(() -> screen.showingTrackInfo, 5000));
  }

  @Test
  public void feedDatesAndPlainYearsParseAndOthersGiveNull() {
    // This is the RFC 822 form in GMT.
    assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
    // A two-digit year with a +0200 offset gives 06:00 - 2 h = 04:00 GMT.
    assertEquals(1055217600000L, DateParser.parse("10 Jun 03 06:00:00 +0200").getTime());
    // EDT is 4 hours behind GMT, so 00:00 EDT is 04:00 GMT. Seconds are optional, and the weekday
    // "Mon" is not checked against the date.
    assertEquals(1055217600000L, DateParser.parse("Mon, 10 Jun 2003 00:00 EDT").getTime());
    // A bare year gives 1 January of that year in the default time zone.
    assertEquals(new GregorianCalendar(2003, 0, 1).getTime(), DateParser.parse("2003"));
    assertNull(DateParser.parse("sometime in June"));
    assertNull(DateParser.parse(""));
    assertNull(DateParser.parse(null));
  }

  @Test
  public void ringtoneServiceReportsAnErrorWhenTheAudioCannotBeRead() {
    // The served resource returns 404, so the audio can't be read.
    AudioItem item = new AudioItem(AppHost.serve("missing.mp3", "text/plain", new byte[0], 404), "Missing", "", null);
    Context app = RuntimeEnvironment.getApplication();
    Intent request = new Intent(app, SetRingtoneService.class);
    request.putExtra(RINGTONE + "AUDIO_ITEM", item);
    request.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    app.startService(request);
    assertTrue(AppHost.runUntil(() -> !ringtoneBroadcasts.isEmpty(), 5000));
    assertEquals("ERROR", ringtoneBroadcasts.get(0));
    // After the failure no notification sound is set.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  private void launch() {
    screen = AppHost.launch(Podcast26295.class);
    // The playlist is read from the screen's private field, so tests can edit its tracks in place.
    playlist = ReflectionHelpers.getField(screen, "playlist");
  }

  private void select(int group, int position) {
    // The item id is the row position; the group chosen in setGroupId picks the action.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    assertTrue(screen.onContextItemSelected(item));
  }

  /** Group 6 on the row, then the track-info dialog once the fetch has called back. */
  private Dialog showTrackInfo(int position) {
    select(6, position);
    // runUntil waits up to 5000 ms for the screen to report that it is showing the dialog.
    assertTrue(AppHost.runUntil(() -> screen.showingTrackInfo, 5000));
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // Besides returning the text, text() fails on a hidden view.
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }

  /** Runs PageFetchTask; returns {info, url given to onNoInfo}. */
  private static Object[] fetch(String stream) {
    // Single-element arrays let the anonymous callback write results the caller can read.
    Object[] result = new Object[2];
    boolean[] done = new boolean[1];
    new PageFetchTask(new PageFetchTask.Callback() {
      @Override
      public void onInfoReceived(IcecastInfo info) {
        result[0] = info;
        done[0] = true;
      }

      @Override
      public void onNoInfo(String url) {
        result[1] = url;
        done[0] = true;
      }
    }).execute(stream);
    // Returns once either callback has run; the slot of the other callback stays null.
    assertTrue(AppHost.runUntil(() -> done[0], 5000));
    return result;
  }

  private static void setCanWriteSettings(boolean allowed) {
    shadowOf((android.app.AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
        .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
            RuntimeEnvironment.getApplication().getPackageName(),
            allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
  }
}
