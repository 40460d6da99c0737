/*
 * Shows one episode of the shared playlist, chosen by trackIndex, with its texts, seek bar,
 * play/pause buttons, status line and download menu items. onStart fetches the playlist from
 * Podcast8724_PlaylistManager, shows the track, binds AudioService and AudioCacheService and
 * registers the three receivers. onStop saves the cache and undoes the binds and registrations, so
 * the service references are only set between the two. The receivers call back into the
 * package-level fields and methods here, matching events against getCurrentFileUrl(). User actions
 * run through playTrack and the menu handlers, which call the bound service when there is one and
 * otherwise send an explicit intent that starts it.
 */
package com.mivorio.dev94720.app367480;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast8724_Episode extends SherlockActivity
{
	/**
	 * Shared by all instances; onCreate reads its "list" setting to configure the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Name of the cache's data file: onStop saves to it, and the cache receiver's LOADED branch
	 * matches on it.
	 */
	static final String CACHE_FILENAME = "Podcast8724_cache.dat";

	/**
	 * The id of this podcast activity, or -1 if it has not been looked up yet.
	 */
	int podcastId = -1;

	/**
	 * The index of the track being displayed, or -1.
	 */
	int trackIndex = -1;

	/**
	 * Whether the share menu item is shown.
	 */
	private boolean shareEnabled = false;

	/**
	 * Whether the menu items for caching are shown.
	 */
	private static boolean cacheEnabled = true;

	// The play mode; replaced by the default play mode from the podcast preferences in onStart.
	PlayMode playMode = PlayMode.STREAM;

	// Holds the current playlist for this activity.
	Playlist playlist;

	// Used to post delayed status updates.
	final Handler handler = new Handler();

	// The menu items we need to update from time to time.
	private MenuItem gotoCurrentTrackItem;
	/**
	 * These three stay null until onCreateOptionsMenu finds them; updateDownloadMenu and
	 * onPrepareOptionsMenu skip any that are null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// We keep references to these buttons, Their visibility changes as play/pause is toggled.
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Found lazily by setTimeCurrent; stopTicker does nothing while it is still null.
	 */
	TextView timeCurrentText;
	private TextView timeTotalText;

	/**
	 * A progress bar is shown when the file is being downloaded.
	 */
	ProgressBar downloadProgress;

	/**
	 * The progress bar of the current play position.
	 */
	SeekBar seekBar;
	
	// If the seek bar exists, return it, if not get it from the screen layout and return it.
    final SeekBar getSeekBar()
	{
	    // onStop clears seekBar, so after a restart the view is looked up again here.
	    if(seekBar == null)
	    {
	    	seekBar = (SeekBar)findViewById(R.id.seekbar);
	    }
	    return seekBar;
	}

    /**
     * Found lazily by showStatus and setStatusText, and cleared in onStop.
     */
    private TextView statusText;
    private ImageView backgroundImage;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and onStop
	 * unregisters and nulls it, so one start registers each receiver once.
	 */
	private Podcast8724_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast8724_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast8724_Episode$AudioCacheServiceReceiver cacheReceiver;

	// The audio service is used for playing the file.
	AudioService audioService;
	/**
	 * serviceBindRequested marks a bindService call whose connection may not have arrived yet.
	 * onStart binds only when neither flag is set, and onStop unbinds when either is set, then
	 * clears both.
	 */
	boolean serviceBound;
	boolean serviceBindRequested;

	// The caching service remembers things like the last position and keeps track of which files have been played or downloaded.
	AudioCacheService audioCache;
	/**
	 * The same pair of flags for the cache service binding.
	 */
	boolean cacheBound;
	boolean cacheBindRequested;

	boolean downloadFlag;

	/**
	 * Builds the fixed parts of the page; the track itself is normally shown from onStart, once
	 * the playlist has been fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast8724);

		// Set the status text color to match the rest of the page.
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// Color.parseColor throws IllegalArgumentException for a string it cannot read; the
			// catch then keeps the layout's default colour.
			try
			{
				// Short "#rgb" and "#argb" forms are expanded to full length before parsing.
				String color = "#ffffff";
				String parsedColor;
				if (color.charAt(0) == '#')
				{
					// Example: "#f0a" (length 4) becomes "#ff00aa" by doubling each digit, while
					// "#ffffff" (length 7) is used unchanged.
					switch (color.length())
					{
						case 4:
						case 5:
							parsedColor = "#";
							for (int i = 1; i < color.length(); i++)
							{
								char ch = color.charAt(i);
								parsedColor = parsedColor + ch + ch;
							}
							break;
						default:
							parsedColor = color;
							break;
					}
				}
				else
				{
					parsedColor = color;
				}
				statusText.setTextColor(Color.parseColor(parsedColor));
			}
			catch (IllegalArgumentException ex)
			{
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Registering the buttons for the context menu makes a long press open
			// onCreateContextMenu.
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
		if (buttonsView != null) {
			// The buttons container also gets the context menu; setPlayPauseVisible sets its click
			// listener later.
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			// Look up the id of this podcast activity.
			podcastId = ActionBarHelper.getIdFor(this, "com.mivorio.dev94720.app367480.Podcast8724");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			ActionBarHelper.configure(actionBar, true, themeHelper.getSetting(this, "list"));
			// A negative id means the lookup failed, so the app name is used as the title.
			if (podcastId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);			
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast8724_background_image);
		}
		
		if (savedInstanceState != null)
		{
			// Restoring from save state.
			trackIndex = savedInstanceState.getInt("Track");
			// The index saved under "Track" is shown here only if a playlist is already held;
			// otherwise onStart shows it, because trackIndex is no longer -1.
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			// If the track index is not already set, get it from the intent.
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				// Get the playlist, if possible.
				playlist = Podcast8724_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}

		AppSession.onActivityCreated();

		// The hardware volume keys on this page adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent's
			// TRACK_INDEX.
			setIntent(intent);
			Playlist p = Podcast8724_PlaylistManager.getPlaylist();
			if (p != null)
			{
				// Only replace the playlist when one is available, so it is never cleared here.
				this.playlist = p;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Only a real index switches the shown track; an intent without TRACK_INDEX leaves the
			// page as it is.
			if(newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		AppSession.onActivityBackPressed(this);
		finish();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		AppSession.onActivityStarted();

		// The playlist is fetched once and kept; onNewIntent may replace it.
		if (playlist == null)
		{
			// Get the shared playlist.
			playlist = Podcast8724_PlaylistManager.getPlaylist();
		}

		if (playlist != null)
		{
			// If the index is set, call showTrack.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// Get track index from intent extras.
				Intent intent = getIntent();
				if (intent != null) {
					int iTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (iTrackIndex != -1)
					{
						showTrack(iTrackIndex);
					}
				}
			}
		}
		
		// Re-read on every start, so a changed preference applies to the next MENU_PLAY.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the audio service.
		if (!serviceBound && !serviceBindRequested)
		{
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind again.
			serviceBindRequested = true;
			Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 marks this page's player: AudioServiceReceiver only follows state
			// broadcasts that carry it, and every PLAY intent sent from here uses it too.
			i.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the audio cache service.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev94720.app367480.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev94720.app367480.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev94720.app367480.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev94720.app367480.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev94720.app367480.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new Podcast8724_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, f);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new Podcast8724_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, f);
		}

		if (cacheReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ALREADY_IN_CACHE");
			f.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DELETED");
			f.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new Podcast8724_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, f);
		}

		updateSeekBar(); // We may not get an intent saying it changed.
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Request saving the cache.
		if (audioCache != null)
		{
			// With the cache bound, the save is a direct call; otherwise a SAVE_CACHE intent
			// carrying the file name starts the service to do it.
			audioCache.saveCache(CACHE_FILENAME);
		}
		else
		{
			Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", CACHE_FILENAME);
			startService(i);
		}

		// Disconnect from the audio service if applicable, also while the bind is still pending.
		if (serviceBound || serviceBindRequested)
		{
			// Unbinding also covers a bind that is still pending from onStart or startAndBind. The
			// service reference is dropped, so later code takes its null paths until the next
			// start.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			this.audioService = null;
		}

		// Disconnect from the audio cache.
		if (cacheBound || cacheBindRequested)
		{
			// The cache reference is dropped as well, so menu and play actions fall back to
			// intents or do nothing until the next start.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			this.audioCache = null;
		}

		// Unregister any receivers.
		if (audioServiceReceiver != null)
		{
			// Unregistering here means no broadcast reaches the page after it stops.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The blinking ticker stops with the screen; the service connection restarts it on start.
		positionTicker.stop();

		// Clear any references to views.
		statusText = null;
		// Dropping statusText and seekBar makes their next use look them up again in the layout.
		seekBar = null; 
		
		AppSession.onActivityStopped();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Persists the track index.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads this value back as the track to show again.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AppSession.onActivityResumed(this);
	}
	@Override
	protected void onPause()
	{
		AppSession.beforeActivityPaused();
		AppSession.onActivityPaused();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AppSession.onActivityDestroyed();
		super.onDestroy();

		if(backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Shows the playlist item at index. It sets trackIndex and fills the title, the "x of y"
	 * counter, the date, the description, the status, the saved position and the duration. It then
	 * refreshes the menus and, when a service is bound, matches the buttons and status to its
	 * playback state. An index for which the playlist returns no item changes nothing, and
	 * trackIndex keeps its previous value.
	 */
	void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				// Set track index.
				this.trackIndex = index;

				String title = audioItem.getTitle();
				String description = audioItem.getDescription();
				String dateDisplay = "";
				String pubDate = audioItem.getPubDate();

				// An empty or missing publication date hides the date line below.
				if (pubDate != null && pubDate.length() > 0) {
					Date date = DateParser.parse(pubDate);
					Date now = new Date();
					if (date != null) {
						// Resolution is one minute, so times under a minute are not shown finer than
						// that. A date DateParser cannot read is shown as the raw string.
						CharSequence formattedDate = DateUtils.getRelativeTimeSpanString(date
								.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateDisplay = formattedDate.toString();
					} else {
						dateDisplay = pubDate;
					}
				}

				TextView tv;

				// Set the page title.
				tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				// Set the track text.
				tv = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The counter is one-based: index 0 of a 12-item playlist passes 1 and 12 to
					// the x_of_y string.
					String trackerText = getString(R.string.x_of_y, trackIndex + 1,
							playlist.getSize());
					if (tv != null) {
						tv.setText(trackerText);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.date_text);
				if (dateDisplay != null && dateDisplay.length() > 0) {
					if (tv != null) {
						tv.setText(dateDisplay);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					// A null description shows the no_description text instead.
					if (description != null) {
						tv.setText(description);
					} else {
						tv.setText(getString(R.string.no_description));
					}
				}

				TextView artistText;
				tv = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				artistText = (TextView) findViewById(R.id.artist_text);
				// No artist text is set for this page, so the artist views stay hidden.
				String artistName = "";
				if (artistName.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Status and saved position both come from the cache and are skipped while it is
				// unbound.
				updateStatus(audioItem.getUrl());

				// Show the progress time.
				updateProgress(audioItem.getUrl());

				// Show the total time.
				if (audioItem.getDurationSeconds() > 0) {
					setTimeTotal(Formatter.formatSeconds(audioItem.getDurationSeconds()));
					// We can set the seekbar max because we know the total time.
					if (getSeekBar() != null) {
						// The seek bar works in milliseconds: a 90-second item gets a max of
						// 90000, the unit in which positions are set and passed to
						// Formatter.formatMillis elsewhere on this page.
						seekBar.setMax(audioItem.getDurationSeconds() * 1000);
					}
				}

				// The menus are refreshed because both the goto item and the cache items depend on
				// which track is shown.
				updateGotoMenu();
				updateDownloadMenu();

				// This applies the same per-state handling as AudioServiceReceiver's STATE_CHANGED
				// branch, so a newly shown track agrees with the service without waiting for a
				// broadcast.
				if (audioService != null) {
					setPlayPauseVisible(audioService.isPlaying());
					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						stopTicker();
						showStatus(statusOrDefault(getCurrentFileUrl(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						startTicker();
						showStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						stopTicker();
						showStatus(statusOrDefault(getCurrentFileUrl(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						stopTicker();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isCacheable()
									&& (audioCache == null || !audioCache.isReady(currentItem.getUrl()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/** Start and wait for service to bind. */
	void startAndBind(Intent intent)
	{
		// The service is always started so that it receives the intent's action. A bind is added
		// only when not yet bound; otherwise the seek bar is refreshed from the bound service at
		// once.
		startService(intent);
		if (!serviceBound) // Start the service
		{
			this.serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else // Update the UI with the new state.
		{
			updateSeekBar();
		}
	}

	/** Add an item to a context menu if there isn't already one. */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId)
	{
		// An id already present in the menu is not added again, so each entry appears once.
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, textId);
		}
	}

	// This is the onclick handler for the play button.
	private PlayClickListener playClickListener = new PlayClickListener(this);
	// This is the handler for the pause button.
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	// The view holding the play and pause buttons; a tap toggles play/pause and a long press opens the context menu.
	private View buttonsView;

	/** Shows or hides the play and pause buttons. */
	void setPlayPauseVisible(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			// The container gets pauseClickListener while playing and playClickListener otherwise,
			// the same listeners the two buttons use.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts the shown track. Local files and live streams play directly. Cacheable items play
	 * from the cache when ready, stream in STREAM mode, or are otherwise downloaded. External
	 * items, and items that are none of these, start nothing.
	 */
	void playTrack(PlayMode mode) {
		// Nothing happens without a playlist, or when trackIndex is not valid in it.
		if (playlist != null && playlist.isValid(trackIndex)) {
			if (audioService != null)
			{
				// The bound service gets this playlist, is reset and is set to autoplay before any
				// PLAY intent is sent.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files and live streams are played directly.
				if (item.isLocalFile() || item.isLive()) 
				{
					Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
	
					// The seek bar position, in milliseconds, becomes the SEEK_TO start point and
					// is also saved in the cache for the item's URL.
					int position = getSeekPosition();
					i.putExtra("com.mivorio.dev94720.app367480.extra.SEEK_TO", position);
					
					if (audioCache != null)
						audioCache.putInt(item.getUrl(), position);
	
					showStatus(CacheStatus.PLAYING);
					startAndBind(i);
					return;
				}
				
				// External files are not played here.
				if (item.isExternal())
				{
					// An external item returns here without starting playback or changing the
					// status.
					return;
				}
				// Is it playable?
				if(item.isCacheable())
				{
					// Is it ready?
					if(audioCache != null)
					{
						if (audioCache.isReady(item.getUrl()))
						{
							// Start a bind operation with the play intent.
							Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
							
							int position = getSeekPosition();
							i.putExtra("com.mivorio.dev94720.app367480.extra.SEEK_TO", position);
		
							audioCache.putInt(item.getUrl(), position);
	
							// STREAMING is shown when the service already has this file loaded and
							// is streaming it; otherwise PLAYING is shown.
							if(audioService != null && isCurrentFile(audioService.getLoadedItem().getUrl()) && audioService.isStreaming())
							{
								showStatus(CacheStatus.STREAMING);
							}
							else
							{
								showStatus(CacheStatus.PLAYING);
							}
							startAndBind(i);
						}
						else if ( mode == PlayMode.STREAM)
						{
							// Start a bind operation with the play intent.
							Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
							
							int position = getSeekPosition();
							i.putExtra("com.mivorio.dev94720.app367480.extra.SEEK_TO", position);
		
							audioCache.putInt(item.getUrl(), position);
	
							// In stream mode the status is PLAYING only when the service has this
							// file loaded and plays it locally; otherwise it is STREAMING.
							if(audioService != null && isCurrentFile(audioService.getLoadedItem().getUrl()) && audioService.isPlayingLocally())
							{
								showStatus(CacheStatus.PLAYING);
							}
							else
							{
								showStatus(CacheStatus.STREAMING);
							}
							startAndBind(i);
						}
						else if (isDownloadable(item.getUrl()))
						{
							// Download the file and play it when it is done.
							String url = item.getUrl();
							// An empty URL starts no download.
							if (url != null && url.length() > 0)
							{
								if (NetworkUtils.isStorageAvailable())
								{
									audioCache.putInt(item.getUrl(), getSeekPosition());
									// The call passes true as its last argument, as
									// MENU_DOWNLOAD_STREAM does. A false return means the download
									// did not start, and a toast says so.
									if (!audioCache.downloadAudio(url, false, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// A cacheable item needs the bound cache to choose between playing,
						// streaming and downloading; without it only a toast appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for the shown track. Entries are added only when the cache is
	 * bound and a playlist is held; otherwise the menu has only its header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// A cacheable track that the cache does not have ready gets the download, cancel
				// and stream choices; a ready or non-cacheable track gets the play choices further
				// down.
				if (item != null && item.isCacheable() && !audioCache.isReady(getCurrentFileUrl()))
				{
					if (cacheEnabled && isDownloadable(getCurrentFileUrl())) {
						addMenuItem(menu, MENU_DOWNLOAD_STREAM, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					
					if(isDownloading(getCurrentFileUrl())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					String url = getCurrentFileUrl();
					CacheStatus status;
					if(audioCache != null)
					{
						status = audioCache.getState(url);
						// Example: a track whose cache state is NONE or ERROR can be streamed,
						// while one already STREAMING or DOWNLOADED cannot.
						boolean streamable = (status != CacheStatus.STREAMING &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING &&
								status != CacheStatus.PAUSED);
						
						if(streamable) {
							addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
						}
					}

					// isCurrentTrackActive is false without a bound service, so the audioService
					// calls after it only run while it is bound.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else if(audioService != null)
				{
					if (!(isCurrentTrackActive() && audioService.isPlaying()))
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// This branch is reached only with no bound service, where
					// isCurrentTrackActive is false, so Play is always offered.
					boolean playable = !(isCurrentTrackActive() && audioService.isPlaying());
					
					if(playable) {
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when the seek bar is past 0; while the seek bar has not
				// been looked up, it is not offered.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for a file the cache has ready.
				if (audioCache.isReady(getCurrentFileUrl()))
				{
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * Ids of the context entries; onContextItemSelected handles exactly these and passes any other
	 * id to the superclass.
	 */
	private final static int MENU_DOWNLOAD_STREAM = 11;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	private final static int MENU_STREAM = 14;
	private final static int MENU_PLAY = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_REWIND = 18;
	private final static int MENU_DELETE = 19;


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case MENU_DOWNLOAD_STREAM: {
				// Each cache action calls the bound cache directly; without it, an explicit intent
				// starts AudioCacheService with the URL and the AUTOPLAY flag.
				if (audioCache != null)
				{
					audioCache.downloadAudio(getCurrentFileUrl(), false, true);
				}
				else
				{
					Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", true);
					startService(i);
				}
				return true;
			}
			case MENU_DOWNLOAD: {
				if (audioCache != null)
				{
					audioCache.downloadAudio(getCurrentFileUrl(), false, false);
				}
				else
				{
					Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}
			case MENU_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache; without it nothing is sent.
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFileUrl());
				return true;
			}
			case MENU_STREAM: {
				playTrack(PlayMode.STREAM);
				return true;
			}
			case MENU_PLAY: {
				playTrack(playMode);
				return true;
			}
			case MENU_PAUSE: {
				// Pause applies only when the service's current item is in this playlist and its
				// playing index is the shown track.
				boolean isPlaying = isCurrentTrackActive();
				if (isPlaying) {
					pausePlayback();
				}
				return true;
			}
			case MENU_STOP: {
				// Stop applies whenever the service's current item is anywhere in this playlist,
				// even if another track is shown.
				boolean isPlaying = isPlaylistPlaying();
				if (isPlaying) {
					// Stop the service.
					Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			}
			case MENU_DELETE: {
				if (audioCache != null)
					audioCache.deleteAudio(getCurrentFileUrl());
				else
				{
					Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", getCurrentFileUrl());
					startService(i);
				}
				return true;
			}
			case MENU_REWIND: {
				boolean isPlaying = isPlaylistPlaying();
				if (isPlaying) {
					// Rewind seeks the service to 0 and stores 0 for the playlist's current item,
					// which may differ from the shown track. The seek bar is reset only when the
					// shown track is the active one.
					audioService.seekTo(0);
					if(audioCache != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCache.putInt(currentItem.getUrl(), 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * These connection objects are passed to bindService in onStart and startAndBind, and the same
	 * objects to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);

	// Audio cache service connection.
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	// Responsible for updating the UI clock while paused.
	RepeatingTimer positionTicker = new RepeatingTimer(new TickerCallback(this));

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// The about dialog is built by DialogFactory; other ids go to the superclass.
			case ActionBarHelper.DIALOG_ABOUT:
				dialog = DialogFactory.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu and keeps the items whose visibility changes later. It then either
	 * sets up the share intent or removes the share item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Open the menu resource.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Locate the menu items for us to use later.
	    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled) 
		{
			// Locate the Share menu item.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// Get access to the action provider.
				ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				// Set a filename for tracking share history.
				actionProvider.setShareHistoryFileName("share_history.xml");
				String shareText = "";
				String activityTitle = getTitle().toString();
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						shareText = item.getTitle();

						String artist = item.getArtist();
						String album = item.getAlbum();
						String pubDate = item.getPubDate();
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (pubDate != null && pubDate.length() > 0);
						// Example: title T with artist A, album B and a readable date D gives "T
						// (A, B, D) " followed by the URL; with only album B it gives "T (B) " and
						// the URL. A date DateParser cannot read is left out.
						if (hasArtist || hasAlbum || hasDate) {
							shareText += " (";
							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) {
									shareText += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareText += ", "
												+ DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareText += album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareText += ", "
												+ DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									shareText += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += item.getUrl();
					}
				} else {
					// Without a playlist, share the activity's title.
					shareText = activityTitle;
				}

				// Set the default intent for the share action.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is wrapped in the listening_to string as the EXTRA_TEXT of a
				// plain-text ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				actionProvider.setShareIntent(intent);
			}
		}
		else
		{
			// Remove Share menu option.
			menu.removeItem(R.id.share);
		}
		// ActionBarHelper adds its own items after the page's items.
		ActionBarHelper.addMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every listed case counts as handled; only the default path can return false, when
		// neither ActionBarHelper nor the superclass takes the item.
		boolean handled = true;
		// Check for simple menu items.
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				boolean isPlaying = isPlaylistPlaying();
				if (isPlaying) {
					// Stop the service.
					Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				break;
			}
			case R.id.download:
			{
				if (audioCache != null)
				{
					audioCache.downloadAudio(getCurrentFileUrl(), false, false);
				}
				else
				{
					Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", getCurrentFileUrl());
					i.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
					startService(i);
				}
				break;
			}
			case R.id.cancel_download:
			{
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFileUrl());
				break;
			}
			case R.id.goto_current_track:
			{
				if(playlist != null)
				{
					// The playlist's current index decides where to jump; -1 means no current
					// track and shows a toast instead.
					int currentTrackIndex = playlist.getCurrentIndex();
					if(currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
				break;
			}
			case R.id.rewind:
			{
				boolean isPlaying = isPlaylistPlaying();
				if (isPlaying) {
					audioService.seekTo(0);
					if(audioCache != null && playlist != null)
					{
						AudioItem playlistitem = playlist.getCurrentItem();
						if(playlistitem != null)
						{
							audioCache.putInt(playlistitem.getUrl(), 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
				break;
			}
			case R.id.delete:
			{
				if (audioCache != null)
					audioCache.deleteAudio(getCurrentFileUrl());
				else
				{
					Intent i = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", getCurrentFileUrl());
					startService(i);
				}
				break;
			}
			default:
			{
			    // Give ActionBarHelper a chance to handle menu clicks.
	              if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
		              handled = false;
		          }
		        break;
			}
		}
		
		return handled;
	}

	/**
	 * Sets item visibility from the current playback and cache state each time the menu is about
	 * to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoCurrentTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.contains(audioService.getCurrentItem());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Example: the service plays playlist index 2 while index 5 is shown, so goto is
				// visible; with index 2 shown, or with no current index, it is hidden.
				gotoCurrentTrackItem.setVisible(isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if(cacheEnabled && audioCache != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel both need a cacheable track that is not yet ready. Download then
			// needs a downloadable state and cancel a queued or downloading one, while delete
			// depends only on readiness.
			boolean hasCacheMenuItems = (item!= null && item.isCacheable() && !audioCache.isReady(currentFileUrl));
			if(downloadItem != null)
			{
				downloadItem.setVisible(hasCacheMenuItems && isDownloadable(currentFileUrl));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(hasCacheMenuItems && isDownloading(currentFileUrl));
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(audioCache.isReady(getCurrentFileUrl()));
			}
		}			
		else
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Returns the cached status of the file, or the given status if the cache has none. */
	final CacheStatus statusOrDefault(String fileName, CacheStatus defaultStatus) {
		// Example: with the cache reporting NONE and a default of PLAYING, PLAYING is returned,
		// while a cached DOWNLOADED wins over the default. An unbound cache counts as NONE.
		CacheStatus status;
		if (audioCache != null) {
			status = audioCache.getState(fileName);
		} else {
			status = CacheStatus.NONE;
		}
		return status == CacheStatus.NONE ? defaultStatus : status;
	}

	// Show the currently active status for the current file.
	// STOPPED and READY are shown as blank text.
	void showStatus(CacheStatus status) {
		// The view is looked up on first use after onCreate or onStop.
		if(statusText == null)
		{
	        statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY){
				statusText.setText(""); 
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/** Return the current position of the seek bar, or 0 */
	private int getSeekPosition() {
		// The position is in the seek bar's unit, milliseconds, and is 0 when the view is missing.
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Shows the cache's state for the given file; with no bound cache the status text is left as
	 * it is.
	 */
	final void updateStatus(String currentFile) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getState(currentFile);
			showStatus(status);
		}
	}


	/**
	 * The shown track's URL is the key every receiver compares its broadcasts with.
	 */
	final String getCurrentFileUrl(){
		// Returns "" without a playlist or when trackIndex names no item of it.
		return (playlist != null && playlist.isValid(trackIndex)) ? playlist.getItem(trackIndex).getUrl() : "";
	}
	
	/**
	 * Null and empty names never match, so a broadcast without a file is never taken for the shown
	 * track.
	 */
	final boolean isCurrentFile(String filename)
	{
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()));
	}

	/**
	 * Only a stored position above 0 moves the seek bar; 0 or less leaves the bar and the time
	 * text unchanged.
	 */
	final void updateProgress(String fileName) {
		if (audioCache != null) {
			int position = audioCache.getInt(fileName);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setTimeCurrent(Formatter.formatMillis(position));
			}
		}
	}

	/** MenuItem.setVisible does not trigger a repaint of the menu,
	 * so we call this after we change the visibility of the goto current track menu. */
	final void updateGotoMenu() {
		if (this.gotoCurrentTrackItem == null)
			return;

		boolean oldVisible = gotoCurrentTrackItem.isVisible();
		// Example: the service plays playlist index 2 and index 4 is shown, so the item becomes
		// visible; showing index 2, or no track (-1), hides it.
		boolean newVisible = this.audioService != null && this.trackIndex != -1 &&
				this.isPlaylistPlaying() &&
				(this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);
		if (oldVisible != newVisible) {
			gotoCurrentTrackItem.setVisible(newVisible);
			invalidateOptionsMenu();
		}
	}

	private void setTimeTotal(String timeTotal)
	{
		if (timeTotalText == null)
	        timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setText(timeTotal);
		}
	}

	/** Use to determine whether to remove the download and/or cancel download menu items
	 */
	private boolean isDownloadable(String fileName)
	{
		// Without a bound cache nothing counts as downloadable. QUEUED, DOWNLOADING, DOWNLOADED
		// and PLAYING rule a download out, and every other state, such as NONE or ERROR, allows
		// one.
		boolean downloadable = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getState(fileName);
			if(status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING ||
				status == CacheStatus.DOWNLOADED ||
				status == CacheStatus.PLAYING)
			{ 
				downloadable = false;
			}
			else
			{
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state of the shown
	 * track, and invalidates the options menu once, only if one of them changed.
	 */
	final void updateDownloadMenu() 
	{
		boolean menuChanged = false;
		String currentTrackFileName;
		AudioItem item;
		
		// Without a bound cache or a playlist, all three items are hidden.
		if(this.audioCache == null || playlist == null)
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		else
		{
			currentTrackFileName = getCurrentFileUrl();
			item = playlist.getItem(trackIndex);
			boolean hasCacheMenuItems = (item!= null && item.isCacheable() && !audioCache.isReady(currentTrackFileName));
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = hasCacheMenuItems && isDownloadable(currentTrackFileName);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while the cache reports DOWNLOADING for the file.
				boolean newVisible = hasCacheMenuItems && 
						( audioCache != null && audioCache.getState(currentTrackFileName) == CacheStatus.DOWNLOADING);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if(deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				// Delete depends only on whether the cache has the file ready.
				boolean newVisible = audioCache.isReady(getCurrentFileUrl());
				if(oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}

			}
		}
		
		// One invalidation covers all changes, and none is requested when nothing changed.
		if(menuChanged)
		{
			this.invalidateOptionsMenu();
		}
	}


	final void setTimeCurrent(String timeCurrent)
	{
		if (timeCurrentText == null)
	        timeCurrentText = (TextView) findViewById(R.id.time_current);

		if (timeCurrentText != null) {
			timeCurrentText.setText(timeCurrent);
		}
	}

	
	/**
	 * Sets the position indicator back to 0 to reflect no position, as we are not playing or paused.
	 */
	final void resetProgress()
	{
		// The time text is reset to 0:00 even when the seek bar is missing.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	/**
	 * Update the seek bar:
	 * 1) If the current track is the loaded item and its duration is known, get it from the service.
	 * 2) Otherwise get the position from the cache.
	 */
	final void updateSeekBar() {
		
		// The view is looked up again on every call; without it, or without a bound service,
		// nothing is updated.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(this.seekBar == null || this.audioService == null)
		{
			return;
		}

		// The shown track is active when the service's current item belongs to this playlist and
		// its playing index equals trackIndex.
		boolean activeItem = (playlist != null && playlist.contains(audioService.getCurrentItem()) && audioService.getPlayingIndex() == trackIndex);

		AudioItem playlistItem = null;
		// Example: with index 3 playing, index 3 shown and a known duration, the live position
		// comes from the service; every other case falls back to the position saved in the cache.
		if(audioService.isDurationKnown() && activeItem)
		{
			this.seekBar.setMax(audioService.getDuration());
			
			int playpos = audioService.getPosition();
			if ( playpos > 0 )
			{
				this.seekBar.setProgress(playpos);
				setTimeCurrent(Formatter.formatMillis(playpos));
			} else {
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}

			int dur = audioService.getDuration();
			String timeTotal = "0:00";
			if(dur > 0)
			{
				timeTotal = Formatter.formatMillis(dur);
			}
			setTimeTotal(timeTotal);

			if(audioService.isPlaying())
			{
				// While playing, seekUpdater is posted to run after one second.
				seekBar.postDelayed(seekUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
		else
		{
			if(playlist != null)
			{
				playlistItem = playlist.getItem(trackIndex);
			}
			
			if(this.audioCache != null && playlistItem != null)
			{
				int position = audioCache.getInt(playlistItem.getUrl());
				if (position > 0) {
					this.seekBar.setProgress(position);
					setTimeCurrent(Formatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			else
			{
				// Without a cache or an item the bar goes to 0, but the time text is left as it
				// was.
				seekBar.setProgress(0);
			}
		}

		// A new SeekBarListener is set on every call.
		this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

		// The pause button is shown only while the service is playing the shown track.
		setPlayPauseVisible(audioService.isPlaying() && activeItem);
	}

	// Updates the seekbar while the audio is playing.
	Runnable seekUpdater = new SeekUpdater(this);
    
	/**
	 * Posts the ticker's task after its delay only when it is not already running, and then marks
	 * it running, so repeated calls never queue the task twice.
	 */
	final void startTicker() {
		if (positionTicker != null) {
			RepeatingTimer timer = positionTicker;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.delay);
				timer.running = true;
			}
		}
	}

	/**
	 * Stops the ticker and makes the time text visible again; it does nothing while
	 * timeCurrentText has not been looked up.
	 */
	final void stopTicker() {
		if (positionTicker != null && timeCurrentText != null) {
			positionTicker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound, its current item belongs to the playlist and its
	 * playing index is the shown trackIndex.
	 */
	boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null) {
			if (playlist.contains(audioService.getCurrentItem())
					&& audioService.getPlayingIndex() == trackIndex) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike isCurrentTrackActive, any item of this playlist counts, whichever track is shown.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.contains(audioService.getCurrentItem());
	}

	/** Returns true if this track is queued or being downloaded. */
	private boolean isDownloading(String filename) {
		// QUEUED and DOWNLOADING count as downloading; with no bound cache the answer is false.
		boolean downloading = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getState(filename);
			if(status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}

	/**
	 * Writes free text into the status line, for messages that are not a CacheStatus label.
	 */
	final void setStatusText(String text) {
		if(statusText == null)
		{
	        statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	
	// If the current track is the one loaded in the service, pause it.
	final void pausePlayback() {
		// PAUSED is recorded in the cache before the PAUSE intent is sent, and only when the
		// service's current item is the shown track.
		if(playlist != null)
		{
			if(audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem())
					&& audioService.getPlayingIndex() == trackIndex) {
				if(audioCache != null)
				{
					audioCache.putState(getCurrentFileUrl(), CacheStatus.PAUSED);
				}
	
				Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}
}
