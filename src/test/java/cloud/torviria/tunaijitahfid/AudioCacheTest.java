/*
 * Robolectric tests of the audio cache services, run through AppHost. They cover downloads served
 * from a loopback HttpServer, cancelling, deleting, restarting and reloading, reconciling a
 * screen's list with the files on disk, merging a screen's file, and refused content. Each test
 * records the AudioCache and FileDownloader local broadcasts in heard and checks them with last,
 * which returns the newest intent of one sender and kind. startCache and download send the intents
 * the tests need and then run the host until it is quiet.
 */
package cloud.torviria.tunaijitahfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cloud.torviria.tunaijitahfid.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String P = "cloud.torviria.tunaijitahfid.";
  private static final String X = P + "extra.";
  /**
   * Same name as the cache file SetRingtoneService looks up.
   */
  private static final String CACHE_FILE = "audio_cache.dat";
  private static final String SCREEN_FILE = "Podcast26295_cache.dat";

  private Application app;
  /** Every AudioCache and FileDownloader broadcast, in order. */
  private List<Intent> heard;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A new process holds no cache map in memory.
    for (String name : new String[] {CACHE_FILE, SCREEN_FILE, "other.dat"}) AudioCacheService.registerCache(name, null);
    List<String> actions = new ArrayList<>();
    for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "SAVED", "DELETED", "LOADED",
        "CANCELLED", "ERROR", "ALREADY_IN_CACHE"}) actions.add(P + "AudioCache.broadcast." + action);
    for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
      actions.add(P + "FileDownloader.broadcast." + action);
    // Registered before any service starts, so no broadcast is missed; heard fills only as the
    // main looper runs.
    heard = AppHost.listen(actions.toArray(new String[0]));
  }

  @Test
  public void downloadedEpisodeIsStoredMarkedAndPlayed() throws Exception {
    AudioCacheService cache = startCache();
    byte[] body = body(100_000);
    String uri = AppHost.serve("episode1.wav", "audio/wav", body);
    // The autoplay target: the test checks later that this broadcast was sent once the download
    // finished.
    PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

    download(uri, play);

    assertEquals(CacheStatus.DOWNLOADED, cache.getItemState(uri));
    assertTrue(cache.isDownloaded(uri));
    assertArrayEquals(body, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
    assertNotNull(last("FileDownloader", "DOWNLOADING"));
    Intent progress = last("FileDownloader", "PROGRESS");
    // The last PROGRESS carries the full size in both fields, 100000 of 100000 bytes, so the final
    // chunk is reported and the served length was taken as the total.
    assertEquals(body.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
    assertEquals(body.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
    assertEquals(cache.getItemPath(uri), last("AudioCache", "DOWNLOADED").getStringExtra(X + "TO_PATH"));
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    // The download ran in the foreground and has to leave it when done.
    assertTrue(shadowOf(cache).isForegroundStopped());

    // Asked again: the file is already in the cache, and no download notification stays up.
    download(uri, null);
    assertEquals(cache.getItemPath(uri), last("AudioCache", "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void cancelMidDownloadRemovesThePartialFile() throws Exception {
    AudioCacheService cache = startCache();
    String[] accept = new String[1];
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Built by hand instead of with serve, because the handler has to act in the middle of the
    // body.
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.wav";
    server.createContext("/long.wav", exchange -> {
      accept[0] = exchange.getRequestHeaders().getFirst("Accept");
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      // 200000 bytes are announced but only 100000 are written before the cancel, so the file on
      // disk is partial when it arrives.
      exchange.sendResponseHeaders(200, 200_000);
      OutputStream out = exchange.getResponseBody();
      out.write(body(100_000));
      out.flush();
      // The user cancels with half the file in; the host is busy with the download, so the
      // cancel request is handed to the downloader here.
      cache.cancelDownload(uri);
      // getNextStartedService returns the intent that cancelDownload just queued.
      AppHost.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
      try {
        out.write(body(100_000));
        out.close();
      } catch (IOException ignored) {
        // the downloader has hung up
      }
    });
    server.start();
    try {
      download(uri, null);
    } finally {
      // Stopping in finally frees the port even when download throws.
      server.stop(0);
    }

    assertEquals("audio/*", accept[0]);
    assertEquals(CacheStatus.CANCELLED, cache.getItemState(uri));
    // The partial file is deleted, not kept.
    assertFalse(new File(cache.getItemPath(uri)).exists());
    assertEquals(uri, last("FileDownloader", "CANCELLED").getStringExtra(X + "FROM_URI"));
    assertNull(last("FileDownloader", "DOWNLOADED"));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void deletedDownloadLeavesDiskAndIsAnnounced() throws Exception {
    AudioCacheService cache = startCache();
    String uri = AppHost.serve("episode2.wav", "audio/wav", body(5000));
    download(uri, null);
    String path = cache.getItemPath(uri);

    app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
        .putExtra(X + "FROM_URI", uri));
    // Waits up to 5 s for DELETED rather than relying on the single pass in download.
    assertTrue(AppHost.runUntil(() -> last("AudioCache", "DELETED") != null, 5000));

    assertEquals(uri, last("AudioCache", "DELETED").getStringExtra(X + "FROM_URI"));
    assertEquals(path, last("AudioCache", "DELETED").getStringExtra(X + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(cache.isDownloaded(uri));
    // After the delete the entry stays in the map with state READY; it is not removed.
    assertEquals(CacheStatus.READY, cache.getItemState(uri));
  }

  @Test
  public void downloadsSurviveARestart() throws Exception {
    AudioCacheService cache = startCache();
    String uri = AppHost.serve("episode3.wav", "audio/wav", body(5000));
    download(uri, null);
    assertEquals(CACHE_FILE, last("AudioCache", "SAVED").getStringExtra(X + "FILENAME"));
    // Saving ran in AudioCacheSaver as a foreground service, which posted a notification.
    assertNotNull(shadowOf(AppHost.service(AudioCacheSaver.class)).getLastForegroundNotification());

    // The process ends: the service goes and the map in memory with it.
    cache.onDestroy();
    AppHost.runHost();
    // Clears the static registry, so the restarted service has to read the map back from the file.
    AudioCacheService.registerCache(CACHE_FILE, null);
    // A fresh instance built directly, not the one AppHost keeps.
    AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
    restarted.switchFile(CACHE_FILE);
    assertTrue(AppHost.runUntil(() -> last("AudioCache", "LOADED") != null, 5000));

    assertEquals(CacheStatus.DOWNLOADED, restarted.getItemState(uri));
    assertTrue(restarted.isDownloaded(uri));
    // The path is rebuilt from the stored file name, so the downloaded file must still be on disk.
    assertTrue(new File(restarted.getCachedFilePath(restarted.getItem(uri).fileName)).exists());
  }

  @Test
  public void listScreenBringsEntriesInLineWithTheFilesOnDisk() throws Exception {
    // The tracks come from the screen's resource array, so the entries match the playlist the
    // screen shows.
    String[] tracks = app.getResources().getStringArray(R.array.Podcast26295_track_files);
    AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    saved.setFilename(tracks[0], "gone.wav"); // marked downloaded, but the file is gone
    saved.setDownloaded(tracks[0], true);
    saved.setStatus(tracks[0], CacheStatus.DOWNLOADED);
    saved.setFilename(tracks[1], "kept.wav"); // the file is there, the mark was lost
    saved.setStatus(tracks[1], CacheStatus.DOWNLOADED);
    // Only kept.wav is written; gone.wav never exists, so the first track's mark points to no
    // file.
    new File(saved.getDirectory()).mkdirs();
    Files.write(new File(saved.getDirectory(), "kept.wav").toPath(), body(10));
    // Saved where the service reads its cache file, before the screen launches.
    saved.save(app.getFileStreamPath(CACHE_FILE));

    Activity screen = AppHost.launch(Podcast26295.class);
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    // Passes once the screen's check has cleared the first mark and restored the second.
    assertTrue(AppHost.runUntil(() -> cache.isDownloaded(tracks[1]) && !cache.isDownloaded(tracks[0]), 5000));

    AppHost.runHost();
    String label = screen.getString(R.string.cache_status_downloaded);
    // The second row must end with the downloaded label in brackets; its text is the failure
    // message.
    assertTrue(Launcher.rows(screen).get(1), Launcher.rows(screen).get(1).endsWith("[" + label + "]"));
  }

  @Test
  public void storageThatCannotBeCheckedLeavesTheDownloadMarksAlone() throws Exception {
    String[] tracks = app.getResources().getStringArray(R.array.Podcast26295_track_files);
    AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    saved.setFilename(tracks[0], "kept.wav");
    saved.setDownloaded(tracks[0], true);
    saved.setStatus(tracks[0], CacheStatus.DOWNLOADED);
    saved.setFilename(tracks[1], "also.wav"); // downloaded, the mark not yet restored
    saved.setStatus(tracks[1], CacheStatus.DOWNLOADED);
    saved.setStatus(tracks[2], CacheStatus.PLAYING); // left over: each screen's pass stops it last
    new File(saved.getDirectory()).mkdirs();
    Files.write(new File(saved.getDirectory(), "kept.wav").toPath(), body(10));
    saved.save(app.getFileStreamPath(CACHE_FILE));
    // Gives Podcast26294 a saved playlist with the same tracks, so both screens check the same
    // entries.
    Playlist.Expander list = new Playlist.Expander(app).addTracks(app, R.array.Podcast26295_track_files,
        R.array.Podcast26295_track_titles, R.array.Podcast26295_track_descriptions, R.array.Podcast26295_track_types);
    list.id = "Podcast26294/podcast_playlist_0";
    new Playlist.Loader(list.build()).write(app, "Podcast26294_playlist.json");
    // Read-only storage means the files cannot be checked, so the marks must stay as saved.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);

    // Both screens are launched in turn against the same cache service and file.
    for (Class<? extends Activity> screen : List.of(Podcast26294.class, Podcast26295.class)) {
      AppHost.launch(screen);
      AudioCacheService cache = AppHost.service(AudioCacheService.class);
      // Reaching STOPPED signals that the screen's pass is done, so the marks are checked only
      // after it.
      assertTrue(AppHost.runUntil(() -> cache.getItemState(tracks[2]) == CacheStatus.STOPPED, 5000));
      assertTrue(screen.getName(), cache.isDownloaded(tracks[0]));
      assertEquals(CacheStatus.DOWNLOADED, cache.getItemState(tracks[1]));
      // Reset to PLAYING so the next screen's pass has the same signal to wait for.
      cache.setItemState(tracks[2], CacheStatus.PLAYING);
    }
  }

  @Test
  public void firstFileSwitchKeepsTheEntriesGatheredBeforeIt() {
    // Starts the service without switching file, so the entry below is gathered before any cache
    // file is chosen.
    app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    AppHost.runHost();
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    cache.setItemState("http://a/1.wav", CacheStatus.PAUSED);
    cache.switchFile(CACHE_FILE);
    AppHost.runHost();
    // The state set in memory survives the first switchFile rather than being replaced by the
    // loaded file.
    assertEquals(CacheStatus.PAUSED, cache.getItemState("http://a/1.wav"));
  }

  @Test
  public void preloadMergesTheScreenFileAndDeletesIt() throws Exception {
    AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    old.setFilename("http://a/1.wav", "1.wav");
    old.setDownloaded("http://a/1.wav", true);
    // Rank 1234 is read back below as the item's progress.
    old.setRankAndStatus("http://a/1.wav", 1234, CacheStatus.DOWNLOADED);
    old.setStatus("http://a/2.wav", CacheStatus.STOPPED);
    File screenFile = app.getFileStreamPath(SCREEN_FILE);
    old.save(screenFile);
    AudioCacheService cache = startCache();
    // Set after startCache, so the live PAUSED state must win over the STOPPED saved in the screen
    // file.
    cache.setItemState("http://a/2.wav", CacheStatus.PAUSED);

    cache.preloadCache(SCREEN_FILE);
    // Deleting the screen file marks the end of the merge.
    assertTrue(AppHost.runUntil(() -> !screenFile.exists(), 5000));

    assertEquals(SCREEN_FILE, last("AudioCache", "LOADED").getStringExtra(X + "FILENAME"));
    assertTrue(cache.isDownloaded("http://a/1.wav"));
    assertEquals(1234, cache.getItemProgress("http://a/1.wav"));
    assertEquals(CacheStatus.PAUSED, cache.getItemState("http://a/2.wav"));
    // The screen file's map is not left registered after the merge.
    assertNull(AudioCacheService.findCache(SCREEN_FILE));
  }

  @Test
  public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
    AudioCacheService cache = startCache();
    String uri = AppHost.serve("episode4.wav", "audio/wav", body(5000));
    // Started directly, then the file is switched while the download is still running.
    assertTrue(cache.startDownload(uri, false, false, null));
    cache.switchFile("other.dat");
    // The result is not asserted here; the checks below fail if DOWNLOADED never came.
    AppHost.runUntil(() -> last("AudioCache", "DOWNLOADED") != null, 5000);

    // The now-current map for other.dat does not get the entry.
    assertFalse(cache.hasItem(uri));
    assertTrue(AudioCacheService.findCache(CACHE_FILE).isDownloaded(uri));
    // Read back from disk to show the result was saved, not only held in memory.
    AudioCacheMap onDisk = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    onDisk.load(app.getFileStreamPath(CACHE_FILE));
    assertTrue(onDisk.isDownloaded(uri));
    assertEquals(CacheStatus.DOWNLOADED, onDisk.getStatus(uri));
    assertTrue(new File(onDisk.getPath(uri)).exists());
    assertEquals(uri, last("AudioCache", "DOWNLOADED").getStringExtra(X + "FROM_URI"));
    // AudioCacheUpdater ran in the foreground for the file that is no longer current.
    assertNotNull(shadowOf(AppHost.service(AudioCacheUpdater.class)).getLastForegroundNotification());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void refusedContentTypeEndsInAnErrorWithItsText() {
    AudioCacheService cache = startCache();
    // HTML under a .wav name: the content type, not the extension, decides the refusal.
    String uri = AppHost.serve("page.wav", "text/html; charset=utf-8", "<html></html>".getBytes());

    download(uri, null);

    assertEquals(CacheStatus.ERROR, cache.getItemState(uri));
    assertFalse(new File(cache.getItemPath(uri)).exists());
    String message = last("FileDownloader", "ERROR").getStringExtra(X + "ERROR_MESSAGE");
    // The message names the refused type, and AudioCache forwards FileDownloader's text unchanged.
    assertTrue(message, message.contains("text/html"));
    assertEquals(message, last("AudioCache", "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    assertNull(last("FileDownloader", "DOWNLOADED"));
  }

  /** Starts the cache service and selects the shared cache file, as the screens do. */
  private AudioCacheService startCache() {
    app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
    AppHost.runHost();
    AudioCacheService cache = AppHost.service(AudioCacheService.class);
    // switchFile is called only after the start intent has been handled, so the service instance
    // exists.
    cache.switchFile(CACHE_FILE);
    AppHost.runHost();
    return cache;
  }

  private void download(String uri, PendingIntent autoplayIntent) {
    // AUTOPLAY is set from whether an intent was given, and AUTOPLAY_INTENT is added only in that
    // case.
    Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", autoplayIntent != null);
    if (autoplayIntent != null) intent.putExtra(X + "AUTOPLAY_INTENT", autoplayIntent);
    app.startService(intent);
    // runHost returns once the host has been quiet for three steps; the tests then check the
    // results directly.
    AppHost.runHost();
  }

  /** The last broadcast heard of the sender ("AudioCache" or "FileDownloader") and kind. */
  private Intent last(String sender, String kind) {
    Intent found = null;
    // Later matches overwrite found, so the newest broadcast wins; null when none was heard.
    for (Intent intent : heard) if ((P + sender + ".broadcast." + kind).equals(intent.getAction())) found = intent;
    return found;
  }

  private static byte[] body(int size) {
    byte[] body = new byte[size];
    // A fixed, varying byte pattern, so a byte-for-byte comparison catches truncated or reordered
    // data.
    for (int i = 0; i < size; i++) body[i] = (byte) (i * 31);
    return body;
  }
}
