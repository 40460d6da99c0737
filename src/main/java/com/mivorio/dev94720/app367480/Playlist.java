/*
 * Keeps an ordered track list with one current index, where -1 means none. moveNext and
 * movePrevious choose the next index from the repeat mode and playback order. toJson and fromJson
 * carry the tracks, modes, folder, episode activity and current index through JSON. The playback
 * state is not among them, so a restored playlist starts at Stopped. Out-of-range indexes never
 * throw: the getters give null or -1.
 */
package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), the repeat mode and playback
 * order that decide how it moves on, and the playback state the screens show for it.
 */
public final class Playlist
{
    /**
     * getItems returns this list itself, so changes made through it, such as sorting, change the
     * playlist without adjusting currentIndex.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Only setCurrentIndex, moveNext, movePrevious and fromJson change it; adding tracks leaves it
     * as it is.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private SortMethod sortMethod = SortMethod.MANUAL;
    /**
     * Kept only at runtime; toJson does not write it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String folder = "";
    private String episodeActivity = "";
    /**
     * Used only for shuffle moves in moveNext.
     */
    private final Random random = new Random();

    public final void add(AudioItem item)
    {
        this.items.add(item);
    }

    public final List<AudioItem> getItems()
    {
        return this.items;
    }

    public final int getSize()
    {
        return this.items.size();
    }

    public final boolean isValidIndex(int index)
    {
        return index >= 0 && index < this.items.size();
    }

    public final boolean isValid(int index)
    {
        return isValidIndex(index);
    }

