/*
 * Shows one episode of a playlist: its title, date, track position, description and artist, along
 * with play and pause buttons, a seek bar and a status line. The user can play, stream, download,
 * cancel, delete, rewind, stop or share the episode. onStart loads the current playlist from
 * Podcast26295_PlaylistManager, shows the track at trackIndex or at the intent's TRACK_INDEX,
 * binds AudioService and AudioCacheService, and registers three local broadcast receivers; onStop
 * saves the cache, unbinds both services and unregisters the receivers. After that, the service
 * connection callbacks and the broadcasts about playback state, position, track, download progress
 * and cache status drive the UI updates, and each one is acted on only when it concerns the shown
 * file or this playlist. The seek position of a file is written to the cache service with
 * setItemRank, and the value read back with getItemProgress is put on the seek bar when the track
 * is shown again.
 */
package cloud.torviria.tunaijitahfid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import cloud.torviria.tunaijitahfid.AudioService.PlaybackState;
import cloud.torviria.tunaijitahfid.CacheItem.CacheStatus;

/**
 * Displays the Episode screen.
 */
public class Podcast26295_Episode extends AndromoActivity {
  // This class ID
  int podcastId = -1;

  /**
   * Static, so it is shared by every instance of this screen. While it is false,
   * onPrepareOptionsMenu hides the download, cancel and delete items, and onCreateContextMenu
   * leaves out the download and download-and-play entries.
   */
  private static boolean downloadEnabled;

  // State
  private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast26295_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Reads the string array resource activity_000_classes again on every call.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The list this screen browses. It is null until onStart, onNewIntent or the player connection
   * supplies one. When the player already holds the same playlist, this field is replaced by the
   * player's object, so both share one current index.
   */
  private Playlist playlist;
  /**
   * Index of the shown item in playlist, or -1 while none is shown. showTrack changes it only when
   * the item exists, onSaveInstanceState stores it under "Track", and getCurrentFile and most
   * checks against the player read it.
   */
  private int trackIndex = -1;

  /**
   * onCreateOptionsMenu keeps and pins the Share item only while this is true and removes the item
   * otherwise.
   */
  private boolean shareEnabled = false;

  // UI state
  private MenuItem goToTrackItem;
  /**
   * These menu item references are set in onCreateOptionsMenu and are null before the menu exists,
   * so every method that touches them checks for null first.
   */
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Set in onCreate and used by onStart and onStop to register and unregister the three receivers.
   */
  private LocalBroadcastManager localBroadcastManager;

  // Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver is created and registered in onStart only while its field is null, and onStop
   * unregisters it and clears the field, so each start and stop cycle registers it exactly once.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  // Bound services
  private AudioService audioService;
  /**
   * Set from the binder in the connection callbacks and cleared on disconnect and in onStop.
   * Clicks and broadcasts can arrive before a binding completes, so every use checks for null.
   */
  private AudioCacheService audioCacheService;

  // Player service binding
  private boolean audioServiceBound; // whether the service is bound
  /**
   * Set whenever bindService is called for the player and cleared only in onStop. onStart
   * therefore does not ask for a second binding while the first connection is still pending.
   */
  private boolean playerBindRequested;
  private boolean cacheServiceBound; // whether the service is bound
  /**
   * Same role for the cache service: onStart binds only when neither this flag nor
   * cacheServiceBound is set.
   */
  private boolean cacheBindRequested;

