/*
 * Covers the activity's extra features under Robolectric. setUp starts the feed stub on a free
 * port, routes plain HTTP through it with proxy properties and creates a ServiceHost; tearDown
 * takes a started activity through pause, stop and destroy, then finishes the host, clears the
 * properties and stops the stub. Menu tests click items through the activity shadow and read the
 * next started activity, while the ringtone test drives SetRingtoneService with intents and waits
 * for its broadcast answer.
 */
package com.mivorio.dev94720.app367480;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** About dialog, store links, background image and ringtone service. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest
{
    private static final String APP = "com.mivorio.dev94720.app367480";
    private final Application app = RuntimeEnvironment.getApplication();
    private feedstub.FeedServer feed;
    private ServiceHost host;
    /**
     * Set only by start, so tearDown knows whether an activity needs destroying.
     */
    private ActivityController<Podcast8724> controller;

    @Before
    public void setUp() throws Exception
    {
        feed = new feedstub.FeedServer(new File("stubs/feed"), 0).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(feed.getPort()));
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() throws Exception
    {
        if (controller != null)
            controller.pause().stop().destroy();
        host.finish();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        feed.stop();
    }

    /**
     * Builds and sets up the list activity, then pumps the host so services it started have run
     * before the test looks.
     */
    private Podcast8724 start()
    {
        controller = Robolectric.buildActivity(Podcast8724.class).setup();
        host.pump();
        return controller.get();
    }

    /**
     * Next activity started by clicking the menu item, or null when the click started none, as
     * when it showed a dialog or a toast.
     */
    private Intent clickForActivity(Podcast8724 activity, int itemId)
    {
        shadowOf(activity).clickMenuItem(itemId);
        host.pump();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutItemShowsDialogWhoseLinkOpensUrl()
    {
        Podcast8724 activity = start();
        // About opens a dialog rather than an activity; its web link then starts an ACTION_VIEW
        // and dismisses the dialog.
        assertNull(clickForActivity(activity, R.id.about));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof About36956 && dialog.isShowing());
        dialog.findViewById(R.id.about_web_link).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Mivorio", view.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storeLinksFallBackToWebThenToast()
    {
        Podcast8724 activity = start();
        // With nothing able to handle a store url yet, rate starts no activity and shows the
        // unable_to_open_market_link toast.
        assertNull(clickForActivity(activity, R.id.rate));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // With only the web store url resolvable, more_apps opens that url.
        String web = "http://play.google.com/store/apps/developer?id=Mivorio";
        handles(web);
        assertEquals(web, clickForActivity(activity, R.id.more_apps).getDataString());

        String market = "market://details?id=" + APP;
        handles(market);
        Intent rate = clickForActivity(activity, R.id.rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(market, rate.getDataString());
    }

    /**
     * Registers an activity for ACTION_VIEW on url with the package manager shadow, so intent
     * resolution finds a handler for it.
     */
    private void handles(String url)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void backgroundImageIsDeliveredAndCached()
    {
        Podcast8724 activity = start();
        ImageView background = (ImageView)activity.findViewById(R.id.background_image);
        // Image loading runs asynchronously; a non-null drawable shows delivery finished.
        host.runUntil(() -> background.getDrawable() != null, 30000);
        int index = DrawableLoader.indexOf(app.getResources(), R.drawable.podcast8724_background_image);
        DrawableLoader loader = ImageLoader.getLoader(app);
        // The loaded drawable is kept in the loader's cache under the resource's index.
        assertTrue(index >= 0 && loader.cache.contains(index));

        ImageView second = new ImageView(activity);
        ImageLoader.loadImage(second, app.getResources(), R.drawable.podcast8724_background_image);
        host.runUntil(() -> second.getDrawable() != null, 30000);
        // The second view gets the very Bitmap object the cache holds, so the resource was not
        // decoded again.
        assertSame(((BitmapDrawable)loader.cache.get(index)).getBitmap(), ((BitmapDrawable)second.getDrawable()).getBitmap());
    }

    @Test
    public void ringtoneServiceSetsEachSoundOrReportsError() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> answers = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Collects both answer broadcasts; setRingtone clears the list and returns the first one.
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent);
            }
        }, filter);

        AudioItemBuilder asset = new AudioItemBuilder();
        asset.title = "Playlist";
        asset.type = AudioSourceType.ASSET;
        // An ASSET item is read from the app's assets under the folder passed as
        // EXTRA_AUDIO_FOLDER, here "Podcast8724/" plus the url, and those bytes become the
        // ringtone.
        asset.url = "podcast_playlist_367480_94720_8724";
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setRingtone(answers, asset.build(), RingtoneManager.TYPE_RINGTONE).getAction());
        assertArrayEquals(app.getAssets().open("Podcast8724/" + asset.url).readAllBytes(), soundOf(RingtoneManager.TYPE_RINGTONE));

        AudioItemBuilder remote = new AudioItemBuilder();
        remote.title = "Episode";
        remote.url = "http://podcast8724.example.com/episodes/episode1.mp3";
        // A remote item with nothing in the cache is refused with the not_downloaded message
        // naming its title.
        Intent answer = setRingtone(answers, remote.build(), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answer.getAction());
        assertEquals(app.getString(R.string.setringtone_error_not_downloaded, "Episode"),
                answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

        // Copying the stub episode to the path the cache maps the url to makes the item count as
        // downloaded for the service.
        File cached = new File(new AudioCacheMap().getUrl(remote.url));
        cached.getParentFile().mkdirs();
        Files.copy(new File("stubs/feed/episodes/episode1.mp3").toPath(), cached.toPath());
        Set<Uri> rows = new HashSet<Uri>();
        // Each of the three types must be set from the cached bytes, and each default must point
        // to a different media row, since rows.add returns false on a duplicate.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
        {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setRingtone(answers, remote.build(), type).getAction());
            assertArrayEquals(Files.readAllBytes(cached.toPath()), soundOf(type));
            assertTrue(rows.add(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        }
    }

    /** The bytes of the media row that is the default sound of the type. */
    private byte[] soundOf(int type) throws Exception
    {
        // Fails the test if no default is set for the type.
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(row);
        try (InputStream in = app.getContentResolver().openInputStream(row))
        {
            return in.readAllBytes();
        }
    }

    /**
     * Clears earlier answers, starts the service with item, folder and type, and returns the first
     * broadcast received while waiting.
     */
    private Intent setRingtone(List<Intent> answers, AudioItem item, int type)
    {
        answers.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Podcast8724");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        app.startService(intent);
        host.runUntil(() -> !answers.isEmpty(), 30000);
        return answers.get(0);
    }
}
