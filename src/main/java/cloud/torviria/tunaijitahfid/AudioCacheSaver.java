/*
 * Runs each save request on the IntentService worker thread. The map has to be registered already
 * with AudioCacheService under the file name; this service only looks it up and calls save, which
 * writes a temporary file and renames it. onStartCommand puts the service in the foreground before
 * IntentService gets the intent. onDestroy leaves the foreground and sets the flag that turns a
 * write not yet started into CANCELLED.
 */
package cloud.torviria.tunaijitahfid;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app file of that name and
 * answers SAVED, CANCELLED (the service was stopped before writing) or ERROR with FILENAME. It is
 * started as a foreground service and stays in the foreground until its work is done.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.ERROR";

	private static final String K_FILENAME = "cloud.torviria.tunaijitahfid.extra.FILENAME";

	/**
	 * Volatile because onDestroy sets it on the main thread and the worker reads it.
	 */
	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's
	 * "audio_cache" channel.
	 */
	static Notification buildNotification(Context context) {
		// setOngoing keeps the notification from being swiped away while the write runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.cache_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start, before IntentService queues the intent, so the
		// service is in the foreground before any work begins; the saver and the updater share
		// this notification id.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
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
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(K_FILENAME);
		// When no map is found the reply is ERROR, and nothing is written.
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = BROADCAST_ERROR;
		if (cache != null) {
			// Checked once before writing; a save that has already started is not interrupted.
			if (destroyed) {
				result = BROADCAST_CANCELLED;
			} else {
				try {
					cache.save(getFileStreamPath(filename));
					result = BROADCAST_SAVED;
				} catch (IOException e) {
					result = BROADCAST_ERROR;
				}
			}
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(K_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
