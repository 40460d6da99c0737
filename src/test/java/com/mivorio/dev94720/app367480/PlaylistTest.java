/*
 * Exercises the playlist manager service and the Playlist model under Robolectric. request()
 * builds an action intent with a file name, a save flag and a maximum age, then calls
 * onStartCommand on the ServiceHost's manager instance with a rising start id. The manager answers
 * with broadcasts, which the receiver registered in setUp records in got; await() runs the host
 * until the wanted answer shows up. Network tests point Java's HTTP proxy properties at a local
 * server, either the stub feed or a hand-written HTTP responder, and tearDown clears those
 * properties again. Between requests the shared static playlist is set and read directly through
 * Podcast8724_PlaylistManager.
 */
package com.mivorio.dev94720.app367480;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Tests of the playlist jobs: the bundled list, the saved list, expansion from the feed and the list's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Name of the saved-list file that LOAD reads and EXPAND with saving writes, relative to the
     * app's files directory.
     */
    private static final String FILE = "Podcast8724_playlist.json";
    /**
     * Episode titles the stub feed is expected to yield, newest first; tests compare item k with
     * TITLES[k], so the order matters.
     */
    private static final String[] TITLES = {"Episode 3: Listening back", "Episode 2: On the road", "Episode 1: Hello"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last segment of every answer action, in arrival order; expandsTheServedFeedAndSaves compares
     * the whole list, so a test that waits twice for the same answer must clear it in between.
     */
    private final List<String> got = new ArrayList<String>();
    /**
     * The most recent ERROR broadcast, kept so its status extra can be checked.
     */
    private Intent error;
    private ServiceHost host;
    private feedstub.FeedServer feed;
    private LocalHttpServer local;
    /**
     * Incremented before each request, so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp()
    {
        // Runs before the host exists, so a LOAD sees only the file its own test writes.
        new File(app.getFilesDir(), FILE).delete();
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter();
        // All five answers share one action prefix; the receiver keeps only the part after the
        // last dot.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String a = intent.getAction();
                // For example, an action ending in ".broadcast.PLAYLIST_SAVED" is stored as
                // "PLAYLIST_SAVED".
                got.add(a.substring(a.lastIndexOf('.') + 1));
                if (a.endsWith("ERROR"))
                    error = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        host.finish();
        // Without this, a proxy set by one test would carry over into the next one.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (feed != null)
            feed.stop();
        if (local != null)
            local.close();
    }

    private void proxy(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void serveFeed() throws Exception
    {
        // Port 0 is passed in and the real port is read back through getPort for the proxy.
        feed = new feedstub.FeedServer(new File("stubs/feed"), 0).start();
        proxy(feed.getPort());
    }

    private Activity launch()
    {
        // Checks that the launcher entry resolves to Podcast8724, so the test opens the screen a
        // user would open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Podcast8724.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Podcast8724.class, launch).setup().get();
    }

    private void request(String action, String fileName, boolean saveAfter, long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action." + action);
        intent.putExtra(Podcast8724_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast8724_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
        intent.putExtra(Podcast8724_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        // Calls onStartCommand directly instead of starting the service; the results still arrive
        // only as broadcasts.
        host.get(Podcast8724_PlaylistManager.class).onStartCommand(intent, 0, ++startId);
    }

    private void await(String answer)
    {
        // Answers recorded earlier also count, so waiting a second time for an answer already in
        // got returns at once.
        host.runUntil(() -> got.contains(answer), 20000);
    }

    private static Playlist bundled()
    {
        // build returns null when the asset is missing, as bundledListIsTheFeedEntry checks.
        return new PlaylistExpander(RuntimeEnvironment.getApplication()).setAssetPath("Podcast8724/podcast_playlist_367480_94720_8724").build();
    }

    private static AudioItem track(String url)
    {
        AudioItemBuilder b = new AudioItemBuilder();
        b.url = url;
        b.title = "T " + url;
        b.description = "about " + url;
        // Fixed field values make the JSON round trips comparable; the duration of 42 is checked
        // after fromJson.
        b.pubDate = "Mon, 07 Dec 2026 09:00:00 +0000";
        b.duration = 42;
        return b.build();
    }

    /**
     * Three tracks a, b and c, so index 2 is the last one, as the end-of-list move tests need.
     */
    private static Playlist list(RepeatMode mode, int current)
    {
        Playlist p = new Playlist();
        for (String u : new String[] {"a", "b", "c"})
            p.add(track("http://podcast8724.example.com/" + u + ".mp3"));
        p.setRepeatMode(mode);
        p.setCurrentIndex(current);
        return p;
    }

    /**
     * Gathers the text of every TextView under v depth first, each followed by a space, so a title
     * can be found whatever the row layout.
     */
    private static String text(View v)
    {
        if (v instanceof TextView)
            return ((TextView)v).getText().toString() + " ";
        StringBuilder s = new StringBuilder();
        // For a view that is neither a TextView nor a ViewGroup, the loop does not run and the
        // result is empty.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup)v).getChildCount(); k++)
            s.append(text(((ViewGroup)v).getChildAt(k)));
        return s.toString();
    }

    @Test
    public void launcherScreenListsTheServedFeedsEpisodes() throws Exception
    {
        // The feed is served before launch, so the fetch the activity starts on opening reaches
        // the stub.
        serveFeed();
        ListView list = launch().findViewById(android.R.id.list);
        // The wait also needs row 0 not to be external, so a list that still holds an external
        // item first does not end it.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && !((AudioItem)list.getAdapter().getItem(0)).isExternal(), 30000);
        assertEquals(TITLES.length, list.getAdapter().getCount());
        for (int k = 0; k < TITLES.length; k++)
            assertTrue(text(list.getAdapter().getView(k, null, list)).contains(TITLES[k]));
    }

    @Test
    public void bundledListIsTheFeedEntry()
    {
        Playlist p = bundled();
        assertEquals(1, p.getSize());
        assertEquals("Podcast 8724", p.getItem(0).getTitle());
        assertEquals("http://podcast8724.example.com/feed.xml", p.getUri(0));
        assertEquals(AudioSourceType.FEED, p.getItem(0).getTrackType());
        assertEquals("Podcast8724", p.getFolder());
        assertTrue(Playlist.isExpandable(app));
        // A path with no asset yields null instead of an empty list.
        assertNull(new PlaylistExpander(app).setAssetPath("Podcast8724/missing").build());
    }

    @Test
    public void savedListLoadsOnlyWhileYoungerThanMaxAge() throws Exception
    {
        // Index 2 and ALL_TRACKS differ from a new list's state, so the asserts prove that the
        // loaded state came from the file.
        Playlist saved = list(RepeatMode.ALL_TRACKS, 2);
        File file = new File(app.getFilesDir(), FILE);
        java.nio.file.Files.write(file.toPath(), saved.toJson().toString().getBytes(StandardCharsets.UTF_8));
        // One day: 86400 × 1000 = 86,400,000 ms, worked out as a long.
        long maxAge = 86400 * 1000L;
        request("LOAD", FILE, false, maxAge);
        await("PLAYLIST_LOADED");
        Playlist loaded = Podcast8724_PlaylistManager.getPlaylist();
        assertTrue(loaded.isSameList(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());

        // Clears the shared list, so the final assertNull shows that the second LOAD put nothing
        // there.
        Podcast8724_PlaylistManager.setPlaylist(null);
        // The file now looks maxAge plus 60 s old, which is past the limit, so the manager answers
        // PLAYLIST_NOT_LOADED.
        assertTrue(file.setLastModified(System.currentTimeMillis() - maxAge - 60000));
        request("LOAD", FILE, false, maxAge);
        await("PLAYLIST_NOT_LOADED");
        assertNull(Podcast8724_PlaylistManager.getPlaylist());
    }

    @Test
    public void expandsTheServedFeedAndSaves() throws Exception
    {
        serveFeed();
        // The one-entry bundled list is the feed list that EXPAND replaces with its episodes.
        Podcast8724_PlaylistManager.setPlaylist(bundled());
        request("EXPAND", FILE, true, 0);
        await("PLAYLIST_SAVED");
        // Exactly two answers arrive, in this order; there is no LOADED or ERROR.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
        // Waits for both the expanding and saving flags to clear before reading the list, so it is
        // final.
        host.runUntil(() -> !Podcast8724_PlaylistManager.isExpanding(app) && !Podcast8724_PlaylistManager.isSaving(app), 20000);
        Playlist p = Podcast8724_PlaylistManager.getPlaylist();
        assertEquals(TITLES.length, p.getSize());
        for (int k = 0; k < TITLES.length; k++)
            assertEquals(TITLES[k], p.getItem(k).getTitle());
        AudioItem first = p.getItem(0);
        assertEquals("The third sample episode.", first.getDescription());
        assertEquals("Mon, 14 Dec 2026 09:00:00 +0000", first.getPubDate());
        assertEquals("http://podcast8724.example.com/episodes/episode3.mp3", first.getUrl());
        assertEquals(65, first.getDurationSeconds());
        assertEquals(30, p.getItem(2).getDurationSeconds());
        assertTrue(first.isCacheable());
        // Reads the file that the save wrote and checks that it parses back to the same list.
        String json = new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(Playlist.fromJson(new JSONObject(json)).isSameList(p));

        // A one-entry FEED list whose URL the stub does not serve, so expansion fails.
        Playlist missing = new Playlist();
        AudioItemBuilder b = new AudioItemBuilder();
        b.type = AudioSourceType.FEED;
        b.url = "http://podcast8724.example.com/missing.xml";
        missing.add(b.build());
        Podcast8724_PlaylistManager.setPlaylist(missing);
        request("EXPAND", FILE, true, 0);
        await("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(Podcast8724_PlaylistManager.EXTRA_STATUS));
        // After a failed expansion, the very same list object stays in place.
        assertSame(missing, Podcast8724_PlaylistManager.getPlaylist());
    }

    @Test
    public void refreshSpinnerGoesAwayWhenTheFeedIsNoRss() throws Exception
    {
        // Every path gets 200 with an HTML page, so the feed fetch succeeds but finds no feed in
        // it.
        local = new LocalHttpServer((path, headers, out) -> LocalHttpServer.respond(out, "200 OK", "text/html",
                "<html><body>no feed</body></html>".getBytes(StandardCharsets.UTF_8)));
        // Keeps the text after the last colon of the server's URL as the proxy port.
        proxy(Integer.parseInt(local.url("").replaceAll(".*:", "")));
        Activity activity = launch();
        MenuBuilder menu = new MenuBuilder(activity);
        // Builds the options menu by hand to reach the refresh item and its action view.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        await("ERROR");
        // The launch's own refresh fails first; once the manager is idle, the item's action view
        // must be gone.
        host.runUntil(() -> !Podcast8724_PlaylistManager.isActive(app), 20000);
        assertNull(refresh.getActionView());

        got.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A click puts the action view back at once, before any answer arrives.
        assertNotNull(refresh.getActionView());
        await("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(Podcast8724_PlaylistManager.EXTRA_STATUS));
        assertNull(refresh.getActionView());
    }

    @Test
    public void movesAtBothEndsFollowTheRepeatMode()
    {
        Playlist off = list(RepeatMode.OFF, 2);
        // With OFF at the last index, neither kind of move wraps around, and the index stays at 2.
        assertFalse(off.moveNext(AdvanceMode.MANUAL));
        assertFalse(off.moveNext(AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.movePrevious());
        // From index 0, an automatic move goes forward to 1.
        assertTrue(off.moveNext(AdvanceMode.AUTOMATIC));
        assertEquals(1, off.getCurrentIndex());

        Playlist one = list(RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK: an automatic move reports true but stays on 2, a manual move at the end
        // fails, and previous still steps back.
        assertTrue(one.moveNext(AdvanceMode.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.moveNext(AdvanceMode.MANUAL));
        assertTrue(one.movePrevious());
        assertEquals(1, one.getCurrentIndex());

        Playlist all = list(RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes to 2 on previous.
        assertTrue(all.moveNext(AdvanceMode.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.movePrevious());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.moveNext(AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // Under SHUFFLE, even OFF at the last index moves; each of the 20 rounds must land on a
        // different, valid index.
        Playlist shuffle = list(RepeatMode.OFF, 2);
        shuffle.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        for (int k = 0; k < 20; k++)
        {
            int before = shuffle.getCurrentIndex();
            assertTrue(shuffle.moveNext(AdvanceMode.MANUAL));
            assertTrue(shuffle.getCurrentIndex() != before && shuffle.isValidIndex(shuffle.getCurrentIndex()));
        }
    }

    @Test
    public void findsByUriAndRoundTripsThroughJson() throws Exception
    {
        Playlist p = list(RepeatMode.ONE_TRACK, 1);
        assertEquals(1, p.indexOfUri("http://podcast8724.example.com/b.mp3"));
        assertEquals(-1, p.indexOfUri("http://podcast8724.example.com/d.mp3"));
        p.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        p.setSortMethod(SortMethod.TITLE);
        p.setFolder("Podcast8724");
        p.setEpisodeActivity(Podcast8724_Episode.class.getName());
        Playlist back = Playlist.fromJson(new JSONObject(p.toJson().toString()));
        assertTrue(back.isSameList(p));
        // Equal JSON text shows that every serialized field survives, not only the items that
        // isSameList compares.
        assertEquals(p.toJson().toString(), back.toJson().toString());
        assertEquals(1, back.getCurrentIndex());
        assertEquals(RepeatMode.ONE_TRACK, back.getRepeatMode());
        assertEquals(PlaybackOrder.SHUFFLE, back.getPlaybackOrder());
        assertEquals(42, back.getItem(1).getDurationSeconds());
        // Replaces the third track of p with d; back keeps c, so the lists no longer match, and
        // comparing with null is also false.
        p.getItems().set(2, track("http://podcast8724.example.com/d.mp3"));
        assertFalse(back.isSameList(p) || back.isSameList(null));
    }
}
