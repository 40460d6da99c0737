/*
 * Exercises the audio cache end to end under Robolectric. setUp fills a 200000-byte pattern, hosts
 * AudioCacheService through ServiceHost and starts a LocalHttpServer whose handler picks a
 * response by path prefix, counting requests and recording the Accept header. Tests start work
 * through cache methods or action intents, let the host run until a state shows up, then check the
 * cache's own answers and the broadcasts Robolectric recorded for the application, filtered by the
 * sent and states helpers. tearDown finishes the host, closes the server and clears the proxy
 * properties that the saved-cache test sets.
 */
package com.mivorio.dev94720.app367480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download, cancel, delete and the saved cache, driven through AudioCacheService (its methods and
 * action intents) with the downloader, saver and loader services hosted, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Prefix of every action and extra key; the helpers append names such as
     * "AudioCache.broadcast.DOWNLOADED" or "extra.FROM_URI" to it.
     */
    private static final String P = "com.mivorio.dev94720.app367480.";
    /**
     * Cache file name the saved-cache test selects and saves, and later expects the list screen's
     * loader request to carry.
     */
    private static final String NAME = "Podcast8724_cache.dat";
    /**
     * Body served for ordinary paths; setUp sets byte k to (byte)k, so a download that drops or
     * reorders bytes fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[200000];
    /**
     * Counts every request the handler sees, failing ones included, so tests can prove that a
     * cached or already present file caused no fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Last Accept header seen; volatile because the server thread writes it and the test thread
     * reads it.
     */
    private volatile String accept;
    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception
    {
        for (int k = 0; k < AUDIO.length; k++)
            AUDIO[k] = (byte)k;
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        cache = host.get(AudioCacheService.class);
        // Routes by path prefix: /missing gives 404, /page gives HTML with status 200, /short
        // promises 5000 bytes but sends 3, /slow streams slowly, and anything else returns AUDIO.
        server = new LocalHttpServer((path, headers, out) -> {
            requests.incrementAndGet();
            accept = headers.get("accept");
            if (path.startsWith("/missing"))
                LocalHttpServer.respond(out, "404 Not Found", "text/html", "<html>gone</html>".getBytes(StandardCharsets.US_ASCII));
            else if (path.startsWith("/page"))
                LocalHttpServer.respond(out, "200 OK", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.US_ASCII));
            else if (path.startsWith("/short"))
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 5000\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII));
            else if (path.startsWith("/slow"))
            {
                // Declares 4000000 bytes and the loop sends 500 × 8000 = 4000000 with 20 ms
                // sleeps, about 10 s in all, so a cancel lands mid-transfer.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 4000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                for (int k = 0; k < 500; k++)
                {
                    out.write(new byte[8000]);
                    out.flush();
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the body early; returning lets the server's
                        // try-with-resources close the connection.
                        return;
                    }
                }
            }
            else
                LocalHttpServer.respond(out, "200 OK", "audio/mpeg", AUDIO);
        });
    }

    @After
    public void tearDown() throws Exception
    {
        host.finish();
        server.close();
        // The saved-cache test points these JVM-wide properties at the feed stub, so they are
        // cleared after every test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Broadcasts whose action is P + action and, when key is not null, whose string extra P +
     * "extra." + key equals value; value must then be non-null. Iterates a snapshot of the
     * recorded list so broadcasts added meanwhile don't disturb the loop.
     */
    private List<Intent> sent(String action, String key, String value)
    {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
            if (intent.getAction().equals(P + action) && (key == null || value.equals(intent.getStringExtra(P + "extra." + key))))
                found.add(intent);
        return found;
    }

    /**
     * STATUS values broadcast for url in recording order, for example QUEUED, DOWNLOADING,
     * DOWNLOADED for a clean download.
     */
    private List<String> states(String url)
    {
        List<String> found = new ArrayList<String>();
        for (Intent intent : sent("AudioCache.broadcast.STATUS_CHANGE", "FILE", url))
            found.add(intent.getStringExtra(P + "extra.STATUS"));
        return found;
    }

    /**
     * Explicit AudioCacheService intent whose action is P + "AudioCache.action." + action,
     * carrying url as FROM_URI.
     */
    private Intent cacheIntent(String action, String url)
    {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Starts a download with the second argument false (overwrite off, as the later test comment
     * says), requires it to be accepted and QUEUED at once, then runs the host until DOWNLOADED
     * and returns the cached path.
     */
    private String download(String url, boolean autoplay)
    {
        assertTrue(cache.downloadAudio(url, false, autoplay));
        assertEquals(CacheStatus.QUEUED, cache.getState(url));
        host.runUntil(() -> cache.getState(url) == CacheStatus.DOWNLOADED, 20000);
        return cache.getPath(url);
    }

    @Test
    public void downloadGoesFromQueuedToDownloadedThenServesFromCache() throws Exception
    {
        String url = server.url("/episodes/one.mp3");
        String path = download(url, true);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertEquals("audio/*", accept);
        assertTrue(cache.isReady(url));
        assertEquals(new File(cache.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        Intent done = sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).get(0);
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        List<Intent> progress = sent("FileDownloader.broadcast.PROGRESS", "FROM_URI", url);
        Intent last = progress.get(progress.size() - 1);
        // At least one report comes before the end: the first PROGRESS_BYTES is below 200000,
        // while the last equals 200000 and so does TOTAL_BYTES.
        assertTrue(progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0) < AUDIO.length);
        assertEquals(AUDIO.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // A second DOWNLOAD action for a ready url is answered from the cache: ALREADY_IN_CACHE
        // with the same path and AUTOPLAY echoed, while the request count stays at 1.
        app.startService(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true));
        host.pump();
        Intent cached = sent("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", url).get(0);
        assertEquals(path, cached.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cached.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(1, requests.get());
    }

    @Test
    public void failedDownloadsEndInErrorAndAnExistingFileIsKept() throws Exception
    {
        String missing = server.url("/missing.mp3");
        String page = server.url("/page.mp3");
        // Three failure kinds: a 404, an HTML page with status 200, and a body 4997 bytes short of
        // its Content-Length; each must end in ERROR with no file at the item's path and no
        // DOWNLOADED broadcast.
        for (String url : List.of(missing, page, server.url("/short.mp3")))
        {
            assertTrue(cache.downloadAudio(url, false, true));
            host.runUntil(() -> cache.getState(url) == CacheStatus.ERROR, 20000);
            assertFalse(cache.isReady(url));
            assertFalse(new File(cache.getPath(url)).exists());
            assertTrue(sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).isEmpty());
        }
        assertTrue(sent("FileDownloader.broadcast.ERROR", "FROM_URI", missing).get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals("Unacceptable content-type.", sent("FileDownloader.broadcast.ERROR", "FROM_URI", page).get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // One AudioCache ERROR per failed url; a null key makes sent match on the action alone.
        assertEquals(3, sent("AudioCache.broadcast.ERROR", null, null).size());

        // overwrite off: a file already at the item's path counts as downloaded, nothing is fetched
        String kept = server.url("/kept.mp3");
        // getUrl yields the local file path the cache uses for the url.
        File file = new File(cache.getUrl(kept));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        download(kept, false);
        // Still 3: only the three failing urls reached the server, so the existing file was
        // accepted without a request and its three bytes left as they were.
        assertEquals(3, requests.get());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isReady(kept));

        // With no active network, downloadAudio refuses at once and the url never enters the
        // cache, leaving its state NONE.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadAudio(server.url("/offline.mp3"), false, false));
        assertEquals(CacheStatus.NONE, cache.getState(server.url("/offline.mp3")));
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        String url = server.url("/slow.mp3");
        assertTrue(cache.downloadAudio(url, false, false));
        // Waits for a PROGRESS report while the state is DOWNLOADING, so the cancel hits a
        // transfer in progress rather than a queued request.
        host.runUntil(() -> !sent("FileDownloader.broadcast.PROGRESS", "FROM_URI", url).isEmpty() && cache.getState(url) == CacheStatus.DOWNLOADING, 20000);
        cache.cancelDownload(url);
        // a request without TO_PATH queued behind the cancel: its ERROR shows the downloader is idle
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", "marker"));
        host.runUntil(() -> !sent("FileDownloader.broadcast.ERROR", "FROM_URI", "marker").isEmpty(), 20000);
        // One more pump delivers any broadcasts still pending before the state checks.
        host.pump();
        assertEquals(CacheStatus.CANCELLED, cache.getState(url));
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).isEmpty());
        assertFalse(cache.isReady(url));
        assertFalse(new File(cache.getPath(url)).exists());
        // Neither the final file nor the same path with .part appended survives a cancel.
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile()
    {
        String url = server.url("/episodes/two.mp3");
        String path = download(url, false);
        // Deletion goes through the DELETE action intent; a direct deleteAudio on the already
        // deleted url then returns false.
        app.startService(cacheIntent("DELETE", url));
        host.runUntil(() -> !sent("AudioCache.broadcast.DELETED", "FROM_URI", url).isEmpty(), 20000);
        assertFalse(new File(path).exists());
        assertFalse(cache.isReady(url));
        assertFalse(cache.deleteAudio(url));
    }

    @Test
    public void savedCacheComesBackInTheList() throws Exception
    {
        // The three episodes get different saved facts: one a real file, its path, a ready flag
        // and DOWNLOADED; two a position of 65000 and PAUSED; three only a ready flag, with no
        // file behind it.
        String base = "http://podcast8724.example.com/episodes/episode";
        String one = base + "1.mp3", two = base + "2.mp3", three = base + "3.mp3";
        // the previous run: positions, states and ready flags go into the file as the service switches files
        AudioCacheService before = Robolectric.buildService(AudioCacheService.class).create().get();
        before.selectAudio(NAME);
        host.runUntil(() -> !sent("AudioCache.broadcast.LOADED", "FILENAME", NAME).isEmpty(), 20000);
        File file = new File(before.getUrl(one));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        before.putString(one, file.getPath());
        before.putBoolean(one, true);
        before.putState(one, CacheStatus.DOWNLOADED);
        before.putInt(two, 65000);
        before.putState(two, CacheStatus.PAUSED);
        before.putBoolean(three, true);
        // Switching to Other.dat saves NAME's map, giving exactly one SAVED for NAME, and loads
        // Other.dat, after which getInt for two reads -1.
        before.selectAudio("Other.dat");
        // stale replies for another file name, arriving while the save is in flight
        AudioCacheMap junk = new AudioCacheMap();
        junk.putInt(two, 1);
        // Replies for Stale.dat must be ignored: no SAVED or LOADED is rebroadcast for it, and
        // junk's value 1 for two never reaches the map.
        app.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").putExtra(P + "extra.FILENAME", "Stale.dat").putExtra(P + "extra.AUDIO_CACHE", junk));
        app.sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED").putExtra(P + "extra.FILENAME", "Stale.dat"));
        host.runUntil(() -> !sent("AudioCache.broadcast.LOADED", "FILENAME", "Other.dat").isEmpty(), 20000);
        assertEquals(1, sent("AudioCache.broadcast.SAVED", "FILENAME", NAME).size());
        assertTrue(sent("AudioCache.broadcast.SAVED", "FILENAME", "Stale.dat").isEmpty());
        assertTrue(sent("AudioCache.broadcast.LOADED", "FILENAME", "Stale.dat").isEmpty());
        assertEquals(-1, before.getInt(two));

        // the list screen binds a new cache service instance, which selects the same file
        feedstub.FeedServer feed = new feedstub.FeedServer(new File("stubs/feed"), 0).start();
        try
        {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(feed.getPort()));
            Podcast8724 list = Robolectric.buildActivity(Podcast8724.class).setup().get();
            // the loader answers after the feed is listed
            List<Intent> held = new ArrayList<Intent>();
            // Drains every started-service intent Robolectric recorded during setup, holding back
            // the AudioCacheLoader request and restarting the rest, so the feed is listed before
            // the saved cache arrives.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                held.add(next);
            Intent load = null;
            for (Intent intent : held)
                if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName()))
                    load = intent;
                else
                    app.startService(intent);
            // The new cache instance asks the loader for the same file name the earlier run saved.
            assertEquals(NAME, load.getStringExtra(P + "extra.FILENAME"));
            ListView view = list.getListView();
            // Waits until all three feed items are listed and the first row's item reports
            // isExternal false, before releasing the loader request.
            host.runUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() == 3
                    && !((AudioItem)view.getAdapter().getItem(0)).isExternal(), 30000);
            app.startService(load);
            // three was saved as ready but has no file, so after loading the cache knows it yet
            // does not report it ready; one, with its file present, stays ready.
            host.runUntil(() -> cache.hasFile(three) && !cache.isReady(three), 20000);
            assertEquals(65000, cache.getInt(two));
            assertTrue(cache.isReady(one));
            ListAdapter adapter = view.getAdapter();
            // Row 0 holds three, row 1 two and row 2 one: no status for three, Paused for two,
            // Downloaded for one.
            assertEquals(List.of("", "Paused", "Downloaded"), List.of(status(adapter, view, 0), status(adapter, view, 1), status(adapter, view, 2)));
            assertEquals(three, ((AudioItem)adapter.getItem(0)).getUrl());
        }
        finally
        {
            feed.stop();
        }
    }

    /**
     * Status text of a row, read from the RowHolder the adapter stores as the tag of a freshly
     * built row view.
     */
    private static String status(ListAdapter adapter, ListView view, int row)
    {
        return ((PodcastListAdapter.RowHolder)adapter.getView(row, null, view).getTag()).status.getText().toString();
    }
}
