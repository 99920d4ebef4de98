/*
 * Marks one key of a cache file as downloaded and saves the file, on the IntentService worker
 * thread. It prefers the live map registered with AudioCacheService, so the change also shows in
 * that map. When none is registered, it loads the file into a temporary map, or starts empty if
 * the file does not exist, and writes that. Like AudioCacheSaver, it runs in the foreground under
 * the shared notification id, and the flag set in onDestroy turns a pending write into CANCELLED.
 */
package cloud.torviria.tunaijitahfid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not AudioCacheService's
 * current one. The map registered under AUDIO_CACHE_FILENAME is used, or else the file itself is
 * read; KEY is marked downloaded with the stored file of PATH and the file written back. Answers
 * SAVED, CANCELLED (the service was stopped before writing) or ERROR with every extra of the
 * request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). It is started as a foreground service and
 * stays in the foreground until its work is done.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "cloud.torviria.tunaijitahfid.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_SAVED = "cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.ERROR";

	private static final String K_AUDIO_CACHE_FILENAME = "cloud.torviria.tunaijitahfid.extra.AUDIO_CACHE_FILENAME";
	private static final String K_KEY = "cloud.torviria.tunaijitahfid.extra.KEY";
	private static final String K_PATH = "cloud.torviria.tunaijitahfid.extra.PATH";

	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, is ignored and gets no reply.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(K_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(K_KEY);
		String path = intent.getStringExtra(K_PATH);
		String result = BROADCAST_ERROR;
		// All three extras must be non-empty; otherwise the reply is ERROR and nothing is read or
		// written.
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null
				&& path.length() > 0) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap cache = AudioCacheService.findCache(filename);
				if (cache == null) {
					// A temporary map with no delete listener: if loading goes over the capacity,
					// the files of dropped entries are deleted without notice.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					if (file.exists()) {
						cache.load(file);
					}
				}
				if (destroyed) {
					result = BROADCAST_CANCELLED;
				} else {
					// Only the file's name is kept, because getPath joins it to the shared folder:
					// .../Podcasts/a.mp3 is stored as a.mp3.
					cache.setFilename(key, new File(path).getName());
					cache.setDownloaded(key, true);
					// setStatus also tells the map's stateListener, so listeners on a registered
					// map see DOWNLOADED.
					cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					cache.save(file);
					result = BROADCAST_SAVED;
				}
			} catch (IOException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so the receiver gets back KEY, PATH and whatever
		// else the caller added.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
