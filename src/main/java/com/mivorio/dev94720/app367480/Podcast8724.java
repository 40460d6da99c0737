/*
 * Podcast8724 is a list screen for a podcast playlist that coordinates AudioService for playback,
 * AudioCacheService for downloads and saved positions, and Podcast8724_PlaylistManager for
 * loading, expanding and saving the playlist. When the manager is idle, onCreate either sends a
 * load request or builds the playlist from assets. Results arrive through broadcast receivers,
 * which replace the playlist field and call refreshList. onStart binds both services and registers
 * four receivers; onStop saves, unbinds and unregisters. Buttons and the context and options menus
 * turn user actions into intents sent to the services.
 */
package com.mivorio.dev94720.app367480;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast8724 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Never changed by this class, so whether download entries appear in the context menu depends
     * only on the cache state.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Context-menu group ids. onCreateContextMenu tags each entry with one of these and uses the
     * row position as the item id, and onContextItemSelected dispatches on the group, so the
     * values must stay distinct.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INSPECT = 6;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE_NO_PLAY = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PREVIEW = 15;
    private static final int MENU_GROUP_PAUSE_PREVIEW = 16;
    private static final int MENU_GROUP_STOP_PREVIEW = 17;
    private static final int MENU_GROUP_REWIND_PREVIEW = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills it
     * each time it is shown.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * -1 means the theme has not been looked up yet; onCreate replaces it with
     * ActionBarHelper.getThemeId.
     */
    int themeId = -1;

    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created once on first use and then reused for every repeat-mode message.
     */
    private Toast statusToast = null;

    /**
     * Package-visible, so the receivers can replace it when the manager delivers a new list.
     */
    Playlist playlist;

    AudioService audioService;
    /**
     * serviceBinding marks a bind request under way and serviceBound a finished one.
     * startAudioService checks both so it binds at most once, and onStop unbinds if either is set,
     * then clears both.
     */
    boolean serviceBound = false;
    boolean serviceBinding = false;

    AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache-service binding made in onStart.
     */
    boolean audioCacheBound;
    boolean audioCacheBinding;
    private Podcast8724$AudioCacheServiceReceiver cacheReceiver;
    private Podcast8724$AudioServiceReceiver audioServiceReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private Podcast8724$SetRingtoneReceiver ringtoneReceiver;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    private Podcast8724$PlaylistManagerReceiver playlistReceiver;
    /**
     * Added to list positions to turn them into playlist indexes in the click and context-menu
     * handlers.
     */
    private int listOffset;

    /**
     * Keys in the activity's private preferences, written by saveListState; refreshList reads the
     * list index and top back.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_LIST_TOP = "listTop";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Written by setRepeatMode into a separate named preferences file, not the activity's private
     * preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key must match on both sides.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_ACTION_VIEW = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";
    /**
     * Set in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfiguration;

    private TextView trackTitleView;
    private ImageView backgroundImage;
    private String statusText;
    /**
     * When true, the next refreshList starts track 0 if the service is stopped, or paused on
     * another list, and then clears the flag; onCreate sets it to false.
     */
    boolean pendingPlaybackSync;
    private boolean playlistExpandable;
    CacheStore fileLoadTask;
    /**
     * The item whose details the DIALOG_GET_INFO dialog fetches; it is saved in the bundle so that
     * a recreated activity counts the request as restored.
     */
    AudioItem trackInfoItem;
    /**
     * Track details shown by DIALOG_TRACK_INFO; onPrepareDialog reads them, and they are carried
     * across recreation in the bundle.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The metadata task started for the info dialog; onDestroy cancels it.
     */
    CancelableTask currentTask;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * List scroll state read in onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    CacheLoadTask cacheLoadTask;

    SeekBar seekBar;
    TextView timeCurrentView;

    /**
     * Kept as fields because unbindService must receive the same ServiceConnection object that was
     * passed to bindService.
     */
    private ServiceConnection audioServiceConnection = new PodcastAudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

    private RepeatingTimer audioUiCallback = new RepeatingTimer(new ProgressUpdater(this));

    Runnable updateRunnable = new PlaybackUpdateRunnable(this);

    boolean setupPending = false;

    private static final String STATE_LIST_STATE = "listState";
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Returns listening_to filled with "title (album, artist, date) uri". Null or empty parts are
     * left out together with their commas, and an item without a title uses its URI alone.
     * Example: title T, no album, artist A and date D give "T (A, D') uri", where D' is D
     * formatted. A null item gives listening_to with an empty name.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackName = "";

        if (trackItem != null) {
            trackName = trackItem.getTitle();

            if (trackName != null && trackName.length() > 0) {
                String trackAlbum = trackItem.getAlbum();
                String trackArtist = trackItem.getArtist();
                String trackDate = trackItem.getDate();

                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveDate = (trackDate != null && trackDate.length() > 0);

                if (haveAlbum || haveArtist || haveDate) {
                    trackName += " (";

                    if (haveAlbum) {
                        trackName += trackAlbum;

                        if (haveArtist) {
                            trackName += ", " + trackArtist;
                        }

                        if (haveDate) {
                            // The date string is parsed and then formatted as an abbreviated date
                            // without a time, using the device's settings.
                            Date artistDate = DateParser.parse(trackDate);
                            trackName += ", " + DateUtils.formatDateTime(this, artistDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveArtist) {
                        trackName += trackArtist;
                        if (haveDate) {
                            Date artistDate = DateParser.parse(trackDate);
                            trackName += ", " + DateUtils.formatDateTime(this, artistDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        Date artistDate = DateParser.parse(trackDate);
                        trackName += DateUtils.formatDateTime(this, artistDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    trackName += ")";
                }

                if (trackName.length() > 0) {
                    trackName += " ";
                }

                trackName += trackItem.getUri();
            } else {
                // Without a title, the URI alone is used, or an empty name when the URI is also
                // null or empty.
                trackName = trackItem.getUri();

                if (trackName == null || trackName.length() <= 0) {
                    trackName = "";
                } else {
                    trackName = trackItem.getUri();
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks every precondition before handing the work to SetRingtoneService: external storage
     * must be mounted, a playlist must exist, the index must be valid and the item must not be a
     * live stream. Each failed check shows its own long toast. Results come back as broadcasts to
     * the ringtone receiver registered in onStart.
     */
    private void setRingtoneFromItem(int i, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem clickedItem = playlist.isValidIndex(i) ? playlist.getItem(i) : null;

                if (clickedItem != null) {
                    if (clickedItem.getTrackType().isLiveStream()) {
                        // getRingtoneTypeLabel throws for a type other than ringtone, notification
                        // or alarm, both here and in the no-storage branch.
                        String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean deviceSupportsPhone = true;

                        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A phone type of NONE marks a device without telephony. Only
                        // TYPE_RINGTONE is refused there; notification and alarm sounds still go
                        // ahead.
                        if (phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            deviceSupportsPhone = false;
                        }

                        if (deviceSupportsPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the ringtone type travel as
                            // extras, and the service does the file work.
                            intent.putExtra("com.mivorio.dev94720.app367480.SetRingtoneService.AUDIO_ITEM", clickedItem);
                            intent.putExtra("com.mivorio.dev94720.app367480.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev94720.app367480.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            Podcast8724.this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the list adapter on first use; later calls point the existing adapter at the current
     * playlist and cache service. It then restores the saved scroll position and may start
     * playback. A null aList makes the whole call do nothing.
     */
    void refreshList(ListView aList) {
        if (aList != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PodcastListAdapter(Podcast8724.this, playlist, audioCacheService));
            } else {
                // The only adapter this class sets is the PodcastListAdapter created just above,
                // so the cast matches it.
                PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache service is not passed on, so the adapter keeps its previous
                    // store; onStop clears it with setCacheStore(null).
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // The same file saveListState writes. With no saved values the list opens at row 0,
            // offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt(PREF_LIST_INDEX, 0);
                final int top = prefs.getInt(PREF_LIST_TOP, 0);

                // Applied after every refresh, so a reload jumps to the last saved row and offset
                // instead of keeping the current scroll.
                getListView().setSelectionFromTop(index, top);
            }

            // Example: with the service paused on another list, forService is false and track 0
            // starts; with it paused on this same list, playback is left alone. The flag is
            // cleared whenever this check runs, even when nothing is started.
            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean forService = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !forService)) {
                    playTrack(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Applies the new mode to the service and to the activity's playlist, each only when present.
     * It stores the mode's name in the named preferences file and shows message in the shared
     * status toast when message is non-empty; the options-menu handlers pass null so the change is
     * silent.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(newRepeatMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev94720.app367480.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                // commit writes synchronously, on the main thread here.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(Podcast8724.this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so onSaveInstanceState keeps it even
     * when the view cannot be found; the looked-up view is kept in trackTitleView.
     */
    void setTrackTitle(String newText) {
        statusText = newText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    // Tells whether the cache holds a downloaded file for the given URI.
    final boolean isDownloaded(String uri) {
        // Asks the cache service for the path and checks the file system directly, so the result
        // is false while the cache service is unbound, even if the file exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Marks index as current. If the service is bound and the adapter has an item there, it hands
     * the service the playlist and sends its play action with TRACK_INDEX, plus SEEK_TO when the
     * cache holds a saved position. getListAdapter() is used without a null check, so callers need
     * an adapter in place.
     */
    final void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter rather than the playlist, so index must be a valid
        // adapter position.
        AudioItem trackItem = (AudioItem) getListAdapter().getItem(index);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();

            audioService.setUserInitiated(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast8724.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                // A negative value means no saved position. Zero or more is sent as the seek
                // target; for example, a stored 45000 becomes SEEK_TO 45000.
                int position = audioCacheService.getInt(trackItem.getUri());
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Dropping the cached view makes setTrackTitle look it up again.
            if (trackTitleView != null) {
                trackTitleView = null;
            }

            // The play intent is reused as the bind intent, and binding happens only when the
            // service is not already bound.
            if (false == serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing
    // track selected when the service already plays the same list.
    final void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds a different list that is also not the same list as
                // newPlaylist, the method returns without updating the service, which keeps its
                // own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // Finds the service's current track in the new list. It keeps the service
                    // list's index if that still matches the item the service is on; otherwise it
                    // tries indexOf, then the item's URI. Example: the service is on item X, its
                    // list index is -1, and X sits at 5 in newPlaylist, so 5 becomes current.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's repeat mode replaces whatever mode the caller set on newPlaylist.
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }

            // Also reached when the service holds no playlist yet, which is how a first playlist
            // gets to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeLabel;
    }

    /**
     * The asset path read by PlaylistExpander, the playlist file name shared by the load, expand
     * and save requests, and the episode activity class name given to the expander.
     */
    private static final String TAG_EXPANDER_FILE = "Podcast8724/podcast_playlist_367480_94720_8724";
    private static final String TAG_FILENAME = "Podcast8724_playlist.json";
    private static final String TAG_EPISODE_ACTIVITY_CLASSNAME = "com.mivorio.dev94720.app367480.Podcast8724_Episode";

    /**
     * Builds the playlist from assets synchronously, gives it to Podcast8724_PlaylistManager
     * through its static setter, and sends EXPAND with the resource array ids, the file name and a
     * save-after-expanding flag. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast,
     * and the playlist receiver stops the spinner started here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast8724_PlaylistManager.class);

        // This local variable shadows the field, so the activity's playlist stays unchanged until
        // the expanded broadcast replaces it.
        Playlist playlist = (new PlaylistExpander(this))
                .setAssetPath(TAG_EXPANDER_FILE).setSortMethod(SortMethod.MANUAL)
                .setPlaybackOrder(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity(TAG_EPISODE_ACTIVITY_CLASSNAME)
                .build();

        if (playlist != null) {
            Podcast8724_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast8724_track_files);
            intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast8724_track_titles);
            intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast8724_track_descriptions);
            intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast8724_track_types);
            intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.FILENAME", TAG_FILENAME);
            intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        } else {
            // When the expander returns nothing, a toast explains it, and the list is redrawn with
            // the playlist the activity already had.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Supplies the playback order used when building, loading and expanding playlists; as written,
     * it returns PlaybackOrder.SEQUENTIAL.
     */
    final PlaybackOrder getPlaybackOrder() {
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.getPlaybackOrder();
            } else {
                if (audioService != null) {
                    playbackOrder = audioService.getPlaybackOrder();
                } else {
                    playbackOrder = PlaybackOrder.SEQUENTIAL;
                }
            }
        }

        return playbackOrder;
    }

    /**
     * Stores the first visible row and its pixel offset from the top of the list, plus the
     * playlist's state name and current index, in the activity's private preferences. Example: row
     * 7 scrolled up by 20 px is saved as index 7 and top -20, and refreshList later restores
     * exactly that.
     */
    private void saveListState() {
        final int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no child views, as in an empty list, the offset is 0.
        int top = (v == null) ? 0 : v.getTop();

        final SharedPreferences store = getPreferences(MODE_PRIVATE);

        if (store != null) {
            final SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, index);
                editor.putInt(PREF_LIST_TOP, top);

                if (playlist != null) {
                    // Player state and track are written only when a playlist exists, so earlier
                    // values stay in the file otherwise.
                    editor.putString(PREF_PLAYER_STATE, playlist.getState().name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same list as the activity. The audio
     * receiver and the prev and next buttons use it to choose between driving the service and just
     * moving the local position.
     */
    final boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Builds the share text in order of preference. While the service is active, it uses
     * listening_to with the now-playing text (skipped when that equals no_track) followed by the
     * current item's URI. Otherwise it uses describeTrack of the playlist's current item. If the
     * text is still empty, it falls back to listening_to with the app name.
     */
    private Intent buildShareIntent() {
        String shareText = "";

        if (audioService != null && audioService.isActive()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, trackName);
            }

            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentTrack.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            String appName = ActionBarHelper.getAppName(this, themeId);
            shareText = getString(R.string.listening_to, appName);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu does not exist
     * yet, it only sets progressWhenActionReady, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag as well means a spinner requested before the menu existed will not
        // appear later.
        progressWhenActionReady = false;
    }

    /**
     * Hands the current playlist over through the manager's static setter rather than the intent,
     * then asks the manager to write it to TAG_FILENAME.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action.SAVE", null,
                Podcast8724.this, Podcast8724_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.FILENAME", TAG_FILENAME);
        Podcast8724_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed. serviceBinding is set
     * first, so repeated calls from onStart and the cache receiver bind once until onStop clears
     * the flags.
     */
    final void startAudioService() {
        if (false == serviceBound && false == serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev94720.app367480.audio.action.START", null, Podcast8724.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // AppSession is told before the default back handling finishes the activity.
        AppSession.onActivityBackPressed(Podcast8724.this);
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop reach the service only while it is bound.
     * Prev and next drive the service when it plays this list; otherwise they just move the
     * playlist's current index and redraw, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the activity's playlist again and starts from its current
                    // index, or from 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast8724.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
                    Podcast8724.this.startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast8724.this,
                            audioService.getClass());
                    Podcast8724.this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast8724.this,
                            audioService.getClass());
                    Podcast8724.this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast8724.this,
                            audioService.getClass());
                    Podcast8724.this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast8724.this,
                            audioService.getClass());
                    Podcast8724.this.startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
                    PlaybackOrder newPlaybackOrder = PlaybackOrder.SHUFFLE;
                } else {
                    PlaybackOrder newPlaybackOrder = PlaybackOrder.SEQUENTIAL;
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
                // playlist's mode or from OFF without a playlist, and announces each step in the
                // status toast.
                RepeatMode newRepeatMode = RepeatMode.OFF;
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the raw list position set in onCreateContextMenu, and the group id names
     * the action; adding listOffset turns the position into a playlist index. An id of -1 and
     * unknown groups go to the superclass. Every recognised group reports handled, even when its
     * guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        final int itemId = item.getItemId();
        if (itemId != -1) {
            int i = itemId + listOffset;
            final int group = item.getGroupId();

            switch (group) {
                case MENU_GROUP_SET_RINGTONE:
                    // The enabled flags start false for ringtone, notification and alarm, and true
                    // for share.
                    if (ringtoneEnabled) {
                        setRingtoneFromItem(i, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        setRingtoneFromItem(i, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        setRingtoneFromItem(i, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(i);
                            if (shareItem != null) {
                                String shareText = describeTrack(shareItem);
                                // describeTrack always wraps its result in listening_to, so this
                                // fallback is reached only if that string can come out empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActionBarHelper.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_INSPECT:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            trackItem.getTrackType().isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the metadata
                            // fetch when the progress dialog is shown.
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        // Only remote items that are not live streams are downloaded. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts the
                        // service with AUTOPLAY true, which the cache receiver later reads to
                        // start playback.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_NO_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        // Same path as download-and-play, but with AUTOPLAY false, so the cache
                        // receiver does not start playback when the file arrives.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; no intent is sent when it is
                    // unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    // Stream and play entries both go through playTrack, which also binds the
                    // audio service if needed.
                    playTrack(i);
                    break;
                case MENU_GROUP_PREVIEW:
                    playTrack(i);
                    break;
                case MENU_GROUP_PAUSE_PREVIEW: {
                    boolean handle = false;

                    // Pause acts only when this row is the current track of the list the service
                    // is playing; any other row is ignored.
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(i)) {
                                handle = true;
                            }
                        }

                        if (handle) {
                            audioService.syncPlaylist();
                            audioService.setUserInitiated(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Podcast8724.this,
                                    audioService.getClass());
                            Podcast8724.this.startService(intent);
                        }
                    }
                }
                break;
                case MENU_GROUP_STOP_PREVIEW: {
                    boolean handle = false;

                    // Stop uses the same rule as pause: this row must be the current track of the
                    // list the service plays.
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(i)) {
                                handle = true;
                            }
                        }

                        if (handle) {
                            audioService.syncPlaylist();
                            audioService.setUserInitiated(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, Podcast8724.this,
                                    audioService.getClass());
                            Podcast8724.this.startService(intent);
                        }
                    }
                }
                break;
                case MENU_GROUP_REWIND_PREVIEW: {
                    boolean handle = false;

                    // Needs a bound audio service. On the playing track, the service seeks to 0
                    // and the saved position is reset. On any other row, only the saved cache
                    // position is set to 0, and since 0 is not above 0, the rewind entry is gone
                    // the next time the menu opens.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updateList = false;

                            if (playlist.isSameList(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(i)) {
                                    handle = true;
                                }
                            }

                            if (handle) {
                                audioService.syncPlaylist();
                                audioService.setUserInitiated(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.putInt(playlist.getUri(i), 0);
                                }

                                updateList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(i), 0);
                                updateList = true;
                            }

                            if (updateList) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            // Deletes directly when the cache service is bound, otherwise through
                            // a DELETE intent. Either way, a DELETED broadcast then shows a toast
                            // if the file is in this playlist.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev94720.app367480.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the layout, action bar, context menu and background, and restores dialog and status
     * state from the bundle. It then gets a playlist: with the manager idle and
     * Playlist.isExpandable true, it sends a LOAD request and waits for a broadcast; with the
     * manager idle otherwise, it builds the list from assets at once. While the manager is busy,
     * it only restores the spinner and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.audio_list);

        // A themeId already set is kept; -1 triggers the lookup.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false,
                    themeHelper.getSetting(Podcast8724.this, "list"));

            ActionBarHelper.setBackground(actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast8724_background_image);
        }

        boolean restored = false;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoItem = bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved item counts as restored even when the dialog flag is false.
            restored = (trackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            // Reapplying the saved text puts an earlier error or title back into the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = bundle.getBoolean(STATE_START_PROGRESS_ACTION_VIEW);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_CAN_EXPAND);
        }

        // Reset on every creation, so automatic playback never carries over into a recreated
        // activity.
        pendingPlaybackSync = false;

        // A busy manager is not given a second request; its broadcast will deliver the playlist.
        if (false == Podcast8724_PlaylistManager.isActive(this)) {
            boolean loadFromFile = false;

            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                loadFromFile = true;
                needRefreshAction = true;
            }

            if (loadFromFile) {
                // 24 hours, set to 0 when a track-info request or dialog is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || restored) {
                    maxAge = 0L;
                }

                // If the saved file cannot be used, the manager answers PLAYLIST_NOT_LOADED and
                // the playlist receiver falls back to expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action.LOAD",
                        null, this, Podcast8724_PlaylistManager.class);

                intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.FILENAME", TAG_FILENAME);
                intent.putExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);
            } else {
                // Built synchronously with this activity attached, so refreshList can show the
                // list at once without waiting for a broadcast.
                playlist = (new PlaylistExpander(this))
                        .setAssetPath(TAG_EXPANDER_FILE)
                        .setActivity(this)
                        .setSortMethod(SortMethod.MANUAL)
                        .setPlaybackOrder(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity(TAG_EPISODE_ACTIVITY_CLASSNAME)
                        .build();

                refreshList(listView);
            }
        } else {
            // Only a fresh start recomputes these; after a restore, the bundle values are kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast8724_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentLayout);

        AppSession.onActivityCreated();

        ActivityInitializer.initialize(this);
    }

    /**
     * Builds the menu for one row from cache and playback state. Remote files not yet cached get
     * download, cancel, stream, pause, stop and rewind entries depending on cache status. Other
     * files get play, pause, stop, rewind and delete depending on the playlist's state. Every
     * valid row gets an info entry, plus share while shareEnabled; with the cache service unbound,
     * those two are the only entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because onCreate registers only the ListView for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int pos = info.position;

        // The checks use pos, the position plus listOffset, but each entry stores the raw
        // info.position, which onContextItemSelected offsets again.
        pos += this.listOffset;

        if (playlist != null && playlist.isValidIndex(pos)) {
            boolean forPlaylist = false;
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote, downloadable items whose cache file is not ready take this branch;
                // stream-only items, local items and ready files take the one below.
                if (item != null && item.isRemote() && !item.isStreamOnly()
                        && !audioCacheService.isReady(item.getUri())) {

                    if (downloadMenuEnabled) {
                        String url = item.getUri();
                        boolean addMenuItem = false;

                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getState(url);
                            // Download entries appear unless the file is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. A STREAMING file still gets download-only,
                            // but not download-and-play.
                            addMenuItem = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        }

                        if (addMenuItem) {
                            if (audioCacheService.getState(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_CACHE_PLAY, info.position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(MENU_GROUP_CACHE_NO_PLAY, info.position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.getUri();

                    // Cancel appears only while the file is DOWNLOADING.
                    if (audioCacheService != null && audioCacheService.getState(url) == CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_CACHE_CANCEL, info.position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    url = item.getUri();
                    boolean addStreamMenuItem = false;

                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getState(url);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded or playing, so a QUEUED file can still be streamed.
                        addStreamMenuItem = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                    }

                    if (addStreamMenuItem == true) {
                        menu.add(MENU_GROUP_STREAM, info.position, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    forPlaylist = false;

                    // forPlaylist means this row is the current track of the list the service
                    // holds.
                    if (audioService != null && playlist.isSameList(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(pos)) {
                            forPlaylist = true;
                        }
                    }

                    if (forPlaylist && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE_PREVIEW, info.position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop needs the service playing or paused, and rewind on the current track
                    // needs a service position above 0. For other rows, rewind depends on a saved
                    // cache position above 0.
                    if (forPlaylist && (audioService.isPlaying() || audioService.isPaused())) {

                        menu.add(MENU_GROUP_STOP_PREVIEW, info.position, Menu.NONE,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND_PREVIEW, info.position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPos = audioCacheService.getInt(item.getUri());
                        if (seekPos > 0) {
                            menu.add(MENU_GROUP_REWIND_PREVIEW, info.position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    if (audioService != null
                            && playlist.isSameList(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(pos)) {
                            forPlaylist = true;
                        }
                    }

                    // This branch reads the playlist's own state rather than asking the service.
                    PlaybackState state = playlist.getState();

                    // Play is offered unless this row is the current track and the state is
                    // Playing. Example: a paused current track gets play and stop, but no pause.
                    if (forPlaylist == false
                            || state != PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PREVIEW, info.position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (forPlaylist) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE_PREVIEW, info.position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP_PREVIEW, info.position, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND_PREVIEW, info.position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekPos = audioCacheService.getInt(item.getUri());
                        if (seekPos > 0) {
                            menu.add(MENU_GROUP_REWIND_PREVIEW, info.position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    boolean addDeleteMenuItem = false;

                    if (item != null) {
                        // Delete is offered only for files the cache reports as ready.
                        if (audioCacheService.isReady(item.getUri())) {
                            addDeleteMenuItem = true;
                        }
                    }

                    if (addDeleteMenuItem) {
                        menu.add(MENU_GROUP_CACHE_DELETE, info.position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(MENU_GROUP_INSPECT, info.position, Menu.NONE, R.string.track_info_dialog_title);

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates the view kept in trackInfoView, which onPrepareDialog fills.
     * DIALOG_GET_INFO is an indeterminate progress dialog whose fetch starts in onPrepareDialog.
     * Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.createAboutDialog(Podcast8724.this);
                break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Podcast8724.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
            }
            break;
            case DIALOG_GET_INFO: {
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new GetInfoCancelListener(this));
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Wires the share provider when shareMenuEnabled and removes the share item otherwise. The
     * refresh item is kept and remembered only while needRefreshAction is set, and a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();

                // The share provider keeps its history of chosen apps in this file.
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing refreshMenuItem makes showRefreshProgress only set its flag while the item
            // is absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any metadata task, allowing interruption, and drops the references to the info item,
     * the service and the background drawables.
     */
    @Override
    protected void onDestroy() {
        AppSession.onActivityDestroyed();

        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        trackInfoItem = null;
        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist goes through the manager's static
     * holder, and only the index travels in the intent. FLAG_ACTIVITY_CLEAR_TOP closes any
     * activities above an existing episode screen in the task.
     */
    @Override
    protected void onListItemClick(ListView aListView, View theView, int index, long id) {
        int i = index + listOffset;

        if (i >= 0) {
            Intent intent = new Intent(Podcast8724.this, Podcast8724_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", i);
            Podcast8724_PlaylistManager.setPlaylist(playlist);
            startActivity(intent);
        }

        super.onListItemClick(aListView, theView, index, id);
    }

    /**
     * Items handled here return true; anything else is offered to ActionBarHelper and then to the
     * superclass. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast8724.this,
                            audioService.getClass());
                    Podcast8724.this.startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.preferences:
                Intent intent = new Intent(Podcast8724.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new list arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                intent = buildShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                PlaybackOrder newPlaybackOrder = PlaybackOrder.SHUFFLE;
            }
            break;
            case R.id.shuffle_mode_off: {
                PlaybackOrder newPlaybackOrder = PlaybackOrder.SEQUENTIAL;
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track, or shows
                // no_current_track when the service is unbound, plays another list or has no
                // current index.
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSameList(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (playing && trackIndex != -1) {
                        intent = new Intent(this, Podcast8724_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast8724_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : ActionBarHelper.handleMenuItem(this, item) ? true
                : (super.onOptionsItemSelected(item));
    }

    /**
     * The scroll position is saved on every pause, so refreshList can restore it after any later
     * reload.
     */
    @Override
    protected void onPause() {
        AppSession.beforeActivityPaused();

        AppSession.onActivityPaused();

        super.onPause();

        saveListState();

        retainingConfiguration = false;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the stored fields into the inflated view. Each optional field
     * shows its heading, divider and text when non-empty and hides all three otherwise, and a
     * missing title shows track_has_no_title. For DIALOG_GET_INFO, starts a metadata task chosen
     * by the kind of item: live stream, asset file or other URI. The task is stored in currentTask
     * so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView view = null;
                View labelView = null;
                View lineView = null;

                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until the view has been laid out and can move
                        // to the saved offset.
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            AudioItem trackItem = trackInfoItem;

            if (trackItem != null) {
                // Live streams are asked for their stream metadata by URI rather than read as
                // files.
                if (trackItem.getTrackType().isLiveStream()) {
                    trackInfoItem = trackItem;

                    StreamInfoCallback callback = new StreamInfoCallback(this, trackItem);
                    StreamingMetadataTask task = new StreamingMetadataTask(callback);
                    currentTask = task;
                    task.execute(trackItem.getUri());
                } else {
                    trackInfoItem = trackItem;

                    TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        try {
                            String filename = trackItem.getUri();
                            String subdir = playlist.getFolder();
                            // Assets inside a playlist folder are opened as folder/file; for
                            // example, folder ep and file a.mp3 give ep/a.mp3.
                            if (subdir != null && !"".equals(subdir)) {
                                filename = subdir + "/" + filename;
                            }

                            task.execute((Object[]) new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The task and item are cleared before the error is posted, so a later
                            // onSaveInstanceState does not carry the failed request into a
                            // recreated activity.
                            currentTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    } else {
                        UriMetadataTask task = new UriMetadataTask(callback);
                        currentTask = task;
                        task.execute(trackItem.getUri());
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new GetInfoDismissRunnable(this));
                }
            }
        }
    }

    /**
     * The go-to-current item is visible only when the service plays this list and a current index
     * exists, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSameList(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                menuItem.setVisible(playing && trackIndex != -1);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // AppSession hears about restarts only when the playlist is expandable.
        if (playlistExpandable) {
            AppSession.onActivityRestarted();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume, which runs after this callback, when the list is
        // ready to take it.
        listState = savedInstanceState.getParcelable(STATE_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AppSession.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onPause sets this flag back to false.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Each value written here is read back under the same key in onCreate or
     * onRestoreInstanceState. The info dialog's scroll offset is refreshed from the live view only
     * while the dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(STATE_LIST_STATE, listState);

        if (trackInfoItem != null) {
            // Saved only when set, so a restored bundle without it yields null, and onCreate then
            // relies on the dialog flag alone.
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_ACTION_VIEW, progressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_CAN_EXPAND, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers. Each step is guarded by
     * its flag or null field, so a repeated call adds nothing, and onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AppSession.onActivityStarted();

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // The default play mode is read again on each start, so a change made in the preferences
        // screen takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        if (false == audioCacheBound && false == audioCacheBinding) {
            audioCacheBinding = true;
            bindService(new Intent("com.mivorio.dev94720.app367480.AudioCache.action.START", null, Podcast8724.this,
                    AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // The receivers are created here rather than in onCreate, so each one exists only
            // between onStart and onStop.
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast8724$AudioCacheServiceReceiver(this);

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app367480.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev94720.app367480.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev94720.app367480.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev94720.app367480.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev94720.app367480.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast8724$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev94720.app367480.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev94720.app367480.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast8724$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast8724$PlaylistManagerReceiver(this);

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache load
     * and unbinds both services. It also detaches the adapter from the cache store and unregisters
     * every receiver, clearing each field so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast8724_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding happens while a bind is still under way too, so a request started in
            // onStart is always released here.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter loses its cache store before that service is unbound, so it no longer
            // uses it.
            adapter.setCacheStore(null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (trackTitleView != null) {
            trackTitleView = null;
        }

        seekBar = null;

        // Hides any spinner and clears the pending flag, so a stopped screen does not show
        // progress when it comes back.
        hideRefreshProgress();

        AppSession.onActivityStopped();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
