/*
 * Runs each request on the IntentService worker thread, one at a time. It builds a new map sized
 * by AudioCacheService.getDefaultCacheSize, fills it from the file and only then registers it, so
 * other code never sees a half-loaded map. The destroyed flag set in onDestroy is checked after
 * the read, so a stopped service drops its result. Every non-null request ends in one reply
 * broadcast.
 */
package cloud.torviria.tunaijitahfid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped before the map was registered) or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = "cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.ERROR";

	private static final String K_FILENAME = "cloud.torviria.tunaijitahfid.extra.FILENAME";
	private static final String K_MERGE_AND_DELETE = "cloud.torviria.tunaijitahfid.extra.MERGE_AND_DELETE";

	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(K_FILENAME);
		// Starts as ERROR, so a missing or empty FILENAME goes straight to an ERROR reply.
		String result = BROADCAST_ERROR;
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				result = BROADCAST_FILE_NOT_FOUND;
			} else {
				try {
					// No delete listener is given, so entries that overflow the capacity during
					// loading have their stored files deleted with no notice.
					AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					cache.load(file);
					if (destroyed) {
						result = BROADCAST_CANCELLED;
					} else {
						// Registration happens only after a complete load; a load that throws
						// registers nothing.
						AudioCacheService.registerCache(filename, cache);
						result = BROADCAST_LOADED;
					}
				} catch (IOException e) {
					result = BROADCAST_ERROR;
				}
			}
		}
		Intent reply = new Intent(result);
		// Receivers must list CATEGORY_DEFAULT in their filter to match this reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(K_FILENAME, filename);
		// MERGE_AND_DELETE is not used here; it is only echoed back so the receiver knows what to
		// do with the loaded map.
		reply.putExtra(K_MERGE_AND_DELETE, intent.getBooleanExtra(K_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
