package com.mivorio.dev94720.app367480;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's table: one CacheItem per url. State changes go to the one CacheListener. It
 * travels as a Parcelable to AudioCacheSaver and back from AudioCacheLoader.
 */
public final class AudioCacheMap
        implements CacheStore, Parcelable
{
    public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();

    /**
     * Stands for "no map loaded"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    AudioCacheMap(Parcel parcel)
    {
        int count = parcel.readInt();
        for (int k = 0; k < count; k++)
        {
            String url = parcel.readString();
            this.items.put(url, new CacheItem(parcel));
        }
    }

    @Override
    public final synchronized void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            parcel.writeString(entry.getKey());
            entry.getValue().writeToParcel(parcel, flags);
        }
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    /**
     * The saved position in ms, or -1 when the url has no entry.
     */
    @Override
    public final synchronized int getInt(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null ? item.position : -1;
    }

    @Override
    public final synchronized boolean hasFile(String url)
    {
        return this.items.containsKey(url);
    }

    @Override
    public final synchronized boolean isReady(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null && item.ready;
    }

    @Override
    public final synchronized CacheStatus getState(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null && item.state != null ? item.state : CacheStatus.NONE;
    }

    /**
     * The path of the url's file: the one stored with putString, else the path it gets in the
     * cache directory.
     */
    @Override
    public final synchronized String getPath(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null && item.path.length() > 0 ? item.path : getUrl(url);
    }

    @Override
    public final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev94720.app367480/cache").getAbsolutePath();
    }

    /**
     * The file name for a url: a hash of the whole url before the name it ends in, so two
     * episodes named alike don't share a file.
     */
    @Override
    public final String getName(String url)
    {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * The local path that a download of the url is written to.
     */
    @Override
    public final String getUrl(String url)
    {
        return new File(getDirectory(), getName(url)).getAbsolutePath();
    }

    @Override
    public final synchronized void putBoolean(String url, boolean ready)
    {
        CacheItemBuilder builder = builderFor(url);
        builder.ready = ready;
        this.items.put(url, builder.build());
    }

    @Override
    public final synchronized void putInt(String url, int position)
    {
        CacheItemBuilder builder = builderFor(url);
        builder.position = position;
        this.items.put(url, builder.build());
    }

    @Override
    public final void putItem(String url, int position, CacheStatus state)
    {
        synchronized (this)
        {
            CacheItemBuilder builder = builderFor(url);
            builder.position = position;
            this.items.put(url, builder.build());
        }
        putState(url, state);
    }

    /**
     * The listener hears of the change only when the state really changes.
     */
    @Override
    public final void putState(String url, CacheStatus state)
    {
        CacheListener current;
        synchronized (this)
        {
            CacheItemBuilder builder = builderFor(url);
            if (builder.state == state && this.items.containsKey(url))
                return;
            builder.state = state;
            this.items.put(url, builder.build());
            current = this.listener;
        }
        if (current != null)
            current.onStateChanged(url, state);
    }

    @Override
    public final synchronized void putString(String url, String path)
    {
        CacheItemBuilder builder = builderFor(url);
        builder.path = path != null ? path : "";
        this.items.put(url, builder.build());
    }

    @Override
    public final synchronized CacheItem getItem(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final synchronized void addListener(CacheListener listener)
    {
        this.listener = listener;
    }

    private CacheItemBuilder builderFor(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null ? new CacheItemBuilder(item) : new CacheItemBuilder();
    }
}
