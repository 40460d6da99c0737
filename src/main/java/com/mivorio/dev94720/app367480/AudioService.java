package com.mivorio.dev94720.app367480;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it with MediaPlayer: from the cached file when
 * AudioCacheService has it ready, from an asset for asset tracks, else streaming the url. It
 * broadcasts its state, position, track and now-playing text, keeps the played position and state
 * in the cache, follows audio focus, and for live streams vets the stream before playing and polls
 * its title while it plays.
 */
public class AudioService extends Service
    implements FocusListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    static final String ACTION_PLAY = "com.mivorio.dev94720.app367480.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev94720.app367480.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev94720.app367480.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev94720.app367480.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev94720.app367480.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev94720.app367480.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev94720.app367480.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev94720.app367480.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev94720.app367480.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev94720.app367480.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev94720.app367480.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = "com.mivorio.dev94720.app367480.extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev94720.app367480.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev94720.app367480.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev94720.app367480.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev94720.app367480.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "com.mivorio.dev94720.app367480.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE";

    /**
     * Live stream polling: the stream info is fetched again at this interval while it keeps giving
     * titles.
     */
    static final long METADATA_POLL_INTERVAL_FAST = 15000L;
    static final long METADATA_POLL_INTERVAL_SLOW = 30000L;
    /**
     * Title fetches after a found title (TitleCallback waits at least 10 s) and after a miss.
     */
    static final long TITLE_POLL_INTERVAL_FAST = 5000L;
    static final long TITLE_POLL_INTERVAL_SLOW = 20000L;
    static final long TITLE_RETRY_INTERVAL_FAST = 15000L;
    static final long TITLE_RETRY_INTERVAL_SLOW = 30000L;
    /**
     * Misses allowed per stream before title polling ends.
     */
    static final int MAX_TITLE_RETRIES_FAST = 5;
    static final int MAX_TITLE_RETRIES_SLOW = 3;

    /**
     * Both screens use this player type and act on STATE_CHANGED only when it matches.
     */
    private static final int DEFAULT_PLAYER_TYPE = 2;
    private static final long POSITION_INTERVAL = 1000L;
    private static final float DUCK_VOLUME = 0.1f;
    private static final String CACHE_ACTION_START = "com.mivorio.dev94720.app367480.AudioCache.action.START";
    /**
     * Returned by getLoadedItem while nothing is loaded, so callers can read its url.
     */
    private static final AudioItem NO_ITEM = new AudioItemBuilder().build();

    /**
     * The track being played, with its now-playing extra text (stream title or artist tag).
     */
    AudioItem currentItem;
    /**
     * The live stream being played, or null when the current track is no live stream.
     */
    AudioItem currentStream;
    MediaPlayer player;
    PlaybackState playbackState = PlaybackState.Stopped;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable resumeRunnable = new ResumeTask(this);
    /**
     * Set by STOP, cleared by PLAY; a stream vetted after a stop does not start.
     */
    boolean stopRequested;
    /**
     * Title fetches that gave no title since the current stream started.
     */
    int titleRetryCount;
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    private Playlist playlist;
    private int playingIndex = -1;
    private AudioItem loadedItem = NO_ITEM;
    private boolean prepared;
    private boolean streaming;
    private boolean playingLocally;
    /**
     * Whether the loaded track should play; false holds a prepared track paused.
     */
    private boolean playRequested;
    private boolean autoPlay = true;
    private boolean userInitiated;
    private int pendingSeek;
    private int playerType = DEFAULT_PLAYER_TYPE;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String nowPlayingText = "";

    private AudioFocusHelper focusHelper;
    private FocusState focusState = FocusState.NoFocusNoDuck;
    private boolean pausedForFocusLoss;

    private AudioServiceConnection cacheConnection;
    private boolean cacheBindRequested;

    private CancelableTask metadataTask;
    private CancelableTask titleTask;
    private Runnable metadataRunnable;
    private Runnable titleRunnable;
    private MetadataTask entryTask;
    private AssetFileDescriptor entryDescriptor;

    /**
     * Broadcasts the position and stores it in the cache every second while playing.
     */
    private final Runnable positionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (isPlaying())
            {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.focusHelper = new AudioFocusHelper(this, this);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.cacheConnection = new AudioServiceConnection(this);
        this.cacheBindRequested = bindService(new Intent(CACHE_ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        if (this.playbackState != PlaybackState.Stopped) {
            stopPlayback(true);
        }
        stopStreamPolling();
        clearEntryTask();
        this.handler.removeCallbacks(this.resumeRunnable);
        this.handler.removeCallbacks(this.positionRunnable);
        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
        if (this.cacheBindRequested)
        {
            unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
        }
        this.cacheService = null;
        this.cacheServiceBound = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (intent != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        }
        return new ServiceBinder(this);
    }

    /**
     * START only keeps the service started. A pause or stop comes from the user and also ends a
     * pause for lost focus, so regaining focus does not resume.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.userInitiated = false;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            this.pausedForFocusLoss = false;
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            this.pausedForFocusLoss = false;
            if ((this.playbackState != PlaybackState.Stopped) || (this.prepared)) {
                stopPlayback(true);
            }
            this.stopRequested = true;
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if ((this.playlist != null) && (this.playlist.movePrevious())) {
                changeTrack();
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if ((this.playlist != null) && (this.playlist.moveNext(AdvanceMode.MANUAL))) {
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    public final String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public final String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public final String getStopAction()
    {
        return ACTION_STOP;
    }

    public final String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public final String getNextAction()
    {
        return ACTION_NEXT;
    }

    public final Playlist getPlaylist()
    {
        return this.playlist;
    }

    /**
     * The track being played keeps playing; its index is looked up in the new list.
     */
    public final void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        this.playingIndex = locate(this.currentItem);
    }

    /**
     * Brings the playlist in step with the service: its state becomes the service's, and while a
     * track is active its current index points at that track.
     */
    public final void syncPlaylist()
    {
        if (this.playlist == null) {
            return;
        }
        this.playlist.setState(this.playbackState);
        this.playingIndex = locate(this.currentItem);
        if ((this.playbackState != PlaybackState.Stopped) && (this.playingIndex != -1)) {
            this.playlist.setCurrentIndex(this.playingIndex);
        }
    }

    /**
     * Stops and unloads the player and forgets the current track, so the next PLAY starts afresh.
     */
    public final void reset()
    {
        if ((this.playbackState != PlaybackState.Stopped) || (this.prepared)) {
            stopPlayback(true);
        }
        this.currentItem = null;
        this.currentStream = null;
        this.playingIndex = -1;
    }

    /**
     * Whether a track starts playing once it is prepared; false leaves it paused at its start.
     */
    public final void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public final void setUserInitiated(boolean userInitiated)
    {
        this.userInitiated = userInitiated;
    }

    public final RepeatMode getRepeatMode()
    {
        return (this.playlist != null) ? this.playlist.getRepeatMode() : this.repeatMode;
    }

    /**
     * The playlist's mode decides what follows a track, so it is set there too.
     */
    public final void setRepeatMode(RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
    }

    public final PlaybackOrder getPlaybackOrder()
    {
        return (this.playlist != null) ? this.playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
    }

    public final PlaybackState getPlaybackState()
    {
        return this.playbackState;
    }

    public final boolean isPlaying()
    {
        return this.playbackState == PlaybackState.Playing;
    }

    public final boolean isPaused()
    {
        return this.playbackState == PlaybackState.Paused;
    }

    public final boolean isStopped()
    {
        return this.playbackState == PlaybackState.Stopped;
    }

    /**
     * Preparing, playing or paused.
     */
    public final boolean isActive()
    {
        return this.playbackState != PlaybackState.Stopped;
    }

    /**
     * Position of the loaded track in ms, 0 when none is prepared.
     */
    public final int getPosition()
    {
        return ((this.prepared) && (this.player != null)) ? this.player.getCurrentPosition() : 0;
    }

    /**
     * Duration of the loaded track in ms, 0 when unknown.
     */
    public final int getDuration()
    {
        if ((!this.prepared) || (this.player == null)) {
            return 0;
        }
        int duration = this.player.getDuration();
        return (duration > 0) ? duration : 0;
    }

    /**
     * A live stream has no duration.
     */
    public final boolean isDurationKnown()
    {
        return (!this.loadedItem.isLive()) && (getDuration() > 0);
    }

    /**
     * A prepared track seeks at once; a preparing one seeks when ready. The position is also stored
     * in the cache and broadcast.
     */
    public final void seekTo(int position)
    {
        if (position < 0) {
            position = 0;
        }
        if ((this.prepared) && (this.player != null))
        {
            if (!this.loadedItem.isLive())
            {
                this.player.seekTo(position);
                if (this.cacheService != null) {
                    this.cacheService.putInt(this.loadedItem.getUrl(), position);
                }
                sendPosition(this.loadedItem.getUrl(), position);
            }
        }
        else if (this.playbackState == PlaybackState.Preparing)
        {
            this.pendingSeek = position;
        }
        else if ((this.currentItem != null) && (!this.currentItem.isLive()) && (this.cacheService != null))
        {
            // Stopped: the next PLAY without SEEK_TO starts there.
            this.cacheService.putInt(this.currentItem.getUrl(), position);
        }
    }

    /**
     * Index in the playlist of the track being played, -1 when none.
     */
    public final int getPlayingIndex()
    {
        return this.playingIndex;
    }

    public final AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    /**
     * The track whose source is in the player; an item with an empty url while none is.
     */
    public final AudioItem getLoadedItem()
    {
        return this.loadedItem;
    }

    /**
     * True while the loaded track plays from the network.
     */
    public final boolean isStreaming()
    {
        return this.streaming;
    }

    /**
     * True while the loaded track plays from the cache, an asset or a file.
     */
    public final boolean isPlayingLocally()
    {
        return this.playingLocally;
    }

    /**
     * The current track's title followed by its extra text, or the no_track text.
     */
    public final String getNowPlayingText()
    {
        AudioItem item = this.currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        String title = (item.getTitle() != null) ? item.getTitle() : "";
        String extra = (item.getExtra() != null) ? item.getExtra() : "";
        if ((title.length() > 0) && (extra.length() > 0) && (!title.equals(extra))) {
            return title + " - " + extra;
        }
        if (title.length() > 0) {
            return title;
        }
        if (extra.length() > 0) {
            return extra;
        }
        return getString(R.string.no_track);
    }

    /**
     * Broadcasts NOW_PLAYING_TEXT_CHANGED when the text differs from the last one announced.
     */
    final void updateNowPlaying(String text)
    {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.nowPlayingText))
        {
            this.nowPlayingText = text;
            sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    /**
     * Keeps the loaded item and the stream in step with the current item once its tags or title
     * changed.
     */
    final void updateMetadata()
    {
        if (AudioItem.isSame(this.loadedItem, this.currentItem)) {
            this.loadedItem = this.currentItem;
        }
        if ((this.currentStream != null) && (AudioItem.isSame(this.currentStream, this.currentItem))) {
            this.currentStream = this.currentItem;
        }
    }

    /**
     * Stops playback and broadcasts ERROR with the message.
     */
    final void reportError(String message)
    {
        this.playRequested = false;
        this.handler.removeCallbacks(this.resumeRunnable);
        stopPlayback(true);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * The vetted live stream is put in the player and prepared.
     */
    final void onStreamReady()
    {
        AudioItem stream = this.currentStream;
        if ((stream == null) || (this.player == null)) {
            return;
        }
        this.player.reset();
        this.prepared = false;
        try
        {
            this.player.setDataSource(stream.getUrl());
            this.streaming = true;
            this.playingLocally = false;
            this.loadedItem = stream;
            setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        }
        catch (IOException e)
        {
            reportError(getString(R.string.error_accessing_audio_file));
        }
        catch (RuntimeException e)
        {
            reportError(getString(R.string.error_accessing_audio_file));
        }
    }

    /**
     * Starts the loaded track if it is still wanted; one still preparing starts when ready.
     */
    final void resumePlayback()
    {
        if ((this.stopRequested) || (!this.playRequested)) {
            return;
        }
        if ((this.prepared) && (this.playbackState != PlaybackState.Playing)) {
            startPlayer();
        }
    }

    /**
     * Fetches the live stream's info: to vet it before it plays (StreamCallback), or to poll its
     * title while it plays (MetadataCallback).
     */
    final void fetchStreamMetadata(String url)
    {
        clearMetadataTask();
        if ((url == null) || (url.length() == 0)) {
            return;
        }
        StreamInfoListener listener = isPlaying() ? new MetadataCallback(this) : new StreamCallback(this);
        StreamingMetadataTask task = new StreamingMetadataTask(listener);
        this.metadataTask = task;
        task.execute(url);
    }

    final void fetchStreamMetadataDelayed(String url, long delay)
    {
        if (this.metadataRunnable != null) {
            this.handler.removeCallbacks(this.metadataRunnable);
        }
        this.metadataRunnable = new PlayUrlTask(this, url);
        this.handler.postDelayed(this.metadataRunnable, delay);
    }

    final void fetchStreamTitle(String url)
    {
        clearTitleTask();
        if ((url == null) || (url.length() == 0)) {
            return;
        }
        StreamTitleTask task = new StreamTitleTask(new TitleCallback(this));
        this.titleTask = task;
        task.execute(url);
    }

    final void fetchStreamTitleDelayed(String url, long delay)
    {
        if (this.titleRunnable != null) {
            this.handler.removeCallbacks(this.titleRunnable);
        }
        this.titleRunnable = new StopUrlTask(this, url);
        this.handler.postDelayed(this.titleRunnable, delay);
    }

    final void clearMetadataTask()
    {
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
    }

    final void clearTitleTask()
    {
        if (this.titleTask != null)
        {
            this.titleTask.cancel(true);
            this.titleTask = null;
        }
    }

    /**
     * Titles now come from the title fetch, so a pending stream info fetch is dropped.
     */
    final void onStreamTitleFound()
    {
        if (this.metadataRunnable != null) {
            this.handler.removeCallbacks(this.metadataRunnable);
        }
        clearMetadataTask();
    }

    /**
     * Title polling runs only while the stream plays; a fetch scheduled after it stopped is
     * dropped.
     */
    final void onStreamTitleChecked()
    {
        if ((!isPlaying()) || (this.currentStream == null)) {
            stopStreamPolling();
        }
    }

    /**
     * The asset's tags have been read (or not): the task and its descriptor are done.
     */
    final void onMetadataRead()
    {
        this.entryTask = null;
        closeEntryDescriptor();
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer)
    {
        this.prepared = true;
        if ((this.pendingSeek > 0) && (!this.loadedItem.isLive())) {
            this.player.seekTo(this.pendingSeek);
        }
        this.pendingSeek = 0;
        if ((this.playRequested) && (!this.stopRequested)) {
            startPlayer();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * A finished track's position goes back to 0. The playlist then moves on per its repeat mode
     * and the next track plays, or playback stops at the end. A live stream that ends stops.
     */
    @Override
    public final void onCompletion(MediaPlayer mediaPlayer)
    {
        AudioItem item = this.loadedItem;
        this.handler.removeCallbacks(this.positionRunnable);
        if (!item.isLive())
        {
            if (this.cacheService != null) {
                this.cacheService.putInt(item.getUrl(), 0);
            }
            if ((this.playlist != null) && (this.playlist.isValidIndex(this.playingIndex)))
            {
                this.playlist.setCurrentIndex(this.playingIndex);
                if (this.playlist.moveNext(AdvanceMode.AUTOMATIC))
                {
                    this.prepared = false;
                    playTrack(this.playlist.getCurrentIndex(), -1, true);
                    return;
                }
            }
        }
        stopPlayback(false);
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        this.prepared = false;
        reportError(getString(R.string.error_playing_audio));
        return true;
    }

    /**
     * Ducks to a low volume where allowed, else pauses until focus comes back.
     */
    @Override
    public final void onFocusLost(boolean canDuck)
    {
        this.focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        if (!isPlaying()) {
            return;
        }
        if (canDuck)
        {
            this.player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        }
        else
        {
            pausePlayer();
            this.playRequested = false;
            this.pausedForFocusLoss = true;
        }
    }

    /**
     * Restores the volume, and resumes a track paused for the loss.
     */
    @Override
    public final void onFocusGained()
    {
        this.focusState = FocusState.Focused;
        if ((this.prepared) && (this.player != null)) {
            this.player.setVolume(1.0f, 1.0f);
        }
        if ((this.pausedForFocusLoss) && (this.playbackState == PlaybackState.Paused))
        {
            this.pausedForFocusLoss = false;
            this.playRequested = true;
            startPlayer();
        }
    }

    /**
     * PLAY: the track at index (the playlist's current one, else the first, when -1) plays from
     * seekTo, or from its saved position when -1. The track already loaded resumes instead.
     */
    private void play(int index, int seekTo)
    {
        if ((index == -1) && (this.playlist != null))
        {
            index = this.playlist.getCurrentIndex();
            if (index == -1) {
                index = 0;
            }
        }
        AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;
        if (item == null)
        {
            reportError(getString(R.string.error_no_playlist));
            return;
        }
        if ((this.playbackState != PlaybackState.Stopped) && (index == this.playingIndex) && (AudioItem.isSame(item, this.currentItem)))
        {
            this.stopRequested = false;
            this.playRequested = true;
            this.pausedForFocusLoss = false;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if ((this.prepared) && (this.playbackState == PlaybackState.Paused)) {
                startPlayer();
            }
            return;
        }
        playTrack(index, seekTo, false);
    }

    /**
     * TRACK_CHANGED goes out when the track differs from the last one, or always with announce (a
     * repeated track after it ended).
     */
    private void playTrack(int index, int seekTo, boolean announce)
    {
        AudioItem item = this.playlist.getItem(index);
        boolean changed = announce || (index != this.playingIndex) || (!AudioItem.isSame(item, this.currentItem));
        if ((this.playbackState != PlaybackState.Stopped) || (this.prepared)) {
            stopPlayback(true);
        }
        this.playlist.setCurrentIndex(index);
        this.playingIndex = index;
        this.currentItem = item;
        this.currentStream = null;
        this.stopRequested = false;
        this.playRequested = this.autoPlay;
        this.pausedForFocusLoss = false;
        this.titleRetryCount = 0;
        this.pendingSeek = 0;
        if (!item.isLive())
        {
            if (seekTo >= 0) {
                this.pendingSeek = seekTo;
            } else if ((this.cacheService != null) && (this.cacheService.getInt(item.getUrl()) > 0)) {
                this.pendingSeek = this.cacheService.getInt(item.getUrl());
            }
        }
        if (changed) {
            sendTrackChanged(index);
        }
        updateNowPlaying(getNowPlayingText());

        if (item.isExternal())
        {
            reportError(getString(R.string.error_accessing_audio_file));
        }
        else if (item.isLive())
        {
            // Vetted first; StreamCallback readies the player through onStreamReady.
            this.currentStream = item;
            setState(PlaybackState.Preparing);
            fetchStreamMetadata(item.getUrl());
        }
        else
        {
            loadTrack(item);
        }
    }

    /**
     * The cached file when it is ready and still on storage, else the asset for asset tracks, else
     * the url itself.
     */
    private void loadTrack(AudioItem item)
    {
        if (this.player == null) {
            return;
        }
        this.player.reset();
        this.prepared = false;
        String url = item.getUrl();
        try
        {
            String cachedPath = getCachedPath(url);
            if (cachedPath != null)
            {
                this.player.setDataSource(cachedPath);
                this.streaming = false;
                this.playingLocally = true;
            }
            else if (item.isAsset())
            {
                AssetFileDescriptor descriptor = getAssets().openFd(getAssetPath(item));
                try
                {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally
                {
                    descriptor.close();
                }
                this.streaming = false;
                this.playingLocally = true;
                readAssetTags(item);
            }
            else
            {
                this.player.setDataSource(url);
                this.streaming = !item.isLocalFile();
                this.playingLocally = item.isLocalFile();
            }
            this.loadedItem = item;
            setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        }
        catch (IOException e)
        {
            reportError(getString(R.string.error_accessing_audio_file));
        }
        catch (RuntimeException e)
        {
            reportError(getString(R.string.error_accessing_audio_file));
        }
    }

    private String getCachedPath(String url)
    {
        if ((this.cacheService != null) && (this.cacheService.isReady(url)))
        {
            String path = this.cacheService.getPath(url);
            if ((path != null) && (path.length() > 0) && (new File(path).exists())) {
                return path;
            }
        }
        return null;
    }

    private String getAssetPath(AudioItem item)
    {
        String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
        if ((folder != null) && (folder.length() > 0)) {
            return folder + "/" + item.getUrl();
        }
        return item.getUrl();
    }

    /**
     * The asset's tags are read with MetadataTask; EntryCallback shows the artist beside the title.
     */
    private void readAssetTags(AudioItem item)
    {
        clearEntryTask();
        try
        {
            this.entryDescriptor = getAssets().openFd(getAssetPath(item));
            this.entryTask = new MetadataTask(new EntryCallback(this));
            this.entryTask.execute((Object[])new AssetFileDescriptor[] { this.entryDescriptor });
        }
        catch (IOException e)
        {
            this.entryTask = null;
            closeEntryDescriptor();
        }
    }

    private void clearEntryTask()
    {
        if (this.entryTask != null)
        {
            this.entryTask.cancel(true);
            this.entryTask = null;
        }
        closeEntryDescriptor();
    }

    private void closeEntryDescriptor()
    {
        if (this.entryDescriptor != null)
        {
            try
            {
                this.entryDescriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            this.entryDescriptor = null;
        }
    }

    /**
     * Asks for focus first; without it the track waits paused until focus is gained.
     */
    private void startPlayer()
    {
        if ((!this.prepared) || (this.player == null)) {
            return;
        }
        if ((this.focusState != FocusState.Focused) && (this.focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            this.focusState = FocusState.Focused;
        }
        if (this.focusState == FocusState.NoFocusNoDuck)
        {
            this.pausedForFocusLoss = true;
            if (this.playbackState != PlaybackState.Paused) {
                setState(PlaybackState.Paused);
            }
            return;
        }
        float volume = (this.focusState == FocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
        this.player.setVolume(volume, volume);
        this.player.start();
        this.pausedForFocusLoss = false;
        setState(PlaybackState.Playing);
        this.handler.removeCallbacks(this.positionRunnable);
        this.handler.postDelayed(this.positionRunnable, POSITION_INTERVAL);
        if (this.loadedItem.isLive()) {
            fetchStreamMetadata(this.loadedItem.getUrl());
        }
    }

    /**
     * PAUSE: a playing track pauses; a preparing one stays paused once ready.
     */
    private void pause()
    {
        if (this.playbackState == PlaybackState.Playing)
        {
            this.playRequested = false;
            this.pausedForFocusLoss = false;
            pausePlayer();
        }
        else if (this.playbackState == PlaybackState.Preparing)
        {
            this.playRequested = false;
            this.handler.removeCallbacks(this.resumeRunnable);
        }
    }

    private void pausePlayer()
    {
        this.player.pause();
        this.handler.removeCallbacks(this.positionRunnable);
        stopStreamPolling();
        savePosition();
        setState(PlaybackState.Paused);
    }

    /**
     * Unloads the player and goes to Stopped; savePosition keeps the played position in the cache.
     */
    private void stopPlayback(boolean savePosition)
    {
        this.playRequested = false;
        this.handler.removeCallbacks(this.resumeRunnable);
        this.handler.removeCallbacks(this.positionRunnable);
        stopStreamPolling();
        clearEntryTask();
        if (savePosition) {
            savePosition();
        }
        if (this.player != null) {
            this.player.reset();
        }
        this.prepared = false;
        this.pendingSeek = 0;
        this.streaming = false;
        this.playingLocally = false;
        this.loadedItem = NO_ITEM;
        this.pausedForFocusLoss = false;
        if (this.focusHelper != null) {
            this.focusHelper.abandonFocus();
        }
        this.focusState = FocusState.NoFocusNoDuck;
        if (this.playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else if (this.playlist != null) {
            this.playlist.setState(PlaybackState.Stopped);
        }
    }

    private void stopStreamPolling()
    {
        if (this.metadataRunnable != null)
        {
            this.handler.removeCallbacks(this.metadataRunnable);
            this.metadataRunnable = null;
        }
        if (this.titleRunnable != null)
        {
            this.handler.removeCallbacks(this.titleRunnable);
            this.titleRunnable = null;
        }
        clearMetadataTask();
        clearTitleTask();
    }

    private void savePosition()
    {
        if ((this.prepared) && (this.player != null) && (!this.loadedItem.isLive()) && (this.cacheService != null)) {
            this.cacheService.putInt(this.loadedItem.getUrl(), this.player.getCurrentPosition());
        }
    }

    /**
     * The state goes to the playlist and, for the current track, to the cache (PLAYING or
     * STREAMING, PAUSED, STOPPED), then is broadcast.
     */
    private void setState(PlaybackState state)
    {
        this.playbackState = state;
        if (this.playlist != null) {
            this.playlist.setState(state);
        }
        AudioItem item = this.currentItem;
        if ((this.cacheService != null) && (item != null))
        {
            if (state == PlaybackState.Playing) {
                this.cacheService.putState(item.getUrl(), this.streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                this.cacheService.putState(item.getUrl(), CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                this.cacheService.putState(item.getUrl(), CacheStatus.STOPPED);
            }
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, item);
        sendBroadcast(intent);
    }

    /**
     * PREVIOUS/NEXT moved the playlist: an active service plays the new track, a stopped or paused
     * one only takes it as current.
     */
    private void changeTrack()
    {
        int index = this.playlist.getCurrentIndex();
        if ((this.playbackState == PlaybackState.Playing) || (this.playbackState == PlaybackState.Preparing))
        {
            playTrack(index, -1, false);
            return;
        }
        if ((this.playbackState != PlaybackState.Stopped) || (this.prepared)) {
            stopPlayback(true);
        }
        this.currentItem = this.playlist.getItem(index);
        this.currentStream = null;
        this.playingIndex = index;
        sendTrackChanged(index);
        updateNowPlaying(getNowPlayingText());
    }

    private int locate(AudioItem item)
    {
        if ((this.playlist == null) || (item == null)) {
            return -1;
        }
        if (AudioItem.isSame(this.playlist.getItem(this.playingIndex), item)) {
            return this.playingIndex;
        }
        return this.playlist.indexOf(item);
    }

    private void broadcastPosition()
    {
        if ((!this.prepared) || (this.player == null)) {
            return;
        }
        int position = this.player.getCurrentPosition();
        String url = this.loadedItem.getUrl();
        if ((!this.loadedItem.isLive()) && (this.cacheService != null)) {
            this.cacheService.putInt(url, position);
        }
        sendPosition(url, position);
    }

    private void sendPosition(String url, int position)
    {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, url);
        sendBroadcast(intent);
    }

    private void sendTrackChanged(int index)
    {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
