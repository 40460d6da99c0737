/*
 * Drives the list screen Podcast8724 and the episode page Podcast8724_Episode the way a user does,
 * through taps, menus, key presses and broadcasts. setUp gets AudioCacheService from a ServiceHost
 * and clears the record of started services, so getNextStartedService returns only what each test
 * causes. list() and episodeController() place a playlist in the playlist manager's shared slot,
 * build the activity, then run the host until the cache has finished loading and the screen holds
 * its services. Tests then set cache states directly on the cache service and check rows, menus,
 * toasts, started intents, dialogs and preferences. The last test checks Formatter and DateParser
 * against worked times and sizes.
 */
package com.mivorio.dev94720.app367480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The list screen and the episode page, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * P prefixes the action and extra names; U1 and U2 are the URLs of rows 0 and 1, and DATE is
     * the publication date of rows 0 and 2.
     */
    static final String P = "com.mivorio.dev94720.app367480.", U1 = "http://podcast8724.example.com/episodes/episode1.mp3",
            U2 = "http://podcast8724.example.com/episodes/episode2.mp3", DATE = "Tue, 02 Jan 2024 11:00:00 +0000";
    Application app;
    ServiceHost host;
    AudioCacheService cache;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        cache = host.get(AudioCacheService.class);
        // Drops services started while the host set up, so later checks see only the test's own
        // starts.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown()
    {
        host.finish();
    }

    static AudioItem item(String title, String url, AudioSourceType type, String album, String artist, String date)
    {
        AudioItemBuilder b = new AudioItemBuilder();
        b.title = title;
        b.url = url;
        b.type = type;
        b.album = album;
        b.artist = artist;
        b.pubDate = date;
        b.description = title + " notes";
        // Sixty seconds, shown as "1:00" on the episode page; playable() gives the shadow player a
        // matching 60000 ms length.
        b.duration = 60;
        return b.build();
    }

    /** Row 0 remote with tags and date, row 1 remote bare, row 2 a (missing) asset with a date, then filler. */
    static Playlist playlist()
    {
        Playlist p = new Playlist();
        p.setFolder("Podcast8724");
        p.add(item("Episode 1", U1, AudioSourceType.URI, "Album", "Artist", DATE));
        p.add(item("Episode 2", U2, AudioSourceType.URI, null, null, null));
        p.add(item("Clip", "clip.mp3", AudioSourceType.ASSET, null, null, DATE));
        // Filler takes the list to 40 rows, so "1 of 40" holds and a selection at row 20 can
        // scroll.
        for (int k = 3; k < 40; k++)
            p.add(item("Filler " + k, "http://podcast8724.example.com/f" + k + ".mp3", AudioSourceType.URI, null, null, null));
        return p;
    }

    /** Opens the list and hands it the playlist as the playlist manager does; the feed LOAD is dropped. */
    ActivityController<Podcast8724> list(Playlist p)
    {
        // Waits for any earlier manager job to end, so it cannot replace the list that is set
        // below.
        host.runUntil(() -> !Podcast8724_PlaylistManager.isActive(app), 30000);
        ActivityController<Podcast8724> c = Robolectric.buildActivity(Podcast8724.class).setup();
        // The next started service is only peeked, so it is removed only when it is the LOAD
        // request; any other start stays for the test.
        Intent load = shadowOf(app).peekNextStartedService();
        if (load != null && Podcast8724_PlaylistManager.ACTION_LOAD.equals(load.getAction()))
            shadowOf(app).getNextStartedService();
        Podcast8724_PlaylistManager.setPlaylist(p);
        app.sendBroadcast(new Intent(Podcast8724_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        Podcast8724 a = c.get();
        // Also waits for the cache load task, when there is one, to finish, so rows show their
        // cache state before tests read them.
        host.runUntil(() -> !cache.loading && a.getListAdapter() != null && a.audioService != null
                && (a.cacheLoadTask == null || a.cacheLoadTask.getStatus() == AsyncTask.Status.FINISHED), 30000);
        return c;
    }

    Podcast8724_Episode episode(Playlist p, int index)
    {
        return episodeController(p, new Intent(app, Podcast8724_Episode.class).putExtra("TRACK_INDEX", index)).get();
    }

    ActivityController<Podcast8724_Episode> episodeController(Playlist p, Intent intent)
    {
        Podcast8724_PlaylistManager.setPlaylist(p);
        ActivityController<Podcast8724_Episode> c = Robolectric.buildActivity(Podcast8724_Episode.class, intent).setup();
        Podcast8724_Episode e = c.get();
        // Both service references must be set before tests press buttons or read menus that depend
        // on the cache.
        host.runUntil(() -> !cache.loading && e.audioService != null && e.audioCache != null, 30000);
        return c;
    }

    ContextMenuBuilder contextMenu(Podcast8724 a, int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The row position is passed as both position and id; the target view is null.
        a.onCreateContextMenu(menu, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return menu;
    }

    static List<String> titles(ContextMenuBuilder menu)
    {
        List<String> titles = new ArrayList<String>();
        for (int k = 0; k < menu.size(); k++)
            titles.add(menu.getItem(k).getTitle().toString());
        return titles;
    }

    static MenuItem find(ContextMenuBuilder menu, String title)
    {
        for (int k = 0; k < menu.size(); k++)
            if (menu.getItem(k).getTitle().toString().equals(title))
                return menu.getItem(k);
        // A missing title fails with that title as the message.
        throw new AssertionError(title);
    }

    static String text(View v, int id)
    {
        return ((TextView)v.findViewById(id)).getText().toString();
    }

    void playable(String url)
    {
        // Registers the URL with a 60000 ms length, so the shadow media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void listRowsShowTitleAndCacheStateAndRowTapOpensEpisode()
    {
        Podcast8724 a = list(playlist()).get();
        cache.putState(U2, CacheStatus.DOWNLOADED);
        // Pumping lets the state change reach the visible rows.
        host.pump();
        ListView list = a.getListView();
        assertEquals("Episode 1", text(list.getChildAt(0), R.id.podcast_title));
        // A row with no cache state shows an empty status.
        assertEquals("", text(list.getChildAt(0), R.id.podcast_status));
        assertEquals("Episode 2", text(list.getChildAt(1), R.id.podcast_title));
        assertEquals("Downloaded", text(list.getChildAt(1), R.id.podcast_status));

        // Tapping row 1 opens the episode page with TRACK_INDEX 1.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Podcast8724_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuOffersTheEntriesOfTheCacheStateAndEachDoesItsJob()
    {
        Podcast8724 a = list(playlist()).get();
        ContextMenuBuilder menu = contextMenu(a, 0);
        // The menu for a row with nothing cached.
        assertEquals(List.of("Download and play", "Download", "Stream", "Track info", "Share"), titles(menu));
        a.onContextItemSelected(find(menu, "Download"));
        // Download queues the URL and starts FileDownloader with the URL as FROM_URI.
        assertEquals(CacheStatus.QUEUED, cache.getState(U1));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(U1, download.getStringExtra(P + "extra.FROM_URI"));

        // While the file is downloading, only cancel and the two neutral entries remain.
        cache.putState(U1, CacheStatus.DOWNLOADING);
        menu = contextMenu(a, 0);
        assertEquals(List.of("Cancel download", "Track info", "Share"), titles(menu));
        a.onContextItemSelected(find(menu, "Cancel download"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());

        // The boolean flag together with READY marks a finished download, which the menu offers to
        // play or delete.
        cache.putBoolean(U1, true);
        cache.putState(U1, CacheStatus.READY);
        menu = contextMenu(a, 0);
        assertEquals(List.of("Play", "Delete download", "Track info", "Share"), titles(menu));
        a.onContextItemSelected(find(menu, "Delete download"));
        // Deleting clears the ready flag, and the menu returns to the uncached set.
        assertFalse(cache.isReady(U1));
        assertEquals(List.of("Download and play", "Download", "Stream", "Track info", "Share"), titles(contextMenu(a, 0)));
    }

    @Test
    public void shareSendsTheListeningToTextOfTheRow()
    {
        Podcast8724 a = list(playlist()).get();
        // Row 0 adds album, artist and the formatted date in parentheses, row 1 adds nothing, and
        // row 2 adds only the date; each text ends with the stored URL, here "clip.mp3" for the
        // asset.
        String[] expected = { "Listening to Episode 1 (Album, Artist, Jan 2, 2024) " + U1, "Listening to Episode 2 " + U2,
                "Listening to Clip (Jan 2, 2024) clip.mp3" };
        for (int row = 0; row < 3; row++)
        {
            a.onContextItemSelected(find(contextMenu(a, row), "Share"));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(expected[row], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void transportPlayPlaysGotoCurrentTrackOpensItAndRepeatBoxCycles()
    {
        Podcast8724 a = list(playlist()).get();
        AudioService service = host.get(AudioService.class);
        // With nothing playing, go-to-current only shows a toast.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        playable(U1);
        // The play button starts from the first row, so Episode 1 plays and go-to-current opens
        // index 0.
        a.findViewById(R.id.play).performClick();
        host.runUntil(service::isPlaying, 30000);
        assertEquals("Episode 1", service.getCurrentItem().getTitle());
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Podcast8724_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("TRACK_INDEX", -1));

        // Starting from OFF, each tap moves ONE_TRACK → ALL_TRACKS → OFF; the preference, the
        // service's mode and the toast must all agree on every step.
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        for (int k = 0; k < 3; k++)
        {
            a.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(modes[k], app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(modes[k], service.getRepeatMode().name());
            assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void transportPauseDuringLostFocusSticksWhenFocusReturns()
    {
        Podcast8724 a = list(playlist()).get();
        AudioService service = host.get(AudioService.class);
        playable(U1);
        a.findViewById(R.id.play).performClick();
        host.runUntil(service::isPlaying, 30000);
        // Takes the focus listener from the service's most recent audio focus request, so the test
        // can fake focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        // The user pauses while focus is away, so the later gain must leave the player paused.
        a.findViewById(R.id.pause).performClick();
        host.pump();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.pump();
        assertTrue(service.isPaused());
    }

    @Test
    public void preferencesOpenAndGiveThePlayModeAndListPositionSurvivesLeaving()
    {
        Playlist p = playlist();
        ActivityController<Podcast8724> c = list(p);
        shadowOf(c.get()).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        assertTrue(prefs.findPreference("default_play_mode") != null);
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        // An unknown stored value falls back to STREAM, the same as no value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_play_mode", "bogus").commit();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        c.get().getListView().setSelection(20);
        // Idling lets the selection settle before the screen is torn down and saves listIndex.
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().stop().destroy();
        assertEquals(20, c.get().getPreferences(0).getInt("listIndex", -1));
        // A new screen on the same playlist restores the first visible row to 20.
        Podcast8724 again = list(p).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, again.getListView().getFirstVisiblePosition());
    }

    @Test
    public void episodeShowsTheTrackAndFollowsDownloadProgressAndDeletion()
    {
        Podcast8724_Episode e = episode(playlist(), 0);
        View v = e.getWindow().getDecorView();
        assertEquals("Episode 1", text(v, R.id.title_text));
        // Index 0 is shown one-based against the 40 rows.
        assertEquals("1 of 40", text(v, R.id.track_text));
        String date = text(v, R.id.date_text);
        // The date includes the year but is reformatted rather than shown as the raw feed string.
        assertTrue(date, date.contains("2024") && !date.equals(DATE));
        assertEquals("Episode 1 notes", text(v, R.id.description_text));
        assertEquals("1:00", text(v, R.id.time_total));
        cache.putState(U1, CacheStatus.DOWNLOADING);
        host.pump();
        assertEquals("Downloading", text(v, R.id.status_text));

        // 51200 of 102400 bytes gives a bar with max 100 at progress 50.
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", U1)
                .putExtra(P + "extra.PROGRESS_BYTES", 51200L).putExtra(P + "extra.TOTAL_BYTES", 102400L));
        host.pump();
        ProgressBar bar = (ProgressBar)e.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getMax());
        assertEquals(50, bar.getProgress());

        cache.putState(U1, CacheStatus.NONE);
        app.sendBroadcast(new Intent(P + "AudioCache.broadcast.DELETED").putExtra(P + "extra.FROM_URI", U1));
        host.pump();
        assertEquals("Download deleted", text(v, R.id.status_text));
        // The deletion notice is still there after 4000 ms and gone by 4600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("Download deleted", text(v, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("", text(v, R.id.status_text));

        // Home opens the list screen and finishes the page.
        shadowOf(e).clickMenuItem(android.R.id.home);
        assertEquals(Podcast8724.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
        assertTrue(e.isFinishing());
    }

    @Test
    public void episodePlayStreamsThenPausesAndUserSeekIsStored()
    {
        ActivityController<Podcast8724_Episode> c = episodeController(playlist(), new Intent(app, Podcast8724_Episode.class).putExtra("TRACK_INDEX", 1));
        Podcast8724_Episode e = c.get();
        AudioService service = host.get(AudioService.class);
        SeekBar seek = (SeekBar)e.findViewById(R.id.seekbar);
        // Before playback, DPAD_RIGHT moves the bar; the new position is stored as the cache's int
        // for U2 and shown as the current time.
        assertTrue(seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(seek.getProgress() > 0);
        assertEquals(seek.getProgress(), cache.getInt(U2));
        assertEquals(Formatter.formatMillis(seek.getProgress()), text(e.getWindow().getDecorView(), R.id.time_current));

        playable(U2);
        e.findViewById(R.id.play).performClick();
        host.runUntil(service::isPlaying, 30000);
        assertEquals(1, service.getPlayingIndex());
        View v = e.getWindow().getDecorView(), time = v.findViewById(R.id.time_current), pause = v.findViewById(R.id.pause);
        // The track is not downloaded, so the page reports streaming.
        assertEquals("Streaming", text(v, R.id.status_text));
        int start = seek.getProgress();
        // After 2.1 s of playback, the bar has moved more than 1000 ms forward and the time label
        // follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seek.getProgress() > start + 1000);
        assertEquals(Formatter.formatMillis(seek.getProgress()), text(v, R.id.time_current));
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        host.runUntil(service::isPaused, 30000);
        // While paused, the pause button is gone and the current time blinks: hidden after 500 ms,
        // shown again after another 500 ms.
        assertEquals(View.GONE, pause.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // The paused page's blinking time stops with the page and blinks again on its return.
        c.pause().stop();
        // Once stopped, the page no longer blinks, so the label stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        c.restart().start();
        host.runUntil(() -> e.audioService != null, 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    static List<String> episodeMenus(Podcast8724_Episode e)
    {
        ContextMenuBuilder context = new ContextMenuBuilder(e);
        // The context menu is built for the play button with null menu info.
        e.onCreateContextMenu(context, e.findViewById(R.id.play), null);
        List<String> titles = titles(context);
        MenuBuilder options = new MenuBuilder(e);
        e.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        // Preparing the panel hides the cache entries that do not fit the state; only the visible
        // ones are added, marked with "option ".
        e.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
        for (int id : new int[] { R.id.download, R.id.cancel_download, R.id.delete })
            if (options.findItem(id).isVisible())
                titles.add("option " + options.findItem(id).getTitle());
        return titles;
    }

    @Test
    public void episodeContextAndOptionsMenusFollowTheCacheState()
    {
        Podcast8724_Episode e = episode(playlist(), 0);
        // With nothing cached, the page offers the three play choices and a Download option.
        assertEquals(List.of("Download and play", "Download", "Stream", "option Download"), episodeMenus(e));
        shadowOf(e).clickMenuItem(R.id.download);
        // The Download option queues the URL and starts FileDownloader.
        assertEquals(CacheStatus.QUEUED, cache.getState(U1));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        cache.putState(U1, CacheStatus.DOWNLOADING);
        // While downloading, both menus offer only cancelling.
        assertEquals(List.of("Cancel download", "option Cancel download"), episodeMenus(e));
        shadowOf(e).clickMenuItem(R.id.cancel_download);
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        cache.putBoolean(U1, true);
        cache.putState(U1, CacheStatus.READY);
        // A finished download offers Play and deletion; deleting clears the ready flag.
        assertEquals(List.of("Play", "Delete download", "option Delete download"), episodeMenus(e));
        shadowOf(e).clickMenuItem(R.id.delete);
        assertFalse(cache.isReady(U1));

        // Opened with no TRACK_INDEX, the page shows no track and its options offer no cache entries.
        assertEquals(List.of("Play"), episodeMenus(episodeController(playlist(), new Intent(app, Podcast8724_Episode.class)).get()));
    }

    @Test
    public void episodePlaysALocalTrackBeforeTheCacheConnects()
    {
        // Robolectric never connects a bind to the cache service, so the page's bind stays pending.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast8724_PlaylistManager.setPlaylist(playlist());
        Podcast8724_Episode e = Robolectric.buildActivity(Podcast8724_Episode.class,
                new Intent(app, Podcast8724_Episode.class).putExtra("TRACK_INDEX", 2)).setup().get();
        // The cache is still unbound, but the bind has been requested.
        assertTrue(e.audioCache == null && e.cacheBindRequested);
        e.findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        // Skips any other services started on the way, up to the PLAY request.
        while (!(P + "audio.action.PLAY").equals(play.getAction()))
            play = shadowOf(app).getNextStartedService();
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Track 2 is an asset, so the page shows "Playing" instead of "Streaming".
        assertEquals("Playing", text(e.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void episodePlayWithTheDownloadPreferenceStartsADownload()
    {
        // With the DOWNLOAD default and storage mounted, play queues a download marked AUTOPLAY
        // and leaves the audio service inactive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_play_mode", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast8724_Episode e = episode(playlist(), 0);
        e.findViewById(R.id.play).performClick();
        assertEquals(CacheStatus.QUEUED, cache.getState(U1));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertFalse(host.get(AudioService.class).isActive());
    }

    @Test
    public void inspectShowsProgressThenTheTrackInfoOrTheError()
    {
        Podcast8724 a = list(playlist()).get();
        ShadowMediaMetadataRetriever.addMetadata(U1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(U1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(U1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(U1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        // The item id picks the row, as the Clip result for id 2 below shows; both tests use group
        // 6.
        RoboMenuItem inspect = new RoboMenuItem(0);
        inspect.setGroupId(6);
        a.onContextItemSelected(inspect);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // A progress dialog shows first, and the wait ends when a newer dialog replaces it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress, 30000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertFalse(progress.isShowing());
        View v = info.getWindow().getDecorView();
        assertEquals("Tag title", text(v, R.id.title_text));
        assertEquals("Tag artist", text(v, R.id.artist_text));
        assertEquals("Tag album", text(v, R.id.album_text));
        assertEquals("2023", text(v, R.id.year_text));
        assertEquals("Episode 1 notes", text(v, R.id.description_text));
        // The view with this id stays GONE for a plain remote episode.
        assertEquals(View.GONE, v.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog)info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(info.isShowing());

        // Robolectric prepares a managed dialog only when it first creates it, so a fresh screen asks again.
        inspect = new RoboMenuItem(2);
        inspect.setGroupId(6);
        a = list(playlist()).get();
        a.onContextItemSelected(inspect);
        host.pump();
        // The Clip asset does not exist, so reading its tags fails: a toast names the track, no
        // dialog shows, and trackInfoItem is cleared.
        assertEquals("Unable to get the track info of Clip.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(a.trackInfoItem);
    }

    @Test
    public void formatterAndDateParserRules()
    {
        // Negative times show as 0:00; 61999 ms drops the part below a second and gives 1:01, and
        // 3723000 ms is 1 h 2 min 3 s.
        assertEquals("0:00", Formatter.formatMillis(-5));
        assertEquals("1:01", Formatter.formatMillis(61999));
        assertEquals("1:02:03", Formatter.formatMillis(3723000));
        assertEquals("10:00:00", Formatter.formatSeconds(36000));
        // 1536 bytes shows as 1.54 kB and 2048 bytes as 2.05 kB, so the units are 1000-based.
        assertEquals("Downloading 1.54 kB of 2.05 kB", Formatter.formatProgressRange(app, 1536, 2048, "Downloading %1$s of %2$s"));
        assertEquals("Downloading 2.05 kB", Formatter.formatProgress(app, 2048, "Downloading %s"));
        // scaleBytes turns -1 into 0, 2100 into 2, and clamps Long.MAX_VALUE to Integer.MAX_VALUE.
        assertEquals(0, Formatter.scaleBytes(-1));
        assertEquals(2, Formatter.scaleBytes(2100));
        assertEquals(Integer.MAX_VALUE, Formatter.scaleBytes(Long.MAX_VALUE));

        // Equal to 2024-01-02 10:00 UTC, as the "Z" case below shows.
        long utc = 1704189600000L;
        // DATE is 11:00 at +0000, one hour after utc; the next three express the same instant as
        // 10:00 GMT, 05:00 EST (UTC−5) and 11:00 at +01:00.
        assertEquals(utc + 3600000, DateParser.parse(DATE).getTime());
        assertEquals(utc, DateParser.parse("Wed,  2 Jan 2024 10:00 GMT").getTime());
        assertEquals(utc, DateParser.parse("02 Jan 2024 05:00:00 EST").getTime());
        assertEquals(utc, DateParser.parse("2024-01-02T11:00:00.000+01:00").getTime());
        assertEquals(utc, DateParser.parse("2024-01-02T10:00:00Z").getTime());
        // Text that cannot be parsed, blank text and null all give null, while a date alone still
        // parses.
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse(" "));
        assertNull(DateParser.parse(null));
        assertNotEquals(null, DateParser.parse("2024-01-02"));
    }
}
