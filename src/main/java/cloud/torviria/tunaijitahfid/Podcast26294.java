/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloading of its tracks
 * through two bound services, one that plays audio and one that caches files. onStart binds both
 * services and registers four local broadcast receivers. The service connections hand the playlist
 * to the player, attach the cache to the list adapter and launch CacheRefreshTask, which brings
 * each cached entry in line with the files on disk and with what is playing. The playlist is
 * either built directly from resource arrays or comes from the playlist manager service, whose
 * LOADED and EXPANDED broadcasts replace the field and resync the player. Context menu entries,
 * option items and view clicks become intents or calls on the services, and onStop undoes every
 * bind and registration made in onStart.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.Date;

public class Podcast26294 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  protected RecyclerView recyclerView;      // view to contain the recycler's list
  protected LinearLayoutManager layoutManager;

  /**
   * Set from the binder in audioConnection and cleared only in onDestroy, so most paths null-check
   * it because it stays null until the first bind completes.
   */
  private AudioService audioService;      // our bound service
  /**
   * Replaced whenever the playlist manager broadcasts a loaded or expanded list, or built directly
   * from resource arrays in onCreate when the list is not expandable; it may also be swapped for
   * the player's own instance when both describe the same list.
   */
  private Playlist playlist;      // current playlist
  /**
   * Set when cacheConnection connects and set back to null in onStop after unbinding;
   * CacheRefreshTask copies it into a local before use.
   */
  private AudioCacheService audioCacheService;
  private final Handler handler = new Handler();      // posts dialog updates to the UI thread
  private SeekBar seekBar;
  private TextView currentTimeView;    // current playback time, blinks when caching or buffering
  /**
   * Last text put into the track title view; saved in onSaveInstanceState and re-applied in
   * onCreate.
   */
  private String statusText;
  private TextView titleView;

  private AudioServiceReceiver audioServiceReceiver;    // for interaction with audio service
  private PlaylistManagerReceiver playlistReceiver;    // for getting playlist
  private AudioCacheServiceReceiver cacheServiceReceiver;  // for getting cached file info
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean serviceBound;    // true if the audio service is currently bound to this activity
  private CacheRefreshTask cacheTask;    // rebuilds cache status display
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName svcClassname, IBinder svcBinder) {
      // The binder is cast to LocalBinder, so this works only for a service running in the same
      // process; any other binder type throws ClassCastException here.
      audioService = (AudioService) ((LocalBinder) svcBinder).serviceReference.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // The same player type value 2 is sent as the PLAYER_TYPE extra in the play and bind
          // intents built in this class.
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Adopting the player's instance means that the current index and state the player
          // updates are the values the list adapter displays.
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(servicePlaylist);
        }

        // A new task is created on every connection because an AsyncTask instance can be executed
        // only once.
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) cacheTask.execute();

        // autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it is reset to -1
        // after use so that a later reconnect does not start the same track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current item now that
      // the player is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName svcClassname) {
      // Only the flag is cleared here; the audioService reference is kept until onDestroy, and
      // playTrack uses that pair to rebind when the flag is false.
      serviceBound = false;
    }
  };

  /**
   * cacheBinding is set when bindService is called and cacheBound when the connection arrives;
   * onStart checks both so it never binds twice, and onStop clears both.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName svcClassname, IBinder svcBinder) {
      // Each connection selects the shared cache file and preloads this podcast's own cache file;
      // onStart repeats the same two calls when the service is already bound.
      audioCacheService = (AudioCacheService) ((LocalBinder) svcBinder).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preloadCache("Podcast26294_cache.dat");

      // Caching is switched on in the player only when the player is working on this same list.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setCacheEnabled(true);
      }

      // The adapter does not exist until refreshList first runs, in which case refreshList passes
      // the cache service itself.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheApi(audioCacheService);
      }

      cacheTask = new CacheRefreshTask();
      if (cacheTask != null) cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName svcClassname) {
      cacheBound = false;
      // Clears both the cacheApi field and the adapter's cache reference when the service process
      // goes away.
      cacheApi = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheApi(null);
      }
    }
  };

  private boolean blinkVisible;    // true for blinker to show the time display
  /**
   * Each tick sets the time view to the visibility held in blinkVisible and then flips the flag,
   * so successive ticks alternate visible and invisible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the player position into the seek bar and the time label, then reposts itself one
   * second later only while the player reports playing, so the loop ends by itself after a pause
   * or stop. A position of -1 shows 0:00 in the label.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        int progress = audioService.getCurrentPosition();
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormat.formatPosition(progress));
        } else {
          seekBar.setProgress(progress);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code from
   * RequestCodes, because with flags 0 a PendingIntent matching an earlier one would be returned
   * as it was, without the new extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                               int trackIndex, String title, int requestCode) {
    Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestCode, playIntent, 0);
  }

  /**
   * Builds the PLAY command for AudioService carrying the track index, player type 2, the playlist
   * id, the manager's action prefix and an optional title, plus a PendingIntent wrapping the
   * manager's load intent for this podcast's saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                        String title) {
    Intent playIntent =
        new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
    // A null playlist simply leaves out the playlist id extra; a null or empty title is likewise
    // left out below.
    if (playlist != null) playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYLIST_ID", playlist.id);
    playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast26294_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TITLE", title);
    }

    Intent loadIntent = Podcast26294_PlaylistManager.createLoadIntent(context, "Podcast26294_playlist.json");
    playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.nextRequestCode(), loadIntent, 0));
    return playIntent;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("cloud.torviria.tunaijitahfid.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

  private static boolean downloadEnabled;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return themeHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast26294_activity_title);
  }

  /**
   * -1 until onCreate looks up the app name resource; used as the share text fallback when there
   * is nothing to describe.
   */
  int fallbackTitleId = -1;

  /**
   * Builds the share sentence: the title, then a parenthesised list of whichever of artist, album
   * and formatted date are present, then a space and the file URL, all inside the listening_to
   * string. For example title "Ep 1", artist "A", no album and a publication date give "Ep 1 (A,
   * <short date>) <url>". Without a title only the URL is used, and a null item leaves an empty
   * text inside the template.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        text = item.title;
        boolean artist = item.artist != null && item.artist.length() > 0;
        boolean album = item.album != null && item.album.length() > 0;
        boolean year = item.pubDate != null && item.pubDate.length() > 0;
        // The parentheses appear only when at least one of artist, album or date is present, and
        // each later part is joined with a comma.
        if (artist || album || year) {
          text += " (";
          if (artist) {
            text += item.artist;
            if (album) {
              text += ", " + item.album;
            }

            if (year) {
              Date date = DateParser.parse(item.pubDate);
              text += ", " +
                  DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (album) {
            text += item.album;
            if (year) {
              Date date = DateParser.parse(item.pubDate);
              text += ", " +
                  DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (year) {
            Date date = DateParser.parse(item.pubDate);
            text += DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          text += ")";
        }

        if (text.length() > 0) text += " ";
        text += item.fileUrl;
      } else if (item.fileUrl != null && item.fileUrl.length() > 0) {
        text = item.fileUrl;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Remembers the type code (1 ringtone, 2 notification, 3 alarm) and the track index so the
   * permission callbacks can finish the job, then either asks for storage permission or, if it is
   * already held, sets the sound at once and clears the pending pair. The type code doubles as the
   * permission request code that onRequestPermissionsResult switches on.
   */
  private void setRingtoneWithPermission(int ringtoneType, int index) {
    pendingPermissionCode = ringtoneType;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, a dialog explains the request first and the
      // permission is asked for only after the positive button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Only the positive button continues to the permission prompt; the negative button
                // or any other value forgets the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast26294.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // No rationale is needed, so the system prompt is shown directly with the type code as its
        // request code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // The type codes map onto the RingtoneManager constants; any other code sets nothing but
      // still clears the pending pair.
      switch (ringtoneType) {
        case 1:
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is no older than
   * timeFrame milliseconds. PlaylistManagerReceiver handles the LOADED broadcast by taking the
   * list and the NOT_LOADED broadcast by starting a full expansion.
   */
  private void loadPlaylistWithin(long timeFrame) {
    Intent loadIntent =
        new Intent("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.action.LOAD", null, this,
            Podcast26294_PlaylistManager.class);
    loadIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILENAME", "Podcast26294_playlist.json");
    loadIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", timeFrame);
    startService(loadIntent);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Opens the episode screen for the tapped row. The playlist is passed through the manager's
   * shared slot rather than inside the intent, and the launch is handed to
   * AdHelper.showInterstitial wrapped in an ActivityLauncher. Negative positions are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) return;

    Intent intent = new Intent(this, Podcast26294_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast26294_PlaylistManager.setSharedPlaylist(playlist);

    AdHelper.showInterstitial(
        this,
        new ActivityLauncher(this, intent)
    );
  }

  /**
   * Builds the row's context menu from the item's cache and playback state. Group ids act as
   * command codes and the item id carries the row index, both of which onContextItemSelected reads
   * back. Remote items not yet downloaded get download, cancel and stream choices; other items get
   * play and delete choices; both kinds get pause, stop and rewind when they apply. Nothing but
   * share is added while the cache service is unbound.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int whichItem) {
    if (playlist == null || !playlist.isValidIndex(whichItem)) return;

    AudioItem item = playlist.getItem(whichItem);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Every choice below depends on cache state, so without the cache service only the share entry
    // can appear.
    if (audioCacheService != null) {
      if (item != null && item.isRemote() && !item.isLocalFile() &&
          !audioCacheService.isDownloaded(item.fileUrl)) {
        // Download entries need downloadEnabled and a cache state that is not queued, downloading,
        // downloaded or playing; download-and-play is also hidden while the item is streaming.
        if (downloadEnabled) {
          CacheItem.CacheStatus status = audioCacheService.getItemState(item.fileUrl);
          boolean canDownload = status != CacheItem.CacheStatus.QUEUED &&
              status != CacheItem.CacheStatus.DOWNLOADING &&
              status != CacheItem.CacheStatus.DOWNLOADED &&
              status != CacheItem.CacheStatus.PLAYING;
          if (canDownload) {
            if (audioCacheService.getItemState(item.fileUrl) != CacheItem.CacheStatus.STREAMING) {
              menu.add(11, whichItem, Menu.NONE,
                  R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, whichItem, Menu.NONE,
                R.string.audio_context_menu_download);
          }
        }

        // Cancel is offered only while the cache reports the item as downloading.
        if (audioCacheService.getItemState(item.fileUrl) == CacheItem.CacheStatus.DOWNLOADING) {
          menu.add(13, whichItem, Menu.NONE,
              R.string.audio_context_menu_cancel_download);
        }

        // Stream is offered unless the item is already streaming, downloading, downloaded or
        // playing.
        CacheItem.CacheStatus streamStatus = audioCacheService.getItemState(item.fileUrl);
        if (streamStatus != CacheItem.CacheStatus.STREAMING &&
            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
            streamStatus != CacheItem.CacheStatus.PLAYING) {
          menu.add(14, whichItem, Menu.NONE,
              R.string.audio_context_menu_stream);
        }
        // isCurrentPlaying means the player holds this list and the row is its current index; it
        // does not by itself mean audio is running, so pause and stop also check the player's
        // state.
        boolean isCurrentPlaying =
            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                playlist.isCurrentIndex(whichItem);
        if (isCurrentPlaying && audioService.isPlaying()) {
          menu.add(16, whichItem, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (isCurrentPlaying && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(17, whichItem, Menu.NONE, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getCurrentPosition() > 0) {
            menu.add(18, whichItem, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else if (audioCacheService.getItemProgress(item.fileUrl) > 0) {
          menu.add(18, whichItem, Menu.NONE, R.string.audio_context_menu_rewind);
        }
      } else {
        boolean isCurrentPlaying =
            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                playlist.isCurrentIndex(whichItem);
        // This branch reads the playlist's own state field, which the player updates when it
        // shares this instance, rather than asking the player.
        AudioService.PlaybackState playbackState = playlist.state;
        // Play is offered for every row except the one currently playing.
        if (!isCurrentPlaying || playbackState != AudioService.PlaybackState.Playing) {
          menu.add(15, whichItem, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (isCurrentPlaying) {
          if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
            menu.add(16, whichItem, Menu.NONE, R.string.audio_context_menu_pause);
          }
          if (playbackState != AudioService.PlaybackState.Stopped) {
            menu.add(17, whichItem, Menu.NONE, R.string.audio_context_menu_stop);
          }
          if (audioService != null && audioService.getCurrentPosition() > 0) {
            menu.add(18, whichItem, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else if (audioCacheService.getItemProgress(item.fileUrl) > 0) {
          menu.add(18, whichItem, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        // Delete is offered only when the cache reports the item's file as downloaded.
        if (item != null && audioCacheService.isDownloaded(item.fileUrl)) {
          menu.add(19, whichItem, Menu.NONE,
              R.string.audio_context_menu_delete);
        }
      }
    }

    if (contextShareEnabled) {
      menu.add(4, whichItem, Menu.NONE,
          R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches on the group id set in onCreateItemContextMenu and uses the item id as the row
   * index. Handled groups return true; an unknown group or an item id of -1 is passed to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 11:
          // Download and play works only for remote items that are not live streams. A bound cache
          // service is asked directly; otherwise a DOWNLOAD intent with AUTOPLAY set and the play
          // PendingIntent starts the cache service.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote()) {
              if (!audioItem.type.isLiveStream()) {
                int requestCode = RequestCodes.nextRequestCode();
                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                    position, audioItem.title, requestCode);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.fileUrl, false,
                        true, pendingIntent);
                  } else {
                    Intent downloadDirectlyIntent =
                        new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadDirectlyIntent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI",
                        audioItem.fileUrl);
                    downloadDirectlyIntent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", true);
                    downloadDirectlyIntent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                    startService(downloadDirectlyIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        // Download only: the same route as above but with AUTOPLAY false and no play
        // PendingIntent.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isRemote()) {
              if (!audioItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.fileUrl, false);
                } else {
                  Intent downloadDirectlyIntent =
                      new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadDirectlyIntent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI",
                      audioItem.fileUrl);
                  downloadDirectlyIntent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", false);
                  startService(downloadDirectlyIntent);
                }
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it the choice does nothing.
        case 13:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.fileUrl);
              }
            }
          }
          break;
        // Stream and play share one path through playTrack, which pushes the list to the player
        // and sends the play intent.
        case 14:
        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the row is the player's current track in the same list, and
        // the command is sent as a service intent built from the player's own action name.
        case 16:
          if (audioService != null && playlist != null) {
            boolean isCurrentItem =
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            if (isCurrentItem) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              Intent pauseIntent =
                  new Intent(audioService.getPauseAction(), null, this,
                      audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isCurrentItem =
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            if (isCurrentItem) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              Intent stopIntent =
                  new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        // Rewind seeks the player to 0 when the row is current and, when the cache is bound, sets
        // the item's cache rank to 0; the rows are redrawn only if one of these happened.
        case 18:
          if (audioService != null && playlist != null) {
            boolean currentItem =
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            boolean update = false;
            if (currentItem) {
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
              audioService.seekTo(0);
              update = true;
              if (audioCacheService != null)
                audioCacheService.setItemRank(playlist.getItemUri(position), 0);
            } else if (audioCacheService != null) {
              audioCacheService.setItemRank(playlist.getItemUri(position), 0);
              update = true;
            }
            if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        // A bound cache service deletes the file directly; otherwise a DELETE intent for the
        // item's URL starts the cache service.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCacheFile(audioItem.fileUrl);
              } else {
                Intent deleteIntent =
                    new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", audioItem.fileUrl);
                startService(deleteIntent);
              }
            }
          }
          break;
        // Shares a text description of the row; a missing playlist or item shows an error toast
        // and no share sheet.
        case 4:
          if (contextShareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String description = describeItem(audioItem);
                if (description.length() == 0) {
                  description = getString(R.string.listening_to, AppHelper.getAppTitle(this, fallbackTitleId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) startActivity(shareIntent);
          }
          break;
        // Track info: the item is parked in pendingItem and showing the progress dialog makes
        // onPrepareDialog start the fetch for it.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DialogIds.GETTING_TRACK_INFO);
            }
          }
          break;
        // Ringtone, notification and alarm each need WRITE_SETTINGS first on API 23 and later,
        // then storage permission; the group id is carried as the type code through both
        // permission flows.
        case 1:
          if (ringtoneItemsEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(1, position);
            } else {
              setRingtoneWithPermission(1, position);
            }
          }
          break;
        case 2:
          if (notificationItemsEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(2, position);
            } else {
              setRingtoneWithPermission(2, position);
            }
          }
          break;
        case 3:
          if (alarmItemsEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(3, position);
            } else {
              setRingtoneWithPermission(3, position);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Runs off the main thread to bring each playlist entry known to the cache in line with the
   * files on disk and with the player, and returns whether anything changed so onPostExecute
   * redraws the list only then. Cancelling it stops the loop between items.
   */
  final class CacheRefreshTask extends AsyncTask {
    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // Read once: onStop and onDestroy clear these fields on the main thread while this runs.
      final AudioCacheService audioCacheService = Podcast26294.this.audioCacheService;
      final AudioService audioService = Podcast26294.this.audioService;
      boolean changed = false;
      // With no playlist or no cache service the task changes nothing and returns false.
      if (playlist != null && audioCacheService != null) {
        // Storage and network are checked once per run, so a change during the loop is seen only
        // by the next run.
        boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
        boolean networkAvailable = ConnectivityUtils.isNetworkAvailable();
        if (audioService != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the player holds another list, the empty item from AudioItem.getEmpty() is used
          // for the same-track comparison instead of the player's current item.
          AudioItem currentItem =
              (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.getEmpty());
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String itemId = audioItem.fileUrl;
              boolean isSameTrack = audioItem.isSameTrack(currentItem);
              if (audioCacheService.hasItem(itemId)) {
                CacheItem cacheItem = audioCacheService.getItem(itemId);
                if (cacheItem.available) {
                  // An entry marked available loses its flag when its file is gone. A DOWNLOADED
                  // entry without the flag regains it if the file exists; otherwise it drops back
                  // to NONE. While storage is unavailable, neither is checked or changed.
                  if (storageAvailable && !isCachedFilePresent(cacheItem.fileName)) {
                    audioCacheService.setItemDownloaded(itemId, false);
                    changed = true;
                  }
                } else if (storageAvailable && cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (isCachedFilePresent(cacheItem.fileName)) {
                    audioCacheService.setItemDownloaded(itemId, true);
                  } else {
                    audioCacheService.setItemState(itemId, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued entries are started when the network is up; live streams and non-remote
                // items are left queued.
                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    audioCacheService.download(audioItem.fileUrl, false);
                  }
                } else if (status == CacheItem.CacheStatus.PLAYING ||
                    status == CacheItem.CacheStatus.STREAMING) {
                  boolean stop;
                  if (!isCurrentPlaylist) {
                    stop = true;
                  } else {
                    stop = !isSameTrack;
                  }
                  if (stop) {
                    audioCacheService.setItemState(itemId, CacheItem.CacheStatus.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's mark is then rewritten from the live player: STREAMING or
              // PLAYING while playing, PAUSED when paused; any other player state leaves the mark
              // as it is.
              if (isCurrentPlaylist && isSameTrack) {
                if (audioService.isPlaying()) {
                  audioCacheService.setItemState(itemId,
                      (audioService.isStreamingNow() ? CacheItem.CacheStatus.STREAMING :
                          CacheItem.CacheStatus.PLAYING));
                  changed = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setItemState(itemId, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player only the disk check runs; continue skips the changed flag for entries
          // that need no update.
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String itemId = audioItem.fileUrl;
              if (audioCacheService.hasItem(itemId)) {
                CacheItem cacheItem = audioCacheService.getItem(itemId);
                if (cacheItem.available) {
                  if (!storageAvailable || isCachedFilePresent(cacheItem.fileName))
                    continue;
                  audioCacheService.setItemDownloaded(itemId, false);
                } else {
                  if (!storageAvailable || cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                    continue;
                  if (isCachedFilePresent(cacheItem.fileName)) {
                    audioCacheService.setItemDownloaded(itemId, true);
                  } else {
                    audioCacheService.setItemState(itemId, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only when doInBackground reported a change and the recycler view still
      // exists.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  // true if the cache has a file on disk for the given cached file name
  private boolean isCachedFilePresent(String path) {
    // A null or empty name counts as absent, as does any name while the cache service is unbound.
    return audioCacheService != null && path != null && path.length() > 0 &&
        new File(audioCacheService.getCachedFilePath(path)).exists();
  }

  // hands a newly loaded playlist to the service, keeping its current track when it is the same list
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the player holds a different list that is not the same playlist, nothing is changed. For
    // the same list the player's current track is located in the new list and made current there,
    // and the player's state is copied in; when the player's list is identical to the activity's
    // playlist only the state is copied. A player with no list simply receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.isDebug();
        if (!serviceList.isIdentical(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The player's own index is kept if it still holds the playing item; otherwise the item
          // is looked up in the new list, first as an item and then by URL. For example, if index
          // 3 no longer holds the playing item and the lookup finds it at 5, then 5 becomes
          // current; -1 from both lookups leaves the new list's index unchanged.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.fileUrl);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Reacts to the playlist manager. A loaded or expanded list replaces the field, gets repeat off
   * and the current play order, is synced to the player and redrawn, and after a load it is also
   * saved back; a list that failed to load starts an expansion; an expansion error hides the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: true when the player exists and has no list or
        // holds the same list as the old field, in which case the new list is pushed to the player
        // as well.
        boolean wasPlaying =
            (audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder order = currentPlaylistOrder();
        Playlist loadedPlaylist = Podcast26294_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = order;
          syncServicePlaylist(playlist);
          refreshList();
          // savePlaylist also puts this list back into the manager's shared slot before starting
          // the save.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying =
            (audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder order = currentPlaylistOrder();
        Playlist loadedPlaylist = Podcast26294_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = order;
          syncServicePlaylist(playlist);
          refreshList();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshAction();
      } else if ("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.STATUS");
        if (text != null) {
          // Enum.valueOf throws IllegalArgumentException for a status name that PlaylistStatus
          // does not define.
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * STATUS_CHANGE redraws the list; LOADED for one of this podcast's cache files redraws it and
   * starts a new refresh task; DELETED shows a toast only when the URL belongs to this list; an
   * ERROR with a non-empty message is shown as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(fromUri);
          }
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(fromUri);
            if (index != -1) {
              Toast.makeText(Podcast26294.this, R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILENAME");
        if (fileName != null) {
          // Only the shared cache file and this podcast's own file trigger a refresh; loads of any
          // other file are ignored.
          if (fileName.equals("audio_cache.dat") ||
              fileName.equals("Podcast26294_cache.dat")) {
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) cacheTask.execute();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast26294.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  private boolean serviceBinding;    // prevents multiple binding attempts
  private int toolbarColor;

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // A color of -1 leaves the previous toolbar color in place.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  /**
   * True only when the player is bound and holds a list that is the same as this one;
   * AudioServiceReceiver ignores every broadcast otherwise.
   */
  private boolean isCurrentPlaylist() {
    return (audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Settings.System.canWrite exists from API 23; on earlier versions WRITE_SETTINGS is granted at
   * install, so true is returned.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE stops a track from
   * being set as the ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Ids handed to showDialog and removeDialog and switched on in onCreateDialog and
   * onPrepareDialog.
   */
  private static class DialogIds {
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    private DialogIds() {
    }
  }

  private int lastSeekMillis = -536870913;
  private int lastBufferMillis = -536870913;

  /**
   * Sets up the list, restores track info and refresh state from a saved bundle, reads the
   * autoplay index from the intent, then obtains a playlist in one of three ways: load the saved
   * expandable list through the manager, build a fixed list from resource arrays at once, or, when
   * the manager is already loading or expanding, keep the refresh flags and wait for its
   * broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast26294_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackTitleId == -1) fallbackTitleId = AppHelper.getAppNameResId(this);

    boolean isGettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means a track info fetch was in progress; it also forces the fresh
      // load chosen below.
      if (pendingItem != null) isGettingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setStatusText(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // autoPlayTrack stays -1 when the extra is missing, which refreshList and onServiceConnected
      // treat as no request.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION, false);
    }

    autoPlayFirst = false;

    if (!Podcast26294_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast26294_track_types, R.array.Podcast26294_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 0 while track info is showing or being fetched. Otherwise it is
        // one day.
        loadPlaylistWithin(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // The fixed list is built with the same id, sort mode, play order, repeat mode and detail
        // class that expandPlaylist uses.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Podcast26294/podcast_playlist_0";
        expander =
            expander.addTracks(this,
                R.array.Podcast26294_track_files,
                R.array.Podcast26294_track_titles,
                R.array.Podcast26294_track_descriptions,
                R.array.Podcast26294_track_types);
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.playOrder = currentPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26294_Episode";
        playlist = expander.build();
        refreshList();
      }
    } else {
      // A fresh start works out whether the list is expandable while the manager is busy; after
      // recreation the saved flags are kept instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast26294_track_types, R.array.Podcast26294_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast26294_PlaylistManager.isExpanding(this)) {
        // An expansion already under way shows the spinner now, or marks it pending until the menu
        // exists.
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display displayWindow = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (displayWindow != null) {
      displayRotation = displayWindow.getRotation();
    }
  }

  /**
   * Both callers pass a click listener that switches on which and a cancel listener that clears
   * pendingPermissionCode and pendingTrackIndex.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener actionListener,
                                    DialogInterface.OnCancelListener cancellationListener) {
    new AlertDialog.Builder(Podcast26294.this)
        .b(message)
        .a(actionListener)
        .b(actionListener)
        .setOnCancelListener(cancellationListener)
        .c()
        .show();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Set when a refresh spinner is wanted before the menu item exists; saved across recreation
   * under StartProgressWhenActionReady.
   */
  private boolean progressPending;
  /**
   * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;

  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private boolean configChanging;

  static final String FROM_NOTIFICATION = "fromNotification";
  static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  /**
   * -1 in both means no ringtone request is waiting; both are set before a permission prompt and
   * cleared once it is answered.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  private int autoPlayTrack = -1;
  /**
   * True while the track info dialog is open; its button and cancel listeners clear it, and
   * onCreate uses it to force a fresh playlist load.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingItem;
  /**
   * Written from a page fetch callback and read on the main thread; holds the URL whose page gave
   * no info so the next request for it skips fetching.
   */
  volatile String lastBadHtml;
  TrackInfoTask trackInfoTask;
  /**
   * -1 until onCreate reads the default display's rotation.
   */
  private int displayRotation = -1;

  private Playlist.PlayOrder currentPlaylistOrder() {
    Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
    if (order == null) {
      if (playlist != null) {
        order = playlist.playOrder;
      } else if (audioService != null) {
        order = audioService.getPlaylistOrder();
      } else {
        order = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share item is forced onto the toolbar with its icon when shareActionEnabled is set, and
    // removed otherwise.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is kept so the spinner can be toggled later. A refresh that started before the
    // menu existed is shown now, because progressPending was set for it.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) showRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to-current item is visible only when the player holds this list and the list has a
    // current index.
    MenuItem gotoCurrent =
        menu.findItem(R.id.goto_current_track);
    if (gotoCurrent != null) {
      boolean enabled = false;
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        enabled = (isCurrentPlaylist && trackIndex != -1);
      }
      gotoCurrent.setVisible(enabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the toolbar items; each handled item returns true and anything not consumed goes to
   * the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      case R.id.share:
        // Share prefers the player's now-playing title plus the current item's URL, falls back to
        // describing the list's current item, and finally to the app title; a title equal to the
        // no_track text is skipped.
        String description = "";
        if (audioService != null && audioService.hasNowPlaying()) {
          String title = audioService.getNowPlayingTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (description.length() > 0) description += " ";
            description += audioItem.fileUrl;
          }
        } else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppHelper.getAppTitle(this, fallbackTitleId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(shareIntent);
        consumed = true;
        break;
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        consumed = true;
        break;
      // Stop is sent as a service intent built from the player's own stop action.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        consumed = true;
        break;
      case R.id.shuffle_mode_on:
        break;
      case R.id.shuffle_mode_off:
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      // The scroll position is saved first so refreshList can restore it once the expanded list
      // arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        consumed = true;
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Opens the episode screen for the player's current track in this list, passing the list
      // through the manager's shared slot; otherwise a toast says there is no current track.
      case R.id.goto_current_track:
        boolean success = false;
        if (playlist != null && audioService != null) {
          boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();
          if (current && trackIndex != -1) {
            success = true;
            Intent trackIntent = new Intent(this, Podcast26294_Episode.class);
            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackIntent.putExtra("TRACK_INDEX", trackIndex);
            Podcast26294_PlaylistManager.setSharedPlaylist(playlist);
            startActivity(trackIntent);
          }
        }
        if (!success) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        consumed = true;
        break;
    }
    if (!consumed) return super.onOptionsItemSelected(item);
    return true;
  }

  /**
   * Creates the track info dialog around an inflated layout kept in trackInfoView, so
   * onPrepareDialog and onSaveInstanceState can reach its fields, and an indeterminate progress
   * dialog whose cancel stops the running fetch. Closing the info dialog by its button or by
   * cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DialogIds.TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .a(R.string.track_info_dialog_title)
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });
        dialog = builder.c();
        break;
      case DialogIds.GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling does nothing when no fetch is running; removeDialog discards the managed
            // instance so the next showDialog builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DialogIds.GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For TRACK_INFO, fills the fields from the trackInfo strings and hides the heading, line and
   * text of any empty one. For GETTING_TRACK_INFO, starts the fetch that matches pendingItem: a
   * page fetch for live streams, an asset read for embedded items, a stream probe for the rest.
   * Managed dialogs are prepared on each show, so the fetch starts again whenever this dialog is
   * shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DialogIds.TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (view != null) {
            // An empty or missing title shows the track_has_no_title text instead of a blank line.
            view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (label != null) {
              label.setText(trackInfoArtist);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          label = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (label != null) {
              label.setText(trackInfoAlbum);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          label = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (label != null) {
              label.setText(trackInfoYear);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (label != null) {
              label.setText(trackInfoShoutcast);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          label = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (label != null) {
              label.setText(trackInfoDescription);
              label.setVisibility(View.VISIBLE);
              // The scroll restore is posted so it runs after the new text has been laid out;
              // trackInfoScrollY is captured in onSaveInstanceState.
              final ScrollView scroller =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroller != null) {
                scroller.post(new Runnable() {
                  @Override
                  public void run() {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
          }
        }
        break;
      case DialogIds.GETTING_TRACK_INFO:
        final AudioItem requestedItem = pendingItem;
        if (requestedItem != null) {
          // For live streams the stream's page is fetched for listener info, unless the same URL
          // gave no info last time, in which case the dialog opens at once with empty info.
          if (requestedItem.type.isLiveStream()) {
            if (!hasNewHtml(requestedItem.fileUrl)) {
              showTrackInfo(requestedItem, IcecastInfo.empty());
              break;
            }
            pendingItem = requestedItem;
            PageFetchTask.Callback pageCallback = new PageFetchTask.Callback() {
              @Override
              public void onInfoReceived(IcecastInfo info) {
                showTrackInfo(requestedItem, info);
              }

              @Override
              public void onNoInfo(String url) {
                lastBadHtml = url;
                showTrackInfo(requestedItem, IcecastInfo.empty());
              }
            };
            PageFetchTask pageTask = new PageFetchTask(pageCallback);
            trackInfoTask = pageTask;
            pageTask.execute(requestedItem.fileUrl);
          } else {
            pendingItem = requestedItem;
            // The callbacks clear the task and pending item at once and post the dialog swap and
            // any toast through handler.
            TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
              @Override
              public void onTrackInfo(final AudioItem metadata) {
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DialogIds.GETTING_TRACK_INFO);
                      trackInfoTitle = metadata.title;
                      trackInfoArtist = metadata.artist;
                      trackInfoAlbum = metadata.album;
                      trackInfoYear = metadata.pubDate;
                      trackInfoShoutcast = "";
                      trackInfoDescription = requestedItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DialogIds.TRACK_INFO);
                    }
                  });
                }
              }

              @Override
              public void onError(final String message) {
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DialogIds.GETTING_TRACK_INFO);
                      Toast.makeText(Podcast26294.this, message, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            // Embedded items are read from the app's assets through a file descriptor; all other
            // items are probed by URL.
            if (requestedItem.isEmbedded()) {
              AssetInfoTask task = new AssetInfoTask(metadataCallback);
              trackInfoTask = task;
              try {
                String fileName = requestedItem.fileUrl;
                // Asset paths are resolved under the playlist folder when one is set, for example
                // "f/x.mp3". After a recreation the playlist may still be loading.
                String folder = (playlist != null) ? playlist.audioFolder : null;
                if (folder != null && !"".equals(folder)) {
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                task.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DialogIds.GETTING_TRACK_INFO);
                      Toast.makeText(Podcast26294.this, getString(
                          R.string.get_track_info_failed_local,
                          describeItem(requestedItem)), Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              StreamInfoTask task = new StreamInfoTask(metadataCallback);
              trackInfoTask = task;
              task.execute(requestedItem.fileUrl);
            }
          }
        } else {
          // With no pending item the progress dialog is removed and a toast reports that there was
          // nothing to fetch.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DialogIds.GETTING_TRACK_INFO);
                Toast.makeText(Podcast26294.this,
                    R.string.get_track_info_failed_no_item,
                    Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }
  }

  /**
   * False for null and for the URL that last returned no info, so a failing page is not fetched
   * twice in a row.
   */
  private boolean hasNewHtml(String audioPageUrl) {
    return (audioPageUrl != null && !audioPageUrl.equals(lastBadHtml));
  }

  /**
   * Turns Icecast details into dialog text: the stream title is added under the item title after a
   * blank line, and a status block lists online state, current and unique listeners, peak and
   * maximum listeners and bitrate. Empty info shows only the item title. Artist, album and year
   * are blanked, and the item's description is kept.
   */
  private void showTrackInfo(final AudioItem requestedItem, final IcecastInfo icecastInfo) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DialogIds.GETTING_TRACK_INFO);
          // Compared by identity with IcecastInfo.empty(), the value passed when no info was
          // found.
          if (icecastInfo != null && icecastInfo != IcecastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (icecastInfo.getStreamTitle().length() > 0) ?
                requestedItem.title + newLine + newLine + icecastInfo.getStreamTitle() :
                requestedItem.title;
            trackInfoShoutcast = getString(icecastInfo.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners,
                    icecastInfo.currentListeners,
                    icecastInfo.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners,
                    icecastInfo.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners,
                    icecastInfo.maxListeners) + newLine +
                getString(R.string.metadata_bitrate,
                    icecastInfo.bitrate);
          } else {
            trackInfoTitle = requestedItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = requestedItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DialogIds.TRACK_INFO);
          hasNewHtml(requestedItem.fileUrl);
        }
      });
    }
  }

  /**
   * Reads the default play mode, binds the player unless it is bound or binding, starts and binds
   * the cache service or, if already bound, reselects its files, and registers the four receivers,
   * each only when its field is null so repeated starts do not register twice. onStop reverses
   * each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    // Find the service that plays audio.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent =
          new Intent("cloud.torviria.tunaijitahfid.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Start and bind the service that caches audio.
    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      Intent cacheIntent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it.
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound) {
      if (audioCacheService != null) {
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.preloadCache("Podcast26294_cache.dat");
      }
    }

    if (cacheServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
  }

  /**
   * Obtained in onCreate, before onStart registers receivers with it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's state name and current index, in this
   * activity's private preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      // With no fully visible row, 0 is stored instead. commit writes synchronously before
      // the activity stops.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor e = prefs.edit();
        if (e != null) {
          e.putInt("listIndex", listIndex);
          if (playlist != null) {
            e.putString("playerState", playlist.state.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }
          e.commit();
        }
      }
    }
  }

  /**
   * Applies the mode to the player and the list, stores it under REPEAT_MODE in the preferences
   * file named for the soundboard activity, and shows msg in a single reused toast when given. The
   * menu items pass null, so they show no toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    SharedPreferences prefs = getSharedPreferences("cloud.torviria.tunaijitahfid.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString("REPEAT_MODE", mode.name());
        e.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      if (msg != null && msg.length() > 0) {
        // One Toast is kept and only its text replaced, so quick taps on the repeat indicator
        // update a single toast instead of queuing several.
        if (toast == null)
          toast = Toast.makeText(Podcast26294.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(msg);
          toast.show();
        }
      }
    }
  }

  private Toast toast = null;

  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Puts a list built with this podcast's id and settings into the manager's shared slot, then
   * asks the manager to expand the track resource arrays and save the result to the JSON file. The
   * spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast26294_PlaylistManager.class);
    Playlist.Expander expander = new Playlist.Expander(this);
    expander.id = "Podcast26294/podcast_playlist_0";
    expander.sortMode = Playlist.SortMode.MANUAL;
    expander.playOrder = currentPlaylistOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.detailActivityClassName = "cloud.torviria.tunaijitahfid.Podcast26294_Episode";
    Playlist managedPlaylist = expander.build();
    Podcast26294_PlaylistManager.setSharedPlaylist(managedPlaylist);
    expandIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast26294_track_files);
    expandIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast26294_track_titles);
    expandIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast26294_track_descriptions);
    expandIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast26294_track_types);
    expandIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILENAME", "Podcast26294_playlist.json");
    expandIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * The playlist travels to the manager through its shared slot, not inside the intent.
   */
  private void savePlaylist() {
    Intent saveIntent =
        new Intent("cloud.torviria.tunaijitahfid.Podcast26294.PlaylistManager.action.SAVE", null, this,
            Podcast26294_PlaylistManager.class);
    saveIntent.putExtra("cloud.torviria.tunaijitahfid.PlaylistManager.extra.FILENAME", "Podcast26294_playlist.json");
    Podcast26294_PlaylistManager.setSharedPlaylist(playlist);
    startService(saveIntent);
  }

  private void hideRefreshAction() {
    if (refreshItem != null) MenuItemCompat.a(refreshItem);
    // progressPending is cleared whether or not the menu item exists, so a later menu creation
    // does not show the spinner again.
    progressPending = false;
  }

  /**
   * Without a menu item yet, progressPending is set so onCreateOptionsMenu shows the spinner later.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.b(refreshItem);
      progressPending = false;
    } else progressPending = true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called when the activity is being recreated for a configuration change; onPause clears the
    // flag again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved on every pause so a recreated or restarted list can scroll back
    // to it.
    saveListState();
    configChanging = false;
  }

  /**
   * A playlist left in the EXPANDED state is expanded again. A SAVED one is reloaded when older
   * than one day.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.onActivityRestarted();

      // readStatus gives the manager's last recorded status; any status other than EXPANDED or
      // SAVED leaves the current list as it is.
      PlaylistStatus status = Podcast26294_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithin(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStop() {
    // Saves the list unless the manager is already saving or expanding, cancels the cache refresh,
    // unbinds both services, detaches the cache from the adapter, asks the cache service to save,
    // and unregisters every receiver. requestSave must run before the field is set to null, which
    // happens when the cache is unbound just after.
    super.onStop();
    if (playlistExpandable && !Podcast26294_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // A bind still waiting for its connection is released as well.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) adapter.setCacheApi(null);
    // Receives the current cache service reference, which may already be null if the service was
    // never bound.
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }
    if (cacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping the view references makes setStatusText look them up again after the next start.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Cancels a running track info fetch and drops the pending item; the player reference is
    // cleared last, after onStop has already unbound it.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Creates the adapter on first use, or hands the existing one the new playlist and the cache,
   * then restores the scroll row and handles a pending autoplay. The requested track, or the first
   * one, plays only if the player is stopped or is paused on a different list, so running playback
   * is not interrupted. For example, with autoPlayTrack 4 and the player paused on another list,
   * track 4 starts and autoPlayTrack becomes -1; if the player is already playing, the request is
   * dropped.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          audioCacheService,
          R.layout.podcast_list_row_podcast26294));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) adapter.setCacheApi(audioCacheService);
      }
    }
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentList)) {
          playTrack(0);
        }
      } else return;
      autoPlayFirst = false;
    }
  }

  private AudioCacheApi cacheApi;
  private boolean ringtoneItemsEnabled = false;
  private boolean notificationItemsEnabled = false;
  private boolean alarmItemsEnabled = false;
  private boolean contextShareEnabled = false;
  private boolean shareActionEnabled = false;
  /**
   * Replaced on every onStart by the default play mode from PodcastPreferences.
   */
  private PlayMode playbackMode =
        PlayMode.STREAM;

  /**
   * Makes trackIndex current, pushes the whole list to the player and sends a PLAY intent with the
   * index and, when the cache has one, a SEEK_TO progress. The item is taken from the adapter, so
   * an index it does not hold does nothing, and without a player reference nothing is sent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem audioItem =
        (adapter != null ? adapter.getItem(trackIndex) : null);
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);

        Intent playIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
          int progress = audioCacheService.getItemProgress(audioItem.fileUrl);
          // Only progress values of 0 or more are sent as SEEK_TO.
          if (progress >= 0) playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", progress);
        }
        startService(playIntent);

        // Clearing the cached title view makes the next setStatusText look it up again.
        titleView = null;

        // When the reference was kept but the bind was lost, the same play intent is also used to
        // bind again.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and,
   * for ringtones only, a phone radio; each failure shows a toast and stops. Otherwise
   * SetRingtoneService receives the item, the playlist's audio folder and the RingtoneManager
   * type.
   */
  private void setAsRingtone(int trackIndex, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
    if (audioItem == null) {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this,
          R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    ringtoneIntent.putExtra("cloud.torviria.tunaijitahfid.SetRingtoneService.AUDIO_ITEM", audioItem);
    ringtoneIntent.putExtra("cloud.torviria.tunaijitahfid.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
    ringtoneIntent.putExtra("cloud.torviria.tunaijitahfid.SetRingtoneService.RINGTONE_TYPE", type);
    startService(ringtoneIntent);
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * WRITE_SETTINGS cannot be granted through a runtime prompt, so the positive button opens the
   * system settings screen for this package, and onActivityResult with REQUEST_SET_RINGTONE picks
   * the pending pair back up.
   */
  private void requestWriteSettingsPermission(final int ringtonePermissionCode, int index) {
    pendingPermissionCode = ringtonePermissionCode;
    pendingTrackIndex = index;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                i.setData(Uri.parse("package:cloud.torviria.tunaijitahfid"));
                startActivityForResult(i, REQUEST_SET_RINGTONE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Remembers the text for state saving and looks up the title view only when no reference is
   * held.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) titleView.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  /**
   * Request codes 1 to 3 are the type codes from setRingtoneWithPermission; a grant finishes the
   * stored track, and the pending pair is cleared after every result, including codes passed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Back from the write settings screen: if the permission now holds and a request is waiting, it
   * continues into the storage permission check; otherwise the request is dropped. For example,
   * choosing alarm on row 7 and granting write settings leads to setRingtoneWithPermission(3, 7)
   * here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (canWriteSettings()) {
          if (pendingPermissionCode != -1) {
            if (pendingTrackIndex != -1) {
              setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
            }
          }
        } else {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request code for the write settings screen, matched in onActivityResult; it is separate from
   * the permission request codes 1 to 3.
   */
  private static final int REQUEST_SET_RINGTONE = 50;

  /**
   * Ignores every broadcast unless the player holds this list. State changes redraw the rows,
   * position changes update the seek bar and time label when the bar exists, and errors with a
   * message replace the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylist()) return;
      if ("cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.STATE");
        int type = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int newPosition = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormat.formatPosition(newPosition));
        }
      } else if ("cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("cloud.torviria.tunaijitahfid.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE");
        if (errorMessage != null) setStatusText(errorMessage);
      }
    }
  }

  /**
   * Transport buttons send intents to the player. Prev and next go to the player only when it
   * holds this list; otherwise they move this list's own current index and redraw. The repeat
   * indicator cycles off, one track, all tracks and back to off, showing a toast for each step.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          if (audioService != null) {
            // The list is pushed first so the index refers to it; with no list, index 0 is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent playIntent =
                new Intent(audioService.getPlayAction(), null,
                    Podcast26294.this, audioService.getClass());
            playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX",
                (playlist != null ? playlist.getCurrentIndex() : 0));
            playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent =
                new Intent(audioService.getPauseAction(), null,
                    Podcast26294.this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent =
                new Intent(audioService.getStopAction(), null,
                    Podcast26294.this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev:
          if (isCurrentPlaylist()) {
            Intent prevIntent =
                new Intent(audioService.getPrevAction(), null,
                    Podcast26294.this, audioService.getClass());
            startService(prevIntent);
          } else if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(Podcast26294.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.next:
          if (isCurrentPlaylist()) {
            Intent nextIntent =
                new Intent(audioService.getNextAction(), null,
                    Podcast26294.this, audioService.getClass());
            startService(nextIntent);
          } else if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(Podcast26294.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.indicator_shuffle:
          Playlist.PlayOrder newOrder =
              currentPlaylistOrder();
          if (newOrder == Playlist.PlayOrder.SEQUENTIAL) {
            newOrder = Playlist.PlayOrder.SHUFFLE;
          } else {
            newOrder = Playlist.PlayOrder.SEQUENTIAL;
          }
          String toastMessage =
              getString((newOrder != Playlist.PlayOrder.SEQUENTIAL ? R.string
                  .audio_shuffle_is_on : R.string.audio_shuffle_is_off));
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
          toastMessage = null;
          // A missing playlist counts as repeat off, so the first tap moves to one track.
          switch (currentMode) {
            case ALL_TRACKS:
              newMode = Playlist.RepeatMode.OFF;
              toastMessage = getString(R.string.repeat_is_off);
              break;
            case ONE_TRACK:
              newMode = Playlist.RepeatMode.ALL_TRACKS;
              toastMessage = getString(R.string.repeating_all_songs);
              break;
            case OFF:
              newMode = Playlist.RepeatMode.ONE_TRACK;
              toastMessage = getString(R.string.repeating_current_song);
              break;
          }
          applyRepeatMode(newMode, toastMessage);
          break;
      }
    }
  }

  /**
   * Saves everything onCreate reads back: the pending fetch item, the failed page URL, the dialog
   * fields and scroll offset, the refresh flags and the status text. The scroll offset is re-read
   * from the live dialog only while it is showing; otherwise the last stored value is kept.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
}
