/*
 * Runs an Android service that holds an in-memory map of cached audio items keyed by source URI
 * and persists it to named cache files through separate loader, saver and updater services.
 * Downloads are handed to a downloader service. Requests go out as startService intents, and
 * results come back as local broadcasts caught by four inner receivers registered in onCreate.
 * Those receivers update the map, the in-flight guards (savingFilename, loadingFilename),
 * pendingDownloads and the activeDownloads counter that keeps the service in the foreground.
 * Clients learn of changes through this service's own local broadcasts and an optional
 * CacheStateListener. A static filename-to-map registry is shared by all instances and can be
 * reached through findCache.
 */
package cloud.torviria.tunaijitahfid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Added to every broadcast sent here and to every receiver filter registered in onCreate, so
	 * intents tagged with it pass each filter's category check.
	 */
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	/**
	 * Actions accepted by onStartCommand. START only gets the service created, and SET_ITEM
	 * matches no branch there, so it has no effect.
	 */
	private static final String ACTION_START_SERVICE = "cloud.torviria.tunaijitahfid.AudioCache.action.START";
	private static final String ACTION_LOAD_CACHE = "cloud.torviria.tunaijitahfid.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE = "cloud.torviria.tunaijitahfid.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM = "cloud.torviria.tunaijitahfid.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "cloud.torviria.tunaijitahfid.AudioCache.action.DELETE";

	/**
	 * Extra keys used both on requests to the helper services and on their broadcasts; K_FROM_URI,
	 * for example, goes out on a download request and is read back from the downloader's
	 * DOWNLOADED broadcast.
	 */
	private static final String K_FILENAME = "cloud.torviria.tunaijitahfid.extra.FILENAME";
	private static final String K_FILE = "cloud.torviria.tunaijitahfid.extra.FILE";
	private static final String K_KEY = "cloud.torviria.tunaijitahfid.extra.KEY";
	private static final String K_PATH = "cloud.torviria.tunaijitahfid.extra.PATH";
	private static final String K_FROM_URI = "cloud.torviria.tunaijitahfid.extra.FROM_URI";
	private static final String K_TO_PATH = "cloud.torviria.tunaijitahfid.extra.TO_PATH";
	private static final String K_OVERWRITE = "cloud.torviria.tunaijitahfid.extra.OVERWRITE";
	private static final String K_AUTOPLAY = "cloud.torviria.tunaijitahfid.extra.AUTOPLAY";
	private static final String K_AUTOPLAY_INTENT = "cloud.torviria.tunaijitahfid.extra.AUTOPLAY_INTENT";
	private static final String K_PROGRESS_BYTES = "cloud.torviria.tunaijitahfid.extra.PROGRESS_BYTES";
	private static final String K_TOTAL_BYTES = "cloud.torviria.tunaijitahfid.extra.TOTAL_BYTES";
	private static final String K_TIMESTAMP = "cloud.torviria.tunaijitahfid.extra.TIMESTAMP";
	private static final String K_AUDIO_CACHE_FILENAME = "cloud.torviria.tunaijitahfid.extra.AUDIO_CACHE_FILENAME";
	private static final String K_ACCEPT_HEADER = "cloud.torviria.tunaijitahfid.extra.ACCEPT_HEADER";
	private static final String K_UNACCEPTABLE_MIME_TYPES = "cloud.torviria.tunaijitahfid.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String K_ONLY_IF_CHANGED = "cloud.torviria.tunaijitahfid.extra.ONLY_IF_CHANGED";
	private static final String K_MERGE_AND_DELETE = "cloud.torviria.tunaijitahfid.extra.MERGE_AND_DELETE";
	private static final String K_STATUS = "cloud.torviria.tunaijitahfid.extra.STATUS";
	private static final String K_ERROR_MESSAGE = "cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE";

	/**
	 * Local broadcasts this service sends to the rest of the app to report cache, download, load
	 * and save outcomes.
	 */
	private static final String BROADCAST_STATUS_CHANGE = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_DOWNLOADING = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_SAVED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_DELETED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_LOADED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_ALREADY_IN_CACHE = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE";

	private static final String TAG = "AudioCacheService";
	/**
	 * Prepended to a cache filename to form the boolean SharedPreferences key (in the prefs file
	 * named TAG) that makes preloadCache skip that file.
	 */
	private static final String NOTFOUND_PREFIX = "notfound_";
	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Capacity given to each AudioCacheMap created here, also exposed through getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * Created lazily by registerCache as a ConcurrentHashMap from cache filename to its map. Being
	 * static, it is shared by every service instance, and startSaving's registration keeps a map
	 * reachable here after onDestroy drops its own reference.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the cache file that backs cache; it stays empty until switchFile or selectCache
	 * assigns one, and empty names are ignored by the save and load starters.
	 */
	private String currentFilename = "";
	/**
	 * A load that waits for the running save to end; each saver outcome starts it, and
	 * startLoading clears it once that name is loaded.
	 */
	private String queuedFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Given to each map this service creates or adopts, so deletions the map performs are reported
	 * as DELETED broadcasts, or as ERROR broadcasts with a localized message on failure.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String uri, String fullPath, boolean success) {
			if (success) {
				broadcastDeleted(uri, fullPath);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fullPath));
			}
		}
	};
	/**
	 * Exists before onCreate runs; onCreate replaces it only if it is null or the EMPTY sentinel,
	 * and attaches the state listener that the initializer leaves unset.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
	/**
	 * Millisecond timestamps compared by isChangedSinceSave: lastSaveTime is stamped when a SAVED
	 * broadcast matches, and lastChangeTime on each status change and each load or merge.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * In-flight guards: while one holds a name, another save or load of that same name is dropped,
	 * and each is reset to empty when its helper reports an outcome.
	 */
	private String savingFilename;
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs requested but not yet finished. It is set back to null whenever it empties, which is
	 * why every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of queued downloads holding the foreground notification; each end path decrements it,
	 * clamps it at zero, and on reaching zero saves and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional client listener that is sent every status change after the broadcast; null means
	 * there is none.
	 */
	private AudioCacheApi.CacheStateListener listener;
	/**
	 * Installed as stateListener on each map that becomes current. Stamping lastChangeTime here is
	 * what makes saveCurrent see unsaved work after any status change.
	 */
	private AudioCacheApi.CacheStateListener cacheListener = new AudioCacheApi.CacheStateListener() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(uri, status);
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, a notification needs an existing channel; the "audio_cache" id here
		// must match the one getNotificationBuilder uses. Low importance and secret lock-screen
		// visibility keep download progress unobtrusive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this
					.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// Recovers a usable map if the field was cleared or left as the shared empty sentinel.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
		}
		// Attached before any receiver is registered, so the first status change driven by a
		// broadcast already stamps lastChangeTime and is relayed.
		this.cache.stateListener = cacheListener;
		// The null checks keep a receiver from being registered twice with the broadcast manager.
		if (this.downloaderReceiver == null) {
			// One receiver takes every downloader outcome; FileDownloaderReceiver tells them apart
			// by action name.
			IntentFilter filter = new IntentFilter("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				// A fresh saver receiver starts with no save in flight.
				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				// Likewise, no load is in flight when the loader receiver is new.
				this.loadingFilename = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no helper broadcast can touch the cache while
		// it is being torn down.
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// This must run while cache and currentFilename are still set. startSaving registers the
		// map in cacheMaps, so the saver can still find it after cache is nulled below.
		saveCurrent();
		if (this.cache != null) {
			// Detaching the listeners stops a map that lives on in cacheMaps from calling back
			// into this destroyed instance.
			this.cache.stateListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * With a live instance, a save starts only if something changed since the last one. Otherwise
	 * a SAVE intent with ONLY_IF_CHANGED is sent, and the check runs in whichever instance
	 * receives it, against that instance's timestamps.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveCurrent();
		} else {
			Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
					AudioCacheService.class);
			saveIntent.putExtra(K_ONLY_IF_CHANGED, true);
			context.startService(saveIntent);
		}
	}

	/**
	 * START_NOT_STICKY means Android does not recreate the service with a null intent after
	 * killing it. The intent and its action are dereferenced without a null check.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String cacheFilename;
		String fromUri;
		if (!action.equals(ACTION_START_SERVICE)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				// An empty or missing filename falls back to currentFilename. If both are empty,
				// startSaving ignores the request.
				cacheFilename = intent.getStringExtra(K_FILENAME);
				if ((cacheFilename == null || cacheFilename.length() == 0) && this.currentFilename != null && this
						.currentFilename.length() > 0) {
					cacheFilename = this.currentFilename;
				}
				// Without ONLY_IF_CHANGED the save is unconditional; with it, the save happens
				// only when lastChangeTime is later than lastSaveTime.
				if (!intent.getBooleanExtra(K_ONLY_IF_CHANGED, false) || this.isChangedSinceSave()) {
					this.saveFile(cacheFilename);
				}
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				// Same fallback as for saving; startLoading ignores an empty name and a name
				// already being loaded.
				cacheFilename = intent.getStringExtra(K_FILENAME);
				if ((cacheFilename == null || cacheFilename.length() == 0) && this.currentFilename != null && this
						.currentFilename.length() > 0) {
					cacheFilename = this.currentFilename;
				}
				this.startLoading(cacheFilename);
			} else if (!action.equals(ACTION_SET_ITEM)) {
				if (action.equals(ACTION_DOWNLOAD)) {
					fromUri = intent.getStringExtra(K_FROM_URI);
					boolean overwrite = intent.getBooleanExtra(K_OVERWRITE, false);
					boolean autoplay = intent.getBooleanExtra(K_AUTOPLAY, false);
					PendingIntent autoplayIntent = intent.getParcelableExtra(K_AUTOPLAY_INTENT);
					this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
				} else if (action.equals(ACTION_DELETE)) {
					fromUri = intent.getStringExtra(K_FROM_URI);
					this.deleteCacheFile(fromUri);
				}
			}
		}

		return START_NOT_STICKY;
	}

	public static AudioCacheMap findCache(String filename) {
		// Returns null for a null or empty name, or before any map has been registered.
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	/**
	 * Passing a null cache removes the entry for that name; a null or empty name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Makes preloadCache skip this file from then on. apply() writes the flag asynchronously, but
	 * later reads through the same prefs object already see it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean(NOTFOUND_PREFIX + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * A name with no registered map gets a new map, and loading of that file starts. A registered
	 * map is adopted instead. Either way, with mergeWithCurrent the current in-memory entries are
	 * first merged into it, and the name becomes currentFilename.
	 */
	private void selectCache(String filename, boolean mergeWithCurrent) {
		// The name decides the path: with no registered map a fresh one is created, otherwise the
		// registered map is adopted.
		AudioCacheMap cache = findCache(filename);
		if (cache == null) {
			AudioCacheMap current = this.cache;
			// The old map is kept in current only so its entries can be merged into the new one.
			this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
			if (mergeWithCurrent) {
				this.cache.mergeFrom(current);
			}
			this.cache.stateListener = cacheListener;
			registerCache(filename, this.cache);
			// Loading is asynchronous. When LOADED arrives for the current name, that handler
			// calls this method again; the registered map is then found and, if it is a different
			// object, absorbs the in-memory entries.
			startLoading(filename);
		} else {
			// An adopted map may still carry listeners from an earlier instance, so both are
			// reattached here.
			cache.deleteListener = deleteCallback;
			cache.stateListener = cacheListener;
			// The identity check avoids merging a map into itself.
			if (mergeWithCurrent && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}

		this.currentFilename = filename;
	}

	private void saveCurrent() {
		// Nothing is written unless a change was recorded after the last completed save.
		if (isChangedSinceSave()) {
			startSaving(currentFilename, cache);
		}
	}

	private void saveFile(String filename) {
		// Unlike saveCurrent, this saves without the change check; switchFile and the SAVE action
		// rely on it.
		startSaving(filename, cache);
	}

	private boolean isChangedSinceSave() {
		// Example: a status change at 1000 ms with the last completed save at 900 ms gives true.
		// Both fields start at 0, so a new instance reports no change.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Progress updates mutate this same builder, so content text and
		// progress carry over to the next build.
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	private void showForeground(Notification notification) {
		// Each queued download adds one to the counter, and all share one notification id, so
		// repeated calls update a single notification.
		++this.activeDownloads;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	public final boolean hasItem(String uri) {
		// After onDestroy nulls cache, these queries return neutral values: false, NONE, -1, empty
		// strings or CacheItem.empty(). The setters below quietly do nothing.
		return this.cache != null && this.cache.contains(uri);
	}

	public final boolean isDownloaded(String uri) {
		return this.cache != null && this.cache.isDownloaded(uri);
	}

	@Override
	public final CacheItem.CacheStatus getItemState(String uri) {
		return this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final int getItemProgress(String uri) {
		return this.cache != null ? this.cache.getProgress(uri) : -1;
	}

	public final void setItemState(String uri, CacheItem.CacheStatus state) {
		if (this.cache != null) {
			this.cache.setStatus(uri, state);
		}
	}

	public final void setItemRank(String uri, int rank) {
		if (this.cache != null) {
			this.cache.setRank(uri, rank);
		}
	}

	public final void setItemDownloaded(String uri, boolean flag) {
		if (this.cache != null) {
			this.cache.setDownloaded(uri, flag);
		}
	}

	public final void setItemRankAndState(String uri, int rank, CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setRankAndStatus(uri, rank, status);
		}

	}

	public final CacheItem getItem(String uri) {
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}

	public final String getItemPath(String uri) {
		return this.cache != null ? this.cache.getPath(uri) : "";
	}

	public final String getItemDisplayName(String uri) {
		return this.cache != null ? this.cache.getDisplayName(uri) : "";
	}

	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getDirectory() : "";
	}

	/**
	 * The absolute path of a stored cache file name in the cache directory.
	 */
	public final String getCachedFilePath(String fileName) {
		// Resolves fileName relative to the cache directory; it is empty when there is no map.
		return this.cache != null ? new File(this.cache.getDirectory(), fileName).getAbsolutePath() : "";
	}

	public final boolean download(String fromUri, boolean autoplay) {
		// A plain request: it never forces a re-download and carries no autoplay PendingIntent.
		return this.startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * A URI that is already pending returns true without a second request. Only a download that is
	 * queued enters the foreground and counts as active; the offline, already-downloaded and
	 * empty-URI returns leave both as they are.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
									   PendingIntent autoplayIntent) {
		// An already pending URI returns true before any other check, even when offline, so
		// repeated taps do not start duplicate downloads.
		if (this.isPendingDownload(fromUri)) {
			return true;
		} else {
			if (this.cache != null && fromUri != null && fromUri.length() > 0) {
				File folder;
				// Cached only counts when the file still exists. If it was removed, the code falls
				// through and downloads it again.
				if (!overwrite && this.cache.isDownloaded(fromUri)) {
					String cacheFile = this.cache.getPath(fromUri);
					folder = new File(cacheFile);
					if (folder.exists()) {
						// Marked READY and reported as already cached; the foreground and the
						// counter are untouched.
						this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
						this.broadcastAlreadyInCache(fromUri, cacheFile);
						return true;
					}
				}

				// Offline returns false without any status change, so the item keeps whatever
				// state it had.
				if (!ConnectivityUtils.isNetworkAvailable()) {
					return false;
				} else {
					Notification notification = this.getNotificationBuilder().setContentText("").build();
					// Foreground is entered and counted before the downloader starts, so every
					// later end broadcast has a matching increment to undo.
					showForeground(notification);
					// Setting QUEUED triggers cacheListener, which sends a STATUS_CHANGE
					// broadcast.
					this.cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
					folder = new File(this.cache.getDirectory());
					// mkdirs returns false when the directory already exists; the result is not
					// checked.
					folder.mkdirs();
					String targetName = this.cache.createFilename(fromUri);
					// The target name is stored before getPath is called below, so the path passed
					// to the downloader includes it.
					this.cache.setFilename(fromUri, targetName);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(K_FROM_URI, fromUri);
					downloadIntent.putExtra(K_TO_PATH, this.cache.getPath(fromUri));
					downloadIntent.putExtra(K_ACCEPT_HEADER, "audio/*");
					downloadIntent.putExtra(K_AUTOPLAY, autoplay);
					// Tags the request with the cache it belongs to, so FileDownloaderReceiver can
					// tell whether results are for the cache that is current when they arrive.
					downloadIntent.putExtra(K_AUDIO_CACHE_FILENAME, this.currentFilename);
					downloadIntent.putExtra(K_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloadIntent.putExtra(K_AUTOPLAY_INTENT, autoplayIntent);
					}

					// Always false here, whatever the overwrite argument; that argument only skips
					// the already-cached shortcut above.
					downloadIntent.putExtra(K_OVERWRITE, false);
					// HTML responses are passed to the downloader as an unacceptable MIME type.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra(K_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
					this.startService(downloadIntent);
					// Recorded as pending only after the service start, and only on this queued
					// path.
					this.addPendingDownload(fromUri);
					return true;
				}
			} else {
				return false;
			}
		}
	}

	final boolean isPendingDownload(String uri) {
		// Null-safe: false when nothing is pending or the URI is null.
		return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
	}

	private void addPendingDownload(String uri) {
		// Created lazily; adding a URI that is already present changes nothing.
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(uri);

	}

	public final void cancelDownload(String uri) {
		// Only QUEUED or DOWNLOADING items get a cancel request. The counter and pending set are
		// not touched here; they change when the downloader's CANCELLED broadcast arrives.
		if (this.cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheStatus itemState = this.cache.getStatus(uri);
			if (itemState == CacheItem.CacheStatus.QUEUED || itemState == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("cloud.torviria.tunaijitahfid.FileDownloader.action.CANCEL", null,
						this.getApplicationContext(), FileDownloader.class);
				intent.putExtra(K_FROM_URI, uri);
				intent.putExtra(K_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(K_AUDIO_CACHE_FILENAME, this.currentFilename);
				this.startService(intent);
			}

		}
	}

	public final boolean deleteCacheFile(String uri) {
		// Returns false for an empty URI, when offline, or when the item is not downloaded.
		// Otherwise it returns true right away, and the outcome of the asynchronous delete arrives
		// later as DELETED or ERROR.
		if (this.cache != null && uri != null && uri.length() > 0) {
			if (!ConnectivityUtils.isNetworkAvailable()) {
				return false;
			} else if (!this.cache.isDownloaded(uri)) {
				return false;
			} else {
				final String path = this.cache.getPath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// Only after a successful delete is the item marked not downloaded and
						// READY; a failure leaves its state unchanged.
						AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
							@Override
							public final void onComplete(boolean success) {
								if (success) {
									cache.setDownloaded(uri, false);
									cache.setStatus(uri, CacheItem.CacheStatus.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						fileDeleter.execute(path);
					} else {
						// A file that is already gone is reset at once without a DELETED
						// broadcast.
						this.cache.setDownloaded(uri, false);
						this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}

	public final void preloadCache(String filename) {
		// filename must not be null, since length() is called on it first.
		if (filename.length() > 0) {
			boolean notFoundPreviously = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
				if (prefs != null) {
					notFoundPreviously = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
				}
			}

			// Files previously marked not found, and the current file, are skipped. These loads
			// are not tracked in loadingFilename, so each call starts a loader.
			if (!notFoundPreviously && !filename.equals(currentFilename)) {
				Intent preloadIntent = new Intent(this, AudioCacheLoader.class);
				preloadIntent.putExtra(K_FILENAME, filename);
				// Makes the loader's reply take the merge-and-delete branch of
				// AudioCacheLoaderReceiver.
				preloadIntent.putExtra(K_MERGE_AND_DELETE, true);
				this.startService(preloadIntent);
			}
		}
	}

	/**
	 * Example: current A and new B: A's map is registered and saved under A, then B is selected
	 * without merging. With no current name, B is selected and absorbs the unsaved in-memory
	 * entries. The same name does nothing.
	 */
	public final void switchFile(String newFilename) {
		if (newFilename.length() > 0) {
			if (this.cache != null) {
				if (newFilename.equals(this.currentFilename)) {
					return;
				}

				if (this.currentFilename != null && this.currentFilename.length() > 0) {
					registerCache(this.currentFilename, this.cache);
					this.saveFile(this.currentFilename);
				} else {
					this.selectCache(newFilename, true);
					return;
				}
			}

			// Also reached when cache is null, so no old entries are merged.
			this.selectCache(newFilename, false);
		}
	}

	final void startLoading(String filename) {
		// A name that is already loading is dropped, so at most one load per name is in flight.
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(K_FILENAME, filename);
			// Set before the service starts, so loader broadcasts for this name match the guard.
			this.loadingFilename = filename;
			this.startService(loaderIntent);
			if (filename.equals(this.queuedFilename)) {
				this.queuedFilename = "";
			}
		}
	}

	private void startSaving(String filename, AudioCacheMap cache) {
		// A name equal to savingFilename is dropped. Any other name replaces the guard, so an
		// earlier save's outcome broadcast no longer matches and is ignored.
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(this.savingFilename)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				// Registered before the saver starts, so the map is in cacheMaps under the name
				// sent in the intent.
				registerCache(filename, cache);
				saveIntent.putExtra(K_FILENAME, filename);
				this.savingFilename = filename;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	private void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_STATUS_CHANGE);
		statusIntent.addCategory(BROADCAST_CATEGORY);
		// The status travels as its enum constant name.
		statusIntent.putExtra(K_STATUS, status.name());
		statusIntent.putExtra(K_FILE, uri);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory(BROADCAST_CATEGORY);
		downloadedIntent.putExtra(K_FROM_URI, fromUri);
		downloadedIntent.putExtra(K_TO_PATH, toPath);
		this.broadcastManager.sendBroadcast(downloadedIntent);
	}

	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(BROADCAST_CATEGORY);
		// The generic error carries an empty file and no message.
		errorIntent.putExtra(K_FILE, "");
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(BROADCAST_CATEGORY);
		errorIntent.putExtra(K_ERROR_MESSAGE, errorMessage);
		errorIntent.putExtra(K_FILE, uri);
		// The URI is put under both K_FILE and K_FROM_URI.
		errorIntent.putExtra(K_FROM_URI, uri);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastCancelled(String filename) {
		// Carries the cache filename whose load or save was cancelled.
		Intent cancelIntent = new Intent();
		cancelIntent.setAction(BROADCAST_CANCELLED);
		cancelIntent.addCategory(BROADCAST_CATEGORY);
		cancelIntent.putExtra(K_FILENAME, filename);
		this.broadcastManager.sendBroadcast(cancelIntent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction(BROADCAST_DELETED);
		deletedIntent.addCategory(BROADCAST_CATEGORY);
		deletedIntent.putExtra(K_FROM_URI, uri);
		deletedIntent.putExtra(K_TO_PATH, path);
		this.broadcastManager.sendBroadcast(deletedIntent);
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		Intent alreadyInCacheIntent = new Intent();
		alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		alreadyInCacheIntent.addCategory(BROADCAST_CATEGORY);
		alreadyInCacheIntent.putExtra(K_FROM_URI, uri);
		alreadyInCacheIntent.putExtra(K_TO_PATH, path);
		this.broadcastManager.sendBroadcast(alreadyInCacheIntent);
	}

	final void broadcastLoaded(String requestFilename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_LOADED);
		loadedIntent.addCategory(BROADCAST_CATEGORY);
		loadedIntent.putExtra(K_FILENAME, requestFilename);
		this.broadcastManager.sendBroadcast(loadedIntent);
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(K_FILENAME);
				// Outcomes for a name other than savingFilename are ignored. Only a successful
				// save advances lastSaveTime; all three outcomes clear the guard and start any
				// queued load.
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename
							.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}

				}
			} else if ("cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(K_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename
							.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}

				}
			} else if ("cloud.torviria.tunaijitahfid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(K_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					broadcastError();
					AudioCacheService.this.savingFilename = "";
					if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename
							.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}

				}
			}

		}

		private void broadcastSaved(String filename) {
			Intent savedIntent = new Intent();
			savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
			savedIntent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
			savedIntent.putExtra(K_FILENAME, filename);
			AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String requestFilename;
			// Without merge-and-delete, a loaded file is adopted only if it is still the current
			// name, and it is merged with the in-memory entries. A late load for a file switched
			// away from is dropped.
			if ("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				requestFilename = intent.getStringExtra(K_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(K_MERGE_AND_DELETE, false);
				if (requestFilename != null && requestFilename.length() > 0) {
					if (!mergeAndDelete) {
						if (requestFilename.equals(AudioCacheService.this.currentFilename)) {
							AudioCacheService.this.selectCache(requestFilename, true);
							if (requestFilename.equals(AudioCacheService.this.queuedFilename)) {
								AudioCacheService.this.queuedFilename = "";
							}

							// Marks the merged result as unsaved, so the next saveCurrent writes
							// it back.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(requestFilename);
							AudioCacheService.this.loadingFilename = "";
						}

					} else {
						// Merge the preloaded cache into the current one and delete its file
						boolean mergeCompleted = false;
						if (requestFilename.length() > 0 && !requestFilename.equals(AudioCacheService.this
								.currentFilename)) {
							// Merging needs a registered map under that name; without one, nothing
							// changes and no LOADED broadcast is sent.
							AudioCacheMap cache = findCache(requestFilename);
							if (cache != null) {
								cache.deleteListener = AudioCacheService.this.deleteCallback;
								cache.stateListener = AudioCacheService.this.cacheListener;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									// The preloaded map absorbs the current entries and then
									// becomes the current map, registered under currentFilename.
									cache.mergeFrom(AudioCacheService.this.cache);
								}

								AudioCacheService.this.cache = cache;
								registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
								// getFileStreamPath resolves the name in the app's private files
								// directory. The old file is deleted and marked not found, so
								// later preloads skip it, and its registry entry is dropped.
								File file = AudioCacheService.this.getFileStreamPath(requestFilename);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter
											.DeleteCallback() {
										@Override
										public final void onComplete(boolean success) {
										}
									});
									fileDeleter.execute(filePath);
								}

								AudioCacheService.markNotFound(AudioCacheService.this, requestFilename);
								if (AudioCacheService.cacheMaps != null) {
									AudioCacheService.cacheMaps.remove(requestFilename);
								}

								mergeCompleted = true;
							}
						}

						if (mergeCompleted) {
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(requestFilename);
						}

					}
				}
			} else if ("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				requestFilename = intent.getStringExtra(K_FILENAME);
				// Only the load in flight is reported; other names are ignored.
				if (requestFilename != null && requestFilename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(requestFilename);
					AudioCacheService.this.loadingFilename = "";
				}

			} else if ("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				requestFilename = intent.getStringExtra(K_FILENAME);
				// A missing preload file is only marked so later preloads skip it. A missing
				// regular load sends the generic error without marking anything.
				if (intent.getBooleanExtra(K_MERGE_AND_DELETE, false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, requestFilename);
				} else {
					if (requestFilename != null && requestFilename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}

				}
			} else if ("cloud.torviria.tunaijitahfid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				requestFilename = intent.getStringExtra(K_FILENAME);
				// Errors from merge-and-delete preloads are ignored.
				if (!intent.getBooleanExtra(K_MERGE_AND_DELETE, false)) {
					if (requestFilename != null && requestFilename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}

				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(K_AUDIO_CACHE_FILENAME);
			// Computed per broadcast from the tag startDownload added. Events from other caches
			// are still applied in memory when the current map holds the URI; receivers are
			// unregistered before onDestroy nulls cache, so cache is set here.
			boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
			String fromUri;
			String toPath;
			if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra(K_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache
						.contains(fromUri))) {
					toPath = intent.getStringExtra(K_TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Adds the URI to pendingDownloads, where it may already be; the DOWNLOADING
					// event is then relayed as this service's own broadcast.
					addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(BROADCAST_CATEGORY);
					downloadingIntent.putExtra(K_FROM_URI, fromUri);
					downloadingIntent.putExtra(K_TO_PATH, toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra(K_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache
							.contains(fromUri)) {
						toPath = intent.getStringExtra(K_TO_PATH);
						// The downloaded flag is set before the status, so listeners that react to
						// DOWNLOADED already see the item as downloaded.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(K_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra(K_AUTOPLAY_INTENT);
							if (pi != null) {
								try {
									// A cancelled PendingIntent is ignored, so autoplay fails
									// quietly.
									pi.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// Evaluated before the URI is removed below, since removal would make
						// isPendingDownload false.
						boolean decreaseCount = isCurrentCache || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);
						if (decreaseCount) {
							--activeDownloads;
							// When the last active download ends, the cache is saved if it
							// changed, and the foreground notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// Downloads tagged for another cache file are recorded there through
					// AudioCacheUpdater. This can run together with the in-memory update above
					// when the current map also holds the URI.
					if (!isCurrentCache) {
						// Record the download in the cache file it belongs to
						toPath = intent.getStringExtra(K_TO_PATH);
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri
								.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent(
									"cloud.torviria.tunaijitahfid.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras, autoplay among them, are copied first,
								// and the explicit puts below override the matching keys.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra(K_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updateIntent.putExtra(K_KEY, fromUri);
							updateIntent.putExtra(K_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this,
									updateIntent);
						}
					}

				}
			} else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra(K_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache
						.contains(fromUri))) {
					long progress = intent.getLongExtra(K_PROGRESS_BYTES, 0L);
					long total = intent.getLongExtra(K_TOTAL_BYTES, 0L);
					String filename = intent.getStringExtra(K_TO_PATH);
					if (filename != null) {
						// Keeps only the last path segment, trying '/' and then '\\'; for example
						// "/data/cache/a.mp3" shows as "a.mp3".
						int pos = filename.lastIndexOf('/');
						if (pos < 0) {
							pos = filename.lastIndexOf('\\');
						}

						if (pos >= 0) {
							filename = filename.substring(pos + 1);
						}
					} else {
						filename = "";
					}

					Notification notification = getNotificationBuilder().setContentText(filename)
							.setProgress((int) total, (int) progress, false).build();
					// Re-posting under the foreground id replaces the notification that
					// startForeground showed.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

			} else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra(K_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache
							.contains(fromUri)) {
						// The status changes for any matching item. The counter only drops for
						// current-cache downloads or pending URIs, which matches the increments
						// made in startDownload.
						cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
						if (isCurrentCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

				}
			} else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra(K_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache
							.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						// Failures with a message send a detailed error; others send the generic
						// one.
						String errorMessage = intent.getStringExtra(K_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}

						if (isCurrentCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			String path;
			if ("cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra(K_KEY);
				if (key != null && key.length() > 0) {
					path = intent.getStringExtra(K_PATH);
					boolean autoplay = intent.getBooleanExtra(K_AUTOPLAY, false);
					// The updater's SAVED broadcast is treated as download completion. Autoplay
					// fires if requested, then DOWNLOADED is broadcast in either branch, but only
					// a pending key releases a count.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(K_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					if (AudioCacheService.this.isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}

					} else {
						broadcastDownloaded(key, path);
					}
				}

			} else if ("cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra(K_KEY);
				if (key != null && key.length() > 0) {
					// Cancel and error send no broadcast here; they only release the pending entry
					// and the foreground count.
					if (AudioCacheService.this.isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("cloud.torviria.tunaijitahfid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra(K_KEY);
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
