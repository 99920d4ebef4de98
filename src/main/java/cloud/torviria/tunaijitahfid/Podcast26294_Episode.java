/*
 * Shows one episode from a shared podcast playlist, plays it through a bound audio service and
 * downloads it through a bound audio cache service. onStart binds both services and registers
 * three local broadcast receivers for player, cache and downloader events, and onStop undoes all
 * of it, so either service reference can be null at any moment between a stop and the next
 * connection. loadTrack fills the header views from the playlist item at trackIndex, then brings
 * the status text, seek bar, menu items and play/pause buttons in line with what the two services
 * report. The receivers compare each event's file URL, player type or playlist with the shown
 * track and mostly ignore events about other tracks. A play request goes through playTrack, which
 * chooses between playing a local file, playing from the cache, streaming, or downloading first
 * and playing when the download finishes.
 */
package cloud.torviria.tunaijitahfid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast26294_Episode extends AndromoActivity {
	/**
	 * Static and shared by every instance of this screen; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
	
	/**
	 * Stays -1 until onCreate looks it up, and its only use is building the podcast title string
	 * at the end of loadTrack.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none. loadTrack changes it
	 * only after playlist.getItem has returned an item, so a bad index leaves the previous track
	 * in place; onCreate may also restore it directly from saved state.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	/**
	 * Re-read from preferences in every onStart. The play button and context entry 15 use it,
	 * while context entry 14 ignores it and forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Gates the options menu's download, cancel and delete items in onPrepareOptionsMenu and the
	 * two download entries of the context menu.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until the menu is
	 * inflated, so every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Set when bindService is issued and cleared only in onStop. Together with
	 * audioServiceConnected it stops onStart from binding a second time while a connection is
	 * still on its way.
	 */
	private boolean audioBindPending = false;
	private boolean audioServiceConnected;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Same role as audioBindPending, but for the cache service binding.
	 */
	private boolean cacheBindPending = false;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Listens for the downloader's progress, cancel and error events. The downloader's finished
	 * event is also in its filter but has no branch in the receiver.
	 */
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * onStart registers all three receivers with this instance and onStop unregisters them from
	 * it, so both calls must use the same manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Created on the thread that builds the activity; the DELETED handler uses it to restore the
	 * status text after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	
	private int toolbarColor;
	/**
	 * Default text color until applyToolbarColor resolves the theme's toolbar text color or
	 * receives one from the swatch.
	 */
	private int textColor = 0xdfffffff;
	
	/**
	 * Kept as single instances so updatePlayPauseButtons can switch the buttons container between
	 * play and pause just by handing over one or the other.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// set activity title
		setToolbarTitle(R.string.Podcast26294_activity_title);
		
		// setup music controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls come from a ViewStub and must be inflated before the play, pause and
		// buttons views below can be found. With NO_ID as the inflated id, the inflated root keeps
		// whatever id its own layout gives it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Registering for a context menu makes a long press on the button open the menu built in
		// onCreateContextMenu; pause and the buttons container get the same treatment.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// buttons view
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// get podcastid
		if (podcastId == -1)
			podcastId = AppHelper.getPodcastId(this, "cloud.torviria.tunaijitahfid.Podcast26294");
		
		// check for saved instancestate
		if (savedInstanceState != null) {
			// "Track" is written by onSaveInstanceState. The restored index is picked up again by
			// onStart, which passes any index other than -1 to loadTrack once the shared playlist
			// is set.
			trackIndex = savedInstanceState.getInt("Track");
			
			// load track (if intent wasn't already loaded)
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// check intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26294_PlaylistManager.getSharedPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		
		// load content ad
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// setup volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// load toolbar color
		applyToolbarColor(-1);
	}
	
	@Override
	public void onStart() {
		// A playlist already set by onNewIntent or by the audio connection is kept; the shared
		// playlist is only a fallback.
		super.onStart();
		
		// use shared playlist
		if (playlist == null)
			playlist = Podcast26294_PlaylistManager.getSharedPlaylist();
		
		// update track, pass through trackIndex if set
		if (playlist != null) {
			// A track already on screen wins over the intent. For example, with trackIndex 3 and
			// an intent extra of 0, onStart reloads track 3; the intent is read only while
			// trackIndex is -1.
			int newTrackIndex;
			if (trackIndex != -1) // current trackIndex is set, so pass it through
				newTrackIndex = trackIndex;
			else { // no track currently set - check intent for trackIndex (no intent if activity restored)
				Intent intent = getIntent();
				newTrackIndex = (intent != null) ? intent.getIntExtra("TRACK_INDEX", -1) : -1;
			}
			// loadTrack refreshes every view and the menu items, so a stop and start cycle also
			// refreshes a track that was already loaded.
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
		
		// get current play mode setting
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// bind to media service
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// bind to media cache service
		if (!cacheServiceBound && !cacheBindPending) {
			// The cache service is started as well as bound, so under Android's service rules it
			// keeps running after onStop unbinds; BIND_IMPORTANT asks for the service to be
			// treated as important to this client.
			cacheBindPending = true;
			Intent cacheIntent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// Makes the same two calls as cacheConnection.onServiceConnected, so an already bound
			// cache also has the shared file and the podcast's own cache file loaded.
			if (cacheServiceBound && cacheService != null) {
				// make sure cache is loaded
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadCache("Podcast26294_cache.dat");
			}
		}
		
		// add receiver for media service notifications
		if (audioReceiver == null) {
			// create and register broadcast receiver for media service messages
	        IntentFilter audioFilter = new IntentFilter("cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED");
	        audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("cloud.torviria.tunaijitahfid.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // The STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions each have a
	        // branch in AudioServiceReceiver; NOW_PLAYING_TEXT_CHANGED is accepted and ignored.
	        audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
        
		// add receiver for cache notifications
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// These cache actions each map to a branch in AudioCacheServiceReceiver, which reacts
			// only when the event's file URL matches the shown track, except LOADED, which checks
			// the cache file name.
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		
		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
		}
		
		// setupSeekBar does nothing until audioService is connected; onServiceConnected calls it
		// again once the binding completes.
		setupSeekBar();
	}

	@Override
	public void onDestroy() {
		// The blinker would otherwise keep ticking on the main thread and hold this screen.
		if (blinkHelper != null)
			blinkHelper.stop();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// save cache
		AudioCacheService.requestSave(this, cacheService);
		
		// unbind from service
		if (audioServiceConnected || audioBindPending) {
			// Both flags are cleared so the next onStart binds again. A bind still waiting for
			// its connection is released as well.
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		
		// unbind from cache
		if (cacheServiceBound || cacheBindPending) {
			// Both cache flags are cleared for the same reason as the audio flags, so the next
			// onStart binds again and reloads the cache files.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		
		// remove service receiver
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		// remove file download receiver
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		// remove cache receiver
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropping these cached view references makes the next updateStatusText, getSeekBar or
		// setupSeekBar look them up again.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// check swatch
		if (toolbarColor != -1) {
			// save toolbar color
			this.toolbarColor = toolbarColor;
			
			// find any views that we want to color
			LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
			if (lay != null)
				lay.setBackgroundColor(this.toolbarColor);

			lay = (LinearLayout) findViewById(R.id.episode_header);
			if (lay != null)
				lay.setBackgroundColor(this.toolbarColor);
		}
		
		// apply toolbar color
		applyToolbarColor(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is decided by the shared ThemeHelper with the "material" style name.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26294_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent matters because onStart reads getIntent for TRACK_INDEX when no track is set.
		// A new shared playlist replaces the current one only if it exists, and a track is loaded
		// only when the extra is present.
		if (intent != null) {
			setIntent(intent);
			
			// check for new playlist
			Playlist newList = Podcast26294_PlaylistManager.getSharedPlaylist();
			if (newList != null)
				playlist = newList;
			
			// get trackIndex from intent
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// load content ad
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// get menu inflater
		MenuInflater menuInflater = getMenuInflater();
		
		// inflate menu
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// grab items
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// configure share button
		if (shareEnabled) {
			// check for item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// set show always and icon
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				// configure icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		// remove it if not enabled
		else
			menu.removeItem(R.id.share);

      return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// adjust menu item visibility
		if (gotoTrackItem != null) {
			// The goto item needs the service to be on this same playlist, a current index, and
			// that index to differ from the shown track. For example, with the service on index 4
			// and the screen on index 2 it is shown; with both on 2 it is hidden.
			if (playlist != null && audioService != null) {
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isMatch && index != -1 && index != trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		// A track counts as downloadable only if its item allows downloading and the cache does
		// not hold it yet. Download then also needs a state other than queued, downloading,
		// downloaded or playing; cancel needs queued or downloading; delete needs the file already
		// in the cache.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) ? item.isDownloadable() && !cacheService.isDownloaded(fileUrl) : false;
			
			if (downloadItem != null) 
				downloadItem.setVisible(isDownloadable && canDownload(fileUrl));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFileUrl()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
	    switch (item.getItemId()) {
	    	case R.id.preferences:
	    		intent = new Intent(this, PodcastPreferences.class);
	    		startActivity(intent);
	    		return true;
	    	// Rewind needs the service to be on this playlist because it seeks the service
	    	// directly. The cached position is reset for the playlist's current item, while the
	    	// seek bar and time text are reset only if the service is on the shown track.
	    	case R.id.rewind:
	    		// check playlist
	    		if (!isPlaylistActive())
	    			return true;
	    		
	    		// set seek position
	    		audioService.seekTo(0);
	    		
	    		// update cache and progressbar
	    		if (cacheService != null && playlist != null) {
	    			// update cached position
	    			AudioItem audioItem = playlist.getCurrentItem();
	    			if (audioItem != null)
	    				cacheService.setItemRank(audioItem.fileUrl, 0);
				}
	    		// update UI
	    		if (getSeekBar() != null && isPlayingCurrentTrack()) {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
	    		return true;
	    	case R.id.stop:
	    		// check playlist
	    		if (!isPlaylistActive())
	    			return true;
	    		
	    		// stop service if it's playing this list
	    		Intent stopIntent = new Intent("cloud.torviria.tunaijitahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    		startService(stopIntent);
	    		return true;
	    	case R.id.download:
	    		// With a bound cache the download starts directly. Otherwise a DOWNLOAD intent
	    		// starts the cache service with the URL and autoplay off.
	    		if (cacheService != null)
	    			cacheService.download(getCurrentFileUrl(), false);
	    		else {
	    			Intent downloadIntent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			downloadIntent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFileUrl());
	    			downloadIntent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", false);
	    			startService(downloadIntent);
	    		}
	    		return true;
	    	case R.id.cancel_download:
	    		// Without a bound cache nothing is cancelled, unlike download and delete, which
	    		// fall back to an intent.
	    		if (cacheService != null)
	    			cacheService.cancelDownload(getCurrentFileUrl());
    			return true;
	    	case R.id.delete:
	    		if (cacheService != null)
	    			cacheService.deleteCacheFile(getCurrentFileUrl());
	    		else {
	    			Intent deleteIntent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			deleteIntent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFileUrl());
	    			startService(deleteIntent);
	    		}
	    		return true;
	    	// Jumps to the playlist's current index, which is the service's track when
	    	// onServiceConnected has swapped in the service's playlist instance.
	    	case R.id.goto_current_track:
	    		// get index from service if possible
	    		int index = -1;
	    		if (playlist != null) {
	    			index = playlist.getCurrentIndex();
	    			
	    			// update trackIndex if necessary
	    			if (index != -1) {
	    				loadTrack(index);
	    				return true;
	    			}
	    		}
	    		
	    		// complain if we have no current track
	    		int errorMessageResId = (playlist == null) ? R.string.error_no_playlist : R.string.no_current_track;
	    		Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
	    		return true;
	    	case R.id.share:
	    		// default share values
				String title;
	    		String subject = getTitle().toString();
	    		String artist = "";
	    		String source = "";
	    		String pubDate = "";
	    		String fileUrl = "";
	    		
	    		// check playlist
	    		if (playlist != null) {
	    			String shareText = "";
	    			
	    			// get track info
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				// get track data
	    				title = audioItem.title;
	    				artist = audioItem.artist;
	    				source = audioItem.source;
	    				pubDate = audioItem.pubDate;
	    				fileUrl = audioItem.fileUrl;
	    				
	    				// determine whether to include additional artist data
	    				boolean hasArtist = (artist != null && artist.length() > 0);
	    				boolean hasSource = (source != null && source.length() > 0);
	    				boolean hasDate = (pubDate != null && pubDate.length() > 0);
	    				
	    				if (hasArtist || hasSource || hasDate) {
	    					String details = title + " (";
		    				if (hasArtist) { // artist is first
		    					details += artist;
		    					if (hasSource) // add source if we're including artist
		    						details += ", " + source;
		    					if (hasDate) { // add date if we're including artist
		    						// A date that fails to parse is left out of the details, but
		    						// the separators already added stay.
		    						Date date = DateParser.parse(pubDate);
		    						if (date != null)
		    							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    					}
		    				}
		    				else if (hasSource) { // source is first, and is included, and might include date
		    					details += source;
								if (hasDate) {
		    						Date date = DateParser.parse(pubDate);
		    						if (date != null)
		    							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
		    				}
		    				else if (hasDate) { // date by itself
		    					Date date = DateParser.parse(pubDate);
		    					if (date != null)
		    						details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    				}
		    				// closing parens
		    				title = details + ")";
	    				}
	    				
	    				// finish with URL
	    				shareText = title + " " + fileUrl;
		    		}
	    			// With a playlist present, the subject becomes the built share text and no
	    			// longer the activity title.
	    			subject = shareText;
	    		}
	    		
	    		// send share intent
	    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		// The subject is placed into the listening_to string resource, so the shared text
	    		// is that resource's wording with the subject filled in.
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
	    		startActivity(shareIntent);
	    		
	    		return true;
	    		
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void applyToolbarColor(int textColor) {
		// check swatch
		if (textColor == -1) {
			// load default text color
			int themeResId = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeHelper.resolveColor(ThemeHelper.resolveTextColor(this, themeResId));
				this.textColor = textColor;
			}
		}
		else
			this.textColor = textColor;
		
		// find and color any view we want
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.textColor);
		
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(this.textColor);
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.textColor);
		
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(this.textColor);
		
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(this.textColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			// The ids 11 to 19 are the entries added in onCreateContextMenu.
			case 12: // download
				if (cacheService != null)
	    			cacheService.download(getCurrentFileUrl(), false);
				else {
					intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFileUrl());
	    			intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", false);
					startService(intent);
		    	}
				
				return true;
			case 11: { // download and play
				// check track
				if (playlist == null)
					return true;
				// Download-and-play needs a real item at trackIndex because the pending intent
				// carries its index and title.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;
				
				// create play pending intent
				int reqcode = RequestCodes.nextRequestCode();
				PendingIntent pendingIntent = Podcast26294.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, reqcode);
				
				// if we have a cache service connected, start the download immediately...
				if (cacheService != null)
	    			cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
				else { // ...otherwise spawn a new service instance to start the download with autoplay enabled
					intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFileUrl());
	    			intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY", true);
					intent.putExtra("cloud.torviria.tunaijitahfid.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
		    	}
				
				// analytics
				getActivityTitleForAnalytics();
				
				return true;
			}
			case 13: // cancel download
				if (cacheService != null)
	    			cacheService.cancelDownload(getCurrentFileUrl());
				
				return true;
			// Stream forces STREAM mode whatever the preference says, while play uses the stored
			// playMode.
			case 14: // stream
				// start playback
				playTrack(PlayMode.STREAM);
				
				// analytics
				getActivityTitleForAnalytics();
				
				return true;
			case 15: // play
				// start playback
				playTrack(playMode);
				
				// analytics
				getActivityTitleForAnalytics();
				
				return true;
			// Pausing is only sent when the service is on the shown track, so a pause tap never
			// pauses some other episode.
			case 16: // pause
				// check playing status
				if (!isPlayingCurrentTrack())
					return true;
				
				pausePlayback();

				// done
				return true;
			case 17: // stop
				// check playlist
				if (!isPlaylistActive())
					return true;
				
				// send stop command to service
				intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				
				// done
				return true;
			// Same steps as the options menu rewind: seek the service, reset the cached position
			// of the playlist's current item, and reset the UI only for the shown track.
			case 18: // rewind
				// check playlist
				if (!isPlaylistActive())
	    			return true;
				
				// set seek position
				audioService.seekTo(0);
				
				// update cache and progressbar
				if (cacheService != null && playlist != null) {
	    			// update cached position
	    			AudioItem audioItem = playlist.getCurrentItem();
	    			if (audioItem != null)
	    				cacheService.setItemRank(audioItem.fileUrl, 0);
				}
				// update UI
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
	    			seekBar.setProgress(0);
	    			setCurrentTimeText("0:00");
	    		}
				
				// done
				return true;
			case 19: // delete
	    		if (cacheService != null)
	    			cacheService.deleteCacheFile(getCurrentFileUrl());
	    		else {
	    			intent = new Intent("cloud.torviria.tunaijitahfid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			intent.putExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI", getCurrentFileUrl());
	    			startService(intent);
					
	    		}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * View references cached on first lookup by the helpers below; onStop clears statusView and
	 * seekBar so they are looked up again.
	 */
	private TextView statusView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * STOPPED and READY clear the status line; every other status shows its label text.
	 */
	private void updateStatusText(CacheItem.CacheStatus status) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Does nothing without a bound cache, so the status line keeps its old text until the
	 * connection arrives.
	 */
	private void updateStatusFor(String fileUrl) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getItemState(fileUrl);
			updateStatusText(status);
		}
	}
	
	private void setStatusText(String text) {
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(text);
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Besides setting the text, this is what fills currentTimeView, which startBlinking needs.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Blinking only starts once currentTimeView has been found, and the view is made visible first
	 * so the first tick starts from a visible state.
	 */
	private void startBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlinking() {
		if (blinkHelper != null)
			blinkHelper.stop();
	}
	
	/**
	 * Clears the seek bar and time text but not the cached position.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Only a stored progress above 0 moves the seek bar, so an item with no saved position keeps
	 * whatever the bar already shows.
	 */
	private void restoreProgress(String fileUrl) {
		if (cacheService != null) {
			// get item value
			int rank = cacheService.getItemProgress(fileUrl);
			
			// check value
			if (rank > 0 && getSeekBar() != null) {
				seekBar.setProgress(rank);
				setCurrentTimeText(TimeFormat.formatPosition(rank));
			}
		}
	}
	
	// toggles the current time view on every tick
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * When the service is prepared and on this track, the bar's range and position come from the
	 * service. Otherwise the position comes from the cached progress of the shown item, or 0.
	 * Nothing here runs until the audio service is connected.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && sameTrack) {
				// set max
				seekBar.setMax(audioService.getDuration());
				
				// set current progress
				int position = audioService.getCurrentPosition();
				String positionText;
				if (position > 0) {
					seekBar.setProgress(position);
					positionText = TimeFormat.formatPosition(position);
				}
				else {
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				
				// set duration text
				setCurrentTimeText(positionText);
				int duration = audioService.getDuration();
				String durationText = (duration > 0) ? TimeFormat.formatPosition(duration) : "0:00";
				setTotalTimeText(durationText);
				
				// start progress
				if (audioService.isPlaying()) {
					// Starts the once-per-second polling in progressRunnable, but only while the
					// service is actually playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				
				if (cacheService != null && audioItem != null) {
					int rank = cacheService.getItemProgress(audioItem.fileUrl);
					
					// check value
					if (rank > 0) {
						seekBar.setProgress(rank);
						setCurrentTimeText(TimeFormat.formatPosition(rank));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// A user drag seeks the service only when it is on this track, but the position is
			// stored in the cache either way, so the next playTrack sends it as the starting
			// point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean samePlaylist = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							samePlaylist = true;
						boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
						if (sameTrack)
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.formatPosition(progress));
						if (cacheService != null)
							cacheService.setItemRank(getCurrentFileUrl(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			// determine visibility of pause button
			boolean playing = audioService.isPlaying();
			// Pause shows only when the service is playing and on this track; playing a different
			// episode leaves the play button here.
			boolean showPause = playing && sameTrack;
			
			// update buttons
			updatePlayPauseButtons(showPause);
		}
	}
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs while the service is playing or paused, but only reposts itself while playing.
			// After a pause the polling stops until a Playing state calls setupSeekBar again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					samePlaylist = true;
				boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
				
				// Polling continues even when the service is on another track; the bar just isn't
				// moved for that track.
				if (sameTrack) {
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position > 0) {
						seekBar.setProgress(position);
						positionText = TimeFormat.formatPosition(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					
					// set position text
					setCurrentTimeText(positionText);
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
	
	private void syncWithService() {
		// check service
		if (audioService == null)
			return;
		
		// update buttons
		// The buttons follow whether the service is playing at all.
		updatePlayPauseButtons(audioService.isPlaying());
		
		// get service state
		AudioService.PlaybackState mpstate = audioService.getState();
		// Another track's playing, paused or preparing state is not this track's.
		if (mpstate != AudioService.PlaybackState.Stopped && !isPlayingCurrentTrack())
			return;
		if (mpstate == AudioService.PlaybackState.Playing) {
			// setupSeekBar also restarts the once-per-second progress polling for the playing
			// state.
			setupSeekBar();
			startBlinking();
			updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
		}
		else if (mpstate == AudioService.PlaybackState.Paused) {
			stopBlinking();
			updateStatusText(CacheItem.CacheStatus.PAUSED);
		}
		else if (mpstate == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();
			updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
		}
		else if (mpstate == AudioService.PlaybackState.Preparing) {
			// The buffering text is shown only for downloadable items not yet in the cache; local
			// and already downloaded files keep their current status.
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable()) {
					if (cacheService == null || !cacheService.isDownloaded(item.fileUrl))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Prefers the cache's own state for the URL and uses the alternate only when the cache has no
	 * entry. For example, an unknown URL while playing yields PLAYING, while a cached DOWNLOADED
	 * entry shows DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus alternate) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getItemState(url);
			return (status != CacheItem.CacheStatus.NONE) ? status : alternate;
		}
		return alternate;
	}
	
	private void updateMenuItems() {
		// Visibility is changed only when it differs, and the menu is invalidated once at the end.
		// This matters because download progress broadcasts call here on every update.
		boolean needsInvalidate = false;
		if (cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) ? item.isDownloadable() && !cacheService.isDownloaded(fileUrl) : false;
			
			if (downloadItem != null) {
				boolean showItem = isDownloadable && canDownload(fileUrl);
				if (downloadItem.isVisible() != showItem) {
					downloadItem.setVisible(showItem);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				// The cancel item here follows DOWNLOADING only; the invalidation below makes
				// onPrepareOptionsMenu run, which re-applies its own rules, including
				// downloadsEnabled and the queued state.
				boolean showItem = isDownloadable && isDownloading(fileUrl);
				if (cancelDownloadItem.isVisible() != showItem) {
					cancelDownloadItem.setVisible(showItem);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean showItem = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFileUrl());
				if (deleteItem.isVisible() != showItem) {
					deleteItem.setVisible(showItem);
					needsInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		
		if (needsInvalidate)
			supportInvalidateOptionsMenu();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//// Context Menu
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// run super method
		super.onCreateContextMenu(menu, view, menuInfo);
		// The header is set before the service checks, so without a cache service or playlist the
		// menu has only its title.
		if (menu == null)
			return;
		
		// create menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// check cache service for download items
		if (cacheService == null || playlist == null)
			return;
		
		// check audio item
		AudioItem item = playlist.getItem(trackIndex);
		
		// build menu based on item status
		if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFileUrl())) { // not local
			if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// streaming is offered only while the item is not already in use or cached
			CacheItem.CacheStatus streamState = cacheService.getItemState(getCurrentFileUrl());
			// A track that is already streaming, downloading, downloaded, playing or paused gets
			// no stream entry, so a second stream can't be started over the first.
			boolean canStream = streamState != CacheItem.CacheStatus.STREAMING && streamState != CacheItem.CacheStatus.DOWNLOADING
					&& streamState != CacheItem.CacheStatus.DOWNLOADED && streamState != CacheItem.CacheStatus.PLAYING
					&& streamState != CacheItem.CacheStatus.PAUSED;
			if (canStream)
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			if (isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
		}
		else {
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered whenever the seek bar is past 0, even though the handler then requires
		// the service to be on this playlist.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete depends only on the file being in the cache, whichever branch ran above.
		if (cacheService.isDownloaded(getCurrentFileUrl())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Skips ids already present, so an entry added by the superclass or an earlier step is not
	 * duplicated.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}
	
	/**
	 * isPlaying true shows pause, hides play, and routes taps on the button area to pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The views are looked up lazily here too, because this can run from a service callback
		// before onCreate's lookups have found them.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		// setup buttons view
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// start playback
			playTrack(playMode);
			
			// analytics
			getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	private void playTrack(PlayMode playMode) {
		// check playlist
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		// check service
		if (audioService != null) {
			// The service is handed this screen's playlist before the PLAY intent, so the
			// TRACK_INDEX extra refers to this list's entries.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			// As the list screens do when they hand over their playlist: the player then plays
			// downloaded tracks from the cache and records their state there.
			audioService.setCacheEnabled(true);
		}
		
		// get audio item
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		// if we have a local or embedded file, both are playable
		if (item.isLocalFile() || item.isEmbedded()) {
			Intent intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
			
			// get seek position and send it with the intent
			int seekPosition = getSeekProgress();
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", seekPosition);
			
			// store seek position in cache
			if (cacheService != null)
				cacheService.setItemRank(item.fileUrl, seekPosition);
			
			// set status until we get an updated broadcast
			updateStatusText(CacheItem.CacheStatus.PLAYING);
			
			// start service and connect with it already bound
			startAndBind(intent);
			
			return;
		}
		
		// nothing else to do for items that can't be downloaded
		if (item.isUnplayable() || !item.isDownloadable())
			return;
		
		// can't do anything with audio if we have no cache service
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// always play anything that has been downloaded
		if (cacheService.isDownloaded(item.fileUrl)) {
			// set intent to stream from cache
			Intent intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
			
			// get seek position and send it with the intent
			int seekPosition = getSeekProgress();
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", seekPosition);
			
			// store seek position in cache
			cacheService.setItemRank(item.fileUrl, seekPosition);
			
			// set status until we get an updated broadcast
			CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl) && audioService.isStreamingNow())
				? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
			updateStatusText(status);
			
			// start service and connect with it already bound
			startAndBind(intent);
			
			return;
		}
		
		// otherwise, check playmode
		if (playMode == PlayMode.STREAM) { // play directly now ("stream")
			Intent intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 2);
			
			// get seek position and send it with the intent
			int seekPosition = getSeekProgress();
			intent.putExtra("cloud.torviria.tunaijitahfid.extra.SEEK_TO", seekPosition);
			
			// store seek position in cache
			cacheService.setItemRank(item.fileUrl, seekPosition);
			
			// set status until we get an updated broadcast
			CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().fileUrl) && audioService.isPlayingFromCache())
				? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
			updateStatusText(status);
			
			// start service and connect with it already bound
			startAndBind(intent);
		}
		else if (canDownload(item.fileUrl)) { // download first and play when finished
			String fileUrl = item.fileUrl;
			if (fileUrl != null && fileUrl.length() > 0) {
				// Without available storage no download is attempted and a toast says why.
				if (ConnectivityUtils.isStorageAvailable()) {
					// store seek position and start the download
					cacheService.setItemRank(item.fileUrl, getSeekProgress());
					// The cache service plays the file once the download finishes by sending this
					// play intent, as the context menu's download-and-play does.
					if (!cacheService.startDownload(fileUrl, false, true, Podcast26294.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextRequestCode())))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//// Audio Service Connection
	///////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service) {
			// get the service from the binder
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			// we're connected now
			audioServiceConnected = true;
			
			// sync seekbar with current service playstate
			setupSeekBar();
			
			// make sure service playlist is part of our activity
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				
				// Reconciling the two playlists: an empty service list takes ours; the same list
				// makes this screen use the service's instance, so both share the current index; a
				// different list is replaced only when it is not preparing, playing or paused.
				// Otherwise both keep their own lists.
				if (serviceList == null || serviceList.size() == 0) { // empty service playlist - it has to adopt ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceList)) // activity and service playlist are the same
					playlist = serviceList;
				else if (serviceList.state != AudioService.PlaybackState.Preparing
						&& serviceList.state != AudioService.PlaybackState.Playing
						&& serviceList.state != AudioService.PlaybackState.Paused) { // service is stopped so it has to adopt activity list
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// invalidate menu
		        supportInvalidateOptionsMenu();
				
		        if (audioService != null) {
		        	// update button states if necessary
		    		if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
		    			AudioItem playlistItem = playlist.getCurrentItem();
		    			if (playlistItem != null && playlistItem.isSameTrack(audioService.getCurrentItem())) {
		    				stopBlinking();
		    			}
		    		}
		        }
			}
			else {
				// get service playlist
				Playlist list = audioService.getPlaylist();
				// Without a playlist of its own, this screen adopts the service's list only if it
				// is non-empty, belongs to player type 2 and names this activity class, and then
				// shows its current track.
				if (list == null || list.size() <= 0 || audioService.getPlayerType() != 2)
					return;
				
				// if it corresponds to our current class, connect and show it
				String ownClassName = Podcast26294_Episode.this.getClass().getName();
				if (ownClassName.equals(list.activityClassName) || ownClassName.contains(list.activitySubclassName)) {
					playlist = list;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// reset service vars
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	// get intent info
        	String action = intent.getAction();
        	
	        if ("cloud.torviria.tunaijitahfid.broadcast.STATE_CHANGED".equals(action)) {
	        	// get broadcast info
	        	String state = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.STATE");
	        	int playerType = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.PLAYER_TYPE", 0);
	        	AudioItem currentAudioItem = intent.getParcelableExtra("cloud.torviria.tunaijitahfid.extra.CURRENT_ITEM");
	        	
	        	// update UI only if request comes from this class
	        	if (playerType == 2 && playlist != null && currentAudioItem != null && playlist.getCurrentIndex() == trackIndex && currentAudioItem.isSameTrack(playlist.getCurrentItem())) {
	        		AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(state);
		        	
		        	// state has changed so need to refresh button states
	        		updatePlayPauseButtons(mediaState == AudioService.PlaybackState.Playing);
	        		
	        		if (mediaState == AudioService.PlaybackState.Playing) {
	        			setupSeekBar();
	        			
	        			startBlinking();
	        			updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
	        			
	        			// update goto track item
	    				updateGotoTrackItem();
	        		}
	        		else if (mediaState == AudioService.PlaybackState.Paused) {
	        			stopBlinking();
	        			updateStatusText(CacheItem.CacheStatus.PAUSED);
	        		}
	        		else if (mediaState == AudioService.PlaybackState.Stopped) {
	        			resetProgress();
	        			
	        			startBlinking();
	        			updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
	        		}
	        		else if (mediaState == AudioService.PlaybackState.Preparing) {
	        			startBlinking();
	        			if (playlist != null) {
	        				AudioItem item = playlist.getItem(trackIndex);
	        				if (item != null && item.isDownloadable()) {
	        					if (cacheService == null || !cacheService.isDownloaded(item.fileUrl))
	        						setStatusText(context.getString(R.string.buffering));
	        				}
	        			}
	        		}
	        	}
	        	else { // reset
	        		resetProgress();
	        		updatePlayPauseButtons(false);
	        		startBlinking();
	        	}
	        }
	        else if ("cloud.torviria.tunaijitahfid.broadcast.POSITION_CHANGED".equals(action)) {
	        	// get info from service
	        	String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILE");
	        	
	        	// synchronize if it's our file
	        	if (isCurrentFile(fileUrl)) {
	        		// update progress
	        		int rank = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.SEEK_POSITION", 0);
	        		
	        		if (getSeekBar() != null) {
	        			seekBar.setProgress(rank);
	        			setCurrentTimeText(TimeFormat.formatPosition(rank));
	        		}
	        		
	        		if (cacheService != null)
	        			cacheService.setItemRank(fileUrl, rank);
	        	}
	        }
	        else if ("cloud.torviria.tunaijitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// nothing to update
	        }
	        else if ("cloud.torviria.tunaijitahfid.broadcast.TRACK_CHANGED".equals(action)) {
	        	int newIndex = intent.getIntExtra("cloud.torviria.tunaijitahfid.extra.TRACK_INDEX", -1);
	        	// Follows the service to a new track of this playlist so the screen shows what is
	        	// playing.
	        	if (newIndex != trackIndex && isPlaylistActive())
	        		loadTrack(newIndex);
	        }
	        else if ("cloud.torviria.tunaijitahfid.broadcast.ERROR".equals(action)) {
	    		// Player errors change the status only while the service is connected.
	    		if (audioService != null)
	    			updateStatusText(CacheItem.CacheStatus.ERROR);
	        }
        }
    }
	
	private boolean isCurrentFile(String fileUrl) {
		// Null or empty URLs never match, so the empty fallback from getCurrentFileUrl can't make
		// an unrelated event look like it is about the shown track.
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
	}
	
	/**
	 * True when the service is on this playlist at the shown index, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		if (!playlist.isSamePlaylist(audioService.getPlaylist()))
			return false;
		return audioService.currentIndex == trackIndex;
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, and callers
	 * compare against that result.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.fileUrl;
		}
		return "";
	}
	
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentVisibility = gotoTrackItem.isVisible();
			// Visible only when the service is on this playlist and the playlist's current track
			// differs from the shown one; the menu is invalidated only when visibility really
			// changes.
			boolean visible = (audioService != null && trackIndex != -1) ? isPlaylistActive() && !isCurrentTrack() : false;
			if (currentVisibility != visible) {
				gotoTrackItem.setVisible(visible);
				
				// invalidate options menu so it refreshes
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//// Audio Cache Service Connection
	///////////////////////////////////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service) {
			// get the service from the binder
			LocalBinder binder = (LocalBinder) service;
			// cacheServiceBound is set even when the reference is gone, so onStop still unbinds
			// the connection.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			if (cacheService == null)
				return;
			
			// load default cache and preferred podcast cache
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadCache("Podcast26294_cache.dat");
			
			if (playlist == null)
				return;
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				updateStatusFor(item.fileUrl);
				
				// restore position unless the audio service is on this track
				boolean audioServiceIsSynched = (audioService != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex : false;
				if (!audioServiceIsSynched) {
					restoreProgress(item.fileUrl);
				}
			}
			
			updateMenuItems();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// release reference to service
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	// get intent info
        	String action = intent.getAction();
        	
	        if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILENAME");
	        	// Only a load of one of the two cache files opened by this screen refreshes the
	        	// menu.
	        	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26294_cache.dat")))
	        		updateMenuItems();
	        }
	        else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	        	String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
	        	if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
	        		updateMenuItems();
	        	}
	        }
	        else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.tunaijitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
	        	if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
	        		hideDownloadProgress();
	        		updateMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
					
					// update cached state and position
					if (fileUrl != null && cacheService != null && playlist != null) {
						// -1 means the service is not on this track. Then only the state is stored
						// and any cached position is kept.
						int rank = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
						if (rank != -1)
							cacheService.setItemRankAndState(fileUrl, rank, CacheItem.CacheStatus.DOWNLOADED);
						else
							cacheService.setItemState(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
					}
	        	}
	        }
	        else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.DELETED".equals(action)) {
	        	String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
	        	if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
	        		// The "deleted" text stays for 4500 ms. After that the status is recomputed
	        		// from the player state, or from the cache's entry for the track, and the menu
	        		// is refreshed.
	        		setStatusText(context.getString(R.string.status_deleted));
	        		if (handler != null) {
	        			handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// update status message
								if (audioService != null) {
									if (audioService.isPlaying())
										updateStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										updateStatusText(CacheItem.CacheStatus.PAUSED);
									else if (cacheService != null)
										updateStatusText(cacheService.getItemState(getCurrentFileUrl()));
								}
								else if (cacheService != null)
									updateStatusText(cacheService.getItemState(getCurrentFileUrl()));
								
								// update menu
								updateMenuItems();
							}
	        			}, 4500);
	        		}
	        		Toast.makeText(Podcast26294_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	        	}
	        }
	        else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
	        	if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
	        		updateMenuItems();
	        	}
	        }
			else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE");
					// A message from the service is shown through the error_message string; with
					// none, the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
	        		updateMenuItems();
				}
			}
			else if ("cloud.torviria.tunaijitahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URL under the FILE extra, not FROM_URI like the other
				// cache events.
				String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					String newStatusString = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.STATUS");
					if (newStatusString != null) {
						CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(newStatusString);
						updateStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
        }
    }
	
	/**
	 * Without a bound cache nothing can be downloaded. Otherwise any state except queued,
	 * downloading, downloaded or playing allows it, including paused, stopped and error states.
	 */
	private boolean canDownload(String fileUrl) {
		// early exit
		if (cacheService == null)
			return false;
		
		// check status
		CacheItem.CacheStatus state = cacheService.getItemState(fileUrl);
		return (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
	}
	
	private boolean isDownloading(String fileUrl) {
		// early exit
		if (cacheService == null)
			return false;
		
		// check status
		CacheItem.CacheStatus state = cacheService.getItemState(fileUrl);
		return (state == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	private boolean isQueuedOrDownloading(String fileUrl) {
		// early exit
		if (cacheService == null)
			return false;
		
		// check status
		CacheItem.CacheStatus state = cacheService.getItemState(fileUrl);
		return (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Nothing changes unless the playlist has an item at index; only then is trackIndex replaced
	 * and every view refilled.
	 */
	private void loadTrack(int index) {
		// early exit
		if (playlist == null)
			return;
		
		// check index
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		trackIndex = index;
		
		// set track data
		String title = item.title;
		String description = item.description;
		String artist = (item.artist != null) ? item.artist : "";
		String timeAgoText = "";
		String trackString = "";
		
		if (item.pubDate != null && item.pubDate.length() > 0) {
			Date pubDate = DateParser.parse(item.pubDate);
			Date currentDate = new Date();
			// The published date shows as a relative time with minute resolution; a date that
			// can't be parsed is shown as the raw string.
			if (pubDate != null)
				timeAgoText = String.valueOf(DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH));
			else
				timeAgoText = item.pubDate;
		}
		
		TextView tv = (TextView) findViewById(R.id.title_text);
		if (tv != null)
			tv.setText(title);
		
		tv = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The counter is 1-based: index 2 in a playlist of 10 shows the x_of_y string with 3
			// and 10.
			trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (tv != null) {
				tv.setText(trackString);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else if (tv != null)
			tv.setVisibility(View.GONE);
		
		tv = (TextView) findViewById(R.id.date_text);
		if (timeAgoText != null && timeAgoText.length() > 0) {
			if (tv != null) {
				tv.setText(timeAgoText);
				tv.setVisibility(View.VISIBLE);
			}
		}
		else if (tv != null)
			tv.setVisibility(View.GONE);
		
		tv = (TextView) findViewById(R.id.description_text);
		if (tv != null)
			tv.setText(description == null ? getString(R.string.no_description) : description);
		
		tv = (TextView) findViewById(R.id.artist_heading);
		View vw = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// The artist heading, divider and text are shown or hidden together, depending on whether
		// the artist is empty.
		if (artist.length() > 0) {
			if (tv != null)
				tv.setVisibility(View.VISIBLE);
			if (vw != null)
				vw.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (tv != null)
				tv.setVisibility(View.GONE);
			if (vw != null)
				vw.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// determine status
		updateStatusFor(item.fileUrl);
		// The download progress bar stays only while the cache reports DOWNLOADING;
		// FileDownloaderReceiver shows it again on the next progress event.
		if (getCacheState(item.fileUrl) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		// restore progress if necessary
		restoreProgress(item.fileUrl);
		
        // update duration
        if (item.duration > 0) {
			// The item's duration is treated as seconds and the seek bar as milliseconds. For
			// example, a duration of 1800 gives a bar maximum of 1,800,000.
			setTotalTimeText(TimeFormat.formatDuration(item.duration));
            
            // update seekbar
            if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
        }
		
        // update menu
		updateGotoTrackItem();
		// The goto item and the download items must be recomputed because trackIndex may have
		// changed.
		updateMenuItems();
		
		// sync service
		syncWithService();
		
 		getActivityTitleForAnalytics();
 		String podcastTitle = "Podcast (" + AppHelper.getPodcastTitle(this, podcastId) + ")";
	}
	
	private CacheItem.CacheStatus getCacheState(String fileUrl) {
		// check service
		if (cacheService != null)
			return cacheService.getItemState(fileUrl);
		
		// revert to generic status
		return CacheItem.CacheStatus.NONE;
	}
	
	/**
	 * Pauses only when the service is on the shown track of this same playlist, the same test as
	 * isPlayingCurrentTrack.
	 */
	private void pausePlayback() {
		// check service...
		if (audioService == null)
			return;
		// ...and playlist
		if (playlist == null)
			return;
		// ...and activity list
		if (!playlist.isSamePlaylist(audioService.getPlaylist()))
			return;
		// ...and ID
		if (audioService.currentIndex != trackIndex)
			return;
		
		// mark as paused
		if (cacheService != null)
			cacheService.setItemState(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
		
		// pause audio
		Intent intent = new Intent("cloud.torviria.tunaijitahfid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		// The cache is marked PAUSED before the PAUSE command goes to the service.
		startService(intent);
	}
	
	/**
	 * The command is always sent with startService. Binding with the same intent happens only when
	 * not yet connected; a connected screen just refreshes its seek bar.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}
	
	private int getSeekProgress() {
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	// get intent info
        	String action = intent.getAction();
        	
        	if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		// get file info
        		String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        		// Only progress for the shown track updates this screen.
        		if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
        			// get progress info
        			long bytesLoaded = intent.getLongExtra("cloud.torviria.tunaijitahfid.extra.PROGRESS_BYTES", 0);
            		long totalBytes = intent.getLongExtra("cloud.torviria.tunaijitahfid.extra.TOTAL_BYTES", 0);
            		
            		// update status message
            		if (totalBytes > 0) {
            			setStatusText(TimeFormat.formatProgressBytes(context, bytesLoaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            			
            			// show progress bar
            			int bytesLoadedKB = TimeFormat.toKilobytes(bytesLoaded);
            			int totalBytesKB = TimeFormat.toKilobytes(totalBytes);
            			
            			if (downloadProgress == null)
                    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    	if (downloadProgress != null) {
                    		downloadProgress.setMax(totalBytesKB);
                    		downloadProgress.setProgress(bytesLoadedKB);
                    		// The bar hides itself once the loaded size reaches the total. For
                    		// example, 2048 of 2048 KB hides it and 1024 of 2048 KB shows it half
                    		// full.
                    		downloadProgress.setVisibility(bytesLoadedKB < totalBytesKB ? View.VISIBLE : View.GONE);
                    	}
            		}
            		else
            			setStatusText(TimeFormat.formatProgress(context, bytesLoaded, context.getString(R.string.downloading_x_bytesize)));
            		
            		// update menu
            		updateMenuItems();
        		}
        	}
        	else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		// get file info
        		String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
        		if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
        			// A cancelled download shows CANCELLED, hides the bar and refreshes the menu
        			// so the download item can appear again.
        			updateStatusText(CacheItem.CacheStatus.CANCELLED);
                	
                	// disable progress
                	hideDownloadProgress();
            		
            		// update menu items
            		updateMenuItems();
        		}
        	}
        	else if ("cloud.torviria.tunaijitahfid.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("cloud.torviria.tunaijitahfid.extra.ERROR_MESSAGE");
					// Same error display as the cache receiver, plus hiding the progress bar.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
	        		updateMenuItems();
				}
			}
        }
    }
}
