/*
 * Lists podcast tracks, plays them through a bound audio service and tracks downloads through a
 * bound audio cache service, with context actions for playback, download, delete, share, metadata
 * and ringtone sounds. The playlist is built at once from string-array resources or, when those
 * are expandable, loaded, expanded and saved by a playlist manager service that answers by local
 * broadcast. onStart binds both services and registers four local receivers; onStop saves, cancels
 * the sync task, unbinds and unregisters. The playlist, audioService and cacheService fields are
 * shared by connections, receivers, menu handlers and CacheSyncTask, which reconciles cache
 * entries with disk files and playback state.
 */
package cloud.torviria.tunaijitahfid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast26295 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable is its only
	 * use here, with the "material" key.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Static and shared by all instances; onCreateItemContextMenu adds the download and
	 * download-and-play entries only while this is true.
	 */
	private static boolean downloadOptionsEnabled;

	/**
	 * Set when the service connection reports in and cleared in onDestroy; every use below checks
	 * for null because the binding is asynchronous and may not have completed.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and cleared in onStop after unbinding, so it is non-null only between
	 * a completed bind and the next stop.
	 */
	private AudioCacheService cacheService;

	/**
	 * Holds the latest CacheSyncTask. A new task is created on each service connection and on each
	 * cache LOADED broadcast for this screen's files, and onStop cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * cacheBindRequested is set when bindService is issued and cacheBound when the connection
	 * arrives; onStart checks both so it never binds twice, and onStop unbinds when either is set,
	 * covering a bind still in flight.
	 */
	private boolean cacheBound, cacheBindRequested;
	/**
	 * The receivers are non-null only between onStart and onStop; onStart registers one only when
	 * its field is null, which prevents duplicate registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its children and onSaveInstanceState reads
	 * the scroll view's Y offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved and restored so a recreated dialog reopens
	 * at the same place in a long description.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, written by showTrackInfo and copied to and from the
	 * instance state bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The list's data: built in onCreate, or replaced with the manager's instance on LOADED and
	 * EXPANDED, or with the service's instance when the service already plays the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private String statusText;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
	 * goes through the manager service, the refresh menu item is offered, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Start track 0 once the service connects or the adapter is refreshed; cleared after either
	 * attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Track to start automatically, read from the "AutoPlayTrack" intent extra; -1 means none. It
	 * wins over autoPlayPending and is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean configurationRetained;
	/**
	 * progressPending records a refresh animation requested before the menu item existed;
	 * needRefreshAction decides whether the menu keeps the refresh item at all. Both survive
	 * recreation through the bundle.
	 */
	private boolean progressPending, needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True while the track info dialog should be visible; both of its dismiss listeners clear it
	 * so a later recreation does not reopen it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose metadata is being fetched; a non-null value restored from the bundle tells
	 * onCreate that a fetch was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL compared by hasNewHtml; a live stream whose URL equals it gets no page fetch. Volatile
	 * so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Reread from PodcastPreferences in every onStart, so a preference change takes effect when
	 * the screen is shown again.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Reused by setRepeatMode so rapid repeat-mode changes replace the text of one toast instead
	 * of queueing several.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * String resource id of the app name, used for the share text when no track text is available.
	 */
	int fallbackTitleId = -1;
	/**
	 * Context-menu group and track index carried across the write-settings screen and the storage
	 * permission prompt; -1 means nothing pending, and every path that finishes or abandons the
	 * request resets both to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Request code for the system write-settings screen; it is kept apart from the group values 1
	 * to 3, which double as storage permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * The group id of a context menu item selects the action in onContextItemSelected, while the
	 * item id carries the track position. Groups 1 to 3 are also passed to requestPermissions so
	 * onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_VIEW_METADATA = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Actions sent to AudioService; the strings must match what that service handles, character
	 * for character.
	 */
	protected static final String INTENT_ACTION_START_SERVICE = "cloud.torviria.tunaijitahfid.audio.action.START";
	protected static final String INTENT_ACTION_PLAY = "cloud.torviria.tunaijitahfid.audio.action.PLAY";

	// intent-filter actions for broadcasts sent by the PlaylistManager service
	private static final String INTENT_ACTION_PLAYLIST_LOADED = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The four result actions plus INTENT_ACTION_PLAYLIST_LOADED are the filter of
	 * PlaylistManagerReceiver, registered in onStart.
	 */
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_SAVED = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_PLAYLIST_MANAGER_ERROR = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.broadcast.ERROR";

	/**
	 * Start, download and delete requests for AudioCacheService, used when no bound cacheService
	 * is available to call directly.
	 */
	private static final String INTENT_ACTION_CACHE_START = "cloud.torviria.tunaijitahfid.AudioCache.action.START";
	private static final String INTENT_ACTION_DOWNLOAD = "cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD";
	private static final String INTENT_ACTION_DELETE = "cloud.torviria.tunaijitahfid.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "cloud.torviria.tunaijitahfid.extra.FROM_URI";
	private static final String EXTRA_FILENAME = "cloud.torviria.tunaijitahfid.extra.FILENAME";
	private static final String EXTRA_AUTOPLAY = "cloud.torviria.tunaijitahfid.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.tunaijitahfid.extra.AUTOPLAY_INTENT";

	/**
	 * Actions handled by AudioCacheServiceReceiver; EXTRA_FROM_URI and EXTRA_FILENAME in them
	 * identify the track or cache file concerned.
	 */
	private static final String BROADCAST_ACTION_DOWNLOADED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ACTION_STATUS_CHANGE = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_ACTION_DELETED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_ACTION_LOADED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_ACTION_CANCELLED = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ACTION_CACHE_ERROR = "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE";

	// intent-filter actions for audio service broadcasts
	private static final String BROADCAST_ACTION_STATE_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED";
	/**
	 * Together with BROADCAST_ACTION_STATE_CHANGED these form the filter of AudioServiceReceiver.
	 */
	private static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ACTION_POSITION_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ACTION_TRACK_CHANGED = "cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ACTION_ERROR = "cloud.torviria.tunaijitahfid.broadcast.ERROR";

	// intent-filter actions for SetRingtone broadcasts
	private static final String SET_RINGTONE_INTENT_ACTION_RINGTONE_SET = "cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_SET";
	/**
	 * Results of SetRingtoneService, delivered to SetRingtoneReceiver.
	 */
	private static final String SET_RINGTONE_INTENT_ACTION_ERROR = "cloud.torviria.tunaijitahfid.SetRingtoneService.ERROR";

	// extras for the audio service intents and broadcasts
	private static final String EXTRA_STATE = "cloud.torviria.tunaijitahfid.extra.STATE";
	/**
	 * Extras shared by the play intents built here and the broadcasts read here; EXTRA_SEEK_TO
	 * carries the stored playback position of a track.
	 */
	private static final String EXTRA_SEEK_POSITION = "cloud.torviria.tunaijitahfid.extra.SEEK_POSITION";
	private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE";
	protected static final String EXTRA_TRACK_INDEX = "cloud.torviria.tunaijitahfid.extra.TRACK_INDEX";
	protected static final String EXTRA_PLAYLIST_ID = "cloud.torviria.tunaijitahfid.extra.PLAYLIST_ID";
	protected static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "cloud.torviria.tunaijitahfid.extra.PLAYLIST_MANAGER_PREFIX";
	protected static final String EXTRA_TITLE = "cloud.torviria.tunaijitahfid.extra.TITLE";
	protected static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.tunaijitahfid.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_SEEK_TO = "cloud.torviria.tunaijitahfid.extra.SEEK_TO";

	/**
	 * The JSON file the playlist manager loads and saves; createPlayIntent puts it into the nested
	 * load intent as well.
	 */
	private static final String PREF_PLAYLIST_FILENAME = "Podcast26295_playlist.json";
	/**
	 * Cache files: the service is switched to DEFAULT_CACHE_FILENAME and then PREF_CACHE_FILENAME
	 * is preloaded, and a LOADED broadcast for either name triggers a resync of this screen.
	 */
	private static final String PREF_CACHE_FILENAME = "Podcast26295_cache.dat";
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys; each must be the same in onSaveInstanceState and onCreate, where the values are
	 * read back.
	 */
	private static final String INSTANCE_STATE_PENDING_ITEM = "GettingTrackInfo";
	private static final String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";
	private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Preferences file holding the repeat mode. The list position, current track and player state
	 * go through getPreferences instead, which is a separate activity-private file.
	 */
	private static final String PREFS_NAME = "cloud.torviria.tunaijitahfid.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	private int lastProgress = -0x20000001;
	private int lastSeekPosition = -0x20000001;

	/**
	 * audioBindStarted is set when bindService is issued and audioConnected when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean audioConnected = false;
	private boolean audioBindStarted = false;
	/**
	 * Gates for the ringtone, notification, alarm and share context actions; each handler does
	 * nothing unless its flag is true. shareMenuVisible controls the share item in the options
	 * menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	private boolean timeVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there; metadata
	 * results and errors use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick applies the current timeVisible value and then flips it. Starting from false, the
	 * first tick hides the time view, the second shows it, and so on.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						boolean newVisible = !timeVisible;
						currentTimeView.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
						timeVisible = newVisible;
					}
				}
			}
	);

	/**
	 * Updates the seek bar and time label from the service, then reposts itself every 1000 ms
	 * while the service is playing; once playback stops it stops rescheduling.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Local copy, so the whole run works against one reference even if the field changes.
			AudioService audioService = Podcast26295.this.audioService;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report; the label then shows
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
						{
							String timeText = TimeFormat.formatPosition(position);
							currentTimeView.setText(timeText);
						}
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					// Posted on the seek bar, so it runs on the UI thread alongside that view.
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private int lastRotation = -1;

	/**
	 * Receives the audio service binding started in onStart or startPlaybackAt and aligns the
	 * service's playlist with this screen's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder; the service instance is taken from its
			// serviceReference.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			audioConnected = true;

			// With no playlist yet, nothing is synced; the playlist receiver later hands the
			// playlist over.
			if (playlist != null)
			{
				AudioService audioService = Podcast26295.this.audioService;
				if (audioService != null)
				{
					// If the service already holds a non-empty playlist with the same identity,
					// this screen adopts the service's instance so both share one current index
					// and state. A different non-empty playlist is left playing and this screen's
					// list stays separate.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						// The service has no playlist or an empty one, so this screen's playlist
						// becomes the service's.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}

					// The service's playback state is now known, so cache entries are reconciled
					// against it.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					// A specific track from the intent takes precedence over the generic start at
					// track 0; both flags are cleared so the start happens once.
					if (autoPlayTrack >= 0)
					{
						startPlaybackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						startPlaybackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// The options menu depends on audioService (goto_current_track), so it is rebuilt now
			// that the service is present.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioConnected = false;
		}
	};

	/**
	 * Receives the cache service binding and hands the service to the adapter and the sync task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;

			// Same file selection as onStart performs when already bound, so the service works on
			// this screen's cache files whenever it is visible.
			cacheService.switchFile(DEFAULT_CACHE_FILENAME);
			cacheService.preloadCache(PREF_CACHE_FILENAME);

			// Caching in the audio service is enabled only when the service plays this screen's
			// playlist.
			if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
				audioService.setCacheEnabled(true);

			// Gives the rows access to download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheApi(cacheService);

			// A sync now that the cache service is present; if the audio service is not connected
			// yet the task runs its file-only branch.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cacheService field stays set until onStop; only cacheApi and the adapter's
			// reference are cleared here.
			cacheApi = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheApi(null);
		}

	};

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * A color of -1 means no swatch color, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All four receivers are registered with this manager, so they only get broadcasts sent
		// within this app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26295_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so the app name id is resolved here on first creation.
		if (fallbackTitleId  == -1)
			fallbackTitleId  = AppHelper.getAppNameResId(this);

		// Set when a metadata fetch was interrupted by recreation; it makes the playlist load
		// below use a max age of 0.
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restores the dialog contents and flags written by onSaveInstanceState; getString
			// returns null for keys that were never stored.
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_PENDING_ITEM);
			if (pendingItem != null)
				isGettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
			// Puts the last status message back into the track title view.
			if (statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the intent asks for no automatic start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only the connection or refreshAdapter would consume this flag, and a new screen starts
		// without a generic auto play request.
		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is issued; this screen
		// waits for its broadcast instead.
		if (!Podcast26295_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26295_track_types,
					R.array.Podcast26295_track_files);
			if (playlistExpandable)
			{
				// Keeps the refresh item in the options menu.
				needRefreshAction = true;
				// The max age is 0 when a dialog or pending fetch is being restored. Otherwise it
				// is one day. The playlist manager decides what the age means.
				loadPlaylist((showingTrackInfo || isGettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Not expandable, so the whole playlist is built synchronously here and no manager
				// round trip is needed.
				Playlist.Expander builder = new Playlist.Expander(this);
				// This id must equal the one in expandPlaylist. isSamePlaylist comparisons against the
				// service's playlist decide whether playback controls act on this screen.
				builder.id = "Podcast26295/podcast_playlist_1";
				Playlist.Expander trackBuilder = builder.addTracks(this,
						R.array.Podcast26295_track_files, R.array.Podcast26295_track_titles,
						R.array.Podcast26295_track_descriptions, R.array.Podcast26295_track_types);
				// Manual sort keeps the array order; repeat mode starts OFF.
				trackBuilder.sortMode = Playlist.SortMode.MANUAL;
				trackBuilder.playOrder = getPlayOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26295_Episode";
				playlist = trackBuilder.build();
				// Creates the adapter now; the cache service is attached later by cacheConnection
				// or refreshAdapter.
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed; after recreation they came from the
			// bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26295_track_types,
						R.array.Podcast26295_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh animation while the manager expands; startRefreshProgress defers
			// it through progressPending until the menu exists.
			if (Podcast26295_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reread on each start, so changes made on the preferences screen apply after returning.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bind flag is set before bindService so a second onStart before the connection
		// arrives does not bind again.
		if ((!audioConnected) && (!audioBindStarted))
		{
			audioBindStarted = true;
			Intent intent = new Intent(INTENT_ACTION_START_SERVICE, null, this, AudioService.class);
			// Player type 2 is the value this screen gives the audio service in every intent and
			// assignment.
			intent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it.
		if ((!cacheBound) && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent(INTENT_ACTION_CACHE_START, null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache intent is built on the application context and bound with BIND_IMPORTANT
			// as well as BIND_AUTO_CREATE.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound from an earlier start: point the service back at this screen's cache
			// files.
			if (cacheService != null)
			{
				cacheService.switchFile(DEFAULT_CACHE_FILENAME);
				cacheService.preloadCache(PREF_CACHE_FILENAME);
			}
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so the next onStart registers it again.
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION_DOWNLOADED);
			intentFilter.addAction(BROADCAST_ACTION_STATUS_CHANGE);
			intentFilter.addAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
			intentFilter.addAction(BROADCAST_ACTION_DELETED);
			intentFilter.addAction(BROADCAST_ACTION_LOADED);
			intentFilter.addAction(BROADCAST_ACTION_CANCELLED);
			intentFilter.addAction(BROADCAST_ACTION_CACHE_ERROR);
			// The default category adds no requirement for intents that carry no categories of
			// their own.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (audioServiceReceiver == null)
		{
			// register receiver for broadcasts sent by the audio service
			IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_ACTION_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_ACTION_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			// register receiver for broadcasts sent by the SetRingtone service
			IntentFilter intentFilter = new IntentFilter(SET_RINGTONE_INTENT_ACTION_RINGTONE_SET);
			intentFilter.addAction(SET_RINGTONE_INTENT_ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			// register receiver for broadcasts sent by the PlaylistManager service
			IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_PLAYLIST_LOADED);
			intentFilter.addAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(INTENT_ACTION_PLAYLIST_SAVED);
			intentFilter.addAction(INTENT_ACTION_PLAYLIST_EXPANDED);
			intentFilter.addAction(INTENT_ACTION_PLAYLIST_MANAGER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestarted();

			// The playlist receiver was unregistered while stopped, so work the manager finished
			// meanwhile is picked up here. EXPANDED starts a new expansion. SAVED reloads the
			// saved file with a one-day max age.
			PlaylistStatus status = Podcast26295_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * The list position and player state are written to preferences on every pause, so they
	 * survive even if the process is later ended.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		configurationRetained = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores enough to rebuild the track info or progress dialog and the refresh state after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState); // save the layout

		// Only written when a fetch is pending; onCreate reads the absence as null.
		if (pendingItem != null)
			savedState.putParcelable(INSTANCE_STATE_PENDING_ITEM, pendingItem);
		savedState.putString(INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);
		savedState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Marks that a configuration change retained the instance; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Tear-down runs in a set order: save the playlist, cancel the sync task, unbind audio, detach
	 * the cache from the adapter, request a cache save, unbind cache, then unregister receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// While the manager is saving or expanding, no second save is started; expansion already
		// saves afterwards.
		if (playlistExpandable)
		{
			if (!Podcast26295_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Cancelled before the services are unbound, as the task's own documentation requires.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is released as well.
		if (audioConnected || audioBindStarted)
		{
			// unregister from audio service client interface and broadcast receiver
			unbindService(audioConnection);
			audioConnected = false;
			audioBindStarted = false;
		}

		// The adapter drops its cache reference before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheApi(null);

		// Runs before unbinding, while cacheService may still be set; it is passed as it is, which
		// can be null.
		AudioCacheService.requestSave(this, cacheService);

		// Either flag means a bind was issued, whether or not its connection arrived, so it must
		// be released.
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Broadcasts sent while stopped are missed; onRestart asks the manager for its status to
		// make up for playlist results.
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so later code looks the views up again with findViewById.
		trackTitleView = null;
		seekBar = null;

		// progressPending is cleared too, so a rebuilt menu does not resume the animation on its
		// own.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the metadata task and clearing the item keeps its result from reaching a
		// destroyed screen.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26295_activity_title);
	}

	/**
	 * Request codes are the context menu groups 1 to 3, so the group selects the sound type.
	 * grantResults is empty when the prompt was interrupted, which counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case CONTEXT_MENU_GROUP_SET_RINGTONE :
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND :
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case CONTEXT_MENU_GROUP_SET_ALARM_SOUND :
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reached on every path, including the default case, so no pending request outlives this
		// answer.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Returning from the write-settings screen, the permission is checked again instead of using
	 * the result code; if granted, the flow continues to the storage permission step with the
	 * stored group and item.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS :
			if (canWriteSettings())
			{
				if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
			}
			else
			{
				// Write permission still missing: the pending ringtone request is dropped.
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the toolbar only when shareMenuVisible is set; otherwise it
		// is removed from the inflated menu.
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. If startRefreshProgress ran
		// before the menu existed, progressPending is set and the animation starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and menu to the base class overload along with a flag of true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index; onServiceConnected rebuilds the menu so this is evaluated again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			boolean enable = false;
			if (playlist != null)
			{
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackPos = playlist.getCurrentIndex();
					enable = ((isCurrentPlaylist) && (trackPos != -1));
				}
			}
			menuItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		handled = false;

		Intent intent;
		switch (item.getItemId())
		{
		// The list position is saved before expansion, so refreshAdapter can scroll back to it
		// when the EXPANDED broadcast arrives.
		case R.id.refresh :
			saveListState();

			// Expand playlist contents from the selected string array resources.
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;

			break;

		case R.id.goto_current_track :
			{
				boolean started = false;
				// Opens the episode screen only for the track the service is playing from this
				// playlist; otherwise a toast explains there is no current track.
				if ((playlist != null) && (audioService != null))
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackPos = playlist.getCurrentIndex();
					if ((isCurrentPlaylist) && (trackPos != -1))
					{
						intent = new Intent(this, Podcast26295_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackPos);
						// Publishes the playlist through the manager's static slot, where the
						// episode screen gets it, together with TRACK_INDEX.
						Podcast26295_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						started = true;
					}
				}
				if (!started)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

		case R.id.repeat_mode_off :
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all :
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single :
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off :
			{
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
			break;

		case R.id.shuffle_mode_on :
			{
				Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
			}
			break;

		case R.id.share :
			{
				String message = "";
				// Prefers the service's now-playing title, skipping the no_track placeholder,
				// followed by the item's fileUrl. For a title "Ep 1" and file ep1.mp3 the text is
				// listening_to("Ep 1") then a space then ep1.mp3.
				if ((audioService != null) && (audioService.hasNowPlaying()))
				{
					String trackTitle = audioService.getNowPlayingTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (message.length() > 0)
							message += " ";
						message += audioItem.fileUrl;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Nothing is playing, so the share text describes the playlist's current item
					// instead.
					message = buildTrackDescription(playlist.getCurrentItem());
				}

				// The app title is used as a last resort when no other text was found.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppHelper.getAppTitle(this, fallbackTitleId));

				// Send the message to other apps through an intent send.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
			}
			break;

		case R.id.preferences :
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);

			handled = true;
			break;

		// Sends the service's own stop action back to it as a started-service intent.
		case R.id.stop :
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		// Unhandled items, and repeat items chosen while no playlist exists, fall through to the
		// base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		// The item id is the track position given in onCreateItemContextMenu; -1 goes straight to
		// the base class.
		if (itemId != -1)
		{
			Intent intent = null;
			AudioItem audioItem;
			switch (item.getGroupId())
			{
			// Ringtone flow: without write-settings permission the system settings screen comes
			// first, then the storage permission, then setTrackAsRingtone. The group and position
			// travel in pendingPermissionGroup and pendingPermissionItem.
			case CONTEXT_MENU_GROUP_SET_RINGTONE :
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
				}
				break;

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND :
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
				}
				break;

			case CONTEXT_MENU_GROUP_SET_ALARM_SOUND :
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, itemId);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, itemId);
				}
				break;

			// Only remote, non-live items can be downloaded; the play intent is wrapped so it can
			// be handed to the download request.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY :
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
					{
						// PendingIntent identity ignores extras, so a fresh request code from
						// RequestCodes keeps intents for different tracks apart.
						int requestCode = RequestCodes.nextRequestCode();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
						if (pendingIntent != null)
						{
							// A bound service is called directly; otherwise the same request goes
							// as an intent that starts AudioCacheService.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.fileUrl, false, true, pendingIntent);
							}
							else
							{
								// Carries the file URL, the autoplay flag and the play
								// PendingIntent as extras.
								intent = new Intent(INTENT_ACTION_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.fileUrl);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with no autoplay; falls back to a start intent when the cache service
			// is not bound.
			case CONTEXT_MENU_GROUP_DOWNLOAD :
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.fileUrl, false);
						}
						else
						{
							intent = new Intent(INTENT_ACTION_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.fileUrl);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound service; without it the choice does nothing.
			case CONTEXT_MENU_GROUP_STOP_DOWNLOAD :
				if ((playlist != null) && (cacheService != null))
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.fileUrl);
				}
				break;

			// Stream and play share one path; startPlaybackAt resumes from the cached progress
			// when there is one.
			case CONTEXT_MENU_GROUP_STREAM :
			case CONTEXT_MENU_GROUP_PLAY :
				startPlaybackAt(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Deletes the cached file through the bound service or a DELETE start intent.
			case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD :
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCacheFile(audioItem.fileUrl);
						}
						else
						{
							intent = new Intent(INTENT_ACTION_DELETE, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.fileUrl);
							startService(intent);
						}
					}
				}
				break;

			// Pause and stop act only when the chosen row is the service's current track in this
			// playlist; otherwise the intent is never sent.
			case CONTEXT_MENU_GROUP_PAUSE :
				boolean paused = false;
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist && isCurrentTrack)
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						paused = true;
					}
				}
				if (paused)
					startService(intent);
				break;

			case CONTEXT_MENU_GROUP_STOP :
				boolean stopped = false;
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist && isCurrentTrack)
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						stopped = true;
					}
				}
				if (stopped)
					startService(intent);
				break;

			// The service's current track is sought to 0 and its stored progress rank reset; for
			// any other track only the rank is reset, which needs the cache service. The list is
			// redrawn when either happened.
			case CONTEXT_MENU_GROUP_REWIND :
				boolean changed = false;
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
					if (isCurrentPlaylist && isCurrentTrack)
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemRank(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemRank(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// The intent is only built when the track exists; otherwise a toast appears and the
			// null check below skips startActivity.
			case CONTEXT_MENU_GROUP_SHARE :
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							String message = buildTrackDescription(track);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppHelper.getAppTitle(this, fallbackTitleId));

							/* Send the message to other apps */
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			// The item is stored first because onPrepareDialog for the progress dialog reads
			// pendingItem to start the fetch.
			case CONTEXT_MENU_GROUP_VIEW_METADATA :
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			default :
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Handled groups report true even when a guard stopped the action.
		return true;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast26295_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen reads the playlist from the manager's static slot, so it is published
		// before launching.
		Podcast26295_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen opens through AdHelper.showInterstitial, with an ActivityLauncher
		// wrapping the intent.
		AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the item's context menu from its cache and playback state; the menu ids encode the
	 * position so onContextItemSelected can find the track again.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
			contextMenu.setHeaderTitle(audioItem.title);
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service, only the share entry can appear.
		if (cacheService != null)
		{
			// The first branch covers remote items that are not downloaded; the second covers
			// local or downloaded items.
			if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!cacheService.isDownloaded(audioItem.fileUrl)))
			{
				if (downloadOptionsEnabled)
				{
					String uri = audioItem.fileUrl;
					boolean canDownload = false;
					if (cacheService != null)
					{
						CacheItem.CacheStatus status = cacheService.getItemState(uri);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also withheld while it streams.
						canDownload = (status != CacheItem.CacheStatus.QUEUED)
								&& (status != CacheItem.CacheStatus.DOWNLOADING)
								&& (status != CacheItem.CacheStatus.DOWNLOADED)
								&& (status != CacheItem.CacheStatus.PLAYING);
					}
					if (canDownload)
					{
						if (cacheService.getItemState(audioItem.fileUrl) != CacheItem.CacheStatus.STREAMING)
							contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}

				boolean canStopDownload;
				String uri = audioItem.fileUrl;
				// Stop download is offered only while the item is downloading.
				canStopDownload = ((cacheService != null) &&
						(cacheService.getItemState(uri) == CacheItem.CacheStatus.DOWNLOADING));
				if (canStopDownload)
					contextMenu.add(CONTEXT_MENU_GROUP_STOP_DOWNLOAD, position, Menu.NONE,
							R.string.audio_context_menu_cancel_download);

				boolean canStream = false, canPlay;
				uri = audioItem.fileUrl;
				if (cacheService != null)
				{
					CacheItem.CacheStatus status = cacheService.getItemState(uri);
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					canStream = (status != CacheItem.CacheStatus.STREAMING)
							&& (status != CacheItem.CacheStatus.DOWNLOADING)
							&& (status != CacheItem.CacheStatus.DOWNLOADED)
							&& (status != CacheItem.CacheStatus.PLAYING);
				}
				if (canStream)
					contextMenu.add(CONTEXT_MENU_GROUP_STREAM, position, Menu.NONE,
							R.string.audio_context_menu_stream);

				// True only when the service plays this playlist and this row is its current
				// track.
				canPlay = (((audioService != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist())))
						&& (playlist.isCurrentIndex(position)));
				if (canPlay && (audioService.isPlaying()))
					contextMenu.add(CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE,
							R.string.audio_context_menu_pause);
				// Stop and, with a position above 0, rewind are offered for a playing or paused
				// current track; for any other track, rewind appears when a stored progress above
				// 0 exists.
				if (canPlay && ((audioService.isPlaying()) || (audioService.isPaused())))
				{
					contextMenu.add(CONTEXT_MENU_GROUP_STOP, position, Menu.NONE,
							R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
				}
				else if (cacheService.getItemProgress(audioItem.fileUrl) > 0)
				{
					contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// For local or downloaded items the playlist's recorded state is used instead of
				// asking the service.
				boolean canPlay = (((audioService != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist())))
						&& (playlist.isCurrentIndex(position)));
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this is the current track and the state is Playing.
				if ((!canPlay) || (state != AudioService.PlaybackState.Playing))
					contextMenu.add(CONTEXT_MENU_GROUP_PLAY, position, Menu.NONE,
							R.string.audio_context_menu_play);
				if (canPlay)
				{
					// Pause covers Preparing as well as Playing; stop appears in any state other
					// than Stopped.
					if ((state == AudioService.PlaybackState.Playing)
							|| (state == AudioService.PlaybackState.Preparing))
						contextMenu.add(CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE,
								R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped)
						contextMenu.add(CONTEXT_MENU_GROUP_STOP, position, Menu.NONE,
								R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
				}
				else if (cacheService.getItemProgress(audioItem.fileUrl) > 0)
				{
					contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}

				// Delete is offered for items whose file is in the cache.
				if ((audioItem != null) && (cacheService.isDownloaded(audioItem.fileUrl)))
					contextMenu.add(CONTEXT_MENU_GROUP_DELETE_DOWNLOAD, position, Menu.NONE,
							R.string.audio_context_menu_delete);
			}
		}

		// Share is added after the other entries whether or not the cache service is bound.
		if (shareEnabled)
			contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play :
				if (audioService != null)
				{
					// The service receives this playlist and starts at its current index, or at 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause :
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop :
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev :
				// When the service plays this playlist, the command goes to the service; otherwise
				// only the local selection moves and the list is redrawn.
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next :
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle :
				if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
				{
					Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
				break;

			case R.id.indicator_repeat :
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with a toast; with no
				// playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default :
					break;
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO :
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).a(R.string.track_info_dialog_title)
					.a(trackInfoView).a(new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int which)
								{
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialogInterface)
								{
									showingTrackInfo = false;
								}
							}).c();
			break;

		case DIALOG_GETTING_TRACK_INFO :
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog builds it fresh; without a running task nothing is done.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

			});
			break;

		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO :
			// Each optional section's heading, line and text are shown when its field is non-empty
			// and set to GONE otherwise; an empty title shows track_has_no_title.
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));

				final View artistLabel  = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLabelLine  = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistLabelLine != null)
						artistLabelLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistLabelLine != null)
						artistLabelLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumLabel  = trackInfoView.findViewById(R.id.album_heading);
				final View albumLabelLine  = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);
					if (albumLabelLine != null)
						albumLabelLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);
					if (albumLabelLine != null)
						albumLabelLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearLabel  = trackInfoView.findViewById(R.id.year_heading);
				final View yearLabelLine  = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);
					if (yearLabelLine != null)
						yearLabelLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);
					if (yearLabelLine != null)
						yearLabelLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastLabel  = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLabelLine  = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastLabelLine != null)
						shoutcastLabelLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastLabelLine != null)
						shoutcastLabelLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionLabel  = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLabelLine  = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionLabelLine != null)
						descriptionLabelLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Posted, so the scroll runs after the dialog's views have been laid
							// out with the new text.
							sv.post(new Runnable()
							{
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
					if (descriptionLabelLine != null)
						descriptionLabelLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO :
			// The fetch starts here instead of in onContextItemSelected, so a progress dialog
			// restored after recreation restarts its fetch as well.
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream())
				{
					// A live stream's page is fetched only when its URL differs from lastBadHtml;
					// otherwise an empty info result is posted.
					if (hasNewHtml(item.fileUrl))
					{
						pendingItem = item;
						PageFetchTask pageFetchTask = new PageFetchTask(new Podcast26295_PageInfoCallback(this, item));
						pendingTask = pageFetchTask;
						pageFetchTask.execute(item.fileUrl);
					}
					else
					{
						handler.post(new Podcast26295_EmptyTrackInfo(this, item));
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Callback listener = new Podcast26295_TrackInfoCallback(this, item);
					// Embedded items are read from the app's assets, under audioFolder when the
					// playlist sets a non-empty one; for folder "audio" and file a.mp3 the path is
					// audio/a.mp3.
					if (item.isEmbedded())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						pendingTask = assetInfoTask;
						try
						{
							String audioFileName = item.fileUrl;
							String audioFolder = (playlist != null) ? playlist.audioFolder : null;
							String audioFilePath = audioFileName;
							if ((audioFolder != null) && (!"".equals(audioFolder)))
								audioFilePath = audioFolder + "/" + audioFileName;

							AssetFileDescriptor afd = getAssets().openFd(audioFilePath);
							assetInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							// On a failed open, the pending state is cleared and the dialog is
							// removed in a posted runnable, after the current showDialog call has
							// returned.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast26295.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Anything else is treated as a remote stream and read by URL.
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						pendingTask = streamInfoTask;
						streamInfoTask.execute(item.fileUrl);
					}
				}
			}
			else
			{
				// No item to fetch: the dialog is removed after showDialog returns and no_track is
				// shown.
				if (handler != null)
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast26295.this, R.string.no_track, Toast.LENGTH_LONG).show();
						}
					});
			}
			break;
		}
	}

	private void startRefreshProgress()
	{
		// Until the menu item exists, the request is only remembered in progressPending, and
		// onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			// Cleared so onCreateOptionsMenu does not start the animation a second time.
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		// Cleared even when the menu item is missing, so a menu built later does not start the
		// animation.
		progressPending = false;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String audioItemTitle, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, audioItemTitle);
		// With flags 0, an existing PendingIntent that matches is reused with its old extras,
		// which is why callers supply distinct request codes.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the play intent for AudioService, carrying track index, player type, playlist id,
	 * manager prefix, title, and a nested PendingIntent that asks the playlist manager to load
	 * PREF_PLAYLIST_FILENAME.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String audioItemTitle)
	{
		Intent intent = new Intent(INTENT_ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		if (playlist != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast26295_PlaylistManager.getActionPrefix());
		// An empty or null title is omitted, not sent as an empty extra.
		if ((audioItemTitle != null) && (!audioItemTitle.isEmpty()))
			intent.putExtra(EXTRA_TITLE, audioItemTitle);

		Intent loadIntent = Podcast26295_PlaylistManager.createLoadIntent(context, PREF_PLAYLIST_FILENAME);
		PendingIntent pendingIntent = PendingIntent.getService(context,
				RequestCodes.nextRequestCode(), loadIntent, 0);
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingIntent);

		return intent;
	}

	/**
	 * Applies the mode to the service and the playlist, then saves its name under PREF_REPEAT_MODE
	 * with a synchronous commit. Menu items pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				settingsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			if ((message != null) && (message.length() > 0))
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Supplies the play order that onCreate, expandPlaylist and the playlist receiver apply when
	 * they set up a playlist.
	 */
	private Playlist.PlayOrder getPlayOrder()
	{
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;

		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.playOrder;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getPlaylistOrder();
			}
			else
			{
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer comes back as a LOADED or
	 * NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.action.LOAD", null,
				this, Podcast26295_PlaylistManager.class);
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);
		// Passed through unchanged; onCreate uses 0 when restoring a dialog and one day otherwise.
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Ask the playlist manager to build the playlist from the string array resources.
		Intent intent = new Intent("cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast26295_PlaylistManager.class);
		// A template without tracks carrying the id, sort, order, repeat and detail screen; the
		// manager receives it through setCurrentPlaylist and the track arrays through the resource
		// id extras.
		Playlist.Expander builder = new Playlist.Expander(this);
		builder.id = "Podcast26295/podcast_playlist_1";
		builder.sortMode = Playlist.SortMode.MANUAL;
		builder.playOrder = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26295_Episode";
		Podcast26295_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26295_track_files);
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26295_track_titles);
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26295_track_descriptions);
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26295_track_types);

		// The playlist file to load later.
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);

		// Playlist will be saved automatically after expanding, so a second step is not required.
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start the progress animation.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards hands it the new playlist, then restores the
	 * scroll position and runs any pending auto play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created with the cache service as it is now, possibly null;
		// cacheConnection supplies it later.
		if (recyclerView.getAdapter() == null)
		{
			// Create the adapter for the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, cacheService, R.layout.podcast_list_row_podcast26295));
		}
		else
		{
			// Pass the finished playlist to the Adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheApi(cacheService);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play starts only when the service is stopped, or paused on another
				// playlist, so it never interrupts playback. With autoPlayTrack 3 while the
				// service plays another list, nothing starts and autoPlayTrack still becomes -1.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !currentList))
				{
					startPlaybackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !currentList))
				{
					startPlaybackAt(0);
				}
			}
			else
			{
				// No auto play request: the flag is left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Stored as well as shown, so onSaveInstanceState can keep the message; the view is looked up
	 * lazily because onStop and startPlaybackAt clear it.
	 */
	private void setStatusText(String statusText)
	{
		this.statusText = statusText;
		if ((trackTitleView == null))
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if ((trackTitleView != null))
			trackTitleView.setText(statusText);
	}

	/**
	 * Marks the track current, hands the playlist to the service and sends a play intent; nothing
	 * is sent when the adapter has no item at that index or the service is not connected.
	 */
	private void startPlaybackAt(int trackIndex)
	{
		// Make the selected track the current one.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			// Start the playback service and "play" the previously selected file.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

			// The cache's stored progress for the track becomes the seek position; a negative
			// value or a missing cache service means no seek extra.
			int seekPosition = (cacheService != null) ?
					cacheService.getItemProgress(item.fileUrl) : -1;
			if (seekPosition >= 0)
				intent.putExtra(EXTRA_SEEK_TO, seekPosition);

			startService(intent);

			trackTitleView = null;

			// Normally false here, since the service reference came from the connection; the bind
			// reuses the play intent.
			if (!audioConnected)
			{
		        audioBindStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Formats "title (artist, album, date) url" and wraps it in listening_to. For title "Ep 1",
	 * artist "A", no album and a publication date, the text is "Ep 1 (A, date) " followed by the
	 * fileUrl; without a title only the fileUrl is used.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String message = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.pubDate;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				message = trackTitle;
				if (hasArtist || hasAlbum || hasYear)
				{
					message += " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
							if (hasYear)
								message += ", " + DateUtils.formatDateTime(this, DateParser
										.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						else if (hasYear)
						{
							message += ", " + DateUtils.formatDateTime(this, DateParser
									.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
							message += ", " + DateUtils.formatDateTime(this, DateParser
									.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
					{
						message += DateUtils.formatDateTime(this, DateParser
								.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					message += ")";
				}
				message = ((message.length() > 0) ? message + " " : message) + audioItem.fileUrl;
			}
			else
			{
				String trackFilename = audioItem.fileUrl;
				if ((trackFilename != null) && (trackFilename.length() > 0))
					message = audioItem.fileUrl;
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * True when the service is connected and plays a playlist with the same identity as this
	 * screen's.
	 */
	private boolean isCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Stores the pending request, then asks through a rationale dialog; the positive button opens
	 * the system write-settings screen for this package, whose return arrives in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingPermissionGroup = requestCode;
		pendingPermissionItem = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
	                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                intent.setData(Uri.parse("package:cloud.torviria.tunaijitahfid"));
	                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				// Any other button, and a cancel, drop the pending request.
				default:
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
            }
		});
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;
		// Before API 23 this permission is granted at install, so no check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * Second step of the ringtone flow: with storage permission granted the sound is set at once,
	 * otherwise the permission is requested, after a rationale if the system asks for one, using
	 * the group as request code so onRequestPermissionsResult can finish it.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		pendingPermissionGroup = requestCode;
		pendingPermissionItem = itemIndex;
		boolean needPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED);
		if (needPermission)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
					                // pendingPermissionGroup equals requestCode here, since it was
					                // stored just above.
					                ActivityCompat.requestPermissions(Podcast26295.this,
					                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                        pendingPermissionGroup);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionGroup = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
				            }
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already held: set the sound for the matching group and clear the pending
			// state.
			switch (requestCode)
			{
			case CONTEXT_MENU_GROUP_SET_RINGTONE :
				setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND :
				setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_GROUP_SET_ALARM_SOUND :
				setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * clickListener receives the pressed button as which; cancelListener runs when the dialog is
	 * dismissed without a button.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		final android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
				.b(rationale)
				.a(clickListener)
				.b(clickListener)
				.setOnCancelListener(cancelListener)
				.c();

		alert.show();
	}

	private boolean hasTelephony()
	{
		boolean hasIt = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a phone type of NONE
		// reports false.
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			hasIt = true;
		return hasIt;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index and a non-live track; a
	 * ringtone also needs telephony, while notification and alarm sounds do not. The work is sent
	 * to SetRingtoneService with the item, audio folder and type.
	 */
	private void setTrackAsRingtone(final int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("cloud.torviria.tunaijitahfid.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("cloud.torviria.tunaijitahfid.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String typeName = ringtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeName = ringtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type)
	{
		int typeNameId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;

		// Only the three RingtoneManager types above have names; any other value throws.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	private static boolean isExternalStorageMounted()
	{
		// MEDIA_MOUNTED means external storage is present with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasNewHtml(String url)
	{
		boolean changed;
		// A null URL reports false; any other URL reports true unless it equals lastBadHtml, so a
		// null lastBadHtml lets every URL through.
		if (url != null)
			changed = !(url.equals(lastBadHtml));
		else
			changed = false;
		return changed;
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks on disk
	 * the path the service reports for the file.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// When the service has no playlist, newPlaylist is handed over as it is; when the service
		// plays a different playlist, the method returns without handing anything over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.isDebug();
				// Re-indexing is skipped when the service already holds the screen's own playlist
				// instance.
				if (!currentPlaylist.isIdentical(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackPos = currentPlaylist.getCurrentIndex();
					// The service's index is distrusted when it is -1 or points at a different
					// item than the one playing; the playing item is then looked up in the new
					// playlist by item and then by URI. If it sits at position 5 there, index 5
					// becomes current.
					if ((trackPos == -1) || !AudioItem.areSame(currentPlaylist.getItem(trackPos), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							trackPos = newPlaylist.indexOfItem(currentTrack);
							if (trackPos == -1)
								trackPos = newPlaylist.indexOfUri(currentTrack.fileUrl);
						}
						else
						{
							trackPos = -1;
						}
					}
					// An index still -1 after the search leaves the new playlist's current index
					// alone.
					if (newPlaylist.isValidIndex(trackPos))
						newPlaylist.setCurrentIndex(trackPos);
				}
				// Copies the service's playback state, which onCreateItemContextMenu reads from
				// playlist.state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Clears the pending fetch and, on the handler, swaps the progress dialog for the track info
	 * dialog filled from the item and the optional stream info.
	 */
	void showTrackInfo(final AudioItem item, final IcecastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");
					// Null info or the shared empty instance gives a dialog with the item title
					// and description only.
					if ((info != null) && (info != IcecastInfo.empty()))
					{
						trackInfoTitle = item.title;
						if (info.getStreamTitle().length() > 0)
						trackInfoTitle += newline + newline + info.getStreamTitle();
						// Status, listener counts, peak, maximum and bitrate, each on its own line
						// using the platform line separator.
						trackInfoShoutcast =
								getString((info.status != 0) ? R.string.metadata_status_online :
									R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.fileUrl);
				}
			});
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is published before the SAVE
	 * request; the SAVED broadcast needs no handling here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.action.SAVE", null,
				this, Podcast26295_PlaylistManager.class);
		intent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);
		Podcast26295_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreListScroll()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// Defaults to the top row when nothing was saved.
			int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is saved; NO_POSITION, as with an empty or not laid
			// out list, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						AudioService.PlaybackState playerState = playlist.state;
						editor.putString(PREF_PLAYER_STATE, playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt(PREF_CURRENT_TRACK, currentTrack);
					}
					// A synchronous commit, so the values are written before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts by redrawing rows, resyncing after a cache load, or
	 * showing messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BROADCAST_ACTION_DOWNLOADED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0) && (playlist != null))
					playlist.indexOfUri(uri);
			}
			else if (BROADCAST_ACTION_ALREADY_IN_CACHE.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0) && (playlist != null))
					playlist.indexOfUri(uri);
			}
			else if (BROADCAST_ACTION_STATUS_CHANGE.equals(action))
			{
				// Any status change can alter a row's download icon, so the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (BROADCAST_ACTION_DELETED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0) && (playlist != null))
				{
					// The deletion toast appears only for a URI that belongs to this playlist.
					if (playlist.indexOfUri(uri) != -1)
						Toast.makeText(Podcast26295.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if (BROADCAST_ACTION_LOADED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Loads of other cache files are ignored; only this screen's two files trigger a
				// resync and redraw.
				if ((fileName != null) && ((fileName.equals(DEFAULT_CACHE_FILENAME)) || (fileName.equals(PREF_CACHE_FILENAME))))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
            }
			else if (BROADCAST_ACTION_CANCELLED.equals(action))
			{
			}
			else if (BROADCAST_ACTION_CACHE_ERROR.equals(action))
			{
				// Null or empty messages produce no toast.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
				{
					if (errorMessage.length() > 0)
						Toast.makeText(Podcast26295.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts for this screen's playlist only.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			// Broadcasts about another playlist are dropped before any action is checked.
			if (!isCurrentPlaylist())
				return;

			if (BROADCAST_ACTION_STATE_CHANGED.equals(intentAction))
			{
				intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (BROADCAST_ACTION_POSITION_CHANGED.equals(intentAction))
			{
				// The seek bar is null after onStop, so position updates then have no effect.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
					{
						String timeText = TimeFormat.formatPosition(seekPosition);
						currentTimeView.setText(timeText);
					}
				}
			}
			else if (BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED.equals(intentAction))
			{
			}
			else if (BROADCAST_ACTION_TRACK_CHANGED.equals(intentAction))
			{
			}
			else if (BROADCAST_ACTION_ERROR.equals(intentAction))
			{
				// Errors are shown in the track title view through setStatusText, which also keeps
				// them for recreation.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}

	}

	/**
	 * Registered in onStart for the two SetRingtoneService results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (SET_RINGTONE_INTENT_ACTION_RINGTONE_SET.equals(action))
			{
			}
			else if (SET_RINGTONE_INTENT_ACTION_ERROR.equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlists loaded or expanded by the manager and ends the refresh animation on
	 * expansion results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (INTENT_ACTION_PLAYLIST_LOADED.equals(action))
			{
				boolean playlistIsCurrent;
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one; a service without a playlist counts as current.
				playlistIsCurrent = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						 (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlayOrder();
				// The loaded playlist gets repeat OFF and the current play order before it is
				// synced and shown.
				Playlist loadedPlaylist = Podcast26295_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncWithServicePlaylist(playlist);
					refreshAdapter();

					// A loaded playlist is saved again straight away through the manager.
					savePlaylist();

					// When the service was on this playlist or had none, it now plays the new
					// instance.
					if (playlistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if (INTENT_ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No saved file was usable, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if (INTENT_ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Same handling as LOADED, without the save: expansion was requested with
				// SAVE_AFTER_EXPANDING.
				boolean playlistIsCurrent;
				playlistIsCurrent = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						 (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlayOrder();
				Playlist expandedPlaylist = Podcast26295_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncWithServicePlaylist(playlist);
					refreshAdapter();

					if (playlistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Runs even when the manager returned no playlist, so the animation does not keep
				// spinning.
				stopRefreshProgress();
			}
			else if (INTENT_ACTION_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (INTENT_ACTION_PLAYLIST_MANAGER_ERROR.equals(action))
			{
				String stateName = intent.getStringExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state)
					{
					case ERROR_EXPANDING :
						stopRefreshProgress();
						break;
					default :
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every track in the playlist with the files on
	 * disk and with what the audio service is doing. It runs off the main thread and reads
	 * playlist straight from the activity, and audioService and cacheService once at its start,
	 * because onStop and onDestroy clear them. onStop cancels it before those services are unbound.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Returns true when any cache entry was changed, so onPostExecute knows whether to redraw.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Read once: onStop and onDestroy clear these fields on the main thread while this runs.
			final AudioCacheService cacheService = Podcast26295.this.cacheService;
			final AudioService audioService = Podcast26295.this.audioService;
			boolean cacheChanged = false;
			if ((playlist != null) && (cacheService != null))
			{
				// Both flags are read once per run. When storage is unavailable, it cannot be
				// checked, so no entry's file flag or DOWNLOADED status is changed in this run.
				boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
				boolean networkAvailable = ConnectivityUtils.isNetworkAvailable();
				// With the audio service, entries are checked against both disk and playback;
				// without it, only against disk.
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, currentTrack is
					// AudioItem.getEmpty(), and the playback branch below is skipped because
					// isCurrentPlaylist is false.
					AudioItem currentTrack = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.getEmpty();
					int trackCount = playlist.size();
					for (int trackPos = 0; trackPos < trackCount; trackPos++)
					{
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(trackPos);
						if (item != null)
						{
							String uri = item.fileUrl;
							boolean isCurrentTrack = (item.isSameTrack(currentTrack));

							if (cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// An entry marked available whose file is gone is marked not
								// downloaded; with storage unavailable the file counts as present.
								if (cacheItem.available)
								{
									boolean fileExists = !storageAvailable || cachedFileExists(cacheItem.fileName);
									if (!fileExists)
									{
										cacheService.setItemDownloaded(uri, false);
										cacheChanged = true;
									}
								}
								else if (storageAvailable && (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED))
								{
									// An entry not marked available but with DOWNLOADED status is
									// marked downloaded when its file exists and reset to NONE
									// when it does not.
									boolean fileExists = cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										cacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries are handed to the downloader again when the
								// network is up, for remote non-live items only.
								if (networkAvailable && (status == CacheItem.CacheStatus.QUEUED))
								{
									if ((item.isRemote()) && (!item.type.isLiveStream()))
									{
										cacheService.download(item.fileUrl, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
								{
									// Only the service's current track may stay PLAYING or
									// STREAMING; any other entry in that state becomes STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										cacheService.setItemState(uri, CacheItem.CacheStatus.STOPPED);
										cacheChanged = true;
									}
								}
							}

							if (isCurrentPlaylist)
							{
								if (isCurrentTrack)
								{
									CacheItem.CacheStatus newStatus = null;
									// The current track's entry follows the service: STREAMING or
									// PLAYING while playing, PAUSED while paused, and unchanged
									// otherwise.
									if (audioService.isPlaying())
									{
										newStatus = (audioService.isStreamingNow() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused())
									{
										newStatus = CacheItem.CacheStatus.PAUSED;
									}
									else
									{
										continue;
									}

									cacheService.setItemState(uri, newStatus);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int trackCount = playlist.size();
					for (int trackPos = 0; trackPos < trackCount; trackPos++)
					{
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(trackPos);
						if (item != null)
						{
							String uri = item.fileUrl;

							if (cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// Same disk reconciliation as the branch above; continue skips the
								// change flag when nothing was altered.
								if (cacheItem.available)
								{
									boolean fileExists = !storageAvailable || cachedFileExists(cacheItem.fileName);
									if (fileExists)
										continue;
									cacheService.setItemDownloaded(uri, false);
								}
								else
								{
									if (!storageAvailable || (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED))
										continue;

									boolean fileExists = cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										cacheService.setItemDownloaded(uri, true);
									}
									else
									{
										cacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged)
		{
			// A cancelled task does not touch the views.
			if (isCancelled())
				return;

			// The list is redrawn only when an entry changed and the RecyclerView exists.
			if ((cacheChanged) && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

}
