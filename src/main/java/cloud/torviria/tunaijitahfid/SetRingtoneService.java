/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and
 * ringtone type extras. setSound picks the public directory and builds the MediaStore columns. It
 * then copies the stream from openAudio either into a file MediaStore creates (API 29 and up) or
 * into a file it writes itself, and sets the result as the default. Any IOException or
 * RuntimeException counts as failure, so each intent, a null one included, sends exactly one local
 * broadcast.
 */
package cloud.torviria.tunaijitahfid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an episode as the default ringtone, notification sound or alarm sound. The audio is
 * copied into the matching public folder (Ringtones, Notifications, Alarms) from the cached copy
 * when the episode is downloaded, from the assets under AUDIO_FOLDER for a bundled episode, or
 * else from its URL; the copy is added to MediaStore and set with RingtoneManager. Ends with the
 * RINGTONE_SET broadcast, or ERROR when any step fails. The callers check the permissions, the
 * storage and the track type first.
 */
public class SetRingtoneService extends IntentService {
  private static final String EXTRA_AUDIO_ITEM = "cloud.torviria.tunaijitahfid.SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.tunaijitahfid.SetRingtoneService.AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_TYPE";
  private static final String BROADCAST_RINGTONE_SET = "cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.SetRingtoneService.ERROR";
  /** The cache file every screen switches the audio cache to. */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  /**
   * Used as both connect and read timeout on the URL path, so a stalled server fails the copy
   * after 15 seconds instead of blocking the worker thread.
   */
  private static final int TIMEOUT_MS = 15000;

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean set = false;
    if (intent != null) {
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      // The default 0 matches none of the three RingtoneManager types in setSound, so a missing
      // type extra ends in ERROR.
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
      try {
        // A null item short-circuits to false without calling setSound.
        set = (item != null) && setSound(item, folder, type);
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    String directory;
    // Any other type returns false before a file or row is touched.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        break;
      default:
        return false;
    }
    String name = Uri.parse(item.fileUrl).getLastPathSegment();
    if (name == null || name.length() == 0) {
      name = "audio";
    }
    // Only letters, digits, dot, underscore and hyphen are kept, so the name is a single plain
    // file name in the public folder.
    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
    // The type is guessed from the extension; a name with no known extension, such as the fallback
    // "audio", is stored as audio/mpeg.
    String mimeType = URLConnection.guessContentTypeFromName(name);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE,
        (item.title != null && item.title.length() > 0) ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
    // Exactly one of the three flags is true, matching the chosen type, and IS_MUSIC is false so
    // the copy is not marked as music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    Uri soundUri;
    // The source is opened before any output exists, so a source that cannot be opened leaves
    // nothing behind; the try closes it on every path.
    try (InputStream in = openAudio(item, folder)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: MediaStore makes the file in the public folder and hands out a stream.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // On API 29 and up the row is inserted first and MediaStore creates the file under
        // RELATIVE_PATH; a null Uri means the insert failed.
        soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
          return false;
        }
        try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
          copy(in, out);
        } catch (IOException e) {
          // A failed copy deletes the inserted row so no empty or partial entry stays in
          // MediaStore, then rethrows so the intent ends in ERROR.
          getContentResolver().delete(soundUri, null, null);
          throw e;
        }
      } else {
        // Before API 29 the file is written directly, and the row is inserted only after the copy
        // so DATA and SIZE describe the finished file.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
          return false;
        }
        File target = new File(dir, name);
        // FileOutputStream truncates an existing file of the same name, so setting the same
        // episode again overwrites the earlier copy.
        try (OutputStream out = new FileOutputStream(target)) {
          copy(in, out);
        } catch (IOException e) {
          // No partial copy is left in the public folder.
          target.delete();
          throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
          return false;
        }
      }
    }
    // Reached only after a successful insert and copy; the true result makes onHandleIntent send
    // RINGTONE_SET.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    return true;
  }

  /**
   * Copies in 8 KiB chunks until end of stream; neither stream is closed here, which is left to
   * the callers' try blocks.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
  }

  /**
   * Tries the sources in order: the downloaded cache file, then the bundled asset, then the URL,
   * so a downloaded episode is read from disk rather than fetched again.
   */
  private InputStream openAudio(AudioItem item, String folder) throws IOException {
    AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
    // An entry marked downloaded whose file is missing falls through to the asset or the URL.
    if (cache != null && cache.isDownloaded(item.fileUrl)) {
      File cached = new File(cache.getPath(item.fileUrl));
      if (cached.isFile()) {
        return new FileInputStream(cached);
      }
    }
    if (item.isEmbedded()) {
      String assetName = item.fileUrl;
      if (folder != null && folder.length() > 0) {
        // For example, folder "audio" and fileUrl "001.mp3" open the asset "audio/001.mp3"; with
        // no folder the bare fileUrl is the asset name.
        assetName = folder + "/" + assetName;
      }
      return getAssets().open(assetName);
    }
    // An absolute path is read as a file: URL.
    String url = item.fileUrl.startsWith("/") ? "file://" + item.fileUrl : item.fileUrl;
    URLConnection connection = new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    return connection.getInputStream();
  }
}
