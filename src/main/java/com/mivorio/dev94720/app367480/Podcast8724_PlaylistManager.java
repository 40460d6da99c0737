package com.mivorio.dev94720.app367480;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Service that loads, saves and expands the podcast's playlist on one worker thread, one request
 * at a time. The playlist itself travels through the static hand-off getPlaylist/setPlaylist;
 * results come back as PlaylistManager broadcasts.
 * <p>
 * LOAD reads the saved JSON file if it is young enough (PLAYLIST_LOADED, else
 * PLAYLIST_NOT_LOADED). SAVE writes the hand-off playlist (PLAYLIST_SAVED). EXPAND replaces each
 * feed entry of the hand-off playlist by the episodes of that feed (PLAYLIST_EXPANDED), then
 * saves when SAVE_AFTER_EXPANDING is set. Failures answer ERROR with a PlaylistStatus name.
 */
public class Podcast8724_PlaylistManager extends IntentService
{
    static final String ACTION_LOAD = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.action.EXPAND";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev94720.app367480.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev94720.app367480.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev94720.app367480.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev94720.app367480.PlaylistManager.extra.STATUS";

    private static final String FEED_ACCEPT_HEADER = "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.8";
    private static final int FEED_CONNECT_TIMEOUT = 30000;
    private static final int FEED_READ_TIMEOUT = 60000;

    private static volatile Playlist playlist;

    /**
     * Requests started and not yet finished, by kind; an expansion that saves afterwards also
     * counts as a save. Guarded by LOCK.
     */
    private static final Object LOCK = new Object();
    private static final Set<Intent> queued = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private static int loads;
    private static int expansions;
    private static int saves;

    public Podcast8724_PlaylistManager()
    {
        super("Podcast8724_PlaylistManager");
    }

