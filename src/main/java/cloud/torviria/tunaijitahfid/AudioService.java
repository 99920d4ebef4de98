/*
 * Owns the single MediaPlayer and drives it from start commands, player callbacks and direct calls
 * through the bound LocalBinder. A PLAY either plays at once or, for another playlist that comes
 * with a load PendingIntent, records a pending request; deliverPlaylist completes it on the main
 * thread once the manager reports the playlist. Every state change goes through setState, which
 * copies the state into the shared playlist, writes the cache status, broadcasts, and enters or
 * leaves the foreground. With caching enabled, the service binds AudioCacheService to play
 * downloaded tracks from disk and to record status and position. A track change always releases
 * the old player through endTrack first.
 */
package cloud.torviria.tunaijitahfid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer. The screens bind it (action START) and share
 * their Playlist object with it; PLAY, PAUSE, STOP, PREV and NEXT arrive through startService.
 * The service keeps the shared playlist's current index and state up to date and reports through
 * local broadcasts. While playing it runs in the foreground with a now-playing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Player state. The names travel in the STATE extra and are read back with valueOf.
	 */
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION_PLAY = "cloud.torviria.tunaijitahfid.audio.action.PLAY";
	private static final String ACTION_PAUSE = "cloud.torviria.tunaijitahfid.audio.action.PAUSE";
	private static final String ACTION_STOP = "cloud.torviria.tunaijitahfid.audio.action.STOP";
	private static final String ACTION_PREV = "cloud.torviria.tunaijitahfid.audio.action.PREV";
	private static final String ACTION_NEXT = "cloud.torviria.tunaijitahfid.audio.action.NEXT";
	private static final String ACTION_CACHE_START = "cloud.torviria.tunaijitahfid.AudioCache.action.START";

	private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "cloud.torviria.tunaijitahfid.broadcast.ERROR";

	private static final String EXTRA_STATE = "cloud.torviria.tunaijitahfid.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE";
	private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.tunaijitahfid.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "cloud.torviria.tunaijitahfid.extra.SEEK_POSITION";
	private static final String EXTRA_FILE = "cloud.torviria.tunaijitahfid.extra.FILE";
	private static final String EXTRA_TRACK_INDEX = "cloud.torviria.tunaijitahfid.extra.TRACK_INDEX";
	private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE";
	private static final String EXTRA_SEEK_TO = "cloud.torviria.tunaijitahfid.extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.tunaijitahfid.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.tunaijitahfid.extra.PLAYLIST_LOAD_INTENT";

	// extras of the notification's list screen intent, read in the list screens' onCreate
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String NOTIFICATION_CHANNEL = "audio_player";
	/**
	 * Interval of the position broadcasts and of the cache rank writes while playing.
	 */
	private static final long POSITION_INTERVAL_MS = 1000;

	/**
	 * The live instance, for the static hooks the playlist managers call from their worker threads.
	 */
	private static volatile AudioService runningService;

	public PlaybackState state = PlaybackState.Stopped;
	/**
	 * Who started playback; the screens write 2 and react only to 2. A PLAY without PLAYER_TYPE
	 * keeps the value.
	 */
	public int playerType;
	/**
	 * Index in the playlist of the track in the player, -1 before any.
	 */
	public int currentIndex = -1;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.getEmpty();
	private MediaPlayer mediaPlayer;
	/**
	 * True from onPrepared until the player is released; getCurrentPosition and getDuration read
	 * the player only then.
	 */
	private boolean prepared;
	private boolean autoPlay = true;
	/**
	 * A remote source that is not played from the cache; setState uses it to choose STREAMING or
	 * PLAYING for the cache entry.
	 */
	private boolean streaming;
	private boolean playingFromCache;
	/**
	 * A seek in ms asked for before onPrepared; -1 or 0 both mean start from the beginning.
	 */
	private int pendingSeek = -1;
	private String nowPlayingTitle = "";

	// a PLAY waiting for its playlist from onPlaylistLoaded / onPlaylistExpanded
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeekTo;

	private boolean cacheEnabled;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;
	/**
	 * A main-looper handler, so the position updater runs on the thread that uses the player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Once a second while playing: the position goes out as POSITION_CHANGED and into the cache.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable posts itself again only while Playing; startPlayer, pausePlayback and
			// endTrack remove it first, so at most one copy is queued.
			if (state == PlaybackState.Playing) {
				sendPosition(getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this callback runs, cacheService is null, so writeCache and the cache check in
			// play are skipped for tracks started earlier.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that deliverPlaylist, posted from worker threads, can reach this instance.
		runningService = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Low importance: the now-playing notification makes no sound.
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder that holds this service, through which the screens call
		// the public methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without TRACK_INDEX the playlist's current track is played; with no playlist yet the
			// value is -1, which play turns into 0.
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
			int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Loading is asked for only when the id differs from the adopted playlist's; the same
			// id plays from the object already held.
			if ((playlistId != null) && (loadIntent != null)
					&& ((playlist == null) || !playlistId.equals(playlist.id))) {
				// Another playlist: its manager loads the saved file and hands it to
				// onPlaylistLoaded, which plays the track then.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				pendingSeekTo = seekTo;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent drops the pending request, so a playlist that
					// arrives later will not start playing.
					pendingPlaylistId = null;
				}
			} else {
				play(trackIndex, seekTo);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pausePlayback();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREV.equals(action)) {
			// The playlist's new current index is played only when the move succeeds; a false
			// result leaves playback as it is.
			if ((playlist != null) && playlist.moveToPrevious())
				play(playlist.getCurrentIndex(), -1);
		} else if (ACTION_NEXT.equals(action)) {
			// MANUAL marks a move the user asked for; onCompletion passes AUTOMATIC instead.
			if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceMode.MANUAL))
				play(playlist.getCurrentIndex(), -1);
		}
		// START_NOT_STICKY: a killed service is not restarted just to be sent a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops before unbinding the cache, so endTrack can still write the last position.
		stopPlayback();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Cleared only when it is this instance, so a newer service created meanwhile keeps its
		// slot.
		if (runningService == this)
			runningService = null;
		super.onDestroy();
	}

	/**
	 * A saved playlist was read by a playlist manager (worker thread).
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/**
	 * A playlist manager finished expanding the playlist with this id (worker thread).
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	private static void deliverPlaylist(final Playlist loadedPlaylist) {
		if (loadedPlaylist == null)
			return;
		// Posts to the main thread, where the player and the pending fields are used, and reads
		// runningService when it runs, so a service destroyed meanwhile gets nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service != null)
					service.playLoadedPlaylist(loadedPlaylist);
			}
		});
	}

	/**
	 * Plays the waiting PLAY once a playlist with its id and track arrives.
	 */
	private void playLoadedPlaylist(Playlist loadedPlaylist) {
		// Ignored unless a PLAY is waiting for this id and its track index exists in the loaded
		// list; a playlist that does not match leaves the request pending.
		if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(loadedPlaylist.id)
				|| !loadedPlaylist.isValidIndex(pendingTrackIndex))
			return;
		pendingPlaylistId = null;
		// The loaded object becomes the shared playlist before play, because play reads it.
		setPlaylist(loadedPlaylist);
		play(pendingTrackIndex, pendingSeekTo);
	}

	/**
	 * Starts the track at trackIndex (-1: the first), from seekTo ms when it is above 0. The track
	 * already in the player keeps playing, or resumes when paused.
	 */
	private void play(int trackIndex, int seekTo) {
		if (playlist == null)
			return;
		if (trackIndex == -1)
			trackIndex = 0;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Same index and same track in a live player: a paused player resumes, and a playing or
		// preparing one is left alone, so a repeated PLAY does not restart it.
		if ((mediaPlayer != null) && (trackIndex == currentIndex) && item.isSameTrack(currentItem)) {
			if (state == PlaybackState.Paused) {
				if (seekTo >= 0)
					mediaPlayer.seekTo(seekTo);
				startPlayer();
			}
			if (state != PlaybackState.Stopped)
				return;
		}

		// Stores the old track's position and releases its player before anything changes, because
		// writeCache keys on currentItem, which is replaced below.
		endTrack(-1);
		playlist.setCurrentIndex(trackIndex);
		currentIndex = trackIndex;
		currentItem = item;
		pendingSeek = seekTo;
		// A downloaded cache copy is used before the source; only a remote source without such a
		// copy counts as streaming.
		playingFromCache = (cacheService != null) && cacheService.isDownloaded(item.fileUrl);
		streaming = !playingFromCache && item.isRemote();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (playingFromCache) {
				mediaPlayer.setDataSource(cacheService.getItemPath(item.fileUrl));
			} else if (item.isEmbedded()) {
				// assets/<playlist folder>/<file>
				String folder = playlist.audioFolder;
				// Example: audioFolder "quran" and fileUrl "001.mp3" open assets/quran/001.mp3;
				// with no folder the name is used as it is.
				String assetPath = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.fileUrl : item.fileUrl;
				AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				mediaPlayer.setDataSource(item.fileUrl);
			}
		} catch (IOException | RuntimeException e) {
			// The RuntimeException branch also covers an argument or player state that
			// setDataSource rejects; reportError releases the player and reports Stopped.
			reportError();
			return;
		}

		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		// TRACK_CHANGED goes out before Preparing, so the screens know the new index when the
		// state arrives.
		send(trackIntent);
		setState(PlaybackState.Preparing);
		// Returns at once; onPrepared or onError follows later on the main looper.
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		// Only positive seeks are applied: the 0 from onCompletion and -1 both start from the
		// beginning.
		if (pendingSeek > 0)
			player.seekTo(pendingSeek);
		// Cleared so a seekTo during the next track's Preparing starts from a clean value.
		pendingSeek = -1;
		if (autoPlay)
			startPlayer();
		else
			setState(PlaybackState.Paused);
	}

	/**
	 * Advances by the playlist's repeat mode and order, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		// Rank 0 resets the finished track's stored position, so the track starts over next time.
		endTrack(0);
		if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC))
			play(playlist.getCurrentIndex(), 0);
		else
			setState(PlaybackState.Stopped);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// endTrack stores the position and releases the player before reportError, whose own
		// release then finds no player.
		endTrack(-1);
		reportError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void startPlayer() {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		// Removing first keeps a single update loop when startPlayer runs again.
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
	}

	private void pausePlayback() {
		if ((mediaPlayer != null) && (state == PlaybackState.Playing)) {
			mediaPlayer.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlaybackState.Paused);
			// Sent after the state change, so the last position before the pause is stored and
			// shown.
			sendPosition(getCurrentPosition());
		}
	}

	private void stopPlayback() {
		// A stop also drops a PLAY that is still waiting for its playlist.
		pendingPlaylistId = null;
		// Also runs when there is no player but the state is not Stopped, so the screens always
		// end with Stopped.
		if ((mediaPlayer != null) || (state != PlaybackState.Stopped)) {
			endTrack(-1);
			setState(PlaybackState.Stopped);
		}
	}

	/**
	 * Releases the player. The track's cache entry gets STOPPED and the rank (the current position
	 * when rank is -1).
	 */
	private void endTrack(int rank) {
		if (mediaPlayer != null) {
			handler.removeCallbacks(positionUpdater);
			// Rank -1 means taking the player's position now, before release. Example: a stop at
			// 83 s stores 83000 with STOPPED, while onCompletion passes 0; a track that never
			// prepared gives -1, and no rank is written.
			writeCache(CacheItem.CacheStatus.STOPPED, (rank == -1) ? getCurrentPosition() : rank);
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
		}
	}

	/**
	 * The player is already released; the screens get Stopped, then ERROR with the message.
	 */
	private void reportError() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
		}
		// Stopped is broadcast before ERROR, so the screens reset first and then show the message.
		setState(PlaybackState.Stopped);
		Intent errorIntent = new Intent(BROADCAST_ERROR);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, getTrackName()));
		send(errorIntent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The shared playlist gets the same state, so screens that hold it see the same value.
		if (playlist != null)
			playlist.state = newState;

		// Preparing and Stopped write no status here; endTrack writes STOPPED.
		if (newState == PlaybackState.Playing)
			writeCache(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING, -1);
		else if (newState == PlaybackState.Paused)
			writeCache(CacheItem.CacheStatus.PAUSED, -1);

		Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
		stateIntent.putExtra(EXTRA_STATE, newState.name());
		stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The item is Parcelable, so the whole current item travels in the broadcast.
		stateIntent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		send(stateIntent);

		String title = getNowPlayingTitle();
		// NOW_PLAYING_TEXT_CHANGED carries no data and is sent only when the title text changes,
		// such as from no_track to the track's name.
		if (!title.equals(nowPlayingTitle)) {
			nowPlayingTitle = title;
			send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}

		// In the foreground only while Playing; Preparing leaves the current notification in
		// place, so a change of track from Playing keeps it up, while Paused and Stopped remove
		// it.
		if (newState == PlaybackState.Playing)
			startForeground(R.id.audio_player_notification, buildNotification());
		else if (newState != PlaybackState.Preparing)
			stopForeground(STOP_FOREGROUND_REMOVE);
	}

	/**
	 * Tapping it opens the list screen named by the playlist id ("Podcast26295/…"), asking it to
	 * play the current track, which goes on playing.
	 */
	private Notification buildNotification() {
		Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL)
				.setContentTitle(getNowPlayingTitle())
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		String playlistId = (playlist != null) ? playlist.id : null;
		// Example: id "Podcast26295/list" opens the activity Podcast26295 of this package; an id
		// without a slash, or one that starts with a slash, gives a notification with no tap
		// action.
		int slash = (playlistId != null) ? playlistId.indexOf('/') : -1;
		if (slash > 0) {
			Intent intent = new Intent();
			intent.setClassName(this, AudioService.class.getPackage().getName() + "." + playlistId.substring(0, slash));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_AUTOPLAY_TRACK, currentIndex);
			intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
			// Request code 0 with UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
			// each time; IMMUTABLE stops the receiver from changing it.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void sendPosition(int position) {
		// A null status means only the rank is written, and writeCache skips a position of -1.
		writeCache(null, position);
		Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
		positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
		positionIntent.putExtra(EXTRA_FILE, currentItem.fileUrl);
		send(positionIntent);
	}

	/**
	 * Only with the cache enabled and bound. A null status or a negative rank is not written.
	 */
	private void writeCache(CacheItem.CacheStatus status, int rank) {
		String key = currentItem.fileUrl;
		// Both the flag and the binding are needed: disabling the cache unbinds at once, and a
		// bind still in progress has no service yet.
		if (!cacheEnabled || (cacheService == null) || (key == null) || (key.length() == 0))
			return;
		if (status != null)
			cacheService.setItemState(key, status);
		if (rank >= 0)
			cacheService.setItemRank(key, rank);
	}

	private void send(Intent intent) {
		// Receivers must list CATEGORY_DEFAULT in their filter to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Adopts the caller's object; from now on the service keeps its current index and state.
	 */
	public void setPlaylist(Playlist playlist) {
		// The caller's object is kept as it is, so its index and state change under the caller as
		// the service plays.
		this.playlist = playlist;
		if (playlist != null)
			playlist.state = state;
	}

	public int getPlayerType() {
		return playerType;
	}

	/**
	 * While enabled, the service binds AudioCacheService, writes each track's status and position
	 * there and plays downloaded tracks from their cache file.
	 */
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
		if (enabled && !cacheBound) {
			// bindService reports whether a bind was started; on false, cacheBound stays false and
			// a later enable tries again.
			cacheBound = bindService(new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		} else if (!enabled && cacheBound) {
			// The reference is dropped here, because onServiceDisconnected is not called for a
			// normal unbind.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
	}

	/**
	 * Whether a prepared track starts by itself (true by default).
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Milliseconds, -1 without a prepared track.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Milliseconds, -1 without a prepared track.
	 */
	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	public boolean isPrepared() {
		return (mediaPlayer != null) && prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean hasNowPlaying() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * The current track's title (its source when untitled), or R.string.no_track when stopped.
	 */
	public String getNowPlayingTitle() {
		// fileUrl is also tested for null, because an item read from a Parcel can carry a null
		// source.
		if ((state == PlaybackState.Stopped) || (currentItem.fileUrl == null) || (currentItem.fileUrl.length() == 0))
			return getString(R.string.no_track);
		return getTrackName();
	}

	/**
	 * The current track's title, or its source when it has none.
	 */
	private String getTrackName() {
		return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.fileUrl;
	}

	/**
	 * True while the current track comes from the network.
	 */
	public boolean isStreamingNow() {
		return (mediaPlayer != null) && streaming;
	}

	/**
	 * True while the current track comes from its downloaded cache file.
	 */
	public boolean isPlayingFromCache() {
		return (mediaPlayer != null) && playingFromCache;
	}

	/**
	 * Never null: the empty item before any track.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int milliseconds) {
		if (isPrepared()) {
			// The seek is reported at once with the target position instead of waiting for the
			// player.
			mediaPlayer.seekTo(milliseconds);
			sendPosition(milliseconds);
		} else if (state == PlaybackState.Preparing) {
			// During Preparing the seek is kept for onPrepared; when stopped it is dropped.
			pendingSeek = milliseconds;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Written straight into the shared playlist, so it applies at the next advance.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlayOrder getPlaylistOrder() {
		// SEQUENTIAL when there is no playlist.
		return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public String getPlayAction() {
		// The action strings are private, so clients build their PLAY, PAUSE, STOP, PREV and NEXT
		// intents from these getters.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
