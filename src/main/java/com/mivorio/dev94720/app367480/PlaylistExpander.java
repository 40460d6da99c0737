/*
 * Builds a Playlist from a bundled asset. The setters return this so they can be chained, and
 * build reads the resource arrays and the asset only when it is called. build reads each location
 * line, fills an AudioItemBuilder from the matching array entries, then sorts when sortMethod is
 * TITLE. It then derives the folder from the asset path, copies the modes and selects the first
 * track.
 */
package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a playlist from a bundled asset and the track arrays. The asset holds one track location
 * per line ('#' starts a comment); each location is looked up in Podcast8724_track_files, and the
 * same index of the titles, descriptions and types arrays describes it.
 */
public final class PlaylistExpander
{
    /**
     * Replaced by setActivity; resources and assets come from whichever context is held when build
     * runs.
     */
    private Context context;
    /**
     * Opened through the context's assets. The part before its last '/' becomes the playlist
     * folder.
     */
    private String assetPath = "";
    private SortMethod sortMethod = SortMethod.MANUAL;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String episodeActivity = "";

    public PlaylistExpander(Context context)
    {
        this.context = context;
    }

    public final PlaylistExpander setAssetPath(String assetPath)
    {
        this.assetPath = assetPath;
        return this;
    }

    /**
     * The activity's resources and assets are used from then on.
     */
    public final PlaylistExpander setActivity(Activity activity)
    {
        this.context = activity;
        return this;
    }

    public final PlaylistExpander setSortMethod(SortMethod sortMethod)
    {
        this.sortMethod = sortMethod;
        return this;
    }

    public final PlaylistExpander setPlaybackOrder(PlaybackOrder playbackOrder)
    {
        this.playbackOrder = playbackOrder;
        return this;
    }

    public final PlaylistExpander setRepeatMode(RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        return this;
    }

    public final PlaylistExpander setEpisodeActivity(String episodeActivity)
    {
        this.episodeActivity = episodeActivity;
        return this;
    }

    /**
     * Returns null when the asset can't be read.
     */
    public final Playlist build()
    {
        Resources resources = this.context.getResources();
        // Parallel arrays matched by index. The other three may be shorter than files, and each
        // read below checks its length.
        String[] files = resources.getStringArray(R.array.Podcast8724_track_files);
        String[] titles = resources.getStringArray(R.array.Podcast8724_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Podcast8724_track_descriptions);
        String[] types = resources.getStringArray(R.array.Podcast8724_track_types);

        Playlist playlist = new Playlist();
        try
        {
            // Decodes the asset as UTF-8. The finally block closes the reader even when reading
            // fails.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.getAssets().open(this.assetPath), "UTF-8"));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Lines are trimmed first, so surrounding spaces don't break matching, and a
                    // '#' after leading spaces still marks a comment.
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#"))
                        continue;
                    AudioItemBuilder builder = new AudioItemBuilder();
                    builder.url = line;
                    // Exact, case-sensitive comparison against the files array; the first equal
                    // entry is used.
                    int index = indexOf(files, line);
                    if (index != -1)
                    {
                        // A shorter array gives the location as title, "" as description, and the
                        // type fromName makes of null.
                        builder.title = index < titles.length ? titles[index] : line;
                        builder.description = index < descriptions.length ? descriptions[index] : "";
                        builder.type = AudioSourceType.fromName(index < types.length ? types[index] : null);
                    }
                    else
                    {
                        builder.title = line.substring(line.lastIndexOf('/') + 1);
                        builder.type = line.contains("://") ? AudioSourceType.URI : AudioSourceType.ASSET;
                    }
                    playlist.add(builder.build());
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            // Any read failure, including a missing asset, makes build return null, so callers
            // must check for it.
            e.printStackTrace();
            return null;
        }

        // Sorts the playlist's own list in place, ignoring case. Collections.sort is stable, so
        // equal titles keep their asset order, and MANUAL keeps the asset order entirely.
        if (this.sortMethod == SortMethod.TITLE)
        {
            List<AudioItem> items = playlist.getItems();
            Collections.sort(items, new Comparator<AudioItem>()
            {
                @Override
                public int compare(AudioItem a, AudioItem b)
                {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }
            });
        }
        // Example: "lists/main.txt" gives "lists". Because slash must be above 0, "main.txt" and
        // "/main.txt" both give "".
        int slash = this.assetPath.lastIndexOf('/');
        playlist.setFolder(slash > 0 ? this.assetPath.substring(0, slash) : "");
        playlist.setSortMethod(this.sortMethod);
        playlist.setPlaybackOrder(this.playbackOrder);
        playlist.setRepeatMode(this.repeatMode);
        playlist.setEpisodeActivity(this.episodeActivity);
        // Set after sorting, so index 0 is the first track in the final order. An empty playlist
        // gets -1.
        playlist.setCurrentIndex(0);
        return playlist;
    }

    private static int indexOf(String[] files, String location)
    {
        for (int k = 0; k < files.length; k++)
        {
            if (files[k].equals(location))
                return k;
        }
        return -1;
    }
}