  // UI widget references
  private SeekBar seekBar;
  /**
   * These views are looked up lazily with findViewById by the methods that use them. onStop clears
   * statusText and seekBar so that they are found again after a restart.
   */
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ProgressBar downloadProgressBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  /**
   * Flipped on every blink tick. A tick shows the time text when this is true and hides it when
   * false, so the text alternates between visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * Looks the seek bar up on first use and keeps it. The result is null when the layout has no
   * R.id.seekbar, so callers test it and then use the field directly.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  // Play button click handler
  private class PlayClickListener implements View.OnClickListener {
    /**
     * Plays with the play mode read from preferences in onStart, which is STREAM until then.
     */
    @Override
    public void onClick(View v) {
      // Play with the specified play mode
      playWithMode(playMode);

      // Analytics
      getActivityTitleForAnalytics();
    }
  }

  // Pause button click handler
  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Does nothing unless the player holds this playlist at the shown track.
      pausePlayback();
    }
  }

  // Handle results from File Downloader service
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every branch acts only when the broadcast's FROM_URI equals the shown track's file, so
      // progress for other episodes is ignored. The DOWNLOADED action this receiver is registered
      // for has no branch here.
      String intentAction = intent.getAction();

      // === Download progress ===

      if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFile())) {
            long currentProgress = intent.getLongExtra("cloud.torviria.tunaijitahfid.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("cloud.torviria.tunaijitahfid.extra.TOTAL_BYTES", 0);
            // With a positive total, the status shows both sizes and the bar is filled. With a
            // total of zero or less, only the bytes received so far are shown and the bar is left
            // as it was.
            if (totalBytes > 0) {
              setStatusMessage(TimeFormat.formatProgressBytes(context, currentProgress, totalBytes,
                  context.getString(R.string.downloading_x_of_y_bytesize)));

              // Both counts go through TimeFormat.toKilobytes before reaching the ProgressBar,
              // whose max and progress are ints.
              int progress = TimeFormat.toKilobytes(currentProgress);
              int max = TimeFormat.toKilobytes(totalBytes);

              // Looked up lazily, and the layout may not contain the bar, so the null check
              // follows.
              if (downloadProgressBar == null) {
                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgressBar != null) {

                downloadProgressBar.setMax(max);
                downloadProgressBar.setProgress(progress);
                // The bar hides itself once progress reaches max. For example, a max of 500 and a
                // progress of 499 keep it visible, while 500 of 500 sets it to GONE before any
                // DOWNLOADED broadcast arrives.
                downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
              }
            } else {
              setStatusMessage(TimeFormat.formatProgress(context, currentProgress,
                  context.getString(R.string.downloading_x_bytesize)));
            }

            // Refreshes the download, cancel and delete items, which are decided from the file's
            // cache state.
            updateCacheMenuItems();
          }
        }

        // === Download cancelled ===
      } else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFile())) {
            // Shows the CANCELLED label and drops the bar; the cache state itself is not changed
            // here.
            setStatusText(CacheStatus.CANCELLED);
            // Hide the download progress bar
            hideDownloadProgress();

            updateCacheMenuItems();
          }
        }

        // === Download error ===
      } else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR".equals(intentAction)) {
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFile())) {
            // A non-empty ERROR_MESSAGE is shown inside the error_message string. A null or empty
            // one falls back to the ERROR label.
            String message = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, message));
            } else {
              setStatusText(CacheStatus.ERROR);
            }
            // Hide the download progress bar
            hideDownloadProgress();

            updateCacheMenuItems();
          }
        }
      }
    }
  }

  // Handle results from Audio Player service
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // STATE_CHANGED and TRACK_CHANGED are judged by playlist and track, POSITION_CHANGED by file
      // URL, and ERROR only by whether the player is bound.
      String intentAction = intent.getAction();

      // === Playback state changed ===

      if ("cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED".equals(intentAction)) {
        // STATE carries a PlaybackState constant name. The valueOf calls below throw if it is
        // missing or is not such a name.
        String stateSerialized = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.STATE");
        // A missing PLAYER_TYPE reads as 0, which fails the test below and so resets the controls.
        int playerType = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("cloud.torviria.tunaijitahfid.extra.CURRENT_ITEM");
        // The new state is applied only when player type 2 is active, this screen's playlist is at
        // the shown index, and the broadcast item is the same track as the playlist's current
        // item. Any other state change resets the seek bar, shows the play button and stops the
        // blinking.
        if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
            && item.isSameTrack(playlist.getCurrentItem())) {
          // Update UI
          PlaybackState state = PlaybackState.valueOf(stateSerialized);

          // Only Playing shows the pause button; Paused, Stopped and Preparing all show play.
          updatePlayPauseButtons(state == PlaybackState.Playing);
          // Seek bar and status message
          if (state == PlaybackState.Playing) {
            // Re-reads duration and position from the service and starts the periodic updater
            // while it plays.
            setupSeekBar();
            stopBlinking();
            String fileUrl = getCurrentFile();
            // A stored cache state wins over the passed state. For example, a DOWNLOADED file
            // shows DOWNLOADED, and PLAYING appears only when the cache has NONE for the file or
            // is unbound.
            CacheStatus cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.PLAYING);
            setStatusText(cacheStatus);
          } else if (state == PlaybackState.Paused) {
            // The current time keeps blinking until a later Playing, Stopped or Preparing state
            // stops it.
            startBlinking();
            setStatusText(CacheStatus.PAUSED);
          } else if (state == PlaybackState.Stopped) {
            // Only the display goes back to zero; the rank stored in the cache service is not
            // touched.
            resetSeekBar();
            stopBlinking();
            String fileUrl = getCurrentFile();
            CacheStatus cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.STOPPED);
            setStatusText(cacheStatus);
          } else if (state == PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
              // Get cache item data
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                if (audioItem.isDownloadable()) {
                  // Without the cache service the file counts as not downloaded, so buffering is
                  // shown.
                  boolean downloaded = audioCacheService == null ? false : audioCacheService.isDownloaded(audioItem.fileUrl);
                  if (!downloaded) {
                    // Items that are not downloadable, and files already in the cache, keep their
                    // current status text while preparing.
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
              }
            }
          }

          // Parses STATE a second time; the go-to-track item is refreshed only for Playing.
          if (PlaybackState.valueOf(stateSerialized) == PlaybackState.Playing) {
            updateGoToTrackItem();
          }
        } else {
          // This branch also runs when another player type or another playlist changes state, so
          // the shown track's controls fall back to their idle look.
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
        }

        // === Playback position changed ===

      } else if ("cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED".equals(intentAction)) {
        // POSITION_CHANGED names its file in FILE, not in FROM_URI.
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILE");

        // Positions for any file other than the shown track's are dropped.
        if (isCurrentFile(fileUrl)) {
          int position = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.formatPosition(position));
          }
          if (audioCacheService != null) {
            // Each position is stored as the file's rank, so restoreProgress and setupSeekBar can
            // put the seek bar back there later.
            audioCacheService.setItemRank(fileUrl, position);
          }
        }

        // === Now playing text changed ===

      } else if ("cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        // Ignore this intent

        // === Track changed ===

      } else if ("cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED".equals(intentAction)) {
        // Get track index
        int currentTrackIndex = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", -1);
        // Update if needed
        if (currentTrackIndex != trackIndex && isPlaylistActive()) {
          // A missing TRACK_INDEX reads as -1. The track is shown again only when the index
          // differs from the one on screen and the player is on this screen's playlist.
          showTrack(currentTrackIndex);
        }

        // === Playback error ===

      } else if ("cloud.torviria.tunaijitahfid.broadcast.ERROR".equals(intentAction)) {
        // ERROR is shown only while the player is bound, and it is not checked against the shown
        // track.
        if (audioService != null) {
          setStatusText(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Colors the play and pause icons and the time, status, track and date texts. White means no
   * tint was given: the toolbar theme's text color is resolved instead, and when that theme
   * attribute is missing tintColor keeps its previous value, which starts as 0xDFFFFFFF. Any other
   * color is stored in tintColor and applied directly.
   */
  private void applyTint(int tint) {
    // Resolve the tint from the toolbar theme if none is given
    if (tint == Color.WHITE) {
      int resId = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        tint = ThemeHelper.resolveColor(ThemeHelper.resolveTextColor(this, resId));
        tintColor = tint;
      }
    } else {
      tintColor = tint;
    }

    // Tint play button
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      // SRC_IN keeps the icon's shape and alpha but replaces its color with tintColor.
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Tint pause button
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Apply tint to text views
    TextView txt = (TextView) findViewById(R.id.time_current);
    if (txt != null) {
      txt.setTextColor(tintColor);
    }
    txt = (TextView) findViewById(R.id.status_text);
    if (txt != null) {
      txt.setTextColor(tintColor);
    }
    txt = (TextView) findViewById(R.id.time_total);
    if (txt != null) {
      txt.setTextColor(tintColor);
    }
    txt = (TextView) findViewById(R.id.track_text);
    if (txt != null) {
      txt.setTextColor(tintColor);
    }
    txt = (TextView) findViewById(R.id.date_text);
    if (txt != null) {
      txt.setTextColor(tintColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Last non-white toolbar swatch color; onToolbarSwatchReady paints it on the controls and header
   * panels.
   */
  private int toolbarColor;
  /**
   * Starting tint: white with an alpha of 0xDF. applyTint overwrites it.
   */
  private int tintColor = 0xDFFFFFFF;

  /**
   * A white swatch leaves the panels unchanged, but its text color still goes to applyTint, where
   * white again means the theme's text color is used.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // Store colors
    if (color != Color.WHITE) {
      toolbarColor = color;

      // Set colors of controls panel
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }

      // Set color of header panel
      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarColor);
      }
    }

    applyTint(textColor);
  }

  /**
   * Play mode used by the play button and the Play context item. It is STREAM until onStart reads
   * the preference.
   */
  private PlayMode playMode = PlayMode.STREAM;

  // Handlers
  private final Handler handler = new Handler();

  // User interaction handlers
  private PlayClickListener playClickListener = new PlayClickListener();
  /**
   * Single listener instances, so updatePlayPauseButtons can switch the buttons container between
   * them on every state change.
   */
  private PauseClickListener pauseClickListener = new PauseClickListener();

  // Audio service binding handler
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Called when connection to the Audio Service is made
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get the service
      LocalBinder binder = (LocalBinder) service;
      // If the service reference inside the binder has already been cleared, the connection is
      // ignored and audioServiceBound stays false.
      audioService = (AudioService) binder.serviceReference.get();
      if (audioService == null) {
        return;
      }

      // It's bound
      audioServiceBound = true;

      // Update seek bar
      setupSeekBar();

      // Attach playlist if already playing, or as the current playlist
      if (playlist != null) {
        // When the player already has a list, the screen adopts it if it is the same playlist. A
        // different list stays with the player while it is preparing, playing or paused; otherwise
        // this screen's list replaces it, as player type 2.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            // Use the current playlist
            playlist = serviceList;
          } else {
            PlaybackState state = serviceList.state;
            if (state == PlaybackState.Preparing || state == PlaybackState.Playing || state == PlaybackState.Paused) {
              // Keep the current playlist
            } else {
              // Assign current playlist
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        } else {
          // Empty playlist, assign the current playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // The go-to-track and cache items depend on the bound player, so the options menu is
        // rebuilt.
        supportInvalidateOptionsMenu();

        // Get statuses

        if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
          // A player that is already paused on the shown track makes the time blink right after
          // binding, without waiting for a STATE_CHANGED broadcast.
          if (audioService.state == PlaybackState.Paused) {
            // Get the paused item if it matches the current file
            AudioItem pausedItem = playlist.getCurrentItem();
            if (pausedItem != null) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (pausedItem.isSameTrack(currentItem)) {
                // Blink the paused track's time
                startBlinking();
              }
            }
          }
        }
      } else {
        // Playlist is undefined
        Playlist serviceList = audioService.getPlaylist();
        // With no playlist of its own, the screen takes the player's playlist only if it was
        // started by player type 2. The list's activityClassName must equal this class name, or this
        // class name must contain its activitySubclassName. The screen then shows the player's
        // current track.
        if (serviceList != null && serviceList.size() > 0) {
          // The condition is checked in this order: first a non-empty list, then player type 2,
          // then the class name. A list started from any other screen leaves this screen without a
          // playlist.
          int playerType = audioService.getPlayerType();
          if (playerType == 2) {
            String className = Podcast26295_Episode.this.getClass().getName();
            if (className.equals(serviceList.activityClassName) || className.contains(serviceList.activitySubclassName)) {
              // Adopting the list shares its object, so index changes made by the player are seen
              // through playlist.getCurrentIndex().
              playlist = serviceList;
              // Show now playing track data
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The system calls this when the service's process goes away, not on unbindService, so
      // onStop clears the same fields itself.
      audioServiceBound = false;
      audioService = null;
    }
  };

  // Cache service binding handler
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    // Called when connection to the Audio Cache Service is made
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get the service
      LocalBinder binder = (LocalBinder) service;
      // Unlike the player connection, this one sets the bound flag even when the reference read
      // from the binder is null.
      audioCacheService = (AudioCacheService) binder.serviceReference.get();

      // It's bound
      cacheServiceBound = true;

      if (audioCacheService != null) {
        // Activate cache files
        audioCacheService.switchFile("audio_cache.dat");

        // onStart repeats both calls when the service is still bound on a restart, so these two
        // cache files are selected again each time the screen is shown.
        audioCacheService.preloadCache("Podcast26295_cache.dat");

        // The two connections can complete in either order, so the playlist may or may not be set
        // here; without one, the status and menu wait for showTrack.
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // Get cache status for the current file
            updateCacheStatus(item.fileUrl);

            // Restore the saved position unless this track is in the player
            boolean isCurrentTrack = audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
            // If the player holds this track, the seek bar already shows its live position from
            // setupSeekBar, so the stored position is not applied over it.
            if (!isCurrentTrack) {
              restoreProgress(item.fileUrl);
            }
          }

          // Reached only with a playlist; without one, the menu items keep their current
          // visibility.
          updateCacheMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Puts the stored position of the file on the seek bar and time text. A stored value of zero or
   * less leaves both as they are, so a file never played keeps whatever is displayed.
   */
  private void restoreProgress(String fileUrl) {
    if (audioCacheService != null) {
      int rank = audioCacheService.getItemProgress(fileUrl);
      if (rank > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(rank);
          setCurrentTimeText(TimeFormat.formatPosition(rank));
        }
      }
    }
  }

  /**
   * startService comes first, so the PLAY intent reaches the service and the service keeps running
   * after the binding ends. A new binding is requested only while unbound; when already bound, the
   * seek bar is refreshed from the service at once.
   */
  private void startAndBindService(Intent playIntent) {
    // Start the player service and set the track data for it
    startService(playIntent);

    if (!audioServiceBound) {
      // Not yet bound, bind it now
      playerBindRequested = true;
      // The PLAY intent doubles as the bind intent, and BIND_AUTO_CREATE creates the service if it
      // is not running.
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      // Update the seek bar
      setupSeekBar();
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  // === AndromoActivity event handlers ===

  // Activity created
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Call superclass method
    super.onCreate(savedInstanceState);

    // Obtained here because onStart, which always follows onCreate, registers the receivers with
    // it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the toolbar title
    setToolbarTitle(R.string.Podcast26295_activity_title);

    // Inflate controls
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is inflated with episode_controls. NO_ID lets the inflated root keep its own id
    // instead of taking the stub's id.
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.episode_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      // Inflate control stub
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        // Hide the entire layout
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Get image buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    // Each button gets the click listener and a long-press context menu built by
    // onCreateContextMenu.
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    // The buttons container also opens the context menu; updatePlayPauseButtons later gives it a
    // click listener.
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // Get podcast id
    if (podcastId == -1) {
      // The podcast id is resolved once and is later only used for the analytics title.
      podcastId = AppHelper.getPodcastId(this, "cloud.torviria.tunaijitahfid.Podcast26295");
    }

    // Restore state
    if (savedInstanceState != null) {
      // getInt gives 0 when "Track" is absent. The restored index is shown by onStart once the
      // playlist is loaded.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int startIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast26295_PlaylistManager.getCurrentPlaylist();
        showTrack(startIndex);
      }
    }

    // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this call.
    AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Apply the theme's tint until the toolbar swatch is ready
    applyTint(Color.WHITE);
  }

  // Show the specified track
  private void showTrack(int index) {
    // Fills every label for the item at index, then syncs the cache status, seek bar, menu and
    // controls. Nothing happens without a playlist or when getItem returns null, and trackIndex is
    // updated only for an existing item, so a bad index leaves the previous track on screen.
    if (playlist != null) {
      // Get cache item data
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        // Save index
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String dateText = "";

        // A pubDate that DateParser can parse is shown relative to now, at minute resolution with
        // abbreviated months.
        if (item.pubDate != null && item.pubDate.length() > 0) {
          Date parsedDate = DateParser.parse(item.pubDate);
          Date currentDate = new Date();
          if (parsedDate != null) {
            dateText = DateUtils.getRelativeTimeSpanString(
                parsedDate.getTime(),
                currentDate.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
          } else {
            // A pubDate that cannot be parsed is shown as its raw text.
            dateText = item.pubDate;
          }
        }

        // Update labels
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        // trackIndex was just set from an existing item, so the track line is shown. For index 0
        // in a 12-item list, x_of_y gets the arguments 1 and 12.
        if (trackIndex == -1 || playlist == null) {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (textView != null) {
            textView.setText(trackText);
            textView.setVisibility(View.VISIBLE);
          }
        }

        textView = (TextView) findViewById(R.id.date_text);
        // An empty or missing pubDate hides the date line.
        if (dateText == null || dateText.length() == 0) {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (textView != null) {
            textView.setText(dateText);
            textView.setVisibility(View.VISIBLE);
          }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
          // A null description falls back to no_description; an empty one is shown as empty.
          if (description == null) {
            description = getString(R.string.no_description);
          }
          textView.setText(description);
        }

        // === Artist ===

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);

        // A null artist counts as empty, which hides the heading, the divider line and the artist
        // text together.
        String artist = item.artist != null ? item.artist : "";
        if (artist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(artist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Update cache status
        updateCacheStatus(item.fileUrl);

        // Get cache status
        CacheStatus cacheStatus = getCacheStatus(item.fileUrl);

        // Hide the progress bar unless the file is being downloaded
        if (cacheStatus != CacheStatus.DOWNLOADING) {
          // A file in the DOWNLOADING state keeps its bar, so the next PROGRESS broadcast can
          // update it.
          hideDownloadProgress();
        }

        // Restore the saved position
        restoreProgress(item.fileUrl);

        // Update display status and progress
        if (item.duration > 0) {
          // The seek bar max is the duration times 1000, so a duration of 90 gives a max of 90000.
          // A duration of zero or less leaves the previous max and total time in place.
          setTotalTimeText(TimeFormat.formatDuration(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }

        // The menus are refreshed first, then the player state is applied, and the player state
        // may replace the cache status set above.
        updateGoToTrackItem();
        updateCacheMenuItems();
        syncWithPlayerState();

        // Analytics
        getActivityTitleForAnalytics();
        String podcastTitle = "Podcast (" + AppHelper.getPodcastTitle(this, podcastId) + ")";
      }
    }
  }

  /**
   * Aligns the buttons, seek bar and status line with the bound player; nothing changes without
   * one. updatePlayPauseButtons follows isPlaying before the track check. The remaining steps run
   * only when the player is stopped, or when it holds this playlist at the shown track, and they
   * follow the same branches as the STATE_CHANGED handler.
   */
  private void syncWithPlayerState() {
    // Get current status
    if (audioService != null) {
      // Show/hide play and pause buttons
      updatePlayPauseButtons(audioService.isPlaying());
      PlaybackState state = audioService.getState();
      // Another track's playing, paused or preparing state is not this track's.
      if (state != PlaybackState.Stopped && !isCurrentTrackPlaying()) {
        return;
      }
      // setupSeekBar also sets the buttons again, showing pause only when the shown track is the
      // one playing.
      if (state == PlaybackState.Playing) {
        setupSeekBar();
        stopBlinking();
        String fileUrl = getCurrentFile();
        CacheStatus cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.PLAYING);
        setStatusText(cacheStatus);
      } else if (state == PlaybackState.Paused) {
        startBlinking();
        setStatusText(CacheStatus.PAUSED);
      } else if (state == PlaybackState.Stopped) {
        resetSeekBar();
        stopBlinking();
        String fileUrl = getCurrentFile();
        CacheStatus cacheStatus = resolveCacheStatus(fileUrl, CacheStatus.STOPPED);
        setStatusText(cacheStatus);
      } else if (state == PlaybackState.Preparing) {
        stopBlinking();

        if (playlist != null) {
          // Get cache item data
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (item.isDownloadable()) {
              boolean downloaded = audioCacheService == null ? false : audioCacheService.isDownloaded(item.fileUrl);
              if (!downloaded) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Hands the playlist to the player and starts the shown track in one of several ways. Local and
   * embedded items play at once. A downloadable item plays from the cache when downloaded, streams
   * when mode is STREAM, and otherwise is downloaded with a pending intent that plays it
   * afterwards. Each path stores the seek bar position as the file's rank and, when it plays,
   * passes it as SEEK_TO; a missing playlist or an invalid index does nothing.
   */
  private void playWithMode(PlayMode mode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // Assign the viewed playlist to the player
      if (audioService != null) {
        // When the player is not bound yet, this step is skipped, and the PLAY intent below
        // carries only the track index, the player type and the seek position.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;

        audioService.setAutoPlay(true);
        // As the list screens do when they hand over their playlist: the player then plays
        // downloaded tracks from the cache and records their state there.
        audioService.setCacheEnabled(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Local and embedded items need no cache service, so they play even before it is bound.
        if (item.isLocalFile() || item.isEmbedded()) {
          Intent playIntent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          // Pass the track
          playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
          // Pass the player type
          playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
          // Playback resumes from the seek bar, which shows either the stored or the live
          // position; the value is 0 when the layout has no seek bar.
          int seekTo = getSeekProgress();
          playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", seekTo);
          // Save the seek position
          if (audioCacheService != null) {
            audioCacheService.setItemRank(item.fileUrl, seekTo);
          }

          // Update UI
          setStatusText(CacheStatus.PLAYING);

          // Start and bind the player service
          startAndBindService(playIntent);
        } else if (!item.isUnplayable() && item.isDownloadable()) {
          // Every remaining path needs the cache service; without it, only an error toast is
          // shown.
          if (audioCacheService != null) {
            // Check if file exists in cache
            if (audioCacheService.isDownloaded(item.fileUrl)) {
              Intent playIntent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              // Pass the track
              playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
              // Pass the player type
              playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", seekTo);
              // Save the seek position
              audioCacheService.setItemRank(item.fileUrl, seekTo);

              // Initial status until the service is prepared
              CacheStatus cacheStatus =
                  audioService != null
                      && isCurrentFile(audioService.getCurrentItem().fileUrl)
                      && audioService.isStreamingNow()
                  ? CacheStatus.STREAMING
                  : CacheStatus.PLAYING;
              // STREAMING is shown only when the player is already on this file and streaming it;
              // otherwise PLAYING is shown until a STATE_CHANGED broadcast replaces it.
              setStatusText(cacheStatus);

              // Start and bind the player service
              startAndBindService(playIntent);

              return;
            } else if (mode == PlayMode.STREAM) {
              // Get stream state
              boolean isStreaming = audioService != null
                  && isCurrentFile(audioService.getCurrentItem().fileUrl)
                  && audioService.isPlayingFromCache();

              // Will stream online file from URL
              Intent playIntent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
              // Pass the track
              playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
              // Pass the player type
              playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              playIntent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", seekTo);
              // Save the seek position
              audioCacheService.setItemRank(item.fileUrl, seekTo);

              // Initial status until the service is prepared
              CacheStatus cacheStatus = isStreaming ? CacheStatus.PLAYING : CacheStatus.STREAMING;
              // A player that is already on this file and playing it from the cache shows PLAYING;
              // any other case shows STREAMING.
              setStatusText(cacheStatus);

              // Start and bind the player service
              startAndBindService(playIntent);

              return;
            } else if (canDownload(item.fileUrl)) {
              // File can be downloaded and isn't queued or downloaded yet
              String fileUrl = item.fileUrl;
              if (fileUrl != null && fileUrl.length() > 0) {
                // The download needs external storage. Without it, a toast is the only effect and
                // no rank is written.
                if (ConnectivityUtils.isStorageAvailable()) {
                  // Set the rank prior to downloading
                  audioCacheService.setItemRank(item.fileUrl, getSeekProgress());
                  // The rank is stored before the download starts, so the item keeps the current
                  // seek position. If startDownload() returns false the user gets a toast and
                  // nothing else changes. The play intent plays the file once it is downloaded.
                  boolean started = audioCacheService.startDownload(fileUrl, false, true,
                      Podcast26295.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextRequestCode()));
                  if (!started) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                        .show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                      .show();
                }
              }
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
    }
  }

  /**
   * True only while the cache service is bound and the file's state is none of QUEUED,
   * DOWNLOADING, DOWNLOADED or PLAYING. For example, PAUSED, CANCELLED, ERROR and NONE all allow a
   * download.
   */
  private boolean canDownload(String fileUrl) {
    boolean downloadable = false;
    if (audioCacheService == null) {
      downloadable = false;
    } else {
      CacheStatus status = audioCacheService.getItemState(fileUrl);
      downloadable = status != CacheStatus.QUEUED
          && status != CacheStatus.DOWNLOADING
          && status != CacheStatus.DOWNLOADED
          && status != CacheStatus.PLAYING;
    }

    return downloadable;
  }

  // Play/pause buttons
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Get image buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      // A tap on the container does what the visible button does: pause while playing, play
      // otherwise.
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    // Show/hide buttons
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  // Pause playback if the viewed track is in the player
  private void pausePlayback() {
    // The cache entry is marked PAUSED before the PAUSE intent is sent to the player.
    if (isCurrentTrackPlaying()) {
      if (audioCacheService != null) {
        audioCacheService.setItemState(getCurrentFile(), CacheStatus.PAUSED);
      }
      startService(new Intent("cloud.torviria.tunaijitahfid.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Returns the shown item's fileUrl, or an empty string when there is no playlist or item.
   * Receivers reject empty broadcast URLs before comparing, so a track that is not set never
   * matches a broadcast.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null) {
        return currentItem.fileUrl;
      }
    }

    return "";
  }

  /**
   * Returns NONE while the cache service is not bound.
   */
  private CacheStatus getCacheStatus(String fileUrl) {
    // Get the file's cache status
    if (audioCacheService != null) {
      return audioCacheService.getItemState(fileUrl);
    }
    return CacheStatus.NONE;
  }

  /**
   * Null and empty URLs never match, even when getCurrentFile itself returns an empty string
   * because no track is set.
   */
  private boolean isCurrentFile(String fileUrl) {
    return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile()));
  }

  private void hideDownloadProgress() {
    if (downloadProgressBar == null) {
      downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgressBar != null) {
      downloadProgressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Adds the item in group 0 with order 0 unless an item with this id is already in the menu, so a
   * repeated call for the same id adds nothing.
   */
  private static void addMenuItem(ContextMenu m, int id, int titleResId) {
    if (m.findItem(id) == null) {
      m.add(0, id, 0, titleResId);
    }
  }

  // Start blinking the current time
  private void startBlinking() {
    // Each tick of the blinker runs the toggle runnable defined with the blinker field below.
    if (blinker != null) {
      blinker.start();
    }
  }


  // Periodic update of the playback position
  private Runnable progressUpdater = new Runnable() {
    // Moves the seek bar to the player's position about once a second while the shown track plays.
    // It reposts itself only while playing, so a pause ends the loop after one last update, and
    // setupSeekBar starts it again. For a different playlist or track, the bar is not touched, but
    // the loop keeps running while the player plays.
    @Override
    public void run() {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
        boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentIndex == trackIndex;
        if (sameTrack) {
          int position = audioService.getCurrentPosition();
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.formatPosition(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          // postDelayed on the view runs the updater again after 1000 ms on the main thread.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  // Toggles the visibility of the current time
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Does nothing until setCurrentTimeText has looked up the time view.
    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Stop blinking and show the current time
  private void stopBlinking() {
    // When the time view has not been looked up yet, nothing is done, and the blink ticks do
    // nothing in that case either.
    if (blinker != null && currentTimeText != null) {
      blinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows the stored cache state of the file; without the cache service the status line is left
   * unchanged.
   */
  private void updateCacheStatus(String fileUrl) {
    if (audioCacheService != null) {
      CacheStatus state = audioCacheService.getItemState(fileUrl);
      setStatusText(state);
    }
  }

  /**
   * STOPPED and READY clear the status line; every other state shows the label returned by
   * CacheStatus.getLabel.
   */
  private void setStatusText(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
        statusText.setText(status.getLabel(this));
      } else {
        statusText.setText("");
      }
    }
  }

  /**
   * Free text that replaces the state label until the next setStatusText or setStatusMessage call.
   */
  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private void setCurrentTimeText(String value) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(value);
    }
  }

  private void setTotalTimeText(String value) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(value);
    }
  }

  /**
   * The seek bar progress is both the position playback starts from and the rank that gets stored;
   * it is 0 without a seek bar.
   */
  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Sets the download, cancel and delete visibility from the cache state of the shown file, and
   * rebuilds the menu only when one of them changed, so a stream of progress broadcasts does not
   * rebuild it each time. Without the cache service or a playlist, all three items are hidden.
   */
  private void updateCacheMenuItems() {
    boolean modified = false;

    // Update cache menu items' status
    if (audioCacheService != null && playlist != null) {
      // Get whether file is downloadable
      String fileUrl = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      // The item can be downloaded and is not yet downloaded. For example, a file in the
      // DOWNLOADING state that isDownloaded reports as missing shows Cancel, while a downloaded
      // file hides Download and Cancel and shows Delete.
      boolean downloadable = item != null && item.isDownloadable()
          && !audioCacheService.isDownloaded(fileUrl);

      if (downloadItem != null) {
        boolean newValue = downloadable && canDownload(fileUrl);
        if (downloadItem.isVisible() != newValue) {
          downloadItem.setVisible(newValue);
          modified = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean downloading = isDownloading(fileUrl);
        boolean newValue = downloadable && downloading;
        if (cancelDownloadItem.isVisible() != newValue) {
          cancelDownloadItem.setVisible(newValue);
          modified = true;
        }
      }

      if (deleteItem != null) {
        // Delete is offered for a downloadable item that is already downloaded.
        boolean newValue = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
        if (deleteItem.isVisible() != newValue) {
          deleteItem.setVisible(newValue);
          modified = true;
        }
      }
    } else {
      // Hide menu items
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        modified = true;
      }

      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        modified = true;
      }

      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        modified = true;
      }
    }

    if (modified) {
      // supportInvalidateOptionsMenu makes the framework call onPrepareOptionsMenu, which sets the
      // same three items again by its own rules.
      supportInvalidateOptionsMenu();
    }
  }

  private boolean isDownloading(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }

    CacheStatus status = audioCacheService.getItemState(fileUrl);
    return status == CacheStatus.DOWNLOADING;
  }

  /**
   * Both this and isDownloading return false while the cache service is not bound.
   */
  private boolean isQueuedOrDownloading(String fileUrl) {
    if (audioCacheService == null) {
      return false;
    }

    CacheStatus status = audioCacheService.getItemState(fileUrl);
    return status == CacheStatus.QUEUED
        || status == CacheStatus.DOWNLOADING;
  }

  // Update the seek bar with the current playlist details
  private void setupSeekBar() {
    // Check seek bar state
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    // Always looks the seek bar up again, because onStop clears the field. When the player is
    // prepared with this playlist at the shown track, the bar takes the player's duration and
    // position, and the updater starts while playing. Otherwise it shows the stored rank of the
    // shown file, or zero. A new change listener is attached on every call.
    if (seekBar != null && audioService != null) {
      boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

      // Set the seekbar
      if (audioService.isPrepared() && sameTrack) {
        // Seek bar range
        seekBar.setMax(audioService.getDuration());

        // Seek bar time display and current playback position
        int position = audioService.getCurrentPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.formatPosition(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        // Displays the duration of the AudioItem in minutes and seconds
        int duration = audioService.getDuration();
        // The total time now comes from the player and replaces the item duration set by
        // showTrack; it shows 0:00 when the player reports no duration.
        setTotalTimeText(duration > 0 ? TimeFormat.formatPosition(duration) : "0:00");

        // Begin updating the progress bar
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

        // Restore the saved position
        if (audioCacheService != null && item != null) {
          // Example: a stored rank of 65000 sets the bar to 65000 and shows formatPosition(65000),
          // while a rank of 0 or less shows 0:00.
          int rank = audioCacheService.getItemProgress(item.fileUrl);
          if (rank > 0) {
            seekBar.setProgress(rank);
            setCurrentTimeText(TimeFormat.formatPosition(rank));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          // Without the cache service or an item, the time text is left unchanged.
          seekBar.setProgress(0);
        }
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
          // Only changes made by the user's drag count. They seek the player if it holds this
          // track, update the time and store the new rank, so a later Play starts there. Calls to
          // setProgress from code also reach this listener, but with fromUser false, and are
          // ignored.
          if (fromUser && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

            if (sameTrack) {
              audioService.seekTo(progress);
            }

            setCurrentTimeText(TimeFormat.formatPosition(progress));

            if (audioCacheService != null) {
              String fileUrl = getCurrentFile();
              audioCacheService.setItemRank(fileUrl, progress);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar s) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar s) {
        }
      });

      // Update buttons
      boolean playing = audioService.isPlaying() && sameTrack;
      updatePlayPauseButtons(playing);
    }
  }

  // Reset the UI
  private void resetSeekBar() {
    // SeekBar state
    if (seekBar == null) {
      // Only the display goes back to zero; the stored rank in the cache service is not touched.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /* UI state */
  private CacheStatus resolveCacheStatus(String fileUrl, CacheStatus initialCacheStatus) {
    // Get initial status
    CacheStatus cacheStatus = CacheStatus.NONE;

    // Get real status if any
    if (audioCacheService != null) {
      // Example: a file stored as DOWNLOADED gives DOWNLOADED even while playing, and a file with
      // no entry, or no cache service at all, gives the passed PLAYING or STOPPED.
      cacheStatus = audioCacheService.getItemState(fileUrl);
    }

    if (cacheStatus != CacheStatus.NONE) {
      return cacheStatus;
    } else {
      return initialCacheStatus;
    }
  }

  private void updateGoToTrackItem() {
    // Hide "Go to current track" option if on that track now
    if (goToTrackItem != null) {
      // The item is offered only when the player holds this playlist, a track is shown, and the
      // playlist's current index is not the shown track; the menu is rebuilt only when visibility
      // changes.
      boolean visible = goToTrackItem.isVisible();
      boolean newValue = audioService != null && trackIndex != -1
          && isPlaylistActive()
          && !isCurrentTrack();
      if (visible != newValue) {
        goToTrackItem.setVisible(newValue);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private boolean isCurrentTrack() {
    // Compares the shown index with the playlist's own current index and does not ask the player,
    // unlike isCurrentTrackPlaying.
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private boolean isCurrentTrackPlaying() {
    // True whenever the player holds this playlist at the shown index, whether it is playing,
    // paused or stopped, so callers that need actual playback also check isPlaying.
    return (
        audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentIndex == trackIndex
    );
  }

  private boolean isPlaylistActive() {
    // True whenever the bound player holds the same playlist, whatever track it is on.
    return audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // On pause
  @Override
  public void onPause() {
    // Call superclass functionality
    super.onPause();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Restore state
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  public void onBackPressed() {
    // Handle back without confirmation
    finish();
    super.onBackPressed();
  }

  // On resume
  @Override
  public void onResume() {
    // Call superclass functionality
    super.onResume();
  }

  // On starting up
  // ==============
  @Override
  public void onStart() {
    // Loads the playlist, shows the track, reads the play mode, binds both services unless a bind
    // is already pending, registers the receivers and refreshes the seek bar. onStop undoes the
    // bindings and registrations, so the two methods must stay paired.
    super.onStart();

    // A playlist is fetched only when none is held, so a list adopted from the player survives a
    // stop and a restart.
    if (playlist == null) {
      playlist = Podcast26295_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // Start on track index from instance state parameter
      if (trackIndex != -1) {
        // A track that is already shown, or was restored in onCreate, wins over the launching
        // intent's TRACK_INDEX.
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int startIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (startIndex != -1) {
            showTrack(startIndex);
          }
        }
      }
    }

    // Fetch play mode
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // === Bind service ===

    if (!audioServiceBound && !playerBindRequested) {
      // The START intent is used only to bind. Unlike the cache service, the player is not started
      // here; startAndBindService starts it later with the PLAY intent.
      playerBindRequested = true;

      Intent intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);

      // Bind to Service
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // === Cache service ===

    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;

      Intent intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it. BIND_IMPORTANT asks for it to run at the same priority as this screen.
      startService(intent);
      // Create connection if not yet bound
      bindService(
          intent,
          audioCacheServiceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
      );
    } else if (cacheServiceBound) {
      // Reactivate cache files
      if (audioCacheService != null) {
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.preloadCache("Podcast26295_cache.dat");
      }
    }

    // == Audio player receiver ==

    if (audioServiceReceiver == null) {
      // Every receiver is registered with LocalBroadcastManager, so only broadcasts sent through
      // it inside this app arrive.
      IntentFilter audioFilter = new IntentFilter(
          "cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED");
      audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED");
      audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED");
      audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.ERROR");
      // With the default category in the filter, intents that carry it still match, and intents
      // without a category match too.
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter(
          "cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter(
          "cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
      }
    }

    // Update the seek bar
    setupSeekBar();
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Takes the current playlist from the manager, keeping the old one when that returns null, and
    // shows the new TRACK_INDEX. An intent without TRACK_INDEX keeps the shown track.
    if (intent != null) {
      // Replace with new intent
      setIntent(intent);
      Playlist currentPlaylist = Podcast26295_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (currentTrackIndex != -1) {
        showTrack(currentTrackIndex);
      }
    }
  }

  // On save instance state

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // -1 is saved when no track is shown, and onStart then falls back to the intent's TRACK_INDEX.
    state.putInt("Track", trackIndex);
  }

  // When exiting activity
  // =====================

  // On shutdown
  @Override
  public void onStop() {
    // The save is requested before unbinding, while audioCacheService is still set.
    super.onStop();

    // Save cache file
    AudioCacheService.requestSave(this, audioCacheService);

    // Unbinding clears both the bound and the requested flag, so the next onStart binds again. A
    // bind still waiting for its connection is released as well.
    if (audioServiceBound || playerBindRequested) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      playerBindRequested = false;
      audioService = null;
    }

    if (cacheServiceBound || cacheBindRequested) {
      // Disconnect from the cache service
      unbindService(audioCacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Cleared so the setters and setupSeekBar look these views up again after a restart.
    statusText = null;
    seekBar = null;
  }

  // On creating the Screen's options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The four item references are kept so later code can change their visibility; they belong to
    // this menu until it is created again.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Find items to enable/disable
    goToTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // Hide some items if applicable
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove the Share option
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  // On preparing the Screen's options menu
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update menu items
    if (goToTrackItem != null) {
      // Go to current track is shown when the player holds this playlist, the playlist has a
      // current track, and that track is not the one on screen.
      if (playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        goToTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        goToTrackItem.setVisible(false);
      }
    }

    // === Cache menu items ===

    if (downloadEnabled && audioCacheService != null && playlist != null) {
      // Get whether file is downloadable
      String fileUrl = getCurrentFile();

      // Cancel is shown while the file is queued or downloading and not yet downloaded, and all
      // three items also need downloadEnabled.
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadable = item != null && item.isDownloadable()
          && !audioCacheService.isDownloaded(fileUrl);

      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && canDownload(fileUrl));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
      }

      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
      }
    } else {
      // Hide all menu items
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }

      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  // When an item in the options menu is selected
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Cases that return handle the item on the spot. Share and preferences break out to
    // startActivity with the intent they built, so every case that reaches the bottom must set
    // intent.
    Intent intent;

    // Handle menu item selection
    switch (item.getItemId()) {
      // Download files
      case R.id.download:
        // With the service bound, the download is requested directly; otherwise a DOWNLOAD intent
        // with AUTOPLAY false starts the service.
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFile());
          intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      // Cancel download
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;

      // Delete file
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCacheFile(getCurrentFile());
        } else {
          intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          // Pass the file path
          intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;

      // Go to current track
      case R.id.goto_current_track:
        // Both failing branches set message, so the toast always gets a real string resource.
        int message = 0;
        // Check if there is a playlist
        if (playlist != null) {
          // Check if playing a track
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            // Show the current track
            showTrack(currentTrackIndex);

            // Handled
            return true;
          } else {
            // A playlist but no playing track
            message = R.string.no_current_track;
          }
        } else {
          // Don't have a playlist
          message = R.string.error_no_playlist;
        }

        // Error message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;

      // Rewind
      case R.id.rewind:
        // Works only while the player holds this playlist. It seeks the player to 0 and zeroes the
        // rank of the playlist's current item, which may not be the shown track, and it resets the
        // seek bar only when the player is on the shown track.
        if (isPlaylistActive()) {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            // Remember file position
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setItemRank(audioItem.fileUrl, 0);
            }
          }

          // Update UI
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        // Handled
        return true;

      // Stop playback
      case R.id.stop:
        // STOP is sent to the player as an intent, and the Stopped broadcast that follows resets
        // the controls.
        if (isPlaylistActive()) {
          intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      // Share the current audio file
      case R.id.share:
        // Without a playlist, the screen title is shared. With a playlist but no item at
        // trackIndex, link stays empty and an empty text is shared.
        String link = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem shareItem = playlist.getItem(trackIndex);
          if (shareItem != null) {
            String track = shareItem.title;
            String artist = shareItem.artist;
            String subtitle = shareItem.subtitle;
            String date = shareItem.pubDate;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            // The share text is the title, an optional part in parentheses and the file URL. For
            // example, artist "A" with subtitle "S2" gives "Title (A, S2, date) url". A subtitle
            // alone gives "Title (S2) url". A date that cannot be parsed is left out.
            if (hasArtist || hasSubtitle || hasDate) {
              track += " (";
              if (hasArtist) {
                track += artist;
                if (hasSubtitle) {
                  track += ", " + subtitle;
                }
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    track += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasSubtitle) {
                track += subtitle;
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    track += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasDate) {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null) {
                  track += DateUtils.formatDateTime(this, parsedDate.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              track += ")";
            }

            link = track + " " + shareItem.fileUrl;
          }
          title = link;
        }

        // The text is passed as the argument of listening_to and sent with ACTION_SEND as plain
        // text by the startActivity call below.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

        break;

      case R.id.preferences:
        // Load preferences activity
        intent = new Intent(this, PodcastPreferences.class);
        break;

      // Other menu items
      default:
        return super.onOptionsItemSelected(item);
    }

    // Start activity
    startActivity(intent);

    // Handled
    return true;
  }

  // When a context menu item is selected
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The ids 11 to 19 are the ones onCreateContextMenu adds. Cases 11 with an item, 14 and 15
    // break to the analytics call at the end; the others return at once.
    Intent intent;

    switch (item.getItemId()) {
      // Download and play
      case 11:
        // With no playlist or no item, case 11 returns true without doing anything.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Start download and set to open on completion
            int requestCode = RequestCodes.nextRequestCode();
            // Create an intent to open the player with the selected track
            PendingIntent playIntent =
                Podcast26295.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

            if (audioCacheService != null) {
              // A new request code from RequestCodes.nextRequestCode() is used for each download-and-play,
              // and its PendingIntent opens this track once the download completes.
              audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
            } else {
              intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

              intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFile());
              // Play when complete
              intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", true);
              intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            break;
          }
        }
        return true;

      // Download
      case 12:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFile());
          intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      // Cancel download
      case 13:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;

      // Stream
      case 14:
        playWithMode(PlayMode.STREAM);
        break;

      // Play
      case 15:
        playWithMode(playMode);
        break;

      // Pause
      case 16:
        // pausePlayback performs the same check again.
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;

      // Stop
      case 17:
        if (isPlaylistActive()) {
          intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      // Rewind
      case 18:
        // Same steps as the Rewind options item: seek to 0, zero the current item's rank, and
        // reset the bar only for the shown track.
        if (isPlaylistActive()) {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            // Remember file position
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setItemRank(audioItem.fileUrl, 0);
            }
          }

          // Update UI
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      // Delete audio file from cache
      case 19:
        if (audioCacheService != null) {
          audioCacheService.deleteCacheFile(getCurrentFile());
        } else {
          intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          // Pass the file path
          intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }

    // Analytics
    getActivityTitleForAnalytics();

    return true;
  }

  // When creating a context menu
  @Override
  public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Builds the menu for the play and pause buttons and their container from the cache and player
    // state. Without the cache service or a playlist, only the header is set.
    super.onCreateContextMenu(m, v, menuInfo);
    if (m == null) {
      return;
    }

    // Set the menu header
    m.setHeaderTitle(R.string.audio_context_menu_title);

    // === Download menu items ===

    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      // A downloadable file that is not yet downloaded gets download, cancel, stream, pause and
      // stop entries; any other item gets play, pause and stop entries.
      if (item != null && item.isDownloadable()
          && !audioCacheService.isDownloaded(getCurrentFile())) {
        // === Downloading options ===

        if (downloadEnabled && canDownload(getCurrentFile())) {
          addMenuItem(m, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(m, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFile())) {
          addMenuItem(m, 13, R.string.audio_context_menu_cancel_download);
        }

        // === Streaming options ===
        String fileName = getCurrentFile();
        boolean streamable = false;

        if (audioCacheService != null) {
          // Offer streaming only if the file isn't streaming, downloading, downloaded or in the player
          CacheStatus status = audioCacheService.getItemState(fileName);
          // Example: QUEUED, CANCELLED, ERROR and NONE leave the Stream entry in, while STREAMING,
          // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED take it out.
          streamable =
              !(
                  status == CacheStatus.STREAMING
                      || status == CacheStatus.DOWNLOADING
                      || status == CacheStatus.DOWNLOADED
                      || status == CacheStatus.PLAYING
                      || status == CacheStatus.PAUSED
              );
        }

        if (streamable) {
          addMenuItem(m, 14, R.string.audio_context_menu_stream);
        }

        // === Player options if it's the current track ===

        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          // Pause needs the player to be on this track and playing; Stop also accepts a paused
          // player.
          addMenuItem(m, 16, R.string.audio_context_menu_pause);
        }

        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(m, 17, R.string.audio_context_menu_stop);
        }

        // === Non-downloadable track ===
      } else {
        // Allow plain play

        if (audioService == null) {
          // Not currently playing
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            // isCurrentTrackPlaying is false with no player, so the || stops before
            // audioService.isPlaying() is called, and Play is always added.
            addMenuItem(m, 15, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(m, 15,
                R.string.audio_context_menu_play);
          }

          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(m, 16,
                R.string.audio_context_menu_pause);
          }

          if (isCurrentTrackPlaying()
              && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(m, 17,
                R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind
      if (seekBar != null && seekBar.getProgress() > 0) {
        // Rewind appears only when the seek bar is past 0, whether the position came from the
        // player or from the stored rank.
        addMenuItem(m, 18, R.string.audio_context_menu_rewind);
      }

      // Delete
      if (audioCacheService.isDownloaded(getCurrentFile())) {
        // Delete is added for any downloaded file, whichever branch above ran.
        addMenuItem(m, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  // When activity is destroyed
  @Override
  public void onDestroy() {
    // The blinker would otherwise keep ticking on the main thread and hold this screen.
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner again when the base class signals a delayed ad load.
    AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  // Cache service broadcast receiver
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Acts on cache service broadcasts that name the shown file, in FROM_URI or, for
      // STATUS_CHANGE, in FILE. LOADED is matched by cache file name instead.
      String intentAction = intent.getAction();

      // Initial load
      if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED".equals(intentAction)) {
        String fileName = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILENAME");
        if (fileName != null) {
          // Only the two cache files that this screen selects on binding and in onStart refresh
          // the menu.
          if (fileName.equals("audio_cache.dat")
              || fileName.equals("Podcast26295_cache.dat")) {
            // Show menu item availability
            updateCacheMenuItems();
          }
        }
      }
      // Status updates
      else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
        // Get file-related extras
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");

        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
          updateCacheMenuItems();
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
          || "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
        // Get file-related extras
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");

        // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden, the menu is
        // refreshed, the status shows DOWNLOADED and the cache entry is marked DOWNLOADED.
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
          hideDownloadProgress();
          updateCacheMenuItems();

          // Update status text
          setStatusText(CacheStatus.DOWNLOADED);

          // The file is marked DOWNLOADED while keeping its playback position as rank. rank is the
          // player's current position when the player holds this track, or -1 otherwise, in which
          // case only the state changes.
          if (audioCacheService != null && playlist != null) {
            // Mark it as downloaded, keeping the rank intact
            int rank = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;

            // -1 means the player is not on this track, so the existing rank is left alone.
            if (rank != -1) {
              audioCacheService.setItemRankAndState(fileUrl, rank, CacheStatus.DOWNLOADED);
            } else {
              audioCacheService.setItemState(fileUrl, CacheStatus.DOWNLOADED);
            }
          }
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED"
          .equals(intentAction)) {
        // Get file-related extras
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");

        // Shows status_deleted for 4.5 seconds, then restores the status from the player or the
        // cache and refreshes the menu.
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
          // Update status
          setStatusMessage(context.getString(R.string.status_deleted));

          // Reset status text after a delay
          if (handler != null) {
            // The runnable reads the services when it runs. If both are unbound by then, the
            // status keeps status_deleted, but the menu is still refreshed.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  // Check if playing
                  if (audioService.isPlaying()) {
                    setStatusText(CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheStatus.PAUSED);
                  } else {
                    // Not playing, reset text
                    if (audioCacheService != null) {
                      setStatusText(audioCacheService.getItemState(getCurrentFile()));
                    }
                  }
                } else {
                  // Not playing, reset text
                  if (audioCacheService != null) {
                    setStatusText(audioCacheService.getItemState(getCurrentFile()));
                  }
                }

                // Update menu item availability/visibility
                updateCacheMenuItems();
              }
            }, 4500);
          }

          // Update UI
          Toast.makeText(Podcast26295_Episode.this,
              context.getString(R.string.downloaded_file_deleted),
              Toast.LENGTH_LONG).show();
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED"
          .equals(intentAction)) {
        // Get file-related extras
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");

        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
          setStatusText(CacheStatus.CANCELLED);
          updateCacheMenuItems();
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR".equals(intentAction)) {
        // Get file-related extras
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");

        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
          // Error message
          String message = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, message));
          } else {
            setStatusText(CacheStatus.ERROR);
          }
          updateCacheMenuItems();
        }
      } else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE"
          .equals(intentAction)) {
        String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILE");

        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFile())) {
          String statusSerialized = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.STATUS");
          if (statusSerialized != null) {
            // valueOf throws if STATUS is not a CacheStatus name; a missing STATUS is skipped by
            // the null check above.
            CacheStatus status = CacheStatus.valueOf(statusSerialized);
            setStatusText(status);
            updateCacheMenuItems();
          }
        }
      }
    }
  }
}