    /**
     * The item at index, or null when the index is out of range.
     */
    public final AudioItem getItem(int index)
    {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public final String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public final int getCurrentIndex()
    {
        return this.currentIndex;
    }

    /**
     * An index out of range clears the current index to -1.
     */
    public final void setCurrentIndex(int index)
    {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Checking -1 first means isCurrentIndex(-1) is false even when no track is current.
     */
    public final boolean isCurrentIndex(int index)
    {
        return this.currentIndex != -1 && this.currentIndex == index;
    }

    public final AudioItem getCurrentItem()
    {
        return getItem(this.currentIndex);
    }

    /**
     * Compares with isSameItem and returns the first match, so a track listed twice gives its
     * lower index.
     */
    public final int indexOf(AudioItem item)
    {
        for (int k = 0; k < this.items.size(); k++)
        {
            if (this.items.get(k).isSameItem(item))
                return k;
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match on each item's uri; the first match wins.
     */
    public final int indexOfUri(String uri)
    {
        for (int k = 0; k < this.items.size(); k++)
        {
            if (this.items.get(k).getUri().equals(uri))
                return k;
        }
        return -1;
    }

    public final boolean contains(AudioItem item)
    {
        return indexOf(item) != -1;
    }

    /**
     * Same tracks in the same order, whatever the current index and modes.
     */
    public final boolean isSameList(Playlist other)
    {
        if (other == null || other.items.size() != this.items.size())
            return false;
        for (int k = 0; k < this.items.size(); k++)
        {
            if (!this.items.get(k).isSameItem(other.items.get(k)))
                return false;
        }
        return true;
    }

    /**
     * Identity only: two playlists holding the same tracks are not equal here, which is what
     * isSameList checks.
     */
    public final boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /**
     * Moves to the next track. When a track ended (AUTOMATIC), ONE_TRACK stays on it; at the end
     * of the list only ALL_TRACKS wraps to the start. Returns false when there is no next track.
     */
    public final boolean moveNext(AdvanceMode mode)
    {
        if (this.items.isEmpty())
            return false;
        // Returns true without moving, so the same index plays again. Any other advance mode, or
        // no current track, falls through to a real move.
        if (mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1)
            return true;
        int next;
        // A one-track playlist takes the sequential branch, since there is no other track to pick.
        if (this.playbackOrder == PlaybackOrder.SHUFFLE && this.items.size() > 1)
        {
            // A random track other than the current one.
            next = this.random.nextInt(this.currentIndex == -1 ? this.items.size() : this.items.size() - 1);
            if (this.currentIndex != -1 && next >= this.currentIndex)
                next++;
        }
        else
        {
            // From -1 this gives 0, so sequential play starts at the first track.
            next = this.currentIndex + 1;
            if (next >= this.items.size())
            {
                // Example: 3 tracks, current 2, next 3 is out of range. Without ALL_TRACKS this
                // returns false and leaves the current index unchanged; with ALL_TRACKS it goes to
                // 0.
                if (this.repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                next = 0;
            }
        }
        this.currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track; from the first one only ALL_TRACKS wraps to the last.
     */
    public final boolean movePrevious()
    {
        if (this.items.isEmpty())
            return false;
        // Goes back by list position whatever the playback order. From -1 the result is -2, which
        // ALL_TRACKS wraps to the last track.
        int previous = this.currentIndex - 1;
        if (previous < 0)
        {
            if (this.repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            previous = this.items.size() - 1;
        }
        this.currentIndex = previous;
        return true;
    }

    public final String getFolder() { return this.folder; }

    /**
     * A null folder is stored as "", so getFolder never returns null.
     */
    public final void setFolder(String folder) { this.folder = folder != null ? folder : ""; }

    public final PlaybackState getState() { return this.state; }

    public final void setState(PlaybackState state) { this.state = state; }

    public final RepeatMode getRepeatMode() { return this.repeatMode; }

    public final void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }

    public final PlaybackOrder getPlaybackOrder() { return this.playbackOrder; }

    public final void setPlaybackOrder(PlaybackOrder playbackOrder) { this.playbackOrder = playbackOrder; }

    public final SortMethod getSortMethod() { return this.sortMethod; }

    public final void setSortMethod(SortMethod sortMethod) { this.sortMethod = sortMethod; }

    public final String getEpisodeActivity() { return this.episodeActivity; }

    public final void setEpisodeActivity(String episodeActivity) { this.episodeActivity = episodeActivity; }

    /**
     * Enums are written by name and the item keys match the ones fromJson reads. The current index
     * is written, the playback state is not.
     */
    public final JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("folder", this.folder);
        json.put("episodeActivity", this.episodeActivity);
        json.put("currentIndex", this.currentIndex);
        json.put("repeatMode", this.repeatMode.name());
        json.put("playbackOrder", this.playbackOrder.name());
        json.put("sortMethod", this.sortMethod.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : this.items)
        {
            JSONObject entry = new JSONObject();
            entry.put("title", item.title);
            entry.put("url", item.url);
            entry.put("artwork", item.artwork);
            entry.put("type", item.type.name());
            entry.put("format", item.format);
            entry.put("codec", item.codec);
            entry.put("extra", item.extra);
            entry.put("duration", item.duration);
            entry.put("description", item.description);
            entry.put("pubDate", item.pubDate);
            entry.put("album", item.album);
            entry.put("artist", item.artist);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    /**
     * repeatMode, playbackOrder, sortMethod, items and each item's url are required: a missing one
     * throws JSONException, and an unknown enum name makes valueOf throw IllegalArgumentException.
     * Other fields default to "" or 0.
     */
    public static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.setFolder(json.optString("folder"));
        playlist.setEpisodeActivity(json.optString("episodeActivity"));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        playlist.setPlaybackOrder(PlaybackOrder.valueOf(json.getString("playbackOrder")));
        playlist.setSortMethod(SortMethod.valueOf(json.getString("sortMethod")));
        JSONArray array = json.getJSONArray("items");
        for (int k = 0; k < array.length(); k++)
        {
            JSONObject entry = array.getJSONObject(k);
            AudioItemBuilder builder = new AudioItemBuilder();
            builder.title = entry.optString("title");
            builder.url = entry.getString("url");
            builder.artwork = entry.optString("artwork");
            builder.type = AudioSourceType.fromName(entry.optString("type"));
            builder.format = entry.optString("format");
            builder.codec = entry.optString("codec");
            builder.extra = entry.optString("extra");
            builder.duration = entry.optInt("duration");
            builder.description = entry.optString("description");
            builder.pubDate = entry.optString("pubDate");
            builder.album = entry.optString("album");
            builder.artist = entry.optString("artist");
            playlist.add(builder.build());
        }
        // Set after the items are added, because setCurrentIndex checks against the list and would
        // clear any index on an empty one to -1. A missing key gives -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    public static boolean isLoggingEnabled()
    {
        // Asks the platform log whether the "Playlist" tag is enabled at DEBUG level.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /**
     * True when the bundled track types name a feed, which the playlist manager expands into
     * episodes.
     */
    public static boolean isExpandable(Context context)
    {
        // A single FEED entry in the types array is enough.
        for (String type : context.getResources().getStringArray(R.array.Podcast8724_track_types))
        {
            if (AudioSourceType.fromName(type) == AudioSourceType.FEED)
                return true;
        }
        return false;
    }
}
