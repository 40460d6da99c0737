/*
 * Drives AudioService the way the screens do. setUp hosts AudioService and AudioCacheService and
 * waits until the player service holds that same cache instance, so state written by one can be
 * read through the other. Media is declared to the MediaPlayer shadow per data source with a
 * duration; play mirrors a track start, and idle advances the main looper clock so progress,
 * completion and scheduled errors fire. Assertions read broadcasts recorded for the application
 * and the cache's per-url state, position and flags; the ICY tests add a LocalHttpServer that
 * answers like a stream server.
 */
package com.mivorio.dev94720.app367480;

import static com.mivorio.dev94720.app367480.AudioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioService driven by the intents and calls the screens use; MediaPlayer is Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Application app;
    private ServiceHost host;
    private AudioService svc;
    private AudioCacheService cache;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        svc = host.get(AudioService.class);
        cache = host.get(AudioCacheService.class);
        host.runUntil(() -> svc.cacheService == cache, 30000);
    }

    private static AudioItem item(String url, AudioSourceType type)
    {
        AudioItemBuilder b = new AudioItemBuilder();
        // Title is "T" plus the last path segment, for example "Tep1.mp3" or "Tlive", which the
        // now-playing assertions rely on.
        b.title = "T" + url.substring(url.lastIndexOf('/') + 1);
        b.url = url;
        b.type = type;
        return b.build();
    }

    private static MediaInfo media(String source, int ms)
    {
        // Robolectric MediaInfo with the given duration and no preparation delay, registered for
        // source so the shadow player can prepare it.
        MediaInfo info = new MediaInfo(ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    private static Playlist list(AudioItem... items)
    {
        Playlist pl = new Playlist();
        for (AudioItem i : items)
            pl.add(i);
        return pl;
    }

    /** As Podcast8724.playTrack does it. */
    private void play(Playlist pl, int index, int seekTo)
    {
        // Sets the index before handing the playlist over, marks the start as user-initiated, then
        // sends the play action; a seekTo below 0 adds no EXTRA_SEEK_TO.
        pl.setCurrentIndex(index);
        svc.setPlaylist(pl);
        svc.syncPlaylist();
        svc.setUserInitiated(true);
        Intent intent = new Intent(svc.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA_TRACK_INDEX, index);
        if (seekTo >= 0)
            intent.putExtra(EXTRA_SEEK_TO, seekTo);
        app.startService(intent);
        host.pump();
    }

    private void send(String action)
    {
        app.startService(new Intent(action, null, app, AudioService.class));
        host.pump();
    }

    private void idle(long ms)
    {
        // Advances the main looper clock by ms so timed callbacks run, then pumps the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private List<Intent> sent(String action)
    {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                out.add(i);
        return out;
    }

    private Intent last(String action)
    {
        // Most recent broadcast with the action, or null if there is none.
        List<Intent> all = sent(action);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private List<String> states()
    {
        List<String> out = new ArrayList<String>();
        for (Intent i : sent(BROADCAST_STATE_CHANGED))
            out.add(i.getStringExtra(EXTRA_STATE));
        return out;
    }

    private String error()
    {
        Intent e = last(BROADCAST_ERROR);
        return e == null ? null : e.getStringExtra(EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void remoteTrackStreamsPausesAndStops()
    {
        String url = "http://podcast.test/ep1.mp3";
        media(url, 60000);
        // Index 1 of a two-item list plays, so the TRACK_CHANGED index and the playing index must
        // both be 1.
        play(list(item("http://podcast.test/ep0.mp3", AudioSourceType.URI), item(url, AudioSourceType.URI)), 1, -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent state = last(BROADCAST_STATE_CHANGED);
        assertEquals(2, state.getIntExtra(EXTRA_PLAYER_TYPE, 0));
        assertEquals(url, ((AudioItem)state.getParcelableExtra(EXTRA_CURRENT_ITEM)).getUrl());
        assertEquals(1, last(BROADCAST_TRACK_CHANGED).getIntExtra(EXTRA_TRACK_INDEX, -1));
        assertTrue(svc.isPlaying() && svc.isStreaming() && !svc.isPlayingLocally() && svc.isDurationKnown());
        assertEquals(1, svc.getPlayingIndex());
        assertEquals(CacheStatus.STREAMING, cache.getState(url));

        // After 2500 ms of looper time the position broadcast reports at least 1000 ms, and
        // pausing then stores the position, at least 2000, as the cache int for the url.
        idle(2500);
        Intent pos = last(BROADCAST_POSITION_CHANGED);
        assertEquals(url, pos.getStringExtra(EXTRA_FILE));
        assertTrue(pos.getIntExtra(EXTRA_SEEK_POSITION, 0) >= 1000);

        send(svc.getPauseAction());
        assertTrue(svc.isPaused());
        assertEquals(CacheStatus.PAUSED, cache.getState(url));
        assertEquals(svc.getPosition(), cache.getInt(url));
        assertTrue(cache.getInt(url) >= 2000);

        send(svc.getStopAction());
        assertTrue(svc.isStopped() && !svc.isActive());
        assertEquals(CacheStatus.STOPPED, cache.getState(url));
        assertEquals("Stopped", last(BROADCAST_STATE_CHANGED).getStringExtra(EXTRA_STATE));
    }

    @Test
    public void readyCachedFilePlaysLocallyAndSeeks() throws IOException
    {
        String url = "http://podcast.test/ep2.mp3";
        File file = File.createTempFile("ep2", ".mp3");
        file.deleteOnExit();
        // A ready flag plus a stored path make the service play the local file, so the shadow
        // media is declared for the file's path, not the url.
        cache.putBoolean(url, true);
        cache.putString(url, file.getPath());
        media(file.getPath(), 60000);
        // Starts with a seek to 5000; the position ends in [5000, 6000) as little looper time
        // passes.
        play(list(item(url, AudioSourceType.URI)), 0, 5000);
        assertTrue(svc.isPlaying() && svc.isPlayingLocally() && !svc.isStreaming());
        assertEquals(CacheStatus.PLAYING, cache.getState(url));
        assertTrue(svc.getPosition() >= 5000 && svc.getPosition() < 6000);

        // Playing the same index with seek 30000 moves the position to [30000, 31000) and
        // broadcasts exactly 30000.
        play(svc.getPlaylist(), 0, 30000);
        assertTrue(svc.isPlaying());
        assertTrue(svc.getPosition() >= 30000 && svc.getPosition() < 31000);
        assertEquals(30000, last(BROADCAST_POSITION_CHANGED).getIntExtra(EXTRA_SEEK_POSITION, 0));
    }

    @Test
    public void trackEndFollowsRepeatModeAndNextPrevious()
    {
        String[] urls = { "http://podcast.test/a.mp3", "http://podcast.test/b.mp3", "http://podcast.test/c.mp3" };
        Playlist pl = list(item(urls[0], AudioSourceType.URI), item(urls[1], AudioSourceType.URI), item(urls[2], AudioSourceType.URI));
        for (String u : urls)
            media(u, 2000);
        // Starts at the last of three 2000 ms tracks; with ALL_TRACKS the end wraps to index 0
        // after 2500 ms, and the finished track's stored position is 0.
        play(pl, 2, -1);
        svc.setRepeatMode(RepeatMode.ALL_TRACKS);
        idle(2500);
        assertEquals(0, svc.getPlayingIndex());
        assertTrue(svc.isPlaying());
        assertEquals(0, last(BROADCAST_TRACK_CHANGED).getIntExtra(EXTRA_TRACK_INDEX, -1));
        assertEquals(0, cache.getInt(urls[2]));

        // ONE_TRACK replays index 0 on completion, which still adds exactly one TRACK_CHANGED
        // broadcast.
        svc.setRepeatMode(RepeatMode.ONE_TRACK);
        int changes = sent(BROADCAST_TRACK_CHANGED).size();
        idle(2500);
        assertEquals(0, svc.getPlayingIndex());
        assertTrue(svc.isPlaying());
        assertEquals(changes + 1, sent(BROADCAST_TRACK_CHANGED).size());

        svc.setRepeatMode(RepeatMode.OFF);
        // With repeat off, previous at index 0 stays at 0 and next steps forward one item at a
        // time.
        send(svc.getPreviousAction());
        assertEquals(0, svc.getPlayingIndex());
        send(svc.getNextAction());
        assertEquals(1, svc.getPlayingIndex());
        assertEquals(urls[1], svc.getLoadedItem().getUrl());
        assertTrue(svc.isPlaying());
        send(svc.getNextAction());
        assertEquals(2, svc.getPlayingIndex());
        // Finishing the last track with repeat off stops playback while the playlist stays on
        // index 2.
        idle(2500);
        assertTrue(svc.isStopped());
        assertEquals(2, pl.getCurrentIndex());
        assertEquals(2, last(BROADCAST_TRACK_CHANGED).getIntExtra(EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void audioFocusPausesDucksAndResumes()
    {
        String url = "http://podcast.test/f.mp3";
        media(url, 600000);
        AudioManager am = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        // Focus is refused first, so play leaves the service paused until a GAIN comes through the
        // listener taken from the last focus request.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(list(item(url, AudioSourceType.URI)), 0, -1);
        assertTrue(svc.isPaused());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(svc.isPlaying());

        ShadowMediaPlayer player = shadowOf(svc.player);
        // CAN_DUCK keeps playing with the left volume below 0.5, and GAIN restores it to 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(svc.isPlaying());
        assertTrue(player.getLeftVolume() < 0.5f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getLeftVolume(), 0.001f);

        // A transient loss pauses and records PAUSED in the cache; GAIN resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(svc.isPaused());
        assertEquals(CacheStatus.PAUSED, cache.getState(url));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(svc.isPlaying());
    }

    /** An ICY server: /live (HTTP/1.0) sends its title in-stream, /quiet (ICY) only its name, /down answers 404. */
    private LocalHttpServer icyServer(AtomicInteger quietHits) throws IOException
    {
        return new LocalHttpServer((path, headers, out) -> {
            if (path.equals("/down"))
            {
                LocalHttpServer.respond(out, "404 Not Found", "text/plain", "gone".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Only /live asked with the icy-metadata: 1 header gets icy-metaint: 16, meaning a
            // metadata block follows every 16 audio bytes.
            boolean titled = path.equals("/live") && "1".equals(headers.get("icy-metadata"));
            if (path.equals("/quiet"))
                quietHits.incrementAndGet();
            // /live answers with an HTTP/1.0 status line and the other paths with ICY, so both
            // response forms are covered.
            out.write(((path.equals("/live") ? "HTTP/1.0" : "ICY") + " 200 OK\r\nicy-name: Radio Test\r\ncontent-type: audio/mpeg\r\n"
                    + (titled ? "icy-metaint: 16\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(new byte[16]);
            if (titled)
            {
                // Length byte 2 announces 2 × 16 = 32 metadata bytes, so the title text is
                // zero-padded to 32.
                out.write(2);
                out.write(Arrays.copyOf("StreamTitle='Band - Song';".getBytes(StandardCharsets.ISO_8859_1), 32));
            }
            out.flush();
        });
    }

    @Test
    public void liveStreamTakesItsTitleOrReportsOffline() throws IOException
    {
        try (LocalHttpServer server = icyServer(new AtomicInteger()))
        {
            String dead;
            // Binds a free port and closes it again, leaving a url with no listener.
            try (ServerSocket closed = new ServerSocket(0))
            {
                dead = "http://127.0.0.1:" + closed.getLocalPort() + "/gone";
            }
            Playlist pl = list(item(server.url("/live"), AudioSourceType.STREAM), item(server.url("/down"), AudioSourceType.STREAM),
                    item(dead, AudioSourceType.STREAM));
            media(server.url("/live"), 86400000);
            play(pl, 0, -1);
            // Now-playing text joins the item title and the in-stream title: "Tlive" + " - " +
            // "Band - Song".
            host.runUntil(() -> svc.getNowPlayingText().equals("Tlive - Band - Song"), 30000);
            assertTrue(svc.isPlaying() && svc.isStreaming() && !svc.isDurationKnown());
            assertNotNull(last(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
            assertEquals("Band - Song", svc.getCurrentItem().getExtra());

            // /down answers 404, reported as the shoutcast_stream_offline message together with a
            // stop.
            play(pl, 1, -1);
            host.runUntil(() -> last(BROADCAST_ERROR) != null, 30000);
            assertEquals(app.getString(R.string.shoutcast_stream_offline), error());
            assertTrue(svc.isStopped());

            // Cleared so last(BROADCAST_ERROR) can only see the error from the next play.
            shadowOf(app).clearBroadcastIntents();
            // dead has no listener, which yields error_accessing_audio_file instead.
            play(pl, 2, -1);
            host.runUntil(() -> last(BROADCAST_ERROR) != null, 30000);
            assertEquals(app.getString(R.string.error_accessing_audio_file), error());
            assertTrue(svc.isStopped());
        }
    }

    @Test
    public void titlePollingStopsAtRetryLimit() throws Exception
    {
        AtomicInteger hits = new AtomicInteger();
        try (LocalHttpServer server = icyServer(hits))
        {
            media(server.url("/quiet"), 86400000);
            play(list(item(server.url("/quiet"), AudioSourceType.STREAM)), 0, -1);
            // The retry limit depends on whether NetworkUtils judges the service's connection
            // fast.
            int max = NetworkUtils.isFastConnection(svc) ? MAX_TITLE_RETRIES_FAST : MAX_TITLE_RETRIES_SLOW;
            for (int k = 1; k <= max; k++)
            {
                int n = k;
                // Each round waits for the counter to reach k, checks playback goes on, then
                // advances the looper by the slow interval.
                host.runUntil(() -> svc.titleRetryCount == n, 30000);
                assertTrue(svc.isPlaying());
                idle(TITLE_RETRY_INTERVAL_SLOW);
            }
            // /quiet sends no in-stream title, so the text falls back to item title plus icy-name.
            assertEquals("Tquiet - Radio Test", svc.getNowPlayingText());
            int seen = hits.get();
            // Past the limit, twice the interval of looper time plus 300 ms of real time bring no
            // new request to /quiet and no further retry.
            idle(2 * TITLE_RETRY_INTERVAL_SLOW);
            Thread.sleep(300);
            host.pump();
            assertEquals(seen, hits.get());
            assertEquals(max, svc.titleRetryCount);
            assertTrue(svc.isPlaying());
        }
    }

    @Test
    public void assetTagsGiveTheArtistAndKeepTheLocation()
    {
        // An ASSET item's tags supply the artist while its url stays the asset name.
        svc.currentItem = item("clip.mp3", AudioSourceType.ASSET);
        new EntryCallback(svc).onMetadataLoaded(new AudioMetadataBuilder().artist("Tag artist").build());
        assertEquals("clip.mp3", svc.getCurrentItem().getUrl());
        assertEquals("Tag artist", svc.getCurrentItem().getArtist());
        assertEquals("Tclip.mp3 - Tag artist", svc.getNowPlayingText());
    }

    @Test
    public void aTitleMissWithNoCurrentTrackSchedulesNothing()
    {
        // After reset there is no current item; an empty title still counts one retry but must not
        // schedule another.
        svc.reset();
        new TitleCallback(svc).onStreamTitle(null, "");
        assertEquals(1, svc.titleRetryCount);
    }

    @Test
    public void playerErrorsAreBroadcast()
    {
        String url = "http://podcast.test/bad.mp3";
        // Error scheduled 1000 ms into playback; idle(1500) passes it, so the service reports
        // error_playing_audio, stops and stores STOPPED for the url.
        media(url, 60000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(list(item(url, AudioSourceType.URI), item("http://podcast.test/none.mp3", AudioSourceType.URI)), 0, -1);
        assertTrue(svc.isPlaying());
        idle(1500);
        assertEquals(app.getString(R.string.error_playing_audio), error());
        assertTrue(svc.isStopped());
        assertEquals(CacheStatus.STOPPED, cache.getState(url));

        // The shadow throws IOException when none.mp3 is set as data source, reported as
        // error_accessing_audio_file and a stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://podcast.test/none.mp3"), new IOException("no"));
        play(svc.getPlaylist(), 1, -1);
        assertEquals(app.getString(R.string.error_accessing_audio_file), error());
        assertTrue(svc.isStopped());
    }
}