    public static Playlist getPlaylist()
    {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    /**
     * True while any request is queued or running. The state is the process's, so context is
     * not needed.
     */
    public static boolean isActive(Context context)
    {
        synchronized (LOCK)
        {
            return loads > 0 || expansions > 0 || saves > 0;
        }
    }

    public static boolean isExpanding(Context context)
    {
        synchronized (LOCK)
        {
            return expansions > 0;
        }
    }

    public static boolean isSaving(Context context)
    {
        synchronized (LOCK)
        {
            return saves > 0;
        }
    }

    private static void count(Intent intent, int change)
    {
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            loads = Math.max(0, loads + change);
        } else if (ACTION_SAVE.equals(action))
        {
            saves = Math.max(0, saves + change);
        } else if (ACTION_EXPAND.equals(action))
        {
            expansions = Math.max(0, expansions + change);
            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saves = Math.max(0, saves + change);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            synchronized (LOCK)
            {
                if (queued.add(intent))
                    count(intent, 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests still queued when the service stops are never handled, so they no longer count.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        synchronized (LOCK)
        {
            for (Intent intent : queued)
                count(intent, -1);
            queued.clear();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        synchronized (LOCK)
        {
            // A request handed over without onStartCommand counts while it runs.
            if (!queued.remove(intent))
                count(intent, 1);
        }
        try
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (ACTION_LOAD.equals(action))
            {
                load(fileName, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
            } else if (ACTION_SAVE.equals(action))
            {
                save(fileName);
            } else if (ACTION_EXPAND.equals(action))
            {
                if (expand(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    save(fileName);
            }
        }
        finally
        {
            synchronized (LOCK)
            {
                count(intent, -1);
            }
        }
    }

    /**
     * Loads the saved playlist into the hand-off when the file is at most maxAge ms old; a
     * maxAge of 0 or less accepts any age. A missing, old, unreadable or empty list answers
     * PLAYLIST_NOT_LOADED so the caller builds it afresh.
     */
    private void load(String fileName, long maxAge)
    {
        File file = playlistFile(fileName);
        Playlist loaded = null;
        if (file != null && file.isFile()
                && (maxAge <= 0 || System.currentTimeMillis() - file.lastModified() <= maxAge))
        {
            try
            {
                loaded = Playlist.fromJson(new JSONObject(readText(file)));
            }
            catch (IOException | JSONException | RuntimeException e)
            {
                e.printStackTrace();
                loaded = null;
            }
        }
        if (loaded != null && loaded.getSize() > 0)
        {
            setPlaylist(loaded);
            broadcast(BROADCAST_PLAYLIST_LOADED, fileName);
        } else
        {
            broadcast(BROADCAST_PLAYLIST_NOT_LOADED, fileName);
        }
    }

    private void save(String fileName)
    {
        Playlist current = getPlaylist();
        File file = playlistFile(fileName);
        if (current == null || file == null)
        {
            broadcastError(PlaylistStatus.ERROR_SAVING, fileName);
            return;
        }
        try
        {
            AudioCacheSaver.writeFile(file, current.toJson().toString().getBytes(StandardCharsets.UTF_8));
            broadcast(BROADCAST_PLAYLIST_SAVED, fileName);
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            broadcastError(PlaylistStatus.ERROR_SAVING, fileName);
        }
    }

    /**
     * Builds the expanded list from the hand-off playlist, keeping its settings and current
     * track. Returns false, after an ERROR_EXPANDING answer, when there is no playlist or a feed
     * can't be fetched or read; the hand-off is then left as it was.
     */
    private boolean expand(String fileName)
    {
        Playlist source = getPlaylist();
        if (source == null)
        {
            broadcastError(PlaylistStatus.ERROR_EXPANDING, fileName);
            return false;
        }
        Playlist expanded = new Playlist();
        expanded.setFolder(source.getFolder());
        expanded.setRepeatMode(source.getRepeatMode());
        expanded.setPlaybackOrder(source.getPlaybackOrder());
        expanded.setSortMethod(source.getSortMethod());
        expanded.setEpisodeActivity(source.getEpisodeActivity());
        try
        {
            for (AudioItem item : new ArrayList<AudioItem>(source.getItems()))
            {
                if (!item.isExternal())
                {
                    expanded.add(item);
                    continue;
                }
                for (MediaEntry entry : fetchFeed(item.getUrl()).getEntries())
                {
                    AudioItem episode = toEpisode(entry);
                    if (episode != null && !expanded.contains(episode))
                        expanded.add(episode);
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            broadcastError(PlaylistStatus.ERROR_EXPANDING, fileName);
            return false;
        }
        AudioItem current = source.getCurrentItem();
        if (current != null && expanded.indexOf(current) != -1)
            expanded.setCurrentIndex(expanded.indexOf(current));
        setPlaylist(expanded);
        broadcast(BROADCAST_PLAYLIST_EXPANDED, fileName);
        return true;
    }

    private static MediaFeed fetchFeed(String url) throws IOException
    {
        HttpURLConnection connection = HttpDownloader.openConnection(url, FEED_ACCEPT_HEADER, null,
                FEED_CONNECT_TIMEOUT, FEED_READ_TIMEOUT);
        try
        {
            InputStream in = connection.getInputStream();
            try
            {
                return MediaFeed.parse(in);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * A remote-file track for a feed entry, or null for an entry without an audio enclosure.
     */
    private static AudioItem toEpisode(MediaEntry entry)
    {
        if (entry.url == null || entry.url.length() == 0)
            return null;
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.type = AudioSourceType.URI;
        builder.url = entry.url;
        builder.title = entry.title.length() > 0 ? entry.title : entry.url;
        builder.description = entry.description;
        builder.pubDate = entry.pubDate;
        builder.artist = entry.artist;
        builder.album = entry.album;
        builder.duration = entry.duration;
        return builder.build();
    }

    /**
     * The file of that name in the files folder, or null for a missing name or one naming
     * another folder.
     */
    private File playlistFile(String fileName)
    {
        if (fileName == null || fileName.length() == 0 || fileName.indexOf('/') >= 0
                || fileName.indexOf(File.separatorChar) >= 0 || fileName.equals(".") || fileName.equals(".."))
            return null;
        return new File(getFilesDir(), fileName);
    }

    private static String readText(File file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    private void broadcast(String action, String fileName)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    private void broadcastError(PlaylistStatus status, String fileName)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
}
