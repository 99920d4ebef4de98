/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in a private preferences file, so static helpers such as readStatus and
 * isLoadingOrExpanding let other components follow progress without holding the service. The
 * loaded or expanded playlist lives in a static field shared by all three actions: expand and save
 * act on whatever the last load, expand or setCurrentPlaylist left there, and a save with none set
 * fails with ERROR_SAVING. Cancel intents are caught in onStartCommand on the main thread, where
 * they raise a flag and cancel the live Loader or Expander before stopping the service; the worker
 * checks these after the load and around the expand.
 */
package cloud.torviria.tunaijitahfid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Podcast26295_PlaylistManager extends IntentService
{
    // Prefix of the actions and broadcasts of this service
    private static final String ACTION_PREFIX = "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.";

    /**
     * Every action and broadcast string extends ACTION_PREFIX; for example BROADCAST_ERROR is
     * "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager.broadcast.ERROR".
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot:
     * "cloud.torviria.tunaijitahfid.Podcast26295.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Extra keys use their own prefix, which lacks the Podcast26295 segment, so senders and
     * receivers must build keys such as EXTRA_PREFIX + "FILENAME" from this constant and not from
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "cloud.torviria.tunaijitahfid.PlaylistManager.extra.";

    // for loading, expanding and saving to all reference the same in-memory playlist data
    private static Playlist currentPlaylist;
    // for showing the current loading or saving status behaviour
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Send broadcast results for actions instigated by this service
    private LocalBroadcastManager broadcaster;

    // Set when a cancel action arrives
    private volatile boolean cancelled;

    /**
     * Kept in a volatile field because onStartCommand and onDestroy run on the main thread and
     * cancel the loader the worker is using; the expander below is shared the same way.
     */
    private volatile Playlist.Loader loader;

    private volatile Playlist.Expander expander;

    public Podcast26295_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Podcast26295_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 makes loadPlaylist accept a header of any age, whereas a load intent
     * without this extra is held to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast26295_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null unless the loader is neither cancelled nor failed and the age is within the
     * limit. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If none of these
     * applies, the caller's LOADING status stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        PlaylistStatus newStatus = null;

        if (loader != null)
        {
            try
            {
                // The clock is sampled before the header is read; a header stamped 25 hours
                // earlier gives loadAge 90,000,000 ms, above DAY_IN_MILLIS (86,400,000), so the
                // result is STALE.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long loadAge = now - loader.timestamp;
                    // A limit of 0 or less skips the age test; a timestamp in the future gives a
                    // negative loadAge and is treated as STALE.
                    if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis))
                    {
                        // readPlaylist sits inside the try, so an IOException while reading the
                        // body also ends as ERROR_LOADING, and AudioService hears of the playlist
                        // only after a full read.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // Caught before IOException because FileNotFoundException is its subclass; in the
                // other order this catch would be unreachable and fail to compile.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // The status is only overwritten when an outcome was decided here. A cancelled or failed
        // loader leaves the earlier status in place.
        if (newStatus != null)
        {
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Static so any component can read the status the service last committed; gives UNKNOWN when
     * the key was never written, and valueOf throws IllegalArgumentException for a stored string
     * that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * The field is static, so a playlist set here outlives any one service instance within the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING plus an
     * error broadcast; only a completed write reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);

            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                // Fall-through to error
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the STATUS extra of outgoing broadcasts and the preference feeds readStatus,
     * so both change together before any broadcast reports the outcome.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPreference(PREF_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void saveStatusPreference(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status field as it stands, which is why each caller calls setStatus before
        // broadcastError.
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // Loading includes expanding the playlist
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isLoadingOrExpanding, this counts EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // Saving includes expanding the playlist
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this, and IntentService calls onCreate before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is left alone so the file write can finish; in any
        // other state a reading or writing loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isReading() || loader.isWriting()))
            {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs the action requested by the intent: load, expand or save a playlist.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns because onStartCommand can set these on the
                // main thread during the load; a cancelled load reports CANCELLED_LOADING even
                // when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the current one
                    currentPlaylist = playlist;

                    loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                    broadcaster.sendBroadcast(loadedIntent);
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // STATUS holds what loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
                    // LOADING when the loader was cancelled or failed by itself.
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = Podcast26295_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // Each array resource ID defaults to 0 when its extra is absent; all four go to
                // getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A null filename still passes this test, so with the flag set savePlaylist
                // receives null and reports ERROR_SAVING after a successful expand.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // Stored in the field before expand runs so a cancel arriving meanwhile
                        // reaches it through onStartCommand or onDestroy.
                        expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null)
                        {
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descriptionList = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList = resources.getStringArray(trackTypesResId);

                            // Transfer the existing playlist data to the expander
                            expander.baseUrl = currentPlaylist.baseUrl;
                            expander.feedUrl = currentPlaylist.feedUrl;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.description = currentPlaylist.description;
                            expander.detailActivityClassName = currentPlaylist.activityClassName;

                            expandedPlaylist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }
                // Checked after expand because a cancel can arrive during it; returning here keeps
                // the old current playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the new playlist before the broadcast goes out and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded version of the playlist is set as the current one
                        Podcast26295_PlaylistManager.currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);

                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs in the same worker call, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING, and the expanded playlist is what gets written.
                    if (saveAfterExpanding)
                    {
                        // Continue chaining an additional action on to this one
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saves the static current playlist; with none set, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService handles intents one at a time on its worker thread, so a cancel queued there
     * would wait behind the running load or expand; handling it here on the main thread lets it
     * act at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any expander still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
